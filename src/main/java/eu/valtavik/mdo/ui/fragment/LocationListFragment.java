/*
 * Reads the logged-in worker's locations from the local database on a background task that starts
 * on each resume, then fills the list and attaches the row handlers. The fragment keeps its
 * instance when the activity is recreated, so the running task survives. onDetach clears the
 * task's activity and onAttach gives it the new one. If the task finishes while no activity is
 * attached, it skips all UI work. The long-click handler is attached in the same step that
 * installs the adapter, so it only exists once a read has completed with an activity present.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.LocationListAdapter;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.network.AttachmentDownloaderThread;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;
import eu.valtavik.mdo.ui.activity.LocationListActivity;

import java.util.List;

/**
 * A list fragment representing a list of Locations read from the local database.
 * Clicking an item opens its details; a long click offers to download its attachments.
 */
public class LocationListFragment extends ListFragment
{
	/**
	 * Written by the background task in onPostExecute, with the adapter built from it. Click
	 * handlers index it by list position, so it must stay the same list the adapter was built from.
	 */
	List<Location> list_m;
	/**
	 * Replaced by a fresh task on every resume, so returning to the screen reads the database
	 * again. It is null until the first onResume, which is why onAttach checks it.
	 */
	private ReadLocationsTask readLocTask_m;

	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
                
		readLocTask_m = new ReadLocationsTask(getActivity());
		readLocTask_m.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it readLocTask_m and list_m, when the activity is
		// recreated instead of building a new fragment.
		setRetainInstance(true);
	}
        
        @Override
        public void onDetach()
        {
            super.onDetach();
            // Clears the task's activity so a result that arrives while detached is not applied to
            // an activity that is gone.
            readLocTask_m.detach();
        }
        
        @Override
        public void onAttach(Activity activity)
        {
            super.onAttach(activity);
            // No task exists on the first attach. On later attaches, such as after a rotation with
            // the retained instance, the running task is pointed at the new activity.
            if (readLocTask_m != null)
                readLocTask_m.attach(activity);
        }
        
	@Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
        }
        
   
	/* (non-Javadoc)
	 * @see android.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Activity parentActivity = getActivity();
	
		// A click opens details only when the host is LocationListActivity; in any other host the
		// click is ignored entirely.
		if (parentActivity instanceof LocationListActivity)
		{
			super.onListItemClick(l, v, position, id);
	
			Intent i = new Intent(getActivity().getApplicationContext(), LocationDetailsActivity.class);
			// The position indexes list_m, whose order matches the adapter's because the adapter
			// was built from that same list.
			i.putExtra("arena_id", list_m.get(position).arenaId_m);
			startActivity(i);
		}
	}
        
    /**
     * Reads locations off the UI thread and applies them to this fragment's list when done. Its
     * activity reference is swapped by attach and detach as the host changes.
     */
    private class ReadLocationsTask extends AsyncTask <Void, Void, List<Location>>
    {
    
        private Activity activity;
        private Context appContext;
        /**
         * Set only once the UI has been updated in onPostExecute. It stays false if the result
         * arrived with no activity attached.
         */
        boolean finished_m = false;
    
        
        public ReadLocationsTask (Activity activity)
        {
            this.activity = activity;
            // The application context is kept for the background work, so the database and
            // authentication calls do not need the activity, which may be detached by the time
            // doInBackground runs.
            appContext = activity.getApplicationContext();
        }
            
        @Override
        protected List<Location> doInBackground(Void... params) 
        {
            AuthenticationManager auth = new AuthenticationManager(appContext);	
            long workerId = auth.getWorkerId();
                    
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
                    
            List<Location> locations = MdoDatabaseQueryHelper.readLocations(workerId, db);
                    
            dbHelper.close();
            return locations;
        }
        
        public boolean isFinished()
        {
            return finished_m;
        }
    
        @Override
        protected void onPostExecute (List<Location> locations)
        {	
            // Null means the fragment was detached before the read finished. The result is then
            // dropped and list_m is left unchanged.
            if (activity == null)
            {
                Log.d("MDO", "Another crash avoided!");
            }
            else
            {
                list_m = locations;
				
                // A null result leaves the current adapter in place. The list is still shown and
                // the long-click handler is still attached.
                if (list_m != null)
                {
                    ListAdapter listAdapter = new LocationListAdapter(activity, R.layout.location_list_item, list_m);
                    setListAdapter(listAdapter);
                }
                setListShown(true);	
                //show message on longclick for download all attachments
                ListView lv = getListView();			
                final AuthenticationManager auth = new AuthenticationManager(activity.getApplicationContext());
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
                        {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
                            {	
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
								{
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											switch (which)
											{
												case DialogInterface.BUTTON_POSITIVE:
												{							
													Context appContext = activity.getApplicationContext();
													MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
													final SQLiteDatabase db = dbHelper.getWritableDatabase();
															
													// Attachments are looked up by the worker id and the
													// arena id of the long-pressed row, read from list_m
													// as it stands when the dialog is confirmed.
													List<Attachment> remoteAttachments = MdoDatabaseQueryHelper.readLocationRemoteAttachments(auth.getWorkerId(), list_m.get(position).arenaId_m, db);
												
													dbHelper.close();
															
													// The download runs on its own thread started here,
													// so the dialog callback returns without waiting for
													// it.
													AttachmentDownloaderThread dlThread = new AttachmentDownloaderThread(auth.getAuthKey(), auth.getBackendUrl(), appContext, remoteAttachments, null);
													dlThread.start();								
													break;
												}
												default:
												{
													break;
												}
											}
										}
								};									
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setMessage(R.string.download_attachments).setPositiveButton(R.string.yes, dialogClickListener)
										.setNegativeButton(R.string.no, dialogClickListener).show();
						
                                // Returning true consumes the long click, so the normal item click
                                // does not also fire.
                                return true;
                            }
			});
				
                finished_m = true;
            }
	}
        
        public void attach (Activity activity)
        {
            this.activity = activity;
        }
        
        public void detach()
        {
            this.activity = null;
        }
    }

	
}
