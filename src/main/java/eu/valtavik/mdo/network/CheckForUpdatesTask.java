/*
 * Checks on a background thread whether the server has a newer version of the app, showing a
 * checking dialog while it runs. The background step gets the server's latest version code, or -1
 * when there is no network. On the UI thread it compares that with the installed versionCode: the
 * activity is recreated when the server version is not newer, and otherwise UpdateApplicationTask
 * is started. attach and detach let a recreated activity take over the task.
 */
package eu.valtavik.mdo.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import eu.valtavik.mdo.ui.activity.AuthActivity;

public class CheckForUpdatesTask extends AsyncTask<Void, Void, Integer> {

    AuthActivity activity_m;
    Context appContext_m;
    ServerQueryHelper serverHelper_m;

    boolean finished_m = false;

    public CheckForUpdatesTask(AuthActivity activity) {
        activity_m = activity;
        appContext_m = activity_m.getApplicationContext();
        serverHelper_m = new ServerQueryHelper(appContext_m);
    }

    public void attach(AuthActivity activity) {
        activity_m = activity;
    }

    public void detach() {
        activity_m = null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity_m.showDialog(AuthActivity.DIALOG_CHECKING_UPDATES);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer result;

        try {
            result = serverHelper_m.checkLatestVersion(appContext_m.getPackageName());
        } catch (ServerQueryHelper.NoNetworkConnectionException e) {
            e.printStackTrace();
            // A result of -1 is never above the installed version (itself at least -1), so having
            // no network leads to recreate rather than an update.
            result = -1;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        activity_m.removeDialog(AuthActivity.DIALOG_CHECKING_UPDATES);

        super.onPostExecute(result);
        finished_m = true;

        PackageManager pacMan = appContext_m.getPackageManager();
        // If the package lookup fails this stays -1, so any server version of 0 or more triggers
        // an update.
        int currentVersion = -1;
        try {
            PackageInfo pi = pacMan.getPackageInfo(appContext_m.getPackageName(), 0);
            currentVersion = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // When the server version is not newer than the installed one the screen is recreated;
        // otherwise the newer version is downloaded and installed.
        if(result <= currentVersion) {
            // This application is up to date
            activity_m.recreate();
        }
        else {
            // The update task is given the current activity and receives the application context
            // as its argument.
            new UpdateApplicationTask(activity_m).execute(appContext_m);
        }
    }

    public boolean isFinished() {
        return finished_m;
    }
}
