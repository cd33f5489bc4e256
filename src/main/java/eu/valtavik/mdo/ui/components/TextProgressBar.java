package eu.valtavik.mdo.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import eu.valtavik.mdo.R;

public class TextProgressBar extends ProgressBar {
    // Text to show in the center of the progress bar.
    private String text_m;
    // Defines the style of the text.
    private Paint textPaint_m;
    // Defines text size in pixels.
    private float textSize_m = 0;
    // Scaling from DPI to pixels for text.
    private final float scale_m = getResources().getDisplayMetrics().density;

    public TextProgressBar(Context context) {
        super(context);
        
        text_m = "";
        textPaint_m = new Paint();
        textPaint_m.setColor(Color.BLACK);
        textPaint_m.setTextSize(textSize_m);
        textPaint_m.setAntiAlias(true);
    }
    
    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Set drawable.
        setProgressDrawable(
                getResources().getDrawable(R.drawable.green_progress_bar));
        
        // Get and apply style variables from XML (index 0: text color, index 1: text size).
        TypedArray typedArray_t = context.obtainStyledAttributes(attrs,
                R.styleable.TextProgressBar);

        textPaint_m = new Paint();
        textPaint_m.setColor(
                typedArray_t.getInt(
                        R.styleable.TextProgressBar_textColor, 0));
        
        int textSizeDip_t = 
                typedArray_t.getInt(R.styleable.TextProgressBar_textSize, 0);
        textSize_m = textSizeDip_t * scale_m;
        textPaint_m.setTextSize(textSize_m);

        text_m = "";

        textPaint_m.setAntiAlias(true);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        text_m = "";
        textPaint_m = new Paint();
        textPaint_m.setColor(Color.BLACK);
        textPaint_m.setTextSize(textSize_m);
        textPaint_m.setAntiAlias(true);
    }

    // Draw text in the center of the progress bar.
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds_t = new Rect();
        textPaint_m.getTextBounds(text_m, 0, text_m.length(), bounds_t);
        int x = (getWidth() / 2) - bounds_t.centerX();
        int y = (getHeight() / 2) - bounds_t.centerY();
        canvas.drawText(text_m, x, y, textPaint_m);
    }

    public synchronized void setText(String text) {
        text_m = text;
        // Redraw text.
        drawableStateChanged();
    }

    public void setTextSize(float textSize) {
        textSize_m = textSize;
        textPaint_m.setTextSize(textSize);
        // Redraw text.
        drawableStateChanged();
    }

    public void setTextColor(int color) {
        textPaint_m.setColor(color);
        // Redraw text.
        drawableStateChanged();
    }

    // Synchronization wrapper for setting the progress.
    @Override
    public synchronized void setProgress(int progress) {
        // Handle the case where no maximum has been set yet.
        if (getMax() == 0) {
            setMax(1);
            setProgress(1);
        } else {
            super.setProgress(progress);
        }
    }
}
