package eu.valtavik.mdo.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.task.PictureTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.PhotoActivity;

import java.util.List;

/**
 * Fragment for a picture task that allows the user to take a photo.
 */
public class PictureTaskFragment extends TaskFragmentWithAttachments {

	/**
	 * Attachments read from the database in onCreateView; stays null when the task has no database
	 * id.
	 */
	protected List<Attachment> localImages_m;
	/** Layout for displaying attached images. */
	protected LinearLayout imagesLayout_m;
	private String tempPhotoName_m;

	protected PictureTask task_m;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getLong yields 0 for a missing key, so 0 means "no stored id" and the task comes
		// from the "task" parcelable instead.
		long taskId;
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState != null) {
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
			task_m = (PictureTask) MdoDatabaseQueryHelper.readTask(taskId, db);
			
			dbHelper.close();
		}
		else {
			// Creating a task from a Parcel.
			task_m = (PictureTask) getArguments().getParcelable("task");
		}

	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	setRootView(inflater.inflate(R.layout.picture_task_fragment, container, false));
    	
    	imagesLayout_m = (LinearLayout) rootView_m.findViewById(R.id.thumbnailFragmentImagesLayout);

        View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
        clickable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Add an image to the task.
				PhotoActivity parent = (PhotoActivity) getActivity();
				// The host activity must be a PhotoActivity, or this cast throws
				// ClassCastException.
				parent.chooseImageMedium(photoReadyHandler_m); 
			}
		});

		// Only a task whose taskId_m is not Long.MIN_VALUE has its attachments read; otherwise
		// localImages_m keeps its current value.
		if (task_m.taskId_m != Long.MIN_VALUE) {
			Context appContext = getActivity().getApplicationContext();
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper
					.getInstance(appContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// Retrieve list of local attachments from SQLite.
			localImages_m = MdoDatabaseQueryHelper.readLocalTaskAttachments(
					task_m.taskId_m, db);

			dbHelper.close();
		}

        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
        taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_picture_48));
    	
    	return rootView_m;
    }
	
	/** 
	 * Returns a new instance of the fragment that has been configured with the correct
	 * arguments.
	 */
	public static PictureTaskFragment newInstance(PictureTask pt) {
		
		// "task_id" is left unset here, so onCreate reads 0 and falls back to the parcelled task.
		PictureTaskFragment tf = new PictureTaskFragment();
		Bundle b = new Bundle();
		b.putParcelable("task", pt);
		tf.setArguments(b);
		return tf;
	}
	
	/** 
	 * Returns a new instance of the fragment that has been configured with the correct
	 * arguments.
	 */
	public static PictureTaskFragment newInstance(long taskId) {
		
		// taskId must not be 0: onCreate treats 0 as "no id" and then looks for a "task"
		// parcelable that this factory never puts in.
		PictureTaskFragment tf = new PictureTaskFragment();
		Bundle b = new Bundle();
		b.putLong("task_id", taskId);
		tf.setArguments(b);
		return tf;
	}

	private final static int ACTION_REQUEST_FEATHER = 100;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 || requestCode == ACTION_REQUEST_FEATHER) {
			// No result is handled here yet.
			switch (resultCode) {
			default:
				break;
			}
		}
	}
}
