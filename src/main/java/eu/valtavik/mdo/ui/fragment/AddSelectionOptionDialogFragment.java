/*
 * Lets the user add a new option to a selection task and makes that option the task's response.
 * onCreate loads the task and its local and remote attachments from the database by id. The id
 * comes from the saved state after recreation, or from the arguments set by newInstance. Pressing
 * add checks the value and stores the updated task and the new option. It then queues an edit for
 * sync, closes the dialog and recreates the host activity so it shows the change.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.DialogFragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Option;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class AddSelectionOptionDialogFragment extends DialogFragment {

    /**
     * Set in onCreate and changed only by the add handler, which appends the new option to it and
     * sets the response from it.
     */
    SelectionTask task_m;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Holo_Light_ButtonBar);
        // "taskId_m" is the key onSaveInstanceState writes; on first creation the id comes from
        // the "task_id" argument that newInstance stores.
        long taskId;
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong("taskId_m");
        } else {
            taskId = getArguments().getLong("task_id");
        }

        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        task_m = (SelectionTask)MdoDatabaseQueryHelper.readTask(taskId, db);
        // The attachments are read into the same in-memory task object that is written back when
        // an option is added; the remote read passes false as its last argument.
        task_m.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(taskId, db));
        task_m.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(taskId, db, false));
        dbHelper.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the task id so the task can be reloaded after recreation
        if (task_m != null) {
            outState.putLong("taskId_m", task_m.taskId_m);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.add_selection_option_fragment, container, false);

        final EditText valueBox = (EditText)v.findViewById(R.id.valueTextBox);
        final EditText descBox = (EditText)v.findViewById(R.id.descriptionTextBox);
        final Button addButton = (Button)v.findViewById(R.id.addOptionButton);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String value = valueBox.getText().toString();
                // A value of only whitespace counts as empty, e.g. "   " shows the warning toast
                // and nothing is written; the description may be empty.
                if(value.trim().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.empty_description_warning), Toast.LENGTH_LONG).show();
                } else {
                    Option o = new Option();
                    o.value = value;
                    o.description = descBox.getText().toString();
                    task_m.addOption(o);
                    task_m.setResponse(o.value);
                    MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // CONFLICT_REPLACE overwrites the task's existing row, and the option is
                    // stored under the same task id, so the new response and its option are saved
                    // together.
                    MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
                    MdoDatabaseQueryHelper.writeOption(o, task_m.taskId_m, db);
                    AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());
                    // The queued edit carries the worker id and the task's response string, which
                    // now reflects the new option.
                    MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, task_m.getResponseString(), false, db);
                    dbHelper.close();
                    getDialog().dismiss();
                    // Recreating the activity rebuilds its views, so the added option and the new
                    // response show up.
                    getActivity().recreate();
                }
            }
        });

        Button cancelButton = (Button)v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return v;
    }

    /**
     * Stores the id under "task_id", the key onCreate reads when there is no saved state.
     */
    public static AddSelectionOptionDialogFragment newInstance(long taskId) {
        AddSelectionOptionDialogFragment frag = new AddSelectionOptionDialogFragment();
        Bundle b = new Bundle();
        b.putLong("task_id", taskId);
        frag.setArguments(b);
        return frag;
    }
}
