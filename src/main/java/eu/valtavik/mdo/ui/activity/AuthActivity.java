package eu.valtavik.mdo.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.MdoDeviceAdminReceiver;
import eu.valtavik.mdo.network.AttachmentDownloaderThread;
import eu.valtavik.mdo.network.AuthenticationTask;
import eu.valtavik.mdo.network.CheckForUpdatesTask;
import eu.valtavik.mdo.network.ServerSyncTask;
import eu.valtavik.mdo.ui.fragment.LoginDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The base activity handling user authentication.
 */
public class AuthActivity extends PhotoActivity {
	
	// Dialog identifiers
	public static final int DIALOG_SYNCING_WAIT = 0;
    public static final int DIALOG_LOGIN_WAIT = 1;
	public static final int DIALOG_CHECKING_UPDATES = 2;
	public static final int DIALOG_DOWNLOADING_WAIT = 4;
	public static final int DIALOG_SCREEN_LOCK = 5;
	public static final int DIALOG_CLEAR_DATA = 6;
	public static final int DIALOG_ABOUT_APP = 7;
	public static final int DIALOG_DOWNLOADING_PACKAGE = 8;
	static final int REQUEST_CODE_RESET_PASSWORD = 234;
	public static final int REQUEST_READ_PHONE_STATE = 321321;
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 35555;


	// Class members

	/**
	 * The latest dialog instance.
	 */
	Dialog dialog_m = null;
	
	/**
	 * Authentication manager associated with the activity.
	 */
	protected AuthenticationManager auth_m;

	/**
	 * Server synchronization task instance. Set to non-null, if
	 * the server is currently being synchronized. Reset to null after
	 * synchronization has finished.
	 */
	private ServerSyncTask syncTask_m = null;

	/**
	 * Authentication task instance. Set to non-null if the user is currently
	 * being logged in.
	 */
	private AuthenticationTask authTask_m = null;

	/**
	 * Local server syncing flag that is needed in order to tell AuthActivity whether
	 * server syncing is required or not.
	 */
    private boolean isSyncRequired;

    // Server syncing and attachment downloading handler.
    // Handler makes sure that downloading is started only after ServerSyncTask has finished.
    private Handler syncNdownloadHandler_m = new Handler() {
        // Created on the main thread, so handleMessage runs there. The attachment list is read
        // from the database only when the message arrives, after the sync has written it, and the
        // downloads run on their own thread.
        @Override
        public void handleMessage(Message msg) {

            // Read attachments from back end and proceed to downloading
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<Attachment> remoteAttachments = MdoDatabaseQueryHelper.readAllRemoteAttachments(db);
            dbHelper.close();

            AttachmentDownloaderThread attDownloaderThread = new AttachmentDownloaderThread(
                    auth_m.getAuthKey(),
                    auth_m.getBackendUrl(),
                    getApplicationContext(),
                    remoteAttachments,
                    null);

            attDownloaderThread.start();
        }
    };



