/*
 * Shows a time picker preset to the current time and reports the outcome through an optional
 * Handler: a chosen time arrives as a Bundle with "hour" and "minute" ints, and a cancel arrives
 * as a Bundle with "canceled" set to true.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment
		implements TimePickerDialog.OnTimeSetListener,
		DialogInterface.OnCancelListener {
	
	private int hour_m;
	private int minute_m;
	private Handler handler_m;
	private int originalHour_m;
	private int originalMinute_m;
	
	/**
	 * Must be called before the user answers; while the handler is null, both the chosen time and
	 * a cancel are dropped without notice.
	 */
	public void setHandler(Handler handler) {
		handler_m = handler;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
        originalHour_m = c.get(Calendar.HOUR_OF_DAY);
        originalMinute_m = c.get(Calendar.MINUTE);

        // The picker follows the device's 12 or 24 hour setting; the values passed back are always
        // 0 to 23 hours either way.
        boolean use24hourFormat = DateFormat.is24HourFormat(getActivity());

        return new TimePickerDialog(getActivity(), this, originalHour_m,
        		originalMinute_m, use24hourFormat);
	}
	
	@Override
	public void onTimeSet(android.widget.TimePicker view, int hourOfDay,
			int minute) {
		// The time is only stored and sent while the picker view is on screen; otherwise the call
		// does nothing.
		if (view.isShown()) {
			hour_m = hourOfDay;
			minute_m = minute;
			sendMessage(hourOfDay, minute);
		}
	}
	
	public static TimePickerDialogFragment newInstance() {
		TimePickerDialogFragment tpdf = new TimePickerDialogFragment();
		Bundle b = new Bundle();
		tpdf.setArguments(b);
		return tpdf;
	}
	
	private void sendMessage(int hour, int minute) {
		if (handler_m != null) {
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			b.putInt("hour", hour);
			b.putInt("minute", minute);
			msg.setData(b);
			// dispatchMessage runs the handler's handleMessage directly on the calling thread, so
			// the receiver has finished before this method returns.
			handler_m.dispatchMessage(msg);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (handler_m != null) {
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			b.putBoolean("canceled", true);
			msg.setData(b);
			handler_m.dispatchMessage(msg);
		}
	}

}
