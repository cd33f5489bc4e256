/*
 * Logs the user in on a background thread for AuthActivity while showing a wait dialog.
 * Authentication has three outcomes: true for success, false for failure and null when no network
 * is available. Success starts the GCM registration service; the two failures show a toast. In
 * every case the activity is then finished and relaunched with its own intent. attach and detach
 * let a recreated activity take over the running task.
 */
package eu.valtavik.mdo.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.service.GcmRegistrationIntentService;
import eu.valtavik.mdo.ui.activity.AuthActivity;

public class AuthenticationTask extends AsyncTask<String, Void, Boolean> {

    AuthActivity activity_m;
    Context appContext_m;
    AuthenticationManager auth_m;

    boolean finished_m = false;

    public AuthenticationTask(AuthActivity activity) {
        activity_m = activity;
        appContext_m = activity_m.getApplicationContext();
        auth_m = new AuthenticationManager(appContext_m);
    }

    /**
     * The callbacks use activity_m without a null check, so it must be attached again before
     * onPreExecute or onPostExecute runs.
     */
    public void attach(AuthActivity activity) {
        activity_m = activity;
    }

    public void detach() {
        activity_m = null;
    }

    @Override
    protected void onPreExecute() {
        activity_m.showDialog(AuthActivity.DIALOG_LOGIN_WAIT);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result;
        try {
            // The three arguments are passed to authenticate in the order they were given to
            // execute.
            result = auth_m.authenticate(params[0], params[1], params[2]);
        } catch (Exception e) {
            e.printStackTrace();
            // The no-network exception becomes null so the caller can tell it apart from a login
            // failure, which becomes false.
            if(e instanceof ServerQueryHelper.NoNetworkConnectionException) {
                result = null;
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        activity_m.removeDialog(AuthActivity.DIALOG_LOGIN_WAIT);
        finished_m = true;

        if(success == null) {
            Toast.makeText(activity_m, appContext_m.getString(R.string.no_network_connection), Toast.LENGTH_LONG).show();
        } else if(!success) {
            Toast.makeText(activity_m, appContext_m.getText(R.string.login_failed), Toast.LENGTH_LONG).show();
        } else {
            // Start GCM registration intent
            Intent intent = new Intent(activity_m, GcmRegistrationIntentService.class);
            activity_m.startService(intent);
        }

        // The application context is fetched before finish so the restart still has a live context
        // to launch the activity's own intent.
        Intent launchIntent = activity_m.getIntent();
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = activity_m.getApplicationContext();
        activity_m.finish();
        context.startActivity(launchIntent);
    }

    public boolean isFinished() {
        return finished_m;
    }
}
