package eu.valtavik.mdo;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.ui.activity.AuthActivity;
import eu.valtavik.mdo.ui.activity.DashboardActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does: start screens, type, click, wait for its background work. */
public final class AppDriver {
    private AppDriver() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds; background tasks run on their own threads meanwhile. */
    public static void idleUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The next activity started from the application context (as AuthenticationTask does), or null. */
    public static Intent nextStartedFromApp() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * From the launcher: types the login into the dialog, answers the permission request as a
     * user who grants it, waits for the login and the first sync, and returns the restarted
     * dashboard.
     */
    public static DashboardActivity login(String user, String password, String company) {
        DashboardActivity activity = start(DashboardActivity.class, new Intent(app(), DashboardActivity.class));
        typeLogin(activity, user, password, company);
        Intent restart = awaitRestart();
        DashboardActivity restarted = start(DashboardActivity.class, restart);
        idleUntil("first sync", () -> new CacheManager(app()).getSyncTimestamp() > 1000);
        return restarted;
    }

    public static void typeLogin(AuthActivity activity, String user, String password, String company) {
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("login");
        assertNotNull("login dialog", login);
        View root = login.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.usernameTextBox)).setText(user);
        ((EditText) root.findViewById(R.id.passwordTextBox)).setText(password);
        ((EditText) root.findViewById(R.id.companyTextBox)).setText(company);
        root.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grantAsked(activity);
    }

    /** Says yes to the permission rationale, if shown, and grants what the activity then asks for. */
    public static void grantAsked(Activity activity) {
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        if (rationale == null || !rationale.isShowing()) return;
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertNotNull("permission request", request);
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** Waits for the login task, which finishes the activity and starts it again. */
    public static Intent awaitRestart() {
        Intent[] next = new Intent[1];
        idleUntil("login result", () -> (next[0] = nextStartedFromApp()) != null && next[0].getComponent() != null);
        return next[0];
    }

    /** Grants the storage and phone permissions the app asks for at login. */
    public static void grantLoginPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
    }
}
