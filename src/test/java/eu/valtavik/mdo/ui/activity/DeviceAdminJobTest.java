/*
 * Walks a login through the dashboard for a company that demands device admin and a sufficient
 * screen lock, checking each gate in turn. First the app only asks to become device admin. Then a
 * simulated enable broadcast makes the receiver demand a numeric password. A login without a
 * sufficient lock then shows a dialog that leads to the password settings. Once both hold, the
 * login reaches the hub, a sync runs, and giving up admin ends the session. The hub's recorded
 * actions show whether any login was sent too early.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.misc.MdoDeviceAdminReceiver;

import hub.HubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** J33: company "dna" logs in only with the app as device admin and a sufficient screen lock. */
@RunWith(MdoTestRunner.class)
public class DeviceAdminJobTest {
    /**
     * The hub is started once and shared; its actions list stays empty as long as no login request
     * has reached it.
     */
    private final HubServer hub = HubServer.ensureStarted();

    @Test
    public void dnaLoginNeedsDeviceAdminAndScreenLock() {
        DevicePolicyManager dpm = AppDriver.app().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(AppDriver.app(), MdoDeviceAdminReceiver.class);
        AppDriver.grantLoginPermissions();
        DashboardActivity dash = AppDriver.start(DashboardActivity.class, new Intent(AppDriver.app(), DashboardActivity.class));

        // not yet device admin: the request to become one, and no login
        AppDriver.fillLogin(dash, "matti", "kesa2024", "dna");
        // Reading the next started activity consumes it, so later checks on the dashboard see only
        // newer starts.
        Intent request = shadowOf(dash).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(hub.actions.isEmpty());

        // the user accepts: the receiver asks for a numeric screen lock
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setActivePasswordSufficient(false);
        AppDriver.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        // The broadcast is delivered on the main looper, so it has to be idled before the
        // receiver's password quality can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, AppDriver.nextStartedFromApp().getAction());

        // no screen lock yet: the screen-lock dialog leads to setting one
        AppDriver.fillLogin(dash, "matti", "kesa2024", "dna");
        AlertDialog lock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dash.getString(R.string.screen_lock_dialog_message), shadowOf(lock).getMessage());
        // The dialog's positive button is what starts the password settings; the looper is idled
        // so that start is recorded on the dashboard.
        lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(dash).getNextStartedActivity().getAction());
        assertTrue(hub.actions.isEmpty());

        // both hold: the login goes to the company's hub, and no new request on the way
        shadowOf(dpm).setActivePasswordSufficient(true);
        AppDriver.fillLogin(dash, "matti", "kesa2024", "dna");
        // A successful login restarts the dashboard; the test starts it again from the intent that
        // awaitRestart hands back.
        AppDriver.start(DashboardActivity.class, AppDriver.awaitRestart());
        AuthenticationManager auth = new AuthenticationManager(AppDriver.app());
        assertTrue(auth.isAuthValid());
        assertEquals("https://prod.client.example/hub/index.php", auth.getBackendUrl());
        // The first sync is taken as done once the cache's sync timestamp exceeds 1000.
        AppDriver.idleUntil("first sync", () -> new CacheManager(AppDriver.app()).getSyncTimestamp() > 1000);
        // Drains every start the app made during login and sync; none of them may be a further
        // admin request.
        for (Intent i; (i = AppDriver.nextStartedFromApp()) != null; )
            assertNotEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, i.getAction());

        // giving up device admin ends the session
        AppDriver.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new AuthenticationManager(AppDriver.app()).isAuthValid());
    }
}
