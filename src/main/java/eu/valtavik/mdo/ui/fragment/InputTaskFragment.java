package eu.valtavik.mdo.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;

/**
 * Text response editor. Each edit that leaves the response different from its value at creation is
 * saved and queued for sync.
 */
public class InputTaskFragment extends TaskFragmentWithAttachments {

    /**
     * Initial response saved for comparison while editing
     */
    private String oldResponse_m;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Retrieve the saved Task
        long taskId = 0;
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong("task_id");
        } else {
            taskId = getArguments().getLong("task_id");
        }

        if (taskId != 0) {

            //Retrieve the task from the DB
            // start database
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            task_m = (InputTask) MdoDatabaseQueryHelper.readTask(taskId, db);

            // database no longer needed
            dbHelper.close();

        } else {
            task_m = (Task) getArguments().getParcelable("task");
        }

        // Fixed at creation and not updated after writes. From "a", typing "ab" then "abc" writes
        // twice, while returning to "a" writes nothing.
        oldResponse_m = ((InputTask) task_m).getResponse();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRootView(inflater.inflate(R.layout.input_task_fragment, container, false));

        final EditText input = (EditText) rootView_m.findViewById(R.id.inputFragmentEditText);
        // The watcher is added before the setText calls below, so filling in the stored value also
        // runs through it.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Resources res = getResources();
                Drawable d;

                // The stored response is trimmed, so "  x " becomes "x". A stored value with
                // surrounding spaces therefore counts as changed as soon as it is shown.
                String newValue = s.toString().trim();
                ((InputTask) task_m).setResponse(newValue.equals("") ? null : newValue);

                // show the finished icon only for a filled, completed task
                if (!newValue.equals("") && task_m.state_m == Stateful.State.COMPLETED) {
                    d = res.getDrawable(R.drawable.ic_status_finished);
                    checkmark_m.setImageDrawable(d);
                } else {
                    d = res.getDrawable(R.drawable.ic_status_waiting);
                    checkmark_m.setImageDrawable(d);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                //NOTE: registered update to task depends on a new response
                // (smart field values cannot be changed)
                // if there has been no change, do nothing
                if (task_m.inputType_m == Task.INPUT_TYPE_SMARTFIELD_DURATION) {
                    return;
                }

                // onTextChanged always runs first and sets a trimmed, non-null response, so this
                // value is never null.
                String newResponse = ((InputTask) task_m).getResponse();
                if (newResponse.equals(oldResponse_m)) {
                    return;
                }

                // create a context of a worker
                AuthenticationManager auth = new AuthenticationManager(
                        getActivity().getApplicationContext());

                // start database
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
                // Unlike DateTaskFragment, the task write and the sync entry here are not inside a
                // transaction.
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                task_m.setLocalAttachments(
                        MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));

                task_m.setRemoteAttachments(
                        MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));

                // write the task, then queue the response for syncing
                MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
                MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0, SyncQueueItem.OPERATION_EDIT, newResponse, false, db);

                // database no longer needed
                dbHelper.close();

                onInputValueChanged();

            }

        });

        // check if this is a smart field task, if so, format the response
        if (task_m.inputType_m == Task.INPUT_TYPE_SMARTFIELD_DURATION) {
            // Smart field responses are stored as seconds and shown as a duration. Unparseable
            // text shows as empty. Because of the watcher, the in-memory response then becomes the
            // shown text, but it is not written, since afterTextChanged returns early for this
            // type.
            String responseString = ((InputTask) task_m).getResponse();

            String formattedResponse = "";

            try {

                // parse the response string into long representation
                long responseLong = Long.parseLong(responseString);
                formattedResponse = Utils.secondsToDuration(responseLong);

            } catch (NumberFormatException nfe) {
                // proceed with the default string
            }

            // set the value of the smart field
            input.setText(formattedResponse);

        } else {
            input.setText(((InputTask) task_m).getResponse());
        }

        // set the task type icon
        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
        taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_input_48));

        // adjust input type
        if (task_m.inputType_m == Task.INPUT_TYPE_NUMERIC) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (task_m.inputType_m == Task.INPUT_TYPE_SMARTFIELD
                || task_m.inputType_m == Task.INPUT_TYPE_SMARTFIELD_DURATION) {
            input.setEnabled(false);
            taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_smart_field_48));
        }

        View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Focuses the field and asks for the soft keyboard when the card is tapped.
                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

            }
        });

        return rootView_m;

    }

    public static InputTaskFragment newInstance(InputTask it) {

        InputTaskFragment fragment = new InputTaskFragment();

        Bundle b = new Bundle();
        b.putParcelable("task", it);

        fragment.setArguments(b);

        return fragment;

    }

    public static InputTaskFragment newInstance(long taskId) {
        InputTaskFragment fragment = new InputTaskFragment();
        Bundle b = new Bundle();

        b.putLong("task_id", taskId);
        fragment.setArguments(b);

        return fragment;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the id is saved. A task that came as a parcelable with id 0 or Long.MIN_VALUE (kept
        // out of the database) saves 0 and is taken from the "task" argument again after recreation.
        super.onSaveInstanceState(outState);

        //Initiate the save task id
        outState.putLong("task_id", task_m.taskId_m == Long.MIN_VALUE ? 0 : task_m.taskId_m);
    }

}
