/*
 * Obtains a messaging registration token on the worker thread, registers it with the backend using
 * the stored URL and auth key, and subscribes it to topics. Any exception along the way is only
 * logged, and the steps after it are skipped.
 */
package eu.valtavik.mdo.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.network.ServerQueryHelper;

public class GcmRegistrationIntentService extends IntentService {

    public GcmRegistrationIntentService(String name) {
        super(name);
    }
    /**
     * The system creates the service through this no-argument constructor; the string names its
     * worker thread.
     */
    public GcmRegistrationIntentService() {
        super("MDO Mobile");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i("GCM", "GCM Registration Token received.");

            // After registering with Google, register with MDO backend.
            Context context = getApplicationContext();
            AuthenticationManager authManager = new AuthenticationManager(context);
            ServerQueryHelper serverQueryHelper = new ServerQueryHelper(context);
            serverQueryHelper.registerGcm(authManager.getBackendUrl(), authManager.getAuthKey(), token);

            // Subscribe to topic channels
            ServerQueryHelper.subscribeGcmTopics(token);

        } catch (Exception e) {
            Log.e("GCM", "Failed to complete token refresh", e);
        }
        // Sent outside the try, so listeners learn the attempt finished whether it succeeded or
        // failed.
        Intent registrationComplete = new Intent("dkblmtv554");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
