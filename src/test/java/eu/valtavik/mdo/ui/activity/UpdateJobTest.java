/*
 * Drives the dashboard's check-for-updates menu item through three outcomes against the hub that
 * HubServer.ensureStarted runs. First, a newer published version is downloaded and handed to the
 * package installer. Second, an expired session makes the download fail with a toast. Third, an
 * equal published version makes the screen recreate itself. All three steps share one logged-in
 * dashboard and must run in this order, because the second leaves the session expired and the
 * third lowers hub.published.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;

import hub.HubServer;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J32: Check for updates in the menu, against the version file and APKs the stand-in publishes. */
@RunWith(MdoTestRunner.class)
public class UpdateJobTest {
    private final HubServer hub = HubServer.ensureStarted();

    @Test
    public void checkForUpdatesInstallsNewerVersion() throws Exception {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // the stand-in publishes version 2; this is version 1
        shadowOf(dash).clickMenuItem(R.id.menu_check_updates);
        // The progress message is checked right after the click, so the dialog must be shown
        // before any network work completes.
        assertEquals(dash.getString(R.string.checkingForUpdates),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Intent[] install = new Intent[1];
        // The one-slot array lets the lambda keep the started intent, since a captured local must
        // be effectively final; idling stops at the first activity the dashboard starts.
        AppDriver.idleUntil("installer", () -> (install[0] = shadowOf(dash).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data URI is the downloaded file. Its manifest must name the app at version
        // code 2, which shows that the newer APK was fetched.
        try (ZipFile apk = new ZipFile(new File(install[0].getData().getPath()))) {
            assertTrue(new String(apk.getInputStream(apk.getEntry("META-INF/MANIFEST.MF")).readAllBytes())
                    .contains("Package: eu.valtavik.mdo\nVersion-Code: 2"));
        }

        // the download needs a valid login
        new AuthenticationManager(AppDriver.app()).expireSession();
        shadowOf(dash).clickMenuItem(R.id.menu_check_updates);
        AppDriver.idleUntil("failure toast", () -> ShadowToast.showedToast(dash.getString(R.string.downloading_failed)));

        // up to date: the screen is made again
        hub.published.put("eu.valtavik.mdo", 1);
        shadowOf(dash).clickMenuItem(R.id.menu_check_updates);
        // Version 1 equals the installed one, so no install intent follows; the check passes once
        // the old activity instance is destroyed.
        AppDriver.idleUntil("recreate", dash::isDestroyed);
    }
}
