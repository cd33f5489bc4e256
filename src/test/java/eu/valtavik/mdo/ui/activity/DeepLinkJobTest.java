package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import hub.HubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J30: links from outside reach UrlReceiverActivity, which opens the site or the package. */
@RunWith(MdoTestRunner.class)
public class DeepLinkJobTest {
    private final HubServer hub = HubServer.ensureStarted();

    private static Intent link(String url, String user) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("user", user);
    }

    /** Opens the link as the browser does and returns the screen it leads to. */
    private static Intent follow(ActivityController<UrlReceiverActivity> c) {
        AppDriver.idleUntil("link handled", () -> c.get().isFinishing());
        Intent next = null;
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) next = i;
        return next;
    }

    private static Intent follow(String url, String user) {
        return follow(Robolectric.buildActivity(UrlReceiverActivity.class, link(url, user)).setup());
    }

    private static void assertOpensSite(long site, Intent next) {
        assertEquals(LocationDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(site, next.getLongExtra("arena_id", -1));
    }

    @Test
    public void packageLinkLogsInItsUserAndOpensThePackage() {
        hub.sessions.put("k1004", 12L);
        String url = "https://valtavik.eu/mdohub/index.php#/sites/8/jobs/1004%3Fzen=1&key=k1004";
        assertEquals(UrlReceiverActivity.class.getName(), AppDriver.app().getPackageManager()
                .resolveActivity(link(url, "liisa"), 0).activityInfo.name);

        Intent next = follow(url, "liisa");

        assertOpensSite(8, next);
        assertEquals(1001004, next.getLongExtra("package_id", -1));
        assertEquals(List.of("getPackage", "getLocation"), hub.actions);
        AuthenticationManager auth = new AuthenticationManager(AppDriver.app());
        assertEquals(0, auth.getWorkerId());
        assertEquals("Secapp", auth.getWorkerName());
        assertEquals("https://valtavik.eu/mdohub/index.php", auth.getBackendUrl());
        assertEquals("Fence repair", AppDriver.db(db -> MdoDatabaseQueryHelper.readItem(1001004, 0, db)).getName());
        assertNotNull(AppDriver.db(db -> MdoDatabaseQueryHelper.readLocation(8, 0, db)));
    }

    @Test
    public void linkParsing() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        int sent = hub.actions.size();
        // a site link on any host, with or without "/info", opens a site in the database at once
        assertOpensSite(3, follow("https://mdo.fi/mdohub/#/sites/3", null));
        assertOpensSite(8, follow("https://other.example/sites/8/info", null));
        // a package link on an unknown host is no package link: the sites list, no new login
        Intent next = follow("https://other.example/#/sites/3/jobs/1001%3Fzen=1&key=k", "liisa");
        assertEquals(LocationListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(sent, hub.actions.size());
        assertEquals(11, new AuthenticationManager(AppDriver.app()).getWorkerId());

        // a site not in the database: sync first (the hub gave matti a package there)
        hub.items.get(1001004L).worker = 11;
        hub.items.get(1001004L).site = 15;
        assertOpensSite(15, follow("https://valtavik.eu/#/sites/15", null));
        assertNotNull(AppDriver.db(db -> MdoDatabaseQueryHelper.readLocation(15, 11, db)));

        // a second link to the screen on top
        ActivityController<UrlReceiverActivity> c =
                Robolectric.buildActivity(UrlReceiverActivity.class, link("https://mdo.fi/", null)).create().start();
        c.newIntent(link("https://mdo.fi/sites/12/info", null));
        assertOpensSite(12, follow(c.resume()));

        // a package link that can't be parsed
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(UrlReceiverActivity.class, link("https://mdo.fi/#/sites/x/jobs/y", "liisa")).setup();
        assertTrue(ShadowToast.showedToast("Pieleen meni. :("));
        AppDriver.idleUntil("download tried", () -> ShadowToast.shownToastCount() > toasts + 1);
    }
}
