/*
 * Shows one package's title, deadline, status and progress bars for its mandatory and optional
 * tasks, with a header that collapses or expands the detail section. ReadDatabaseTask reloads the
 * package and its task counts in the background on every resume, then populateView copies them
 * into the views on the UI thread; the fields package_m, the four counts and
 * custom_package_status_text carry the data between the two. Tapping the status button offers the
 * custom statuses when any exist for the worker, otherwise the built-in status list. A choice is
 * written to the item row and to the sync queue in one transaction, and the button text is
 * updated.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.CustomStatus;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.components.TextProgressBar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PackageDetailsFragment extends Fragment {

	/**
	 * Taken from the arguments bundle set by newInstance, so it survives recreation.
	 */
	private long packageId_m;
	private TextView packageTitle_m;
	private TextView deadline_m;
	private Button statusButton_m;
	private LinearLayout headerContainer_m;
	private TextProgressBar requiredProgressBar_m;
	private TextProgressBar optProgressBar_m;
	private Context appContext_m;
	/**
	 * Mirrors the stored preference and the visibility of the collapsible container;
	 * toggleExpandableView flips both together.
	 */
	private boolean isDetailsExpanded_m = true;

	/**
	 * Written by ReadDatabaseTask on a background thread and read on the UI thread after it
	 * finishes; null until then or when the package is not found.
	 */
	Item package_m;
	private int optFinishedCount_m;
	private int optTotalCount_m;
	private int reqFinishedCount_m;
	private int reqTotalCount_m;
	/**
	 * Set only when the package has a custom state of 100 or more; populateView shows it instead
	 * of a built-in status name.
	 */
	String custom_package_status_text;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		packageId_m = getArguments().getLong("package_id");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View rootView = inflater.inflate(R.layout.package_details_fragment, container, false);
		
		headerContainer_m = (LinearLayout)rootView.findViewById(R.id.packageDetailsHeaderContainer);
		
		packageTitle_m = (TextView)rootView.findViewById(R.id.packageDetailsTitleLabel);
		deadline_m = (TextView)rootView.findViewById(R.id.packageDetailsDeadlineLabel);
		statusButton_m = (Button)rootView.findViewById(R.id.packageDetailsStatusButton);

		requiredProgressBar_m = (TextProgressBar)rootView.findViewById(R.id.requiredTasksBar);
		optProgressBar_m = (TextProgressBar)rootView.findViewById(R.id.optionalTasksBar);
		
		packageTitle_m.setText("");
		deadline_m.setText("");
		statusButton_m.setText("");
		
		
		// Defaults to true, so the details are expanded until the user first collapses them.
		isDetailsExpanded_m = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("oikjnrfghb", true);

		LinearLayout collapsableContainer = (LinearLayout)rootView.findViewById(R.id.packageDetailsCollapsableContainer);
		if (isDetailsExpanded_m) {
			collapsableContainer.setVisibility(View.VISIBLE);
		} else {
			collapsableContainer.setVisibility(View.GONE);
		}
		
		headerContainer_m.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleExpandableView();
			}
		});
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		appContext_m = getActivity().getApplicationContext();
		AuthenticationManager auth = new AuthenticationManager(appContext_m);
		final long workerId =auth.getWorkerId();

		final Locale current = getResources().getConfiguration().locale;
		
		// Placeholder until ReadDatabaseTask finishes and populateView replaces the text with
		// counts.
		requiredProgressBar_m.setText(appContext_m.getString(R.string.loading));
		optProgressBar_m.setText(appContext_m.getString(R.string.loading));
		
		statusButton_m.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until ReadDatabaseTask has read the package (or when it is not found) there is
				// nothing to change.
				if (package_m == null) return;
				CharSequence[] statuses = getResources().getStringArray(R.array.package_statuses);
				MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// The database is opened and closed on the UI thread each time the status button
				// is pressed.
				List<CustomStatus> customStatusList = MdoDatabaseQueryHelper.readCustomStatusList(db, workerId);
				dbHelper.close();
				if(customStatusList.size()>0){
					// Ascending by order value; Collections.sort is stable, so statuses with equal
					// order keep the order they were read in.
					Collections.sort(customStatusList, new Comparator<CustomStatus>() {
		 		        @Override
		 		        public int compare(final CustomStatus object1, final CustomStatus object2) {
		 		            return object1.getOrder() > object2.getOrder()? 1 : (object1.getOrder() < object2.getOrder()? -1 : 0);
		 		        }
		 		    });
				}
				CharSequence[] custom_statuses = new CharSequence[customStatusList.size()];
				for(int i=0;i<customStatusList.size();i++){
					custom_statuses[i] = customStatusList.get(i).getStatus();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    // The number of custom statuses decides which dialog is built: an adapter over
			    // CustomStatus objects, or the plain built-in status names.
			    if(custom_statuses.length>0){
				    final ArrayAdapter<CustomStatus> arrayAdapter = new ArrayAdapter<CustomStatus>(getActivity(), android.R.layout.simple_list_item_1){
				    	@Override
				    	public View getView(int position, View convertView, ViewGroup parent) {
				            // Show the status text for the current locale
				            TextView view = (TextView) super.getView(position, convertView, parent);
				            // Replaces the adapter's default text with the status name for the
				            // device locale read when the activity was created.
				            view.setText(getItem(position).getStringForLocale(current));
				            return view;
				        }
				    };

				    arrayAdapter.addAll(customStatusList);

				    builder.setAdapter(
				        arrayAdapter,
				        new DialogInterface.OnClickListener() {
				            @Override
							public void onClick(DialogInterface dialog, int which) {
				            	CustomStatus customStatus = arrayAdapter.getItem(which);
				            	changeCustomStatus(customStatus);
				            }
				        });
			    } else {
				    // The list position is passed straight on as the new state, so the order of
				    // the package_statuses array must match the state numbers.
				    builder.setItems(statuses, new DialogInterface.OnClickListener() {
				        @Override
						public void onClick(DialogInterface dialog, int which) {
				        	changeStatus(which);
				        }
				    });
			    }
			    builder.show();
			}
		});
	}

	
	@Override
	public void onResume(){
		super.onResume();
		// Runs on every resume, so changes made in other screens show up when returning here.
		new ReadDatabaseTask().execute();
	}
	
	private void populateView(){
		
		if (package_m != null){
			packageTitle_m.setText(package_m.getName());
			this.deadline_m.setText(Utils.unixTimeToLocalizedString(appContext_m, package_m.plannedStopTime_m));
			String[] statStrs = getResources().getStringArray(R.array.package_statuses);
			// Values below 100 are built-in states, mapped to an index of package_statuses through
			// Stateful.toInt.
			if(package_m.getCustomState()<100){
				statusButton_m.setText(statStrs[Stateful.toInt(package_m.getState())]);
			}else{
				statusButton_m.setText(custom_package_status_text);
			}
			// Each bar's maximum is its total, e.g. 1 of 4 mandatory tasks finished gives a
			// quarter-filled bar labelled with the mandatory string followed by ": 1/4".
			requiredProgressBar_m.setMax(reqTotalCount_m);
			requiredProgressBar_m.setProgress(reqFinishedCount_m);
			requiredProgressBar_m.setText(getString(R.string.mandatory) + ": " + reqFinishedCount_m + "/" + reqTotalCount_m);
			
			optProgressBar_m.setMax(optTotalCount_m);
			optProgressBar_m.setProgress(optFinishedCount_m);
			optProgressBar_m.setText(getString(R.string.optional) + ": " + optFinishedCount_m + "/" + optTotalCount_m);
		} else {
			Log.d("MDO", "Null package caught.");
		}
	}
	
	private void toggleExpandableView() {
		// The container is found through the activity, not through a stored view reference.
		LinearLayout collapsableContainer = (LinearLayout)getActivity().findViewById(R.id.packageDetailsCollapsableContainer);
		if (isDetailsExpanded_m) {
			collapsableContainer.setVisibility(View.GONE);
		} else {
			collapsableContainer.setVisibility(View.VISIBLE);
		}
		
		// Toggle and store the preference value.
		isDetailsExpanded_m = !isDetailsExpanded_m;
		SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("oikjnrfghb", isDetailsExpanded_m);
		// commit writes the preference synchronously, so the state is stored before the method
		// returns.
		editor.commit();
	}
	
	/**
	 * The custom status id becomes both the state and the custom state of the package.
	 */
	private void changeCustomStatus(CustomStatus status) {
		package_m.setState(status.getId());
		package_m.setCustomState(status.getId());
		Activity activity = getActivity();
		AuthenticationManager auth = new AuthenticationManager(activity);
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(activity.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		// Updating the row and queueing the change for sync share one transaction, so either both
		// are stored or neither is.
		MdoDatabaseQueryHelper.writeItem(package_m, auth.getWorkerId(), db, SQLiteDatabase.CONFLICT_REPLACE, false);
		// The new status id is queued as a decimal string, e.g. 105 becomes "105".
		MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), 0, package_m.getItemId(), SyncQueueItem.OPERATION_PACKAGE_STATUS_CHANGE, Integer.toString(status.getId(), 10), false, db);
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.close();
		
		// update UI
		Button statusButton = (Button)activity.findViewById(R.id.packageDetailsStatusButton);
		getResources().getStringArray(R.array.package_statuses);
		final Locale current = getResources().getConfiguration().locale;
		// The text comes from the chosen status for the current locale.
		statusButton.setText(status.getStringForLocale(current));
	}
	
	/**
	 * which is the position picked from package_statuses and is stored as the state unchanged.
	 */
	private void changeStatus(int which) {
		package_m.setState(which);
		Activity activity = getActivity();
		AuthenticationManager auth = new AuthenticationManager(activity);
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(activity.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		MdoDatabaseQueryHelper.writeItem(package_m, auth.getWorkerId(), db, SQLiteDatabase.CONFLICT_REPLACE, false);
		// The queued value is the same position as a decimal string.
		MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), 0, package_m.getItemId(), SyncQueueItem.OPERATION_PACKAGE_STATUS_CHANGE, Integer.toString(which, 10), false, db);
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.close();
		
		// update UI
		Button statusButton = (Button)activity.findViewById(R.id.packageDetailsStatusButton);
		String[] stat_strs = getResources().getStringArray(R.array.package_statuses);
		statusButton.setText(stat_strs[which]);
	}
	
	/**
	 * Loads the package, resolves a custom status name, and counts the package's tasks, all off
	 * the UI thread.
	 */
	private class ReadDatabaseTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			AuthenticationManager auth = new AuthenticationManager(appContext_m);
			long workerId = auth.getWorkerId();
			long companyId = auth.getCompanyId();
			
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext_m);
	        SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			package_m = MdoDatabaseQueryHelper.readItem(packageId_m, workerId, db);

			if (package_m != null){
				if(package_m.getCustomState()>=100){
					// Read CUSTOM package status from db
        			CustomStatus customStatus = MdoDatabaseQueryHelper.readCustomStatus(package_m.getCustomState(), db, workerId, companyId);
        			Locale current = appContext_m.getResources().getConfiguration().locale;
					// An empty name for the current locale falls back to the status_deleted
					// string.
					if(!(TextUtils.isEmpty(customStatus.getStringForLocale(current)))){
        				custom_package_status_text =customStatus.getStringForLocale(current);
        			}else{
        				custom_package_status_text = appContext_m.getResources().getString(R.string.status_deleted);
        			}
        		}
				long previousSyncTimestamp = new CacheManager(appContext_m).getPreviousSyncTimestamp();
				// Each call yields three counts whose last element is the finished count; the
				// fifth argument limits the second call to mandatory tasks.
				int[] allStatus = MdoDatabaseQueryHelper.readPackageStatus(package_m.getItemId(), package_m.arenaId_m, workerId, db, false, true, previousSyncTimestamp);
				int[] reqStatus = MdoDatabaseQueryHelper.readPackageStatus(package_m.getItemId(), package_m.arenaId_m, workerId, db, true, true, previousSyncTimestamp);
				// Optional counts are all minus mandatory, e.g. all {2,1,3} and mandatory {1,0,2}
				// give mandatory 2/3 and optional 1/3.
				int allTotalCount = allStatus[0] + allStatus[1] + allStatus[2];
				reqTotalCount_m = reqStatus[0] + reqStatus[1] + reqStatus[2];
				reqFinishedCount_m = reqStatus[2];
				optTotalCount_m = allTotalCount - reqTotalCount_m;
				optFinishedCount_m = allStatus[2] - reqStatus[2];
			}
			
			dbHelper.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid){
			// The fragment may have been detached while the task ran, and populateView needs
			// resources from its activity.
			if(PackageDetailsFragment.this.isAdded()){
				populateView();
			}
        }
		
	}
	
	/**
	 * Passes the id through the arguments bundle, which onCreate reads back.
	 */
	public static PackageDetailsFragment newInstance(long packageId) {
		PackageDetailsFragment frag = new PackageDetailsFragment();
		
		Bundle b = new Bundle();
		b.putLong("package_id", packageId);
		frag.setArguments(b);
		
		return frag;
	}
}
