/*
 * Shows a location task as a card, lets the worker pick one or more map positions for it, and
 * saves the result. onCreate loads the task either from the database by id or from a parcelable in
 * the arguments, and also copies it into the base class field. Tapping the card starts the
 * location picker. onActivityResult stores the picked positions, writes the task, reloads its
 * attachments, queues an edit for sync and refreshes the label.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.LocationTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.LocationPickerV2;

import java.util.ArrayList;
import java.util.List;

public class LocationTaskFragment extends TaskFragmentWithAttachments
{
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	static final int REQUEST_CODE_PICK_LOCATION = 5150;

	private LocationTask task_m;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A saved state takes priority over the arguments. newInstance(LocationTask) sets no
		// task_id, so getLong returns 0 and the task comes from the task parcelable.
		// newInstance(long) with, say, 42 loads task 42 from the database.
		long taskId = 0;
		if (savedInstanceState != null)
		{
			taskId = savedInstanceState.getLong("task_id");
		}
		else
		{
			taskId = this.getArguments().getLong("task_id");
		}

		if (taskId != 0)
		{
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The stored task is cast to LocationTask, so the id must belong to a location task.
			task_m = (LocationTask) MdoDatabaseQueryHelper.readTask(taskId, db);
			dbHelper.close();
		}
		else
		{
			task_m = (LocationTask)this.getArguments().getParcelable("task");
		}
		super.task_m = task_m; // the card menu (rename, comment, copy, photo) writes the base field
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		setRootView(inflater.inflate(R.layout.location_task_fragment, container, false));
		TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
		responseText.setText(task_m.toString());

		View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);

		clickable.setOnClickListener (new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent pickerIntent = new Intent(getActivity(), LocationPickerV2.class);

				Bundle extras = new Bundle();
				extras.putBoolean("multiselect", true);

				LatLng location = task_m.getLocation();
				// Existing positions are passed to the picker only when the task has a location;
				// otherwise the picker starts with none.
				if (location != null)
				{
					ArrayList<LatLng> locations = task_m.getLocations();
					extras.putParcelableArrayList("locations", locations);
				}

				pickerIntent.putExtras(extras);

				startActivityForResult(pickerIntent, REQUEST_CODE_PICK_LOCATION);
			}
		});

		ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
		taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_pin_48));

		if (task_m.state_m == Stateful.State.COMPLETED)
		{
			checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));
		}

		return rootView_m;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code, or a picker closed without RESULT_OK, leaves the task untouched.
		if (requestCode == REQUEST_CODE_PICK_LOCATION && resultCode == Activity.RESULT_OK)
		{
			ArrayList<LatLng> selectedLocations = data.getParcelableArrayListExtra("latlong");
			task_m.setLocations(selectedLocations);
			task_m.edited_m = true;

			// After the edit, the checkmark is set from the task's state: the finished icon when
			// completed, the waiting icon otherwise.
			if (task_m.state_m == Stateful.State.COMPLETED)
			{
				checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));
			}
			else
			{
				checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_waiting));
			}

			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The task row is replaced first. Its local and remote attachments are then read back
			// by its id and set on the in-memory task.
			MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
			List<Attachment> locAtts = MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db);
			List<Attachment> remAtts = MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false);
			task_m.setLocalAttachments(locAtts);
			task_m.setRemoteAttachments(remAtts);

			AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());
			// Queues an edit operation carrying the task's string form for the current worker. It
			// uses the same open database, before that database is closed.
			MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0, SyncQueueItem.OPERATION_EDIT, task_m.toString(), false, db);
			dbHelper.close();

			TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
			responseText.setText(task_m.toString());

			// Calls the inherited change hook once the label shows the new selection.
			this.onInputValueChanged();
		}
	}

	/**
	 * Passes the task itself; onCreate takes the parcelable path because no task_id is set.
	 */
	public static LocationTaskFragment newInstance (LocationTask lt)
	{
		LocationTaskFragment fragment = new LocationTaskFragment();
		Bundle b = new Bundle();
		b.putParcelable("task", lt);
		fragment.setArguments(b);
		return fragment;
	}

	public static LocationTaskFragment newInstance (long taskId)
	{
		LocationTaskFragment fragment = new LocationTaskFragment();
		Bundle b = new Bundle();
		b.putLong("task_id", taskId);
		fragment.setArguments(b);
		return fragment;
	}
}