	@Override
	public void onResume()
	{
		super.onResume();
		updateTitle();

		// Create authenticator instance if it does not exist
		if(auth_m == null)
		{
			auth_m = new AuthenticationManager(getApplicationContext());
		}
		// User is not logged. Show dialog
		if(!auth_m.isAuthValid() && authTask_m == null)
		{
			setContentView(R.layout.dummy_layout);
			showLogin();
		}
		else
		{
			// With showDialog false, no permission request is made here; only the toast tells the
			// user.
			if (!checkAndRequestPermissions(this,false)) {
				Toast.makeText(this,
						R.string.toast_check_permissions, Toast.LENGTH_SHORT)
						.show();
			}
		}

		// If server is being synced, also display progress dialog
		if (syncTask_m != null)
		{
			showDialog(DIALOG_SYNCING_WAIT);
		}
		// If user is being logged in, also display that information to user
		// for eye candy
		if (authTask_m != null)
		{
			showDialog(DIALOG_LOGIN_WAIT);
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Written with commit(), so both values are stored before onResume continues.
		editor.putInt("dfhdllnlkhjv", 0);
		editor.putInt("qeirnkbgkl", 0);
		editor.commit();
		
		// Ensure that the options menu is updated
		invalidateOptionsMenu();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create authenticator instance
		if (auth_m == null)
		{
			auth_m = new AuthenticationManager(getApplicationContext());
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Automatically synchronize server if no last synchronization
		// timestamp exists which implies that the user has not yet synchronized
		// the server.
		Object o = getLastNonConfigurationInstance();
		if(o == null)
		{
			CacheManager caMa = new CacheManager(getApplicationContext());
			// A timestamp of 0 means the server has never been synced.
			if(caMa.getSyncTimestamp() == 0 && auth_m.isAuthValid() )
			{
				syncTask_m = new ServerSyncTask(this, null);
				syncTask_m.execute();
			}
			// getCompanyName() must not return null here. The device admin prompt appears only
			// while the admin receiver is not yet active.
			if(auth_m.getCompanyName().trim().equalsIgnoreCase("dna") ){
				DevicePolicyManager dpm = (DevicePolicyManager)
						getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName policyAdmin = new ComponentName(getApplicationContext(),
						MdoDeviceAdminReceiver.class);
				boolean isDeviceManagerActive = dpm.isAdminActive(policyAdmin);
				if(!isDeviceManagerActive){
					Intent intent = new Intent(DevicePolicyManager
							.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.
									EXTRA_DEVICE_ADMIN, policyAdmin);
					intent.putExtra(
							DevicePolicyManager.EXTRA_ADD_EXPLANATION, "text");
					startActivityForResult(intent, 6667);
				}
			}


		}
		// Re-attach to synchronizing task if there is one ongoing.
		else if(o instanceof ServerSyncTask)
		{
			syncTask_m = (ServerSyncTask)o;
			syncTask_m.attach(this);
		}
		// Re-attach to user authenticating task if there is one ongoing.
		else if(o instanceof AuthenticationTask)
		{
			authTask_m = (AuthenticationTask)o;
			authTask_m.attach(this);
		}
	}
	
	/**
	 * Creates appropriate dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case DIALOG_SYNCING_WAIT:
			ProgressDialog prgsDlg = new ProgressDialog(this);
			prgsDlg.setTitle(getText(R.string.syncInProgress));
			prgsDlg.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// This dialog is only shown while syncTask_m is set, which the cancel button
                	// relies on.
                	syncTask_m.cancel(true);
                }
            });
			dialog_m = prgsDlg;
			break;
		case DIALOG_LOGIN_WAIT:
			dialog_m = ProgressDialog.show(this, "", getText(R.string.logging_in),
					true);
			break;
		case DIALOG_CHECKING_UPDATES:
			dialog_m = ProgressDialog.show(this, "", getText(R.string.checkingForUpdates),
					true);
			break;
		case DIALOG_DOWNLOADING_WAIT:
			dialog_m = ProgressDialog.show(this, "", getText(R.string.updateDownloading),
					true);
			break;
		case DIALOG_DOWNLOADING_PACKAGE:
			dialog_m = ProgressDialog.show(this, "", getText(R.string.updateDownloading),
                    true);
			break;
		case DIALOG_SCREEN_LOCK:
			dialog_m = getScreenLockDialog();
			break;
		case DIALOG_CLEAR_DATA:
			dialog_m = getClearDataDialog();
			break;
		case DIALOG_ABOUT_APP:
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			
			try
			{
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				String version = pInfo.versionName;
				
				// Display application version name and version code
		        int verCode = pInfo.versionCode;
				dlgAlert.setMessage("MDO Mobile v" + version + " (" + verCode + ")");
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
	        dlgAlert.setTitle(R.string.about);
	        dlgAlert.setPositiveButton("OK", null);
	        dlgAlert.setCancelable(true);
	        dialog_m = dlgAlert.create();
            break;
		default:
			break;
		}
		// Returns the dialog built for this id and records it as the latest dialog for
		// getDialog().
		return dialog_m;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.default_menu, menu);
		checkSyncIconState(menu);

	    return true;
	}

	protected void checkSyncIconState(Menu menu) {
		// get sync state from database. (sync request from server worker)
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The first item of default_menu must be the sync action, because its icon shows whether
		// queued items are waiting.
		isSyncRequired = MdoDatabaseQueryHelper.getSyncQueueItemCount(auth_m.getWorkerId(), db) > 0;
		dbHelper.close();

		if(isSyncRequired){
			//set sync icon
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_sync_required));
		}
		else{
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_sync_new));
		}


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            onBackPressed();
	            break;
            case R.id.menu_sync:
                // Synchronize server, if user is logged in
                if ( auth_m.isAuthValid() )
                {
                    syncTask_m = new ServerSyncTask(this, null);
                    syncTask_m.execute();
                }
                break;
            case R.id.menu_download_all_attachments:
                // The download of all attachments first runs a sync. The handler starts the
                // downloads only after the sync has finished.
                syncTask_m = new ServerSyncTask(this, syncNdownloadHandler_m);
                syncTask_m.execute();
                break;
	        case R.id.menu_clear_data:
	        	removeDialog(DIALOG_CLEAR_DATA);
	        	showDialog(DIALOG_CLEAR_DATA);
	            break;
	        case R.id.menu_logout:

				MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// When queue items are pending, the user is asked to sync before logging out.
				// Otherwise the logout happens at once.
				isSyncRequired = MdoDatabaseQueryHelper.getSyncQueueItemCount(auth_m.getWorkerId(), db) > 0;
				dbHelper.close();
				if(isSyncRequired){
					showLogoutPromptDialog();
				}
				else logout();

				  break;
	        case R.id.menu_about_application:
	            showDialog(DIALOG_ABOUT_APP);
	            break;
	        case R.id.menu_check_updates:
	            new CheckForUpdatesTask(this).execute();
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	
	/**
	 * Update the title of the action bar.
	 */
	public void updateTitle()
	{
		// This uses its own AuthenticationManager, so it does not depend on auth_m being set yet.
		AuthenticationManager auth = new AuthenticationManager(getApplicationContext() );
		if( auth.isAuthValid() )
		{
			getActionBar().setTitle(auth.getWorkerName() );
		}
		else
		{
			getActionBar().setTitle(getString(R.string.log_in));
		}
	}

	/**
	 * Called when user wants to login
	 */
	public void login(String username, String password, String company)
	{
        // On API 23 and above the credentials are kept in fields, so that
        // onRequestPermissionsResult can start the same login once the user grants the missing
        // permissions. Below API 23 the login task starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.username = username;
            this.password = password;
            this.company = company;

            // When a permission is missing, a rationale dialog is shown and login stops here. The
            // stored credentials stay in the fields until the permission result arrives.
            if (!checkAndRequestPermissions(this,true)) {
				return;
            }

        }

        authTask_m = new AuthenticationTask(this);
        authTask_m.execute(username, password, company);

        // reset credentials
       this.username = null;
        this.password = null;
        this.company = null;
    }

	/**
	 * Called when user wants to logout
	 */
	public void logout()
	{
		AuthenticationManager auth = new AuthenticationManager(getApplicationContext());
		
		try
		{
			auth.logout();
		}
		catch (AuthenticationManager.AuthenticationException e)
		{
			Toast.makeText(this, getString(R.string.auth_failed), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		// Recreating runs onResume again. Auth is no longer valid there, so the login dialog is
		// shown.
		recreate();
	}
	
	/**
	 * Display the log in fragment.
	 */
	protected void showLogin()
	{
		if(getFragmentManager().findFragmentByTag("login") == null)
		{
			DialogFragment loginDialog = new LoginDialogFragment();
			loginDialog.show(getFragmentManager(), "login");
		}
	}

	/**
	 * Retrieve the latest dialog.
	 * @return latest dialog. Can be NULL.
	 */
	public Dialog getDialog()
	{
		return dialog_m;
	}
	

	/**
	 * Called on rotation.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only one object can be retained. A running sync takes precedence over a running login.
		// The retained task is detached so it does not call into the destroyed activity, and
		// onCreate re-attaches it.
		Object o;
		// If no sync is ongoing, don't preserve any object
		if (syncTask_m == null || syncTask_m.isFinished() )
		{
			// But maybe user is being logged in? Preserve authentication task instance.
			if (authTask_m == null || authTask_m.isFinished())
			{
				// Activity is definitely OK with rotation.
				o = null;
			}
			else
			{
				authTask_m.detach();
				o = authTask_m;
			}
		}
		// Server is being synced and rotation is onoing. Detach ServerSyncTask instance from activity and return it.
		else
		{
			syncTask_m.detach();
			o = syncTask_m;
		}
		
		return o;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The progress dialogs are removed on pause so they are not restored automatically.
		// onResume shows them again if syncTask_m or authTask_m is still set.
		removeDialog(DIALOG_SYNCING_WAIT);
		removeDialog(DIALOG_CHECKING_UPDATES);
		removeDialog(DIALOG_LOGIN_WAIT);
		removeDialog(DIALOG_DOWNLOADING_WAIT);
	}
	
	
	public Dialog getScreenLockDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    	builder.setMessage(getString(R.string.screen_lock_dialog_message));
			    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                	   
			                	  Intent pwIntent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
			                      startActivityForResult(pwIntent, REQUEST_CODE_RESET_PASSWORD);
			                   		}
			    	 });
			 return builder.create();
	}

	public Dialog getClearDataDialog(){
		// Read unsynced data from database and warn user
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// auth_m is created here if needed, because the worker id is required to read the sync
		// queue.
		if(auth_m == null)
		{
		    auth_m = new AuthenticationManager(getApplicationContext());
		}
		List<SyncQueueItem> syncQueueItems = MdoDatabaseQueryHelper.readSyncQueue(auth_m.getWorkerId(), db);
		dbHelper.close();
		
		// Create dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Add warning in case there is data that will not be synchronized
		if(syncQueueItems.size() > 0)
		{
			TextView title = new TextView(getApplicationContext());
	        title.setText(getString(R.string.data_loss_warning));
	        title.setTextSize(25);
	        title.setTextColor(getResources().getColor(R.color.red));
	        title.setPadding(30, 30, 30, 30);
	        builder.setCustomTitle(title);
		}
		
		// Create dialog
    	builder.setMessage(getString(R.string.clear_data_dialog_message));
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	    CacheManager caMa = new CacheManager(getApplicationContext());
                	    // The cache is cleared and all tables dropped before recreate(), so the
                	    // activity rebuilds from empty storage.
                	    caMa.clearData();
                	    
                	    // Drop all tables
                	    MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
        	    		SQLiteDatabase db1 = dbHelper.getWritableDatabase();
        	    		dbHelper.dropTables(db1);
        	    		dbHelper.close();
                	    
                	    dismissDialog(DIALOG_CLEAR_DATA);
                		recreate();
                   	}
    	 });
    	
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// No action needed
            }
    	});
    	
	    return builder.create();
	}
	
	protected void exitCheck() {
		Log.d("Exit", "Exit check entered. Please stand by...");
		// The unsynced-data prompt is considered only when this activity is the task root and the
		// worker id is 0. In every other case the activity finishes at once.
		if(isTaskRoot() && auth_m.getWorkerId() == 0) {
			// Activity is root of an application, not logged in and trying to exit application.
			// Check if data needs to be synced before exit.
			boolean isSyncRequired;
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			isSyncRequired = MdoDatabaseQueryHelper.getSyncQueueItemCount(auth_m.getWorkerId(), db) > 0;
			dbHelper.close();

			if(isSyncRequired) {
				// Data needs to be synced!
				Log.d("Exit", "Exit check: Danger! Unsynced data and user is leaving the application!");
				// The method returns without finishing; the prompt's buttons decide when the
				// activity finishes.
				showSyncPromptDialog();
				return;
			}
			else {
				// No need to sync data. Exit application
				Log.d("Exit", "Exit check: Nothing to sync. Carry on.");
			}
		}
		else {
			// Not leaving the application. Return immediately
			Log.d("Exit", "Exit check: User is not leaving application. Carry on.");
		}
			
		// Finish (= close) activity immediately
		finish();
	}

	private void showSyncPromptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_unsynced_data_warning);
		builder.setMessage(R.string.dialog_message_unsynced_data_warning);
		// This is captured because inside the listeners "this" refers to the listener, not the
		// activity.
		AuthActivity activity = this;
		
		// Add the buttons
		builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // Create a ServerSyncTask handler that will terminate application after synchronization
		               // has been finished successfully.
		               Handler syncSuccessHandler = new Handler() {
		            	   public void handleMessage(Message msg) {
		            		   // The activity finishes only after the sync succeeds. The failure
		            		   // handler finishes too, after showing a toast.
		            		   finish();
		            	   }
		               };
		               
		               // Create a ServerSyncTask failure handler that will notify user of fail and close application.
		               Handler syncFailHandler = new Handler() {
		            	   public void handleMessage(Message msg) {
		            		   Toast.makeText(activity, "Sync failed. Try again later.", Toast.LENGTH_LONG).show();
		            		   finish();
		            	   }
		               };
		               
		               // Create ServerSyncTask and execute it to synchronize data with database.
		               new ServerSyncTask(activity, syncSuccessHandler, syncFailHandler).execute();
		           }
		       });
		
		builder.setNegativeButton(R.string.sync_later, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               // User does not want to sync. Close application.
	        	   finish();
	           }
	       });
		
		// Create and show dialog to the user.
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showLogoutPromptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_unsynced_data_warning);
		builder.setMessage(R.string.dialog_message_unsynced_data_warning_log_out);
		AuthActivity activity = this;
		// Add the buttons
		builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Create a ServerSyncTask handler that will log the user out after synchronization
				// has been finished successfully.
				Handler syncSuccessHandler = new Handler() {
					public void handleMessage(Message msg) {
						// The user is logged out only after a successful sync. On failure the user
						// stays logged in.
						logout();
					}
				};

				// Create a ServerSyncTask failure handler that will notify user of fail.
				Handler syncFailHandler = new Handler() {
					public void handleMessage(Message msg) {
						Toast.makeText(activity, "Sync failed. Try again later.", Toast.LENGTH_LONG).show();

					}
				};

				// Create ServerSyncTask and execute it to synchronize data with database.
				new ServerSyncTask(activity, syncSuccessHandler, syncFailHandler).execute();
			}
		});

		builder.setNegativeButton(R.string.sync_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User does not want to sync. Log out.
				logout();
			}
		});

		// Create and show dialog to the user.
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	private String username, password,company;
	/**
	 * Returns true only when both WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE are already granted.
	 * When any is missing it returns false. With showDialog true it also shows an explanation
	 * whose Yes button requests only the missing ones under REQUEST_ID_MULTIPLE_PERMISSIONS. With
	 * showDialog false nothing is shown.
	 */
	public static boolean checkAndRequestPermissions(final Activity activity, boolean showDialog) {
		boolean response = false;
		int writefilePermission = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		int readPhoneState = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_PHONE_STATE);


		final List<String> listPermissionsNeeded = new ArrayList<>();
		if (writefilePermission != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
		}


		if (listPermissionsNeeded.size() > 0 && showDialog) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
			alertBuilder.setCancelable(true);
			alertBuilder.setTitle("MDO");
			alertBuilder.setMessage(R.string.title_permission_request_login);
			alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
							REQUEST_ID_MULTIPLE_PERMISSIONS);
					dialog.dismiss();
				}
			});
			alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = alertBuilder.create();
			alert.show();

		} else if (listPermissionsNeeded.size() <= 0) {
            response = true;
		}
		return response;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d("Login testaaa", "permisssion request");
		switch (requestCode) {
			case REQUEST_ID_MULTIPLE_PERMISSIONS: {
				// Result arrays are empty if the request was cancelled
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// process the authorized data
					authTask_m = new AuthenticationTask(this);
					authTask_m.execute(username, password, company);

					// reset credentials
					username = null;
					password = null;
					company = null;

				}
			}

		}
	}



}
