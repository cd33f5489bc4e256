/*
 * Shows a selection task card and saves the options the worker picks. onCreate loads the task by
 * id or from a Parcelable, onResume loads its options from the database when it has none, and
 * onCreateView shows the completed responses joined by commas or a "choose" prompt. A tap opens a
 * single-choice or multi-choice dialog, depending on isMultiSelect. Confirming a choice sets the
 * responses, reloads the attachments, writes the task, queues an edit for syncing, updates the
 * label and the checkmark, and calls onInputValueChanged. Dynamic tasks also get a button that
 * opens the dialog for adding an option, and an open dialog is dismissed when instance state is
 * saved.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Option;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.List;

public class SelectionFragment extends TaskFragmentWithAttachments {
	
	private SelectionTask task_m;
	/**
	 * The dialog shown most recently, kept so that onSaveInstanceState can dismiss it.
	 */
	private Dialog selectionDialog_m;
	
	/**
	 * Decides which kind of dialog onCreateView reopens when restoring saved state.
	 */
	private boolean selectMultiple_m = false;
	
	public SelectionFragment() {
		super();
	}
	
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	setRootView(inflater.inflate(R.layout.selection_fragment, container, false));
    	
    	TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
    	// Check if the task has been completed and display the selection.
    	Stateful.State state = task_m.getState(0, null);
    	// Only a completed task lists its responses; every other state shows the "choose" prompt.
    	if (state == Stateful.State.COMPLETED) {
    		List<String> responses = task_m.getResponses();
    		// Responses ["A", "B", "C"] are joined as "A, B, C"; a single response shows alone,
    		// and an empty list gives an empty label.
    		StringBuilder sb = new StringBuilder();
    		// This will avoid an extra space at the beginning of the string.
        	if (responses.size() > 0) {
        		sb.append(responses.get(0));
        	}
            if (responses.size() > 1) {
            	for (int i=1; i<responses.size(); i++) {
            		// Add a comma and a space as well as the following responses.
            		sb.append(',');
            		sb.append(" "+responses.get(i));
            	}
            }
    		responseText.setText(sb.toString());
    	} else {
    		responseText.setText(getString(R.string.choose));    	
    	}
    	
    	// Re-open the dialog if it was showing before.
    	if (savedInstanceState != null) {
    		// The "dialogVisible" flag decides whether a selection dialog is reopened after
    		// recreation.
    		boolean dialogVisible = savedInstanceState.getBoolean("dialogVisible");
    		if (dialogVisible) {
		    	if (selectMultiple_m) {
					selectMultiple(getActivity().getApplicationContext());
				}	else {
					selectOption(getActivity().getApplicationContext());
				}
		    	selectionDialog_m = null;
    		}
    	}
    	

        View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
        clickable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog kind is chosen from the task on every tap, not from selectMultiple_m.
				if (task_m.isMultiSelect()) {
					selectMultiple(getActivity().getApplicationContext());
				}
				else {
					selectOption(getActivity().getApplicationContext());
				}
			}
		});

        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
        taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_select_48));
    	
    	return rootView_m;
    }

    // Keep the soft keyboard hidden.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The soft input mode is set on the activity window, so it applies to the whole screen and
		// not only to this card.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	@Override 
	public void onResume() {
		super.onResume();
		
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper
				.getInstance(getActivity().getApplicationContext());
		// Options are loaded lazily, and only when the task has none, so a task that arrived with
		// its options keeps them.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// If the task is missing, read it from the database.
		if (task_m == null) {
			task_m = (SelectionTask) MdoDatabaseQueryHelper.readTask(task_m.taskId_m, db);
		}
		// If the options have not been loaded, lazy load them.
		if (task_m.getOptions().size() == 0) {
			// Try and load them from the database.
			task_m.setOptions(MdoDatabaseQueryHelper.readSelectionTaskOptions(task_m.taskId_m, db));
		}
		
		
		dbHelper.close();
	}

	private void selectOption(final Context context) {
		final List<Option> options = task_m.getOptions();
		// Each row shows the value alone when the description is empty; otherwise value "3" with
		// description "Large" reads "3 - Large".
		CharSequence items [] = new CharSequence[options.size()];
		// -1 means no row is preselected. If the task is completed, the row whose value equals the
		// first response is preselected, and with duplicate values the last match wins because the
		// loop keeps going.
		int selection = -1;
		for (int i=0; i<options.size(); i++) {
			String value = options.get(i).value;
			String description = options.get(i).description;
			if (description.equals("")) {
				items[i] = value;
			}
			else {
				items[i] = value+" - "+description;
			}
			// Check if this is currently selected.
			if (task_m.getState(0, null) == Stateful.State.COMPLETED && task_m.getResponses().get(0).equals(value)) {
				selection = i;
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(task_m.getName());
		
		// A single-choice click saves right away and closes the dialog; there is no confirm
		// button.
		builder.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int item) {
		    	task_m.setResponse(options.get(item).value);

				AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());

				MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Both attachment lists are read back from the database before the
				// replace-on-conflict write, so the written task carries the stored attachments.
				task_m.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));
				task_m.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));
                MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
				// The sync payload here comes from getResponseString(), while the multi-choice
				// path queues the string it builds itself.
				MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, task_m.getResponseString(), false, db);
				dbHelper.close();
		    	
		    	TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
		    	// The label shows the bare value, without the description that the dialog row
		    	// showed.
		    	responseText.setText(options.get(item).value);

				ImageView checkmark = (ImageView) rootView_m.findViewById(R.id.taskFragmentCheckmarkIcon);
				checkmark.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_finished));
				
				onInputValueChanged();

		    	dialog.dismiss();
		    }
		});

		addOptionButton(builder);
		AlertDialog alert = builder.create();
		selectionDialog_m = alert;
		alert.show();
	}
	
	private void selectMultiple(final Context context) {
		final List<Option> options = task_m.getOptions();
		CharSequence items [] = new CharSequence[options.size()];
		
		// This array starts from the current responses of a completed task and is shared by the
		// toggle listener and the OK handler, so it holds the checked state until OK is pressed.
		final boolean[] selectedItems = new boolean[options.size()];
		
		// Current responses of the task.
		final List<String> responses = task_m.getResponses();

		for (int i=0; i<options.size(); i++) {
			String value = options.get(i).value;
			String description = options.get(i).description;
			if (description.equals("")) {
				items[i] = value;
			}
			else {
				items[i] = value+" - "+description;
			}
			// Check if this is currently selected.
			Stateful.State state = task_m.getState(0, null);
			if (state == Stateful.State.COMPLETED && responses.contains(value)) {
				selectedItems[i] = true	;
			}
			else {
				selectedItems[i] = false;	 
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(task_m.getName());
		
		// Toggles are only recorded in selectedItems; nothing is saved unless OK is pressed, so
		// closing the dialog any other way leaves the task unchanged.
		builder.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
										   public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
										       /* Remember the new check state. */
										     	selectedItems[whichButton] = isChecked;
										        }
										   }
		);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int item) {
		    	// Responses are rebuilt: setResponse(null) comes first, then each checked option
		    	// is added in option order, not in the order it was clicked.
		    	task_m.setResponse(null);
		    	StringBuilder responseString = new StringBuilder();
		    	for (int i=0; i<selectedItems.length; i++) {
		    		if (selectedItems[i]) {
		    			task_m.addResponse(options.get(i).value);
		    			responseString.append(options.get(i).value);
		    			responseString.append(", ");
		    		}
		    	}
		    	
		    	TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);	
				ImageView checkmark = (ImageView) rootView_m.findViewById(R.id.taskFragmentCheckmarkIcon);

				if (responseString.length() > 0) {
	    			// The last ", " is cut off for display, so "A, B, " becomes "A, B". When
	    			// nothing is checked the label is cleared and the icon returns to waiting.
	    			responseText.setText(responseString.toString().substring(0, responseString.length()-2));
					
					checkmark.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_finished));
				} else {
					responseText.setText("");					
					checkmark.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_status_waiting));
				}
				
		    	// Save the response.
				AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());
				
				MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				task_m.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));
				task_m.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));
                MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
				// The queued value is the built string as it stands, trailing separator included,
				// for example "A, B, ".
				MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, responseString.toString(), false, db);
				dbHelper.close();
		    	
				onInputValueChanged();

		    }
		});

		addOptionButton(builder);
		AlertDialog alert = builder.create();
		selectionDialog_m = alert;
		alert.show();
	}

	/**
	 * A dynamic selection also lets the worker add an option of their own.
	 */
	private void addOptionButton(AlertDialog.Builder builder) {
		// Only dynamic tasks get the neutral "create new" button; for any other task the builder
		// is left unchanged.
		if (task_m.isDynamic()) {
			builder.setNeutralButton(R.string.create_new, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the add-option dialog for this task id under the tag "addOption".
					AddSelectionOptionDialogFragment.newInstance(task_m.taskId_m).show(getFragmentManager(), "addOption");
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long taskId;
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState != null) {
			taskId = savedInstanceState.getLong("task_id");
		}
		else {
			taskId = getArguments().getLong("task_id");
		}
		// As in the other task fragments, an id of 0 means only a Parcelable "task" argument was
		// supplied.
		if (taskId != 0) {
			
			// If loading an existing task.
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper
					.getInstance(getActivity().getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			task_m = (SelectionTask) MdoDatabaseQueryHelper.readTask(taskId, db);
			
			dbHelper.close();
		}
		else {
			// If creating a new task.
			task_m = (SelectionTask) getArguments().getParcelable("task");
		}
		super.task_m = task_m; // the card menu (rename, comment, copy, photo) writes the base field
	}
	
	/** 
	 * Returns a new instance of the fragment that has been configured with the correct
	 * arguments.
	 */
	public static SelectionFragment newInstance(SelectionTask st) {
		
		SelectionFragment frag = new SelectionFragment();
		Bundle b = new Bundle();
		b.putParcelable("task", st);
		frag.setArguments(b);
		return frag;
	}
	
	/** 
	 * Returns a new instance of the fragment that has been configured with the correct
	 * arguments.
	 */
	public static SelectionFragment newInstance(long taskId) {
		
		SelectionFragment frag = new SelectionFragment();
		Bundle b = new Bundle();
		b.putLong("task_id", taskId);
		frag.setArguments(b);
		return frag;
	}
	
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// Dismiss an open selection dialog.
		if (selectionDialog_m != null) {
			selectionDialog_m.dismiss();
		}
	}

}
