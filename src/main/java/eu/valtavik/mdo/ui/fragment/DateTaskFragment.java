/*
 * Lets the worker answer a date task by picking a date and then a time, and stores the answer as
 * Unix seconds. A click on the card opens the date picker. Its handler saves the date, records a
 * result at once and opens the time picker, whose handler saves the time and records the result
 * again. Each recorded result is set on the task and shown in the label with a finished or waiting
 * icon. It is then saved together with a sync queue entry in one database transaction. The task
 * comes from the database when a non-zero "task_id" is available, and otherwise from the "task"
 * parcelable argument.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.DateTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.activity.PhotoActivity;

import java.util.Calendar;

public class DateTaskFragment extends TaskFragmentWithAttachments {

    /*
     * The picked time
     */
    private int day_m;
    /**
     * The picked date and time parts all start at 0 and keep their last values between pickers. A
     * date picked without a later time therefore uses the previous hour and minute, 0 and 0 the
     * first time. month_m holds Calendar's zero-based month as delivered by the date picker.
     */
    private int month_m;
    private int year_m;
    private int minute_m;
    private int hour_m;

    /*
     * Handle picked date
     */
    private Handler datePickerHandler_m = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Activity parent = getActivity();
            // Messages that arrive while the fragment has no activity are ignored.
            if (parent != null) {

                Bundle data = msg.getData();
                boolean canceled = data.getBoolean("canceled", false);

                // A cancel changes nothing. Otherwise the date is stored and recorded before the
                // time is chosen, so cancelling the following time picker still leaves the new
                // date saved.
                if (!canceled) {
                    day_m = data.getInt("day");
                    month_m = data.getInt("month");
                    year_m = data.getInt("year");

                    setResult();

                    DialogFragment newFragment = new TimePickerDialogFragment();
                    ((TimePickerDialogFragment) newFragment).setHandler(timePickerHandler_m);
                    newFragment.show(getFragmentManager(), "timePicker");

                }

            }

        }

    };

    /*
     * Handle picked time
     */
    private Handler timePickerHandler_m = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Activity parent = getActivity();
            if (parent != null) {

                Bundle data = msg.getData();
                boolean canceled = data.getBoolean("canceled", false);

                // Hour and minute are read before the cancel check; a cancel message carries
                // neither, so they read as 0 but are then not used.
                int hours = data.getInt("hour");
                int minutes = data.getInt("minute");

                if (!canceled) {
                    hour_m = hours;
                    minute_m = minutes;

                    setResult();

                }

            }

        }

    };

    /**
     * Sets the date task result
     */
    private void setResult() {

        Calendar cal = Calendar.getInstance();

        // The fields are set on a Calendar that holds the current instant, so MILLISECOND keeps
        // its current value, and the division below drops it.
        cal.set(Calendar.YEAR, year_m);
        cal.set(Calendar.MONTH, month_m);
        cal.set(Calendar.DAY_OF_MONTH, day_m);
        cal.set(Calendar.HOUR_OF_DAY, hour_m);
        cal.set(Calendar.MINUTE, minute_m);
        cal.set(Calendar.SECOND, 0);

        // Whole seconds, for example 1500000000999 ms becomes 1500000000.
        // All zero is "clear date": 0 clears the response.
        long longTime = year_m == 0 ? 0 : cal.getTimeInMillis() / 1000L;

        ((DateTask) task_m).setResponse(Long.toString(longTime, 10));

        // The label and icon are refreshed first, then writeEditedTask saves the response; both
        // skip their work when no activity is attached.
        updateUI(longTime);

        writeEditedTask();

    }

    private void updateUI(long longTime) {

        TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
        Activity parent = getActivity();
        if (parent != null) {

            String dateText = Utils.unixTimeToLocalizedString(parent.getApplicationContext(),
                    longTime);
            responseText.setText(dateText);
            responseText.setVisibility(View.VISIBLE);

            Log.d("date", (String) responseText.getText());

            // A positive time shows the finished icon; 0, the cleared value, shows the waiting
            // icon.
            checkmark_m.setImageDrawable(getResources().getDrawable(longTime > 0
                    ? R.drawable.ic_status_finished : R.drawable.ic_status_waiting));

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Retrieve the saved Task
        long taskId = 0;
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong("task_id");
        } else {
            // A fragment made with newInstance(DateTask) has no "task_id" argument, so this yields
            // 0 and the parcelable branch below is taken.
            taskId = getArguments().getLong("task_id");
        }

        if (taskId != 0) {

            //Retrieve the task from the DB
            // start database
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The stored row must be a date task, or this cast fails.
            task_m = (DateTask) MdoDatabaseQueryHelper.readTask(taskId, db);

            // database no longer needed
            dbHelper.close();

        } else {
            task_m = (Task) getArguments().getParcelable("task");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRootView(inflater.inflate(R.layout.qr_code_task_fragment, container, false));

        View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pick the date
                DialogFragment newFragment = new DatePickerDialogFragment();
                ((DatePickerDialogFragment) newFragment).setHandler(datePickerHandler_m);
                newFragment.show(getFragmentManager(), "datePicker");

            }
        });

        // set the task type icon
        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
        taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_calendar_48));

        // A response that is null or not a decimal number makes parseLong throw, and the label and
        // icon then stay as the layout sets them.
        try {

            long response = Long.parseLong(
                    ((DateTask) task_m).getResponse(), 10);

            updateUI(response);

        } catch (NumberFormatException nfe) {

            Log.d("date", "Setting date failed.");

            nfe.printStackTrace();

        }

        return rootView_m;

    }

    public static DateTaskFragment newInstance(DateTask dt) {

        DateTaskFragment fragment = new DateTaskFragment();

        Bundle b = new Bundle();
        b.putParcelable("task", dt);

        fragment.setArguments(b);

        return fragment;

    }

    /**
     * Initiates the date task fragment
     *
     * @param taskId Id of the date task that has to be initiated
     * @return Date task fragment initiated from the DB entry pointed by the task id
     */
    public static DateTaskFragment newInstance(long taskId) {
        DateTaskFragment fragment = new DateTaskFragment();
        Bundle b = new Bundle();

        b.putLong("task_id", taskId);
        fragment.setArguments(b);

        return fragment;

    }

    /**
     * Writes the edited task into the database and adds the write operation to the sync_queue table
     */
    protected void writeEditedTask() {

        // save the edited task
        Activity parent = getActivity();
        if (parent != null) {

            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(parent);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            AuthenticationManager auth = new AuthenticationManager(parent);

            // The attachment reload, the task replace and the sync queue entry are committed
            // together as one transaction.
            db.beginTransaction();

            // The attachment lists are reloaded from the database into task_m before the
            // replace-write, so the task passed to writeTask carries the currently stored
            // attachments.
            task_m.setLocalAttachments(
                    MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));

            task_m.setRemoteAttachments(
                    MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));

            MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
            // The queued edit carries the response string that setResult just set, for example "0"
            // after a clear.
            MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0,
                    SyncQueueItem.OPERATION_EDIT, ((DateTask) task_m).getResponse(), false, db);

            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();

            onInputValueChanged();

        }

    }

    @Override
    protected void showTaskContextMenu() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.date_task_context_options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the position in R.array.date_task_context_options, so these cases must
                // follow that array's order.
                switch (which) {

                    case 0: // copy
                        getAreYouSureYouWantToCopyDialog().show();
                        break;
                    case 1: // delete
                        getAreYouSureYouWantToDeleteDialog().show();
                        break;
                    case 2: // rename
                        getRenameTaskDialog().show();
                        break;
                    case 3: // add comment
                        getCommentTaskDialog().show();
                        break;
                    case 4: // add photo
                        // The host activity must be a PhotoActivity for this cast to succeed.
                        PhotoActivity parent = (PhotoActivity) getActivity();
                        parent.chooseImageMedium(photoReadyHandler_m);
                        break;
                    case 5: // clear date
                        // Zeroing every part makes setResult store "0", since year_m is 0; it then
                        // shows the waiting icon and queues the cleared response.
                        day_m = month_m = year_m = hour_m = minute_m = 0;
                        setResult();
                        break;
                    default:
                        break;

                }

            }
        });
        builder.create().show();

    }

}
