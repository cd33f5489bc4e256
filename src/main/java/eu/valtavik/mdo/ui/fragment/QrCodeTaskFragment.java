/*
 * Shows a QR code task card and records a scanned code as the task's response. onCreate loads the
 * task either from the database by id or from a Parcelable argument, and onCreateView shows the
 * stored response and makes the card start an external scan with request code 0. onActivityResult
 * takes a successful scan, stores it, reloads the attachments, writes the task and queues an edit
 * for syncing, then updates the label and the checkmark. The two newInstance factories set either
 * "task_id" or "task", and onCreate tells them apart by whether the id reads as 0.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.QrCodeTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class QrCodeTaskFragment extends TaskFragmentWithAttachments {
	
	private QrCodeTask task_m;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An id of 0 means "no stored task": newInstance(QrCodeTask) puts only "task", so getLong
		// falls back to its default 0 and the Parcelable branch runs.
		long taskId;
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState != null) {
			// On recreation the saved bundle is used instead of the arguments; a missing key there
			// also yields 0.
			taskId = savedInstanceState.getLong("task_id");
		}
		else {
			taskId = getArguments().getLong("task_id");
		}
		if (taskId != 0) {
			
			// If loading an existing task.
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper
					.getInstance(getActivity().getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			task_m = (QrCodeTask) MdoDatabaseQueryHelper.readTask(taskId, db);
			
			dbHelper.close();
		}
		else {
			// creating a task for the first time
			task_m = (QrCodeTask) getArguments().getParcelable("task");
		}
		super.task_m = task_m; // the card menu (rename, comment, copy, photo) writes the base field
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setRootView(inflater.inflate(R.layout.qr_code_task_fragment, container, false));
		
    	// The label shows the response already stored on the task, so a task that was scanned
    	// earlier reopens with its code.
    	TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
    	responseText.setText(task_m.getResponse());
    	
        View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
        clickable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					// "QR_CODE_MODE" limits the scanner to QR codes, and request code 0 is the
					// value onActivityResult checks for.
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				      intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				      startActivityForResult(intent, 0);
			    } catch (Exception e) {

			        // Any exception from starting the scan, for example when no app handles the
			        // scan action, opens the store page for the scanner app instead.
			        Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
			        Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
			        startActivity(marketIntent);

			    }
			}
		});
    	
        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
        taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_qr_code_48));
		
		return rootView_m;
	}
	
	@Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == 0) {
	      // Only a successful scan is handled; a cancelled scan leaves the task, the database and
	      // the view as they were.
	      if (resultCode == Activity.RESULT_OK) {
	        String contents = data.getStringExtra("SCAN_RESULT");
	        
	        task_m.setResponse(contents);
			AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());

			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Both attachment lists are read back from the database onto the task first, so the
			// task that is written carries the stored attachments rather than whatever the
			// in-memory copy held.
			task_m.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));
			task_m.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));
            // CONFLICT_REPLACE makes SQLite replace an existing row that has the same key instead
            // of failing the insert.
            MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
			// Queues an edit for the current worker that carries the new response text; this runs
			// after the task row is written, inside the same helper session.
			MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, task_m.getResponse(), false, db);
			dbHelper.close();
			
			// The base class is told about the change only after the new value is saved.
			onInputValueChanged();
	        
	    	TextView responseText = (TextView) rootView_m.findViewById(R.id.selectionTaskSelectionTextLabel);
	    	responseText.setText(contents);

			// checkmark_m is inherited; it switches to the finished icon once a code is stored.
			checkmark_m = (ImageView) rootView_m.findViewById(R.id.taskFragmentCheckmarkIcon);
			checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));
	      }
	    }
	  }

	/** 
	 * Returns a new instance of the fragment that has been configured with the correct
	 * arguments.
	 */
	public static QrCodeTaskFragment newInstance(QrCodeTask qrct) {
		
		QrCodeTaskFragment frag = new QrCodeTaskFragment();
		Bundle b = new Bundle();
		b.putParcelable("task", qrct);
		frag.setArguments(b);
		return frag;
	}

	/** 
	 * Returns a new instance of the fragment that has been configured with the correct
	 * arguments.
	 */
	public static QrCodeTaskFragment newInstance(long taskId) {
		
		QrCodeTaskFragment frag = new QrCodeTaskFragment();
		Bundle b = new Bundle();
		b.putLong("task_id", taskId);
		frag.setArguments(b);
		return frag;
	}

}
