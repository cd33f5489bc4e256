package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import hub.HubServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenu;

/** The seed's sites for matti and the steps the site jobs' tests share. */
final class Sites {
    static final long KALLIO = 3, ESPOO = 8, TAMPERE = 12, PACKAGE = 1001001, MAST = 20001, WORKER = 11;

    private Sites() {}

    /** Logs matti in from the launcher; returns the dashboard after the first sync. */
    static DashboardActivity login() {
        return AppDriver.login("matti", "kesa2024", "Demo Networks");
    }

    /** Logs in and taps the dashboard's site button; returns what it starts. */
    static Intent openSites() {
        login().onButton1Clicked(null);
        return next();
    }

    static Intent next() {
        Intent i = AppDriver.nextStartedFromApp();
        assertNotNull("an activity was started", i);
        return i;
    }

    static <T extends Activity> T next(Class<T> c) {
        Intent i = next();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return AppDriver.start(c, i);
    }

    /** The started activity's class name without the package. */
    static String cls(Intent i) {
        return i.getComponent().getShortClassName().replace(".ui.activity.", "");
    }

    static LocationDetailsActivity site(long arenaId) {
        return AppDriver.start(LocationDetailsActivity.class,
                new Intent(AppDriver.app(), LocationDetailsActivity.class).putExtra("arena_id", arenaId));
    }

    /** The item list of a LocationDetailsActivity once its background read is done. */
    static ListView items(Activity a) {
        ListView lv = a.findViewById(R.id.list_container).findViewById(android.R.id.list);
        AppDriver.idleUntil("item list", () -> lv.getAdapter() != null);
        return lv;
    }

    static List<String> rows(Activity a) {
        ListView lv = items(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.itemNameLabel)).getText().toString());
        return names;
    }

    /** Taps the item row with this name and returns what it starts. */
    static Intent tap(Activity a, String name) {
        ListView lv = items(a);
        int row = rows(a).indexOf(name);
        lv.getAdapter().getView(row, null, lv).performClick();
        return next();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(View v) {
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** The options menu as the action bar shows it (created and prepared). */
    static Menu menu(Activity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    /** Attachments of the site that are stored on the device. */
    static int localFiles(long arenaId) {
        return AppDriver.db(db -> MdoDatabaseQueryHelper.getLocationLocalItemAttachmentCount(WORKER, arenaId, db)
                + MdoDatabaseQueryHelper.getLocationLocalTaskAttachmentCount(WORKER, arenaId, db));
    }

    /** Sets one of a site's fields ("Address", "WGS-84 Lat", ...) in the hub stand-in. */
    static void hubField(long site, String field, String value) {
        HubServer h = HubServer.ensureStarted();
        h.tasks.get(h.sites.get(site).info.get(field)).response = value;
    }
}
