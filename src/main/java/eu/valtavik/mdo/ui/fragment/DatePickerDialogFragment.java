package eu.valtavik.mdo.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Dialog that reports either the picked date or a cancel to one Handler, carried as a Bundle in a
 * Message.
 */
public class DatePickerDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

    /*
     * Data
     */
    private int year_m;
    private int month_m;
    private int day_m;

    /**
     * Preserves the current date
     */
    private int originalYear_m;
    private int originalMonth_m;
    private int originalDay_m;

    /**
     * Handler that should process the messages containing the picked date
     */
    private Handler handler_m;

    /**
     * Sets the handler that will be receiving the messages upon setting the date
     *
     * @param h Handler that will be receiving messages
     */
    public void setHandler(Handler h) {
        handler_m = h;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        originalYear_m = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (0 = January). The month reaches the handler unchanged, so
        // receivers must pass it straight back to Calendar.MONTH and not add 1.
        originalMonth_m = c.get(Calendar.MONTH);
        originalDay_m = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(
                getActivity(), this, originalYear_m, originalMonth_m, originalDay_m);

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // A date is only reported while the picker view is on screen; a callback at any other time
        // is dropped.
        if (view.isShown()) {

            year_m = year;
            month_m = month;
            day_m = day;

            sendMessage(year, month, day);

        }

    }

    /**
     * Sends the PickedDate message to the set handler
     * <p>
     * Message data will contain integers under the following keys: - "year", "month", "day"
     *
     * @param year  picked year
     * @param month picked month
     * @param day   picked day
     */
    private void sendMessage(int year, int month, int day) {

        // With no handler set, a picked date is not reported anywhere.
        if (handler_m != null) {
            Message msg = Message.obtain();
            Bundle b = new Bundle();

            b.putInt("year", year);
            b.putInt("month", month);
            b.putInt("day", day);

            msg.setData(b);

            // dispatchMessage calls handleMessage at once on the calling thread rather than
            // queueing, so the receiver has run before this returns.
            handler_m.dispatchMessage(msg);
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);

        if (handler_m != null) {
            Message msg = Message.obtain();
            Bundle b = new Bundle();

            // A cancel message carries only "canceled". Receivers must check it before reading the
            // date keys.
            b.putBoolean("canceled", true);
            msg.setData(b);

            handler_m.dispatchMessage(msg);
        }

    }

}
