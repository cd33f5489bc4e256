/*
 * Shows a list of locations supplied by the caller and rebuilds the adapter whenever updateList
 * replaces the list. Clicking a row stores that location in the local database under the current
 * worker, then opens its details with a search flag set. A handler turns download-result messages
 * into either opening details or a toast.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.LocationListAdapter;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.network.DownloadSiteDetailsTask;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;

import java.util.List;

/**
 * A list fragment showing a given list of Locations. Clicking an item stores
 * the location locally and opens its details.
 */
public class LocationMiniListFragment extends ListFragment
{

	private List<Location> list_m;
	ListAdapter listAdapter_m;

	/**
	 * Reads the result code and arena id from the message bundle. On success it opens the details
	 * for that id. On timeout or no connection it shows a toast, but only while the fragment still
	 * has an activity. Any other code is ignored.
	 */
	private Handler downloadHandler_m = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();

			int result = b.getInt("result");
			long arenaId = b.getLong("arenaId");

			switch (result)
			{
				case DownloadSiteDetailsTask.DOWNLOAD_OK: // Success
				{
					Intent i = new Intent(getActivity().getApplicationContext(), LocationDetailsActivity.class);
					i.putExtra("arena_id", arenaId);
					startActivity(i);
					break;
				}
				case DownloadSiteDetailsTask.ERROR_TIMEOUT: // Download timed out
				{
					Activity parent = getActivity();

					if (parent != null)
						Toast.makeText(parent, getString(R.string.download_failed_timeout), Toast.LENGTH_LONG).show();

					break;
				}
				case DownloadSiteDetailsTask.ERROR_NO_CONNECTION: // Connectivity problems
				{
					Activity parent = getActivity();

					if (parent != null)
						Toast.makeText(parent, getString(R.string.download_failed_no_connectivity), Toast.LENGTH_LONG).show();

					break;
				}
			}
		}
	};

	public LocationMiniListFragment ()
	{
	}

	/**
	 * Takes the list directly. With the empty constructor, list_m stays null until updateList is
	 * called, and updateUI then just shows the empty list.
	 */
	public LocationMiniListFragment (List<Location> list)
	{
		list_m = list;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		updateUI();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	public void updateList (List<Location> newList)
	{
		list_m = newList;
		updateUI();
	}

	private void updateUI()
	{
		// When a list is present, a new adapter is built each time instead of the old one being
		// updated. Without a list, the list area is shown with no animation.
		if (list_m != null)
		{
			setListShown(true);
			listAdapter_m = new LocationListAdapter(this.getActivity().getApplicationContext(), R.layout.location_list_item, list_m);
			setListAdapter(listAdapter_m);
			
			ListView lv = getListView();
			
	        // Forces the row views that are on screen right now to redraw.
	        for ( int i=0; i < lv.getChildCount(); i++ )
	        	lv.getChildAt(i).invalidate();
		}
		else
		{
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onListItemClick (ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);


		Location loc = list_m.get(position);

		Context appContext = this.getActivity().getApplicationContext();
		AuthenticationManager auth = new AuthenticationManager(appContext);
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The transaction, marked successful before it ends, commits the write as one unit.
		// CONFLICT_REPLACE overwrites any existing row that conflicts with the new one.
		db.beginTransaction();
		MdoDatabaseQueryHelper.writeLocation(loc, auth.getWorkerId(), db, SQLiteDatabase.CONFLICT_REPLACE);
		loc.getItems();
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.close();

		Intent i = new Intent(this.getActivity().getApplicationContext(), LocationDetailsActivity.class);
		i.putExtra("arena_id", loc.arenaId_m);
		// Only this path sets search to true; LocationListFragment opens the same details activity
		// without it.
		i.putExtra("search", true);
		startActivity(i);

	}
}
