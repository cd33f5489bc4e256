/*
 * Drives the app's login through AppDriver, then checks both the screens it leaves and the hub's
 * recorded state: the actions in call order, the last request per action, the sessions map from
 * auth key to worker, and the stored tasks. A successful login, a wrong password, and a second
 * user logging in over the first user's queued change each run end to end. Each is then checked
 * with AuthenticationManager and SQL reads of the local sync_queue and locations tables. The
 * static helpers find the login dialog's view tree, read its fields and count rows, and other
 * tests in the package can reach them.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.ui.fragment.DashboardFragment;

import hub.HubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** J1, J2: from the launcher, log in through the dialog against the hub stand-in. */
@RunWith(MdoTestRunner.class)
public class LoginJobTest {
    /**
     * The tests read this hub's actions, lastRequests, sessions and tasks after driving the
     * screens.
     */
    private final HubServer hub = HubServer.ensureStarted();
    private final Application app = AppDriver.app();

    @Test
    public void loginShowsTheWorkersDashboardAndTheFirstSync() {
        // The checks below read getLocations and the local site rows without waiting, so the first
        // sync has already run when login returns.
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");

        assertEquals("matti", dash.getActionBar().getTitle().toString());
        // The fragment tagged "login" must be gone once logged in; loginDialog looks it up by the
        // same tag.
        assertNull("login dialog", dash.getFragmentManager().findFragmentByTag("login"));
        DashboardFragment fragment =
                (DashboardFragment) dash.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The buttons are listed in the order AppDriver.views yields them, so a new or moved
        // button changes this list.
        assertEquals(List.of("Sites", "E-mail", "Site search", "Help", "Web portal", "Tickets"),
                buttonTexts(fragment.getView()));

        // preauth and auth with the hashed challenge, then the first sync
        assertEquals(List.of("preauth", "auth"), hub.actions.subList(0, 2));
        // The auth request carries a value computed from the challenge, so the typed password must
        // not appear in it as plain text.
        assertFalse(hub.lastRequests.get("auth").get("pass").contains("kesa2024"));
        assertTrue(hub.actions.toString(), hub.actions.contains("getLocations"));
        AuthenticationManager auth = new AuthenticationManager(app);
        // sessions maps the auth key the app stored to worker 11, which shows the hub accepted the
        // very key the app keeps.
        assertEquals(Long.valueOf(11), hub.sessions.get(auth.getAuthKey()));
        assertEquals(11, auth.getWorkerId());
        assertEquals("Demo Networks", auth.getCompanyName());
        assertEquals(7, auth.getCompanyId());
        // The first sync stored the worker's sites in the local locations table under user_id 11.
        assertTrue(siteNames(11).contains("Kallio Base Station"));
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStaysLoggedOut() {
        // With no valid auth the dashboard shows the login dialog, which typeLogin fills and
        // submits.
        DashboardActivity dash = AppDriver.start(DashboardActivity.class, new Intent(app, DashboardActivity.class));
        AppDriver.typeLogin(dash, "matti", "kesa2025", "Demo Networks");
        // A failed login restarts the activity; awaitRestart gives the intent of the restart, and
        // the new instance is checked below.
        DashboardActivity again = AppDriver.start(DashboardActivity.class, AppDriver.awaitRestart());

        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new AuthenticationManager(app).isAuthValid());
        assertTrue(hub.sessions.isEmpty());
        // Only preauth and auth reach the hub: no sync action follows a rejected login.
        assertEquals(List.of("preauth", "auth"), hub.actions);
        assertEquals(app.getString(R.string.log_in), again.getActionBar().getTitle().toString());
        // While logged out, no fragment fills the container and only the login dialog is shown.
        assertNull(again.getFragmentManager().findFragmentById(R.id.fragment_container));
        // the login dialog again, with the name and company as typed
        View dialog = loginDialog(again);
        assertEquals("matti", text(dialog, R.id.usernameTextBox));
        assertEquals("Demo Networks", text(dialog, R.id.companyTextBox));
    }

    @Test
    public void anotherUserIsWarnedOfThePreviousUsersUnsyncedChanges() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        AppDriver.queueTaskRename(30001, "Notes by Matti");
        // The rename waits in sync_queue under worker 11 and has not been sent.
        assertEquals(1, queueLength(11));
        // eight hours later
        new AuthenticationManager(app).expireSession();
        DashboardActivity dash = AppDriver.start(DashboardActivity.class, new Intent(app, DashboardActivity.class));
        assertEquals("matti", text(loginDialog(dash), R.id.usernameTextBox));

        // "log in as the previous user" puts the previous name and company back, and sends nothing
        int sent = hub.actions.size();
        // Another user's credentials are submitted while the previous user's change is still
        // queued, which raises the warning instead of contacting the hub.
        View dialog = AppDriver.fillLogin(dash, "liisa", "talvi2024", "Demo Networks");
        AlertDialog warning = syncWarning();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("matti", text(dialog, R.id.usernameTextBox));
        assertEquals("Demo Networks", text(dialog, R.id.companyTextBox));
        assertEquals(sent, hub.actions.size());

        // "log in and lose the data" logs in the other user, and the change is not sent
        AppDriver.fillLogin(dash, "liisa", "talvi2024", "Demo Networks");
        syncWarning().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button logs the new user in, and the dashboard restarts as that user.
        DashboardActivity liisa = AppDriver.start(DashboardActivity.class, AppDriver.awaitRestart());
        assertEquals("liisa", liisa.getActionBar().getTitle().toString());
        // The second user gets worker id 12, not the 11 that owns the queued rename.
        assertEquals(12, new AuthenticationManager(app).getWorkerId());
        AppDriver.start(DashboardActivity.class, AppDriver.awaitRestart());   // after liisa's first sync
        // Task 30001 keeps its hub name, so the first user's rename was dropped and not sent under
        // the second session.
        assertEquals("Inspector notes", hub.tasks.get(30001L).name);
    }

    /**
     * Fails unless the latest alert dialog is showing with the other-account unsynced-data
     * message, and returns it so the caller can press a button.
     */
    private static AlertDialog syncWarning() {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(AppDriver.app().getString(R.string.dialog_message_unsynced_data_warning_other_account),
                shadowOf(warning).getMessage().toString());
        return warning;
    }

    /**
     * Fails if the "login" fragment is absent or its dialog hidden; returns the dialog window's
     * decor view so its fields can be found by id.
     */
    static View loginDialog(AuthActivity activity) {
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("login");
        assertNotNull("login dialog", login);
        assertTrue(login.getDialog().isShowing());
        return login.getDialog().getWindow().getDecorView();
    }

    /**
     * A view of any other type than EditText fails here with a ClassCastException.
     */
    static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    static List<String> buttonTexts(View root) {
        List<String> texts = new ArrayList<>();
        for (Button b : AppDriver.views(root, Button.class)) texts.add(b.getText().toString());
        return texts;
    }

    static int queueLength(long worker) {
        // count(*) yields one row with one column, which is read as a string and parsed.
        return Integer.parseInt(AppDriver.rows("SELECT count(*) FROM sync_queue WHERE user_id = " + worker).get(0)[0]);
    }

    static List<String> siteNames(long worker) {
        List<String> names = new ArrayList<>();
        // One name per locations row of the worker, in the order the query returns them.
        for (String[] row : AppDriver.rows("SELECT site_name FROM locations WHERE user_id = " + worker)) names.add(row[0]);
        return names;
    }
}
