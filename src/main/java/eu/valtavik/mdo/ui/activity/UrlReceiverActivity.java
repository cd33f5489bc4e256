package eu.valtavik.mdo.ui.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.network.ServerSyncTask;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

/**
 * Receives the URLs sent by the backend
 *
 */
public class UrlReceiverActivity extends AuthActivity {    
    public static final String TAG = "UrlReceiverActivity";

    private long packageId_m;
    private long arenaId_m;
    private String sessionKey_m;
    private String backendUrl_m;
    private String userName_m;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // In case of sudden reboot of the phone,
            // or if the activity gets destroyed in some other way,
            // the package ID won't be lost this way.
            packageId_m = savedInstanceState.getLong("package_id");
            arenaId_m = savedInstanceState.getLong("arena_id");
            sessionKey_m = savedInstanceState.getString("sessionKey");
            backendUrl_m = savedInstanceState.getString("backendUrl");
            userName_m = savedInstanceState.getString("user");
            Log.d(TAG, "Reading package from saved instance state: " + packageId_m);
        } 
        else {
            // When the link is clicked, start activity with the following intent -> parse data.
            parseIntent(getIntent());
        }
    }

    /** Saves the package ID when the activity is stopped */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Log.i(TAG, "onSaveInstanceState()");
    	Log.d(TAG, "Writing package to out state: " + packageId_m);
        outState.putLong("package_id", packageId_m);
        outState.putLong("arena_id", arenaId_m);
        outState.putString("sessionKey", sessionKey_m);
        outState.putString("backendUrl", backendUrl_m);
        outState.putString("user", userName_m);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
    	Log.i(TAG, "onResume()");
        super.onResume();
        
        final Handler syncFailedHandler_t = new Handler() {
        	public void handleMessage(Message message) {
        		auth_m.invalidateSession();
                startActivity(getIntent());
                finish();
        	}
        };
        
        if (sessionKey_m == null) {
        	// A package has not been downloaded yet.
    		if (auth_m.isAuthValid()) {
    			if (arenaId_m == 0) {
    				// The app was just started up, so load all sites.
    				Intent intent = new Intent(this, LocationListActivity.class);
    				startActivity(intent);
    				finish();
    			}
    			else {
                    // No need to sync, if the arena is already in db.
                    MdoDatabaseHelper dbHelper_t = MdoDatabaseHelper.getInstance(
                            getApplicationContext());
                    SQLiteDatabase db_t = dbHelper_t.getWritableDatabase();
                    eu.valtavik.mdo.data.Location arena_t = 
                            MdoDatabaseQueryHelper.readLocation(arenaId_m, 
                            auth_m.getWorkerId(), db_t);
                    boolean isArenaInDb_t = 
                             arena_t != null;
                    dbHelper_t.close();
                    
                    if (!isArenaInDb_t) {
                        Handler syncFinishedHandler_t = new Handler() {
                            public void handleMessage(Message message) {
                                openArena();
                            }
                        };
        				new ServerSyncTask(this, syncFinishedHandler_t, 
        						syncFailedHandler_t).execute();
                    }
                    else {
                        openArena();
                    }
    			}
    		}
        }
    	else {
    		final Handler syncFinishedHandler_t = new Handler() {
                public void handleMessage(Message message) {
                    (new DownloadPackageTask()).execute();
                }
            };

            MdoDatabaseHelper dbHelper_t = MdoDatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase db_t = dbHelper_t.getWritableDatabase();
            
            // Is there anything in the sync queue that belongs to the current user?
            boolean isSyncRequired_t;
            if (MdoDatabaseQueryHelper.getSyncQueueItemCount(
                    auth_m.getWorkerId(), db_t) > 0)
                isSyncRequired_t = true; 
            else 
                isSyncRequired_t = false;
            
            dbHelper_t.close();
            
            if (isSyncRequired_t) {
            	boolean isOldLoginTempSession_t = auth_m.getWorkerId() == 0;
            	
            	if (!isOldLoginTempSession_t) {
            		// "old session": the last session of a regular user. sessionKey_m is the new token.
            		if (auth_m.isAuthValid()) {
            			// The old session token is still valid. Sync using it and then get the package
            			// using the new session token.
            			Log.d(TAG, "Sync required. Old session valid, so just sync and then get the package.");
	            		new ServerSyncTask(this, syncFinishedHandler_t, syncFailedHandler_t).execute();
            		}
            		else {
            			// The old session token is not valid. The user has to log in with the old credentials.
            			Log.d(TAG, "Sync required. No valid session. Prompt user to log in with the old credentials first.");
            		}
            	}
            	else {
            		// The previous session was a temporary one (worker ID 0).
            		Log.d(TAG, "Sync required. Previous session was a temp session. Try to sync and hope for the best.");
            		new ServerSyncTask(this, syncFinishedHandler_t, syncFailedHandler_t).execute();
            	}
            }
            else {
            	Log.d(TAG, "No sync required. Just switch user and download the package.");
            	new DownloadPackageTask().execute();
            }

        }
    }
    
    /** 
     * When the activity is already top of stack, and it's clicked again, 
     * this method triggers instead of onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.i(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        parseIntent(intent);
    }
    
    private void parseIntent(Intent intent) {
    	Log.i(TAG, "parseIntent()");
    	
		// Set the proper backend URL (basically, determine which backend we're using)
		String url_t = intent.getDataString();
		Uri uri_t = intent.getData();
		String host_t = (uri_t == null || uri_t.getHost() == null)
				? "" : uri_t.getHost().toLowerCase(Locale.ROOT);
		boolean isKnownBackend_t = true;
		
		if (url_t == null) {
			finish();
		}
		else if (isHostOf(host_t, "valtavik.eu"))
			backendUrl_m = "https://valtavik.eu/mdohub/index.php";
		else if (isHostOf(host_t, "mdo.fi"))
			backendUrl_m = "https://mdo.fi/mdohub/";
		else if (isHostOf(host_t, "dna.fi")) 
			backendUrl_m = "https://mdo.dna.fi/mdohub/index.php";
		else
			isKnownBackend_t = false;
		
		// A package link was clicked.
		Bundle extras_t = intent.getExtras();
    	if (isKnownBackend_t && extras_t != null && extras_t.getString("user") != null) {
    		userName_m = intent.getStringExtra("user");
    		
			Log.d(TAG, "Received url: " + StringUtils.substringBefore(url_t, "&key="));
	        try {
	        	// Parse package ID, session key and site ID from link.
				sessionKey_m = StringUtils.substringAfter(url_t, "&key=");
				Log.d(TAG, "Parsed session key.");
				packageId_m = Long.parseLong(StringUtils.substringBetween(url_t, "jobs/", "%3Fzen"));
        		arenaId_m = Long.parseLong(StringUtils.substringBetween(url_t, "sites/", "/jobs/"));
	            Log.d(TAG, "Parsed package ID: " + packageId_m);
	        } catch (Exception e) {
	        	Toast.makeText(this, "Pieleen meni. :(", Toast.LENGTH_LONG).show();
                e.printStackTrace();
	        }
    	}
    	else {
	        // An arena link was clicked.
            // Parse ID from link, either ".../sites/<id>/info" or ".../sites/<id>".
            try {
            	if (url_t.contains("/info")) 
            		arenaId_m = Long.parseLong(StringUtils.substringBetween(url_t, "sites/", "/info"));
            	else 
            		arenaId_m = Long.parseLong(StringUtils.substringAfter(url_t, "sites/"));
            } 
            catch (Exception e) {
            	// If the URL couldn't be parsed, it might be a manual wakeup intent.
            }
    	}
    }

    private static boolean isHostOf(String host_p, String domain_p) {
    	return host_p.equals(domain_p) || host_p.endsWith("." + domain_p);
    }

    /**
     * Switches between users if necessary.
     */
    private void swapUser() {
    	Log.i(TAG, "swapUser");
        // Check if the user is the same as the current one.
        if (userName_m == null || !userName_m.equals(auth_m.getWorkerName())) {
        	if (auth_m.isAuthValid()) {
        		// Log out the current user softly.
        		auth_m.softLogout();
        	}
        	// Log in new user to enable package download.
        	logInTempUser();
        }
    }

    /**
     * Logs in a temporary user. This is the user you get when you log in using a 
     * package link.
     */
    private void logInTempUser() {
    	Log.i(TAG, "logInTempUser()");
        // Write new user credentials and the backend URL from the link.
    	Log.d(TAG, "Writing new credentials:");
    	Log.d(TAG, "Session key set.");
    	Log.d(TAG, "Backend url: " + backendUrl_m);
    	auth_m.setBackendUrl(backendUrl_m);
        auth_m.saveCredentials(sessionKey_m, 0, "Secapp", System.currentTimeMillis(), 0);
    }

    /**
     * Downloads a package. This is based on the assumption that the user has been logged in 
     * again with the correct credentials. <br>
     * Requires an arena ID in order to download the package. If the arena isn't found in the
     * DB, it will be downloaded also. If anything fails, an exception gets thrown.
     */
    private void downloadPackage() throws Exception {
    	Log.i(TAG, "downloadPackage()");
        // Download package
        MdoDatabaseHelper dbHelper_t = MdoDatabaseHelper.getInstance(this);
        SQLiteDatabase db_t = dbHelper_t.getWritableDatabase();
        ServerQueryHelper sqh_t = new ServerQueryHelper(this);
        try {
        	// Fetch package from server.
            Log.d(TAG, "Auth key set: " + (sessionKey_m != null));
            Log.d(TAG, "Backend url: " + backendUrl_m);
            Log.d(TAG, "Package ID: " + packageId_m);
            Log.d(TAG, "Arena ID: " + arenaId_m);
            
	        Item newPackage_t = sqh_t.getPackage(sessionKey_m, backendUrl_m, packageId_m);
	        	        
			if (newPackage_t.deleted_m)
				throw new Exception("Package is no longer available.");	        
            
	        newPackage_t.isNew_m = true;
            newPackage_t.type_m = Item.Type.PACKAGE;
            // The package ID that appears in the app is different 
	        // from the one that appears in the web client: it is prefixed with "100".
	        long bastardizedPackageId_t = Long.parseLong(
	                "100" + 
	                String.valueOf(packageId_m));
	        newPackage_t.setItemId(bastardizedPackageId_t);
	        
	        Log.i(TAG, "Package downloaded.");
	        
	        Location packageSite_t = MdoDatabaseQueryHelper.readLocation(arenaId_m, 0, db_t);
            
            // Database operations
            db_t.beginTransaction();
            
            // The site and the package are saved at worker_id 0.
            if (packageSite_t == null) {
            	Log.i(TAG, "Package site not in db. Downloading...");
                packageSite_t = sqh_t.getLocation(sessionKey_m, backendUrl_m, arenaId_m);
                Log.i(TAG, "Package site downloaded. Writing in database...");
                MdoDatabaseQueryHelper.writeLocation(packageSite_t, 0, db_t,
                        SQLiteDatabase.CONFLICT_IGNORE);
                Log.i(TAG, "Package site saved.");
            }
            else {
            	Log.i(TAG, "Package site already in db.");
            }
            
            MdoDatabaseQueryHelper.writeItem(newPackage_t, 0, 
                    db_t, SQLiteDatabase.CONFLICT_REPLACE, false);

            db_t.setTransactionSuccessful();
            db_t.endTransaction();
            Log.i(TAG, "Package saved.");
        } 
        catch (Exception e) {
        	if (db_t.inTransaction())
        		db_t.endTransaction();
        	e.printStackTrace();
        	throw e;
        } finally {
            dbHelper_t.close();
        }
    }

    /**
     * Opens the downloaded package in LocationDetailsActivity.
     */
    private void openPackage() {
    	Log.i(TAG, "openPackage()");
    	Intent intent = new Intent(this, LocationDetailsActivity.class);
		intent.putExtra("package_id", 
			Long.parseLong("100" + String.valueOf(packageId_m)));
		intent.putExtra("arena_id", arenaId_m);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d(TAG, "Writing package to intent: " + packageId_m);
		Log.d(TAG, "Writing arena to intent: " + arenaId_m);
		startActivity(intent);
		finish();
    }

    /**
     * Opens the arena spoken for in the arena intent.
     */
    private void openArena() {
    	Log.i(TAG, "openArena()");
		Intent intent = new Intent(this, LocationDetailsActivity.class);
		intent.putExtra("arena_id", arenaId_m);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);		
		startActivity(intent);
		finish();
    }

    class DownloadPackageTask extends AsyncTask<Void, Void, String> {
    	
    	/**
    	 * Shows the syncing dialog while the package is downloaded.
    	 */
		@Override
		protected void onPreExecute() {
            showDialog(DIALOG_DOWNLOADING_PACKAGE);
		}
		
		@Override
		protected String doInBackground(Void... params) {			
			// Switch to the user from the link if necessary.
			swapUser();
			
			try {
				downloadPackage();
				// On success, return null.
				return null;
			} catch (Exception e) {
				// Return the error message to be shown to the user.
				return e.getLocalizedMessage();
			}
		}
		
		@Override
		protected void onPostExecute(String error_p) {
            removeDialog(DIALOG_DOWNLOADING_PACKAGE);
            if (error_p == null) {
				openPackage();
            }
            else {
            	// Show the error.
            	Toast.makeText(getApplicationContext(),	error_p, Toast.LENGTH_LONG).show();
            }
		}

    }

}
