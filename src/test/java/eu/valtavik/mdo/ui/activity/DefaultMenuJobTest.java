/*
 * Covers the options menu shared by the authenticated screens; each test starts from a fresh login
 * against the hub server. Changes are queued through AppDriver.queueTaskRename to put the app in
 * the unsynced state. The hub records, the action log and the database rows show what the sync,
 * download, clear-data and logout items did. Several items end by recreating the dashboard, so
 * recreated looks for the new instance among resumed activities, and syncIcon rebuilds the menu
 * into a RoboMenu to read the sync icon. Dialog tests click the latest alert dialog's buttons and
 * idle the main looper so the button handlers run before the checks.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;

import hub.HubData;
import hub.HubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5: the default menu of the AuthActivity screens, on the dashboard after login. */
@RunWith(MdoTestRunner.class)
public class DefaultMenuJobTest {
    /**
     * The hub's maps and action log are read after the menu actions to see what reached the
     * server.
     */
    private final HubServer hub = HubServer.ensureStarted();
    private final Application app = AppDriver.app();

    @Test
    public void syncSendsTheQueueAndTheIconShowsWhetherChangesWait() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Right after login nothing is queued, so the sync item shows the up-to-date icon; one
        // queued rename switches it.
        assertEquals(R.drawable.ic_action_sync_new, syncIcon(dash));
        AppDriver.queueTaskRename(30001, "Notes by Matti");
        assertEquals(R.drawable.ic_action_sync_required, syncIcon(dash));

