/*
 * Passes each size change of the text view on to one optional listener, after TextView has handled
 * it; the listener can be replaced at any time, and null turns forwarding off.
 */
package eu.valtavik.mdo.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SizeChangeNotifyingTextView extends TextView {
    private OnSizeChangedListener listener_m;

    public SizeChangeNotifyingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        listener_m = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (listener_m != null) {
            listener_m.onSizeChanged(w, h, oldw, oldh);
        }
    }

    public interface OnSizeChangedListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

}
