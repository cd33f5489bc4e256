/*
 * Shows one analyzer task as a card and hands its test to a separate network analyzer app. If
 * Utils finds that app installed, tapping the card asks whether to start the test now or send it
 * to the app's inbox. Starting sends an activity intent built from the task's test type, and the
 * result comes back in onActivityResult; sending posts a broadcast. Both paths update the task and
 * write it, together with a sync-queue edit, in one transaction, then call onInputValueChanged.
 * When the app is missing, a dialog offers its store page. The card's status icon follows the
 * response prefix or the returned result.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.AnalyzerTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.ui.activity.AuthActivity;
import eu.valtavik.mdo.ui.components.SizeChangeNotifyingTextView;

import java.io.File;

public class AnalyzerTaskFragment extends TaskFragmentWithAttachments {
	
	
	private static final int REQUEST_CODE_CREATE_REPORT = 0;
	
	/**
	 * Bit masks tested against the "errorFlags" extra of a test result; each sets a different
	 * single bit, from 0x02 up to 0x40, so several can be combined in one int.
	 */
	private final int ERROR_FLAG_WRONG_TECHNOLOGY = 0x01 << 1; 
	
	
	private final int ERROR_FLAG_WRONG_CELL = 0x01 << 2; 
	
	private final int ERROR_FLAG_WIFI = 0x01 << 3; 
	
	private final int ERROR_FLAG_CELL_TECHNOLOGY_CHANGED = 0x01 << 4;
	
	private final int ERROR_FLAG_CELL_ID_CHANGED = 0x01 << 5;
	
	private final int ERROR_FLAG_CONNECTION_TYPE_CHANGED = 0x01 << 6;
	
	
	/**
	 * Extra keys for test parameters; startTest writes the same strings as literals, so a change
	 * here has to be matched there.
	 */
	public static final String INTENT_EXTRA_KEY_TEST_COMMAND = "command";
	
	public static final String INTENT_EXTRA_KEY_TEST_DESTINATION = "destination";
	
	public static final String INTENT_EXTRA_KEY_TEST_PASS_VALUE = "passValue";
	
	public static final String INTENT_EXTRA_KEY_TEST_PASS_VALUE_2 = "passValue2";
	
	public static final String INTENT_EXTRA_KEY_TEST_COUNT = "count";
	
	public static final String INTENT_EXTRA_KEY_TEST_CELL_ID = "cellId";
	
	
	
	/**
	 * Also assigned to the base-class field in onCreate; both refer to the same object, so a
	 * change made through either is seen by the other.
	 */
	private AnalyzerTask task_m;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the id is read from the saved state under "task_id"; otherwise it comes
		// from the arguments.
		long taskId;
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong("task_id");
        } else {
            taskId = getArguments().getLong("task_id");
        }
        
        // An id of 0 means the fragment came from the newInstance that parcels the whole task:
        // that one stores no "task_id", and getLong then returns 0.
        if(taskId != 0L) {
        	// Load task from database
        	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
    		SQLiteDatabase db = dbHelper.getWritableDatabase();
        	task_m = (AnalyzerTask)MdoDatabaseQueryHelper.readTask(taskId, db);
        	dbHelper.close();
        } else {
        	// Get task passed as parameter to this Fragment
			task_m = (AnalyzerTask)getArguments().getParcelable("task");
        }
        super.task_m = task_m; // the card menu (rename, comment, copy, photo) writes the base field
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// setRootView, rootView_m and checkmark_m belong to the base class; the root view has to
		// be set before the lookups below.
		setRootView(inflater.inflate(R.layout.measurement_task_fragment, container, false));

		View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
		clickable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In the dialog, the positive button runs the test at once and the negative one
				// sends it to the analyzer's inbox; any other button does nothing.
				if(Utils.analyzerIsInstalled(getActivity())) {
					Activity activity = getActivity();

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which){
					        case DialogInterface.BUTTON_POSITIVE:
					        	startTest();
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					        	sendTestToAnalyzerInbox();
					            break;
					            
					        default:
					        	break;
					        }
					    }
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.prompt_run_test_or_inbox);
					builder.setPositiveButton(R.string.start_now, dialogClickListener);
					builder.setNegativeButton(R.string.send_to_inbox, dialogClickListener);
					builder.show();
				} else {
					showInstallAnalyzerDialog();
				}
			}
		});
		
		ImageView taskTypeIcon = (ImageView)rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
		taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_measurement_48));
		
		SizeChangeNotifyingTextView description = (SizeChangeNotifyingTextView)rootView_m.findViewById(R.id.taskFragmentDescriptionLabel);
		String response = task_m.getResponse();
		description.setText(response);

		// The icon follows the response prefix, case-sensitively: e.g. "success: 12 Mbit/s" shows
		// finished, "fail ..." shows aborted, and anything else shows waiting.
		if(response.startsWith("success")) {
			checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));
		} else if (response.startsWith("fail")){
			checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_aborted));
		} else {
			checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_waiting));
		}
		
		return rootView_m;
	}
	
	/**
	 * Builds the intent by test type. Most types use the START_TEST action with a "command" string
	 * and only the extras that type needs. Handover and waypoint use their own actions, and
	 * handover sends both start and stop technology and cell. An unknown type leaves the intent
	 * with no action or command.
	 */
	private void startTest() {
		Intent intent = new Intent();
		switch(task_m.testType_m) {
        case AnalyzerTask.TEST_TYPE_DATA_SPEED: // speed test
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_TEST");
			intent.putExtra("command", "speed test");
			intent.putExtra("technology", task_m.getStartTechnology());
			intent.putExtra("destination", task_m.getDestination());
			intent.putExtra("cellId",task_m.getStartCell());
			intent.putExtra("passValue", task_m.getPassValue());
			intent.putExtra("passValue2", task_m.getPassValue2());
            break;
        case AnalyzerTask.TEST_TYPE_PING: // ping
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_TEST");
        	intent.putExtra("command", "ping");
        	intent.putExtra("technology", task_m.getStartTechnology());
        	intent.putExtra("count", task_m.count_m);
        	intent.putExtra("destination", task_m.getDestination());
			intent.putExtra("cellId",task_m.getStartCell());
			intent.putExtra("passValue", task_m.getPassValue());
            break;
        case AnalyzerTask.TEST_TYPE_CALL: // call
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_TEST");
        	intent.putExtra("command", "call");
        	intent.putExtra("technology", task_m.getStartTechnology());
        	intent.putExtra("destination", task_m.getDestination());
			intent.putExtra("count", task_m.count_m);
			intent.putExtra("cellId",task_m.getStartCell());
            break;
        case AnalyzerTask.TEST_TYPE_SMS: // sms
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_TEST");
        	intent.putExtra("command", "sms");
        	intent.putExtra("destination", task_m.getDestination());
			intent.putExtra("cellId",task_m.getStartCell());
            break;
        case AnalyzerTask.TEST_TYPE_HANDOVER: // handover
        	intent.putExtra("command", "handover");
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_HANDOVER_TEST");
			intent.putExtra("startTechnology", task_m.getStartTechnology());
			intent.putExtra("stopTechnology", task_m.getStopTechnology());
			intent.putExtra("startCell",task_m.getStartCell());
			intent.putExtra("stopCell",task_m.getStopCell());
            break;
        case AnalyzerTask.TEST_TYPE_WAYPOINT: // waypoint
        	intent.putExtra("command", "waypoint");
        	intent.putExtra("technology", task_m.getStartTechnology());
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_WAYPOINT_TEST");
			intent.putExtra("destination", task_m.getDestination());
            break;
        case AnalyzerTask.TEST_TYPE_SIGNAL: // signal strength
        	intent.setAction("eu.valtavik.networkanalyzer.action.START_TEST");
        	intent.putExtra("command", "signal");
        	intent.putExtra("technology", task_m.getStartTechnology());
			intent.putExtra("count", task_m.count_m);
			intent.putExtra("cellId",task_m.getStartCell());
			intent.putExtra("passValue", task_m.getPassValue());
            break;
        default:
            break;
		}
		// Each intent carries "id" as -2L. 98 is the request code that onActivityResult checks. If
		// no installed activity handles the action, a toast about an incompatible analyzer version
		// is shown instead.
		intent.putExtra("id", -2L);
		try {
			startActivityForResult(intent, 98);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), "MDO Analyzer version is not compatible with MDO Mobile tests.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Hands the whole task to the analyzer as broadcast extras and marks it ongoing at once,
	 * without waiting for a reply.
	 */
	private void sendTestToAnalyzerInbox() {
		Intent intent = new Intent();
		intent.setAction("eu.valtavik.networkanalyzer.action.SEND_TEST");
		intent.putExtras(task_m.toBundle());
		getActivity().sendBroadcast(intent);
		checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_unfinished));
    	task_m.setState(Stateful.State.ONGOING);
    	
    	// Push new status to server and update local database
		AuthenticationManager auth = new AuthenticationManager(getActivity());
    	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The task row and its sync-queue edit, queued with the value "1", are committed together
		// by setTransactionSuccessful before endTransaction.
		db.beginTransaction();
	    MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
	    MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, "1", false, db);
		db.setTransactionSuccessful();
		db.endTransaction();
		dbHelper.close();
		// Called only after the transaction is committed, so the stored task already holds the
		// ongoing state.
		onInputValueChanged();
	}
	

	/**
	 * Asks whether to install the analyzer. Yes opens its store listing through the store app's
	 * scheme, or the web page if no app handles that scheme; no only closes the dialog.
	 */
	private void showInstallAnalyzerDialog() {
		final Activity activity = getActivity();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	try {
		                startActivity(new Intent(Intent.ACTION_VIEW, 
		                        Uri.parse("market://details?id=eu.valtavik.networkanalyzer")));
		            } catch (ActivityNotFoundException anfe) {
		                startActivity(new Intent(Intent.ACTION_VIEW, 
		                        Uri.parse("https://play.google.com/store/apps/details?id=eu.valtavik.networkanalyzer")));
		            }
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getString(R.string.prompt_install_analyzer));
		builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
		builder.setNegativeButton(getString(R.string.no), dialogClickListener);
		builder.show();
	}
	
	private class InstallAnalyzerTask extends AsyncTask<Context, Void, File> {
		
		private final String PACKAGE_NAME = "eu.valtavik.networkanalyzer";
		
		private Activity activity_m;
		
		boolean finished_m = false;
		
		public InstallAnalyzerTask(Activity activity) {
			activity_m = activity;
		}
		
		public void detach() {
			activity_m = null;
		}
		
		public void attach(Activity activity) {
			if(finished_m) {
				activity_m.removeDialog(0);
			} else {
				activity_m = activity;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			activity_m.showDialog(AuthActivity.DIALOG_DOWNLOADING_WAIT);
		}
		
		@Override
		protected File doInBackground(Context... params) {
			File installPackage = null;
			ServerQueryHelper sqh = new ServerQueryHelper(params[0]);
			try {
				int versionNumber = sqh.checkLatestVersion(PACKAGE_NAME);
				installPackage = sqh.downloadFile("https://downloads.example/publish/apk/eu.valtavik.networkanalyzer-" + versionNumber + ".apk", "analyzer.apk");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return installPackage;
		}
		
		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			activity_m.removeDialog(AuthActivity.DIALOG_DOWNLOADING_WAIT);
			if(result != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				startActivity(intent);
			} else {
				Toast.makeText(activity_m, getString(R.string.no_network_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Parcels the task itself; with no "task_id" argument onCreate reads the id as 0 and uses this
	 * task without touching the database.
	 */
	public static AnalyzerTaskFragment newInstance(AnalyzerTask mt) {
        AnalyzerTaskFragment fragment = new AnalyzerTaskFragment();
        Bundle b = new Bundle();
        b.putParcelable("task", mt);
        fragment.setArguments(b);
        return fragment;
    }
	
	/**
	 * Passes only the id, so onCreate loads the task from the database.
	 */
	public static AnalyzerTaskFragment newInstance(long taskId) {
        AnalyzerTaskFragment fragment = new AnalyzerTaskFragment();
        Bundle b = new Bundle();
        b.putLong("task_id", taskId);
        fragment.setArguments(b);
        return fragment;
    }
	
	/**
	 * Handles only request code 98 from startTest and passes any other code to the base class; a
	 * result other than RESULT_OK leaves the task and the card unchanged.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 98) {
            if (resultCode == Activity.RESULT_OK) {
            	String result = data.getStringExtra("result");
            	Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            	
            	// Success only when the "success" extra is exactly 1; a missing extra reads as 0
            	// and counts as failure.
            	boolean success = (data.getIntExtra("success", 0x00) == 0x01);
            	if(success) {
            		checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));
            	} else {
            		// When the wrong-technology bit is set, the user is offered the mobile network
            		// settings; the aborted icon is set either way.
            		int errorFlags = data.getIntExtra("errorFlags", 0x00);
            		if(isFlagSet(errorFlags, ERROR_FLAG_WRONG_TECHNOLOGY)) {
            			promptChangeMobileNetworkSettings();
            		}
            		checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_aborted));
            	}
            	
            	// The returned text and success flag are stored, written and queued in one
            	// transaction, as in sendTestToAnalyzerInbox, then shown on the card.
            	task_m.setResponse(result, success);
            	
            	// Push new status to server and update local database
        		AuthenticationManager auth = new AuthenticationManager(getActivity());
            	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity());
        		SQLiteDatabase db = dbHelper.getWritableDatabase();
        		db.beginTransaction();
        	    MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
        	    MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, "1", false, db);
        		db.setTransactionSuccessful();
        		db.endTransaction();
        		dbHelper.close();
        		onInputValueChanged();
        		
            	SizeChangeNotifyingTextView description = (SizeChangeNotifyingTextView)rootView_m.findViewById(R.id.taskFragmentDescriptionLabel);
            	description.setText(result);
            }
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	/**
	 * True only when every bit of flag is set in value, e.g. value 0x06 and flag 0x02 give 0x06 &
	 * 0x02 = 0x02, so true, while flag 0x08 gives 0, so false.
	 */
	private boolean isFlagSet(int value, int flag) {
		return ((value & flag) == flag);
	}
	
	/**
	 * The message places the task's start technology between two strings. Yes opens the network
	 * settings; no or cancelling only closes the dialog.
	 */
	private void promptChangeMobileNetworkSettings() {
		final Context c = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
	    builder.setMessage(c.getString(R.string.the_device_bla_bla) + task_m.getStartTechnology() + c.getString(R.string.bla_bla_would_you_bla_bla));
	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	Intent intent = new Intent();
    			// The settings screen opens in its own task, apart from this app's back stack.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        // Opens the phone app's mobile network settings screen directly by its component
    	        // name. Where the phone app has no such screen for others to open, the system's own
    	        // mobile network settings are opened instead.
    	        ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.MobileNetworkSettings");
    	        intent.setComponent(cn);
    	        try {
    	            startActivity(intent);
    	        } catch (ActivityNotFoundException | SecurityException e) {
    	            // Either a missing screen or a refused launch falls through to the data
    	            // roaming settings.
    	            startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	        }
	        }
	    });
	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	
	        }
	    });
	    builder.setCancelable(true);
	    AlertDialog alert = builder.create();
	    alert.show();
	}
}
