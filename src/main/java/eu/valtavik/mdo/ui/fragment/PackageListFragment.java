/*
 * Lists every package found in all locations of the current worker and opens location details for
 * the package tapped. Each resume starts a ReadDatabaseTask that reads locations and their
 * packages in the background, then installs a new ItemListAdapter and replaces packages_m on the
 * UI thread. The fragment is retained across configuration changes, so the running task is given
 * the new activity on attach and loses it on detach. Row positions index packages_m, which holds
 * the list given to the adapter.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.ItemListAdapter;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PackageListFragment extends ListFragment {

	private List<Location> locations_m;
	private List <Item> packages_m;
	
	// Helper tasks
	private ReadDatabaseTask readDatabaseTask_m;
	
	@Override
	public void onResume(){
		super.onResume();
		readDatabaseTask_m = new ReadDatabaseTask(getActivity());
		readDatabaseTask_m.execute();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The instance, its lists and its task outlive activity recreation.
		this.setRetainInstance(true);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// A read still running is not wanted once the fragment is gone, and the adapter exists
		// only once a read has finished.
		readDatabaseTask_m.cancel(false);
		if (this.getListAdapter() != null) {
			((ItemListAdapter)this.getListAdapter()).cancelDBTask();
		}
	}
	
	@Override
	public void onDetach(){
	    super.onDetach();
	    // Drops the task's reference to the activity being detached.
	    readDatabaseTask_m.detach();
	}
	
	@Override
	public void onAttach (Activity activity){
		super.onAttach(activity);
		if(readDatabaseTask_m != null){
			readDatabaseTask_m.attach(activity);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		Activity parentActivity = this.getActivity();
		super.onListItemClick(l, v, position, id);
		// The position matches packages_m because the adapter was built from that same list.
		Item item = packages_m.get(position);
		Intent intent = new Intent(parentActivity, LocationDetailsActivity.class );
		// The package's own item id is sent both as parent item id and as package id.
		intent.putExtra("parent_item_id", item.getItemId());
		intent.putExtra("arena_id", item.arenaId_m);
		intent.putExtra("package_id", item.getItemId());
		// A new intent has no flags, so this sets FLAG_ACTIVITY_NEW_TASK alone.
		intent.setFlags(intent.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private class ReadDatabaseTask extends AsyncTask<Void, Void, List<HashMap<String, String>>> {
		
		final String[] hashMapColumnNames_m = new String[] {"package_name", "site_name"};
		final int[] layoutResourceIds_m = new int[] {android.R.id.text1, android.R.id.text2};
		boolean finished_m = false;
		private Activity activity;
		private Context appContext;
		private List<Item> packages;
		
		public ReadDatabaseTask(Activity activity){
			this.activity = activity;
			this.appContext = activity.getApplicationContext();
		}
		
		@Override
		protected List<HashMap<String, String>> doInBackground(Void... arg0) {
			AuthenticationManager auth = new AuthenticationManager(appContext);
			long workerId = auth.getWorkerId();
			MdoDatabaseHelper dbHelper =MdoDatabaseHelper.getInstance(appContext);
			SQLiteDatabase db	= dbHelper.getReadableDatabase();
			// 1. Read locations
			locations_m = MdoDatabaseQueryHelper.readLocations(workerId, db);
			// 2. Read packages in locations
			// Into a new list: the one the adapter shows stays whole until onPostExecute replaces it.
			packages = new ArrayList<Item>();
			List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			for (Location l : locations_m) {
				// Reads the items with parent id 0 in each location's arena.
				List <Item> locationPackages = MdoDatabaseQueryHelper.readChildItems(0, l.arenaId_m, workerId, db, false);
				for (Item i : locationPackages) {
					// Copies the location's site name onto each package so the list row can show
					// it.
					i.setSiteName(l.getSiteName());
					packages.add(i);
				}
			}
			dbHelper.close();
			return list;
		}
		
		@Override
        protected void onPostExecute(List<HashMap<String, String>> list) {
			// Runs on the UI thread, so the click handler and the adapter see the new list from
			// here on.
			packages_m = packages;
			final ListAdapter ila = new ItemListAdapter(getActivity(), -2l, 0, R.layout.item_list_item, packages_m);
			setListAdapter(ila);
        }
		
		public void attach(Activity activity){
			this.activity = activity;
		}
		
		public void detach(){
			activity = null;
		}
		
		public boolean isFinished() {
			return finished_m;
		}
	}
}