        // The action log size before the click lets later checks look only at the requests this
        // sync made.
        int sent = hub.actions.size();
        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_sync));
        // Syncing restarts the dashboard; the new instance is started from the intent that
        // awaitRestart returns.
        DashboardActivity after = AppDriver.start(DashboardActivity.class, AppDriver.awaitRestart());

        assertEquals("Notes by Matti", hub.tasks.get(30001L).name);
        assertTrue(hub.actions.subList(sent, hub.actions.size()).contains("getLocations"));
        // A queue length of 0 for the worker shows that the sync emptied the queue.
        assertEquals(0, LoginJobTest.queueLength(11));
        assertEquals(R.drawable.ic_action_sync_new, syncIcon(after));
    }

    @Test
    public void downloadAllAttachmentsSyncsThenFetchesEveryRemoteFile() throws Exception {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // At least three files must exist only on the hub, so the download has real work to do.
        assertTrue(remoteOnly().size() >= 3);

        int sent = hub.actions.size();
        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_download_all_attachments));
        // The wait ends when no file row is remote without a local copy.
        AppDriver.idleUntil("the downloads", () -> remoteOnly().isEmpty());

        List<String> actions = hub.actions.subList(sent, hub.actions.size());
        // indexOf gives -1 for a missing action, so this fails unless a getImage request came
        // after the site sync; for example, indices 2 and 5 pass, while 2 and -1 fail.
        assertTrue(actions.toString(), actions.indexOf("getLocations") < actions.indexOf("getImage"));
        assertTrue(actions.toString(), actions.contains("downloadFile"));
        // each under its remote id with the name's extension (Attachment.getFileName)
        for (String[] row : AppDriver.rows("SELECT remote_id, filepath, filename FROM files WHERE is_remote = 1")) {
            HubData.FileRec onHub = hub.files.get(Long.parseLong(row[0]));
            // The local name is the remote id plus the extension of the file name; for example,
            // remote id 7 with file name report.pdf is read from 7.pdf inside the row's file path.
            String name = row[0] + row[2].substring(row[2].lastIndexOf('.'));
            // The bytes on disk must equal the hub's bytes for that id.
            assertArrayEquals(row[2], onHub.bytes, Files.readAllBytes(new File(row[1], name).toPath()));
        }
        assertFalse(dash.isFinishing());
    }

    @Test
    public void clearDataWarnsOfUnsyncedChangesThenEmptiesTheDatabaseAndFiles() throws Exception {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        AppDriver.queueTaskRename(30001, "Notes by Matti");
        // A file written to the app cache shows whether clearing data also removes cached files.
        File photo = new CacheManager(app).getFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }

        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_clear_data));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a change queued, the dialog carries a custom warning title on top of the normal
        // message.
        assertEquals(app.getString(R.string.data_loss_warning),
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        assertEquals(app.getString(R.string.clear_data_dialog_message), shadowOf(dialog).getMessage().toString());
        // Confirming and then idling lets the clear run before the tables are counted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Each listed table must be empty; rows returns count(*) as the string "0".
        for (String table : new String[] {"locations", "items", "tasks", "files", "tickets", "sync_queue"})
            assertEquals(table, "0", AppDriver.rows("SELECT count(*) FROM " + table).get(0)[0]);
        assertFalse(photo.exists());
        // the screen again, with nothing stored: the login dialog
        DashboardActivity again = recreated(dash);
        LoginJobTest.loginDialog(again);
        assertFalse(new AuthenticationManager(app).isAuthValid());
    }

    @Test
    public void clearDataWithoutUnsyncedChangesHasNoWarningUntilOneIsQueued() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_clear_data));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no queued change there is no custom title.
        assertNull(shadowOf(dialog).getCustomTitleView());
        // Cancelling keeps the synced sites in the database.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LoginJobTest.siteNames(11).isEmpty());

        // the same screen, after a change is queued: the dialog is built again, with the warning
        AppDriver.queueTaskRename(30001, "Notes by Matti");
        // The second click must reflect the new queue state, which the warning title on the latest
        // dialog shows.
        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_clear_data));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals(app.getString(R.string.data_loss_warning),
                ((TextView) shadowOf(again).getCustomTitleView()).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoginDialog() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // The key is read before logout so the test can then check that the hub removed its
        // session.
        String key = new AuthenticationManager(app).getAuthKey();

        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_logout));
        shadowOf(Looper.getMainLooper()).idle();

        // The logout request must be the last one the hub received.
        assertEquals("logout", last(hub.actions));
        assertNull(hub.sessions.get(key));
        DashboardActivity again = recreated(dash);
        LoginJobTest.loginDialog(again);
        assertEquals(app.getString(R.string.log_in), again.getActionBar().getTitle().toString());
    }

    @Test
    public void logoutWithUnsyncedChangesOffersToSyncFirst() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        AppDriver.queueTaskRename(30001, "Notes by Matti");
        String key = new AuthenticationManager(app).getAuthKey();

        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_logout));
        // With changes queued, logout only prompts at first; the assertion after the button checks
        // confirms nothing was sent yet.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_unsynced_data_warning_log_out),
                shadowOf(prompt).getMessage().toString());
        assertEquals(app.getString(R.string.sync_now), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse("nothing sent before an answer", hub.actions.contains("logout"));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sync and the logout finish asynchronously, so the test waits for the logout request
        // and then idles so the recreate runs.
        AppDriver.idleUntil("logout after the sync", () -> hub.actions.contains("logout"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Notes by Matti", hub.tasks.get(30001L).name);
        assertNull(hub.sessions.get(key));
        LoginJobTest.loginDialog(recreated(dash));
    }

    @Test
    public void logoutAndSyncLaterLeavesTheChangesUnsent() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        AppDriver.queueTaskRename(30001, "Notes by Matti");

        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_logout));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.sync_later), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Sync later logs out at once and leaves the rename queued: the hub keeps the old task
        // name and one entry stays in the queue.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("logout", last(hub.actions));
        assertEquals("Inspector notes", hub.tasks.get(30001L).name);
        assertEquals(1, LoginJobTest.queueLength(11));
        LoginJobTest.loginDialog(recreated(dash));
    }

    @Test
    public void aboutShowsTheManifestsVersion() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        assertTrue(shadowOf(dash).clickMenuItem(R.id.menu_about_application));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about), shadowOf(about).getTitle().toString());
        // The expected text is fixed, so the version name and code set in the manifest must stay
        // in step with this string.
        assertEquals("MDO Mobile v1.0 (1)", shadowOf(about).getMessage().toString());
    }

    @Test
    public void theListScreensCarryTheSameMenu() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        AppDriver.queueTaskRename(30001, "Notes by Matti");
        // Each list screen, started directly after login, must show the same sync icon state and
        // the same about dialog.
        for (Class<? extends AuthActivity> screen : List.of(
                LocationListActivity.class, PackageListActivity.class, TicketListActivity.class)) {
            AuthActivity activity = AppDriver.start(screen, new Intent(app, screen));
            assertEquals(screen.getSimpleName(), R.drawable.ic_action_sync_required, syncIcon(activity));
            assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about_application));
            assertEquals("MDO Mobile v1.0 (1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    /** The resource the first menu item's icon was made from, as onCreateOptionsMenu sets it. */
    private static int syncIcon(AuthActivity activity) {
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly; the sync item must
        // come first, because only item 0 is read.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(R.id.menu_sync, menu.getItem(0).getItemId());
        return shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
    }

    /** The dashboard that the app's recreate() put in place of the given one. */
    private static DashboardActivity recreated(DashboardActivity old) {
        // Idling lets the pending recreate finish before the old instance is checked as destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("recreated", old.isDestroyed());
        // the ones finished on the way here stay "resumed" for Robolectric
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            if (a instanceof DashboardActivity && !a.isFinishing()) return (DashboardActivity) a;
        throw new AssertionError("no dashboard after recreate()");
    }

    private static List<String[]> remoteOnly() {
        // Selects files the hub has that have no local copy; a null is_local also counts as not
        // local.
        return AppDriver.rows("SELECT file_id FROM files WHERE is_remote = 1 AND (is_local = 0 OR is_local IS NULL)");
    }

    /**
     * Throws on an empty list, because index -1 is out of range.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
