/*
 * Handles device-admin lifecycle events for the app. On enable it requires a numeric lock password
 * and, if the current one doesn't meet that, opens the system screen for setting a new one. When
 * the user asks to disable it, it supplies a warning text. When disabled, it expires the app's
 * authentication session.
 */
package eu.valtavik.mdo.misc;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;

public class MdoDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setPasswordQuality(getWho(context), DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

        if(!dpm.isActivePasswordSufficient()) {
            Intent i = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            // A receiver's context is not an Activity, so the new-task flag is needed to start the
            // password screen from here.
            i.setFlags(i.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.dev_admin_disable_request_message);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        AuthenticationManager auth = new AuthenticationManager(context);
        // Losing device-admin rights ends the logged-in session, so the user has to authenticate
        // again.
        auth.expireSession();
    }
}
