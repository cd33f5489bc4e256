/*
 * Builds the app's main dashboard and sends each dashboard button to its own screen, mail chooser
 * or browser page. onCreate adds a DashboardFragment only when the inherited auth_m reports valid
 * authentication. The EXIT extra lets the 'up' action relaunch this activity and have the new
 * instance close at once. InstallAnalyzerTask fetches the latest analyzer package in the
 * background and hands the downloaded file to the system installer.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.ui.fragment.DashboardFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Main dashboard view for the application.
 * 
 */
public class DashboardActivity extends AuthActivity{
	
    List<String> photoPaths_m = new ArrayList<String>();

	static final int DIALOG_LOGIN_WAIT = 0;
	static final int DIALOG_LOGIN = 1;
	static final int DIALOG_LOADING_WAIT = 2;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);

	    // Don't launch this activity if exit request has been sent
	    if (getIntent().getBooleanExtra("EXIT", false)) {
		finish();
	    } else {
		setContentView(R.layout.dashboard_activity);
		DashboardFragment dashFrag = new DashboardFragment();
		Bundle dashInfo = new Bundle();
		
		// auth_m is inherited and may not exist yet, so one is built from the application context
		// before any validity check.
		if (auth_m == null) {
		    auth_m = new AuthenticationManager(getApplicationContext());
		}
		
		if (auth_m.isAuthValid()) {
		    // The search entry is hidden only for one company name, matched after trimming and
		    // lower-casing, so " DNA " also matches.
		    dashInfo.putBoolean("includeSearch", 
			    !auth_m.getCompanyName().trim().toLowerCase().equals("dna"));
		    // If authentication is invalid, no fragment is added and the container stays empty.
		    dashFrag.setArguments(dashInfo);

		    FragmentTransaction dashTrans = getFragmentManager().beginTransaction();
		    dashTrans.replace(R.id.fragment_container, dashFrag);
		    dashTrans.commit();		    
		}

		// Allow network access on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	    
		// Add the 'up' button to actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only on first creation, so the title follows
		// any change made elsewhere.
		updateTitle();
	}

	public void onButton1Clicked(View view) {
		Intent allIntent;
		
		// Tablets get the grid view of all locations and other devices get the list view.
		if (Utils.isTablet(getApplicationContext())){
			allIntent = new Intent(getApplicationContext(), LocationGridActivity.class);
		} else {
			allIntent = new Intent(getApplicationContext(), LocationListActivity.class);
		}
		
		//サイトを開かずに全サイトのリスト**を開く**
		startActivity(allIntent);
		
	}
	
	public void onButton2Clicked(View view) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String [] {getString(R.string.emailAddress)});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.emailSubject));
		
		startActivity(Intent.createChooser(i, getString(R.string.sendEmail)));
	}

	public void onButton3Clicked(View view){
	    Intent search = new Intent(getApplicationContext(), SiteSearchActivity.class);

	    startActivity(search);
	}

//	ここが「使い方」の部分

	public void onButton4Clicked(View view) {
//        	使い方ドキュメントはこれ
		String language = Locale.getDefault().getDisplayLanguage();
		Intent browserIntent;

		// Compares the display name of the default locale's language. The localized help page is
		// used only when that name is "suomi" in any letter case; every other language gets the
		// default page.
		if (language.equalsIgnoreCase("suomi")) { // Jos kielenä on suomi.
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://help.example/mobile_instructions_fi.html"));
		} else {
			browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://help.example/mobile_instructions.html"));
		}
        
		Log.d("MDO", language);
		startActivity(browserIntent);
	}
	public void onButton5Clicked(View view) {
		String language = Locale.getDefault().getDisplayLanguage();
		String backendUrl = auth_m.getBackendUrl();
		Intent browserIntent;

		// Open the frontend site matching the backend in use
		if (backendUrl.equals("https://test.operator.example/hub/index.php")) {
			browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://test.operator.example"));
		} else if (backendUrl.equals("https://prod.operator.example/hub/index.php")){
			browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://prod.operator.example"));
		} else {
			browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://portal.example"));
		}

		Log.d("MDO", language);
		startActivity(browserIntent);
	}
	public void onButton6Clicked(View view) {
		Intent ticketListIntent;
		ticketListIntent = new Intent(getApplicationContext(), TicketListActivity.class);
		startActivity(ticketListIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    boolean returnValue = true;
	    switch (item.getItemId()){
	    case android.R.id.home:
		// The relaunched dashboard carries EXIT, so after CLEAR_TOP removes the activities above
		// it, the new instance finishes in onCreate.
		Intent parentActivityIntent = new Intent(getApplicationContext(), DashboardActivity.class);
		parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parentActivityIntent.putExtra("EXIT", true);
		startActivity(parentActivityIntent);
		finish();
		break;
	    default:
		returnValue = super.onOptionsItemSelected(item);
		break;
	    }
	    return returnValue;
	}
	
	/**
	 * Async task for checking latest versions and downloading the analyzer app
	 * if necessary
	 */
	private class InstallAnalyzerTask extends AsyncTask<Context, Void, File> {
			private final String PACKAGE_NAME = "eu.valtavik.networkanalyzer";
			@Override
			protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOADING_WAIT);
			}
			
			@Override
			protected File doInBackground(Context... params) {
			// Asks the server for the newest version number of the package, then downloads the
			// matching file, for example networkanalyzer-12.apk for version 12. It is stored as
			// analyzer.apk.
			ServerQueryHelper sqh = new ServerQueryHelper(params[0]);
			File installPackage = null;
			try {
				int versionNumber = sqh.checkLatestVersion(PACKAGE_NAME);
			installPackage = sqh.downloadFile("https://apps.example/publish/apk/networkanalyzer-" + versionNumber + ".apk",
			"analyzer.apk");
			} catch (Exception e) {
			e.printStackTrace();
			}
			
			return installPackage;
			}
			
			@Override
			protected void onPostExecute(File result) {
			super.onPostExecute(result);
			removeDialog(DIALOG_DOWNLOADING_WAIT);
			if (result != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The package-archive MIME type makes the view intent open the system installer for
			// the downloaded file.
			intent.setDataAndType(Uri.fromFile(result),
			"application/vnd.android.package-archive");
			startActivity(intent);
			} else {
			Toast.makeText(getApplicationContext(), getString(R.string.no_network_connection),
			Toast.LENGTH_LONG).show();
			}
			}
			}

}
