/*
 * Downloads the newest build of this app's own package and hands it to the system package
 * installer. onPreExecute shows a wait dialog on the AuthActivity, and doInBackground asks
 * ServerQueryHelper for the latest version number and downloads the matching APK. onPostExecute
 * removes the dialog and either opens the install view or shows a failure toast.
 */
package eu.valtavik.mdo.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.ui.activity.AuthActivity;

import java.io.File;

public class UpdateApplicationTask extends AsyncTask<Context, Void, File>{

    private AuthActivity activity_m;
    private Context appContext_m;
    
    boolean finished_m = false;
    
    public UpdateApplicationTask (AuthActivity activity)
    {
        activity_m = activity;
        appContext_m = activity_m.getApplicationContext();
    }
	
    public void attach (AuthActivity activity)
    {
        activity_m = activity;
    }
    
    public void detach ()
    {
        activity_m = null;
    }
	
	
    protected void onPreExecute()
    {
        activity_m.showDialog(AuthActivity.DIALOG_DOWNLOADING_WAIT);
    }

    protected File doInBackground(Context... params)
    {
        File installPackage = null;
        ServerQueryHelper sqh =new ServerQueryHelper(params[0]);
        
        try {
			int latestVersion = sqh.checkLatestVersion(appContext_m.getPackageName());
			// The file name joins the package name and the reported version; any exception leaves
			// the result null, which onPostExecute reports as a failed download.
			installPackage = sqh.downloadFile("https://downloads.example/publish/apk/" + appContext_m.getPackageName() + "-" + latestVersion + ".apk", "app.apk");
		} catch (Exception e) {
			e.printStackTrace();
		} 

        return installPackage;
    }
    
    protected void onPostExecute(File result) {
    	
    	activity_m.removeDialog(AuthActivity.DIALOG_DOWNLOADING_WAIT);
        finished_m = true;
        if (result != null)
        {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
        	activity_m.startActivity(intent);
        }
        else
        {
        	Toast.makeText(appContext_m, appContext_m.getString(R.string.downloading_failed), Toast.LENGTH_LONG).show();
        }
    }
    
    public boolean isFinished ()
    {
        return finished_m;
    }
}
