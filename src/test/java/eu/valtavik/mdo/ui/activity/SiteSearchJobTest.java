/*
 * Tests the site search screen against the hub's getSitesMiniNew. It covers a query from the
 * dashboard button, the search intent a search view sends and the suggestions provider named in
 * the manifest. It also checks paging, storing and opening a tapped result, and the no-network
 * message. Each step waits on the page count label, which starts with "Page " once a page has
 * arrived; the names are read back from the list fragment's adapter.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Location;

import hub.HubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xmlpull.v1.XmlPullParser;

/** J25: site search against the hub's getSitesMiniNew, its paging, and opening a result. */
@RunWith(MdoTestRunner.class)
public class SiteSearchJobTest {
    /**
     * The Android XML namespace, needed to read android: attributes from the searchable metadata.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final HubServer hub = HubServer.ensureStarted();

    @Test
    public void searchFromTheDashboardShowsMatchesAndRemembersTheQuery() throws Exception {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        Button button = null;
        // Finds the button by its text among all Buttons in the fragment; if none matches,
        // performClick throws NullPointerException.
        for (Button b : AppDriver.views(dash.findViewById(R.id.fragment_container), Button.class))
            if (b.getText().toString().equals("Site search")) button = b;
        button.performClick();
        ActivityController<SiteSearchActivity> c =
                Robolectric.buildActivity(SiteSearchActivity.class, shadowOf(dash).getNextStartedActivity()).setup();
        SiteSearchActivity s = c.get();
        awaitPage(s);
        // no query yet: all of the company's sites
        assertEquals(List.of("Kallio Base Station", "Espoo Tower", "Tampere Hub", "Oulu Relay"), names(s));

        // The trailing space is trimmed, so the title shows "tower".
        search(c, "tower ");
        assertEquals("Results for \"tower\"", s.getActionBar().getTitle().toString());
        assertEquals(List.of("Espoo Tower"), names(s));

        search(c, "zzz");
        ListView list = ((ListFragment) s.getFragmentManager().findFragmentById(R.id.list)).getListView();
        assertEquals(0, list.getCount());
        assertEquals("No results for \"zzz\"", ((TextView) list.getEmptyView()).getText().toString());

        // the search view's suggestions, as the searchable declared in the manifest asks its provider
        ActivityInfo info = s.getPackageManager().getActivityInfo(s.getComponentName(), PackageManager.GET_META_DATA);
        XmlResourceParser searchable = info.loadXmlMetaData(s.getPackageManager(), "android.app.searchable");
        // Skips to the first start tag, the searchable element itself.
        while (searchable.next() != XmlPullParser.START_TAG) {}
        Uri uri = Uri.parse("content://" + searchable.getAttributeValue(ANDROID, "searchSuggestAuthority") + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> suggested = new ArrayList<>();
        // Queries with the declared selection and "to" as its argument; of the queries searched
        // above only "tower" matches, "zzz" does not.
        try (Cursor cur = s.getContentResolver().query(uri, null,
                searchable.getAttributeValue(ANDROID, "searchSuggestSelection"), new String[] {"to"}, null)) {
            while (cur.moveToNext()) suggested.add(cur.getString(cur.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
        }
        assertEquals(List.of("tower"), suggested);

        // Up goes to the declared parent, the dashboard
        assertTrue(shadowOf(s).clickMenuItem(android.R.id.home));
        assertEquals(DashboardActivity.class.getName(), NavUtils.getParentActivityIntent(s).getComponent().getClassName());
    }

    /** Page count and the previous/next buttons follow the hub's pages; the page size is kept. */
    @Test
    public void pagingFollowsTheHubsPagesAndTheStoredPageSize() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        Intent finland = new Intent(AppDriver.app(), SiteSearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Finland");
        SiteSearchActivity s = AppDriver.start(SiteSearchActivity.class, finland);
        awaitPage(s);
        // one page: both buttons off
        assertPage(s, "Page 1 / 1", false, false);
        assertEquals(4, names(s).size());

        // Tapping the page count opens a page-size dialog; 3 per page splits the four sites into
        // pages of 3 and 1.
        s.findViewById(R.id.pagecountContainer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPage(s);
        // first page: no previous
        assertPage(s, "Page 1 / 2", false, true);
        assertEquals(List.of("Kallio Base Station", "Espoo Tower", "Tampere Hub"), names(s));

        s.findViewById(R.id.nextPageButton).performClick();
        awaitPage(s);
        // last page: no next
        assertPage(s, "Page 2 / 2", true, false);
        assertEquals(List.of("Oulu Relay"), names(s));

        s.findViewById(R.id.prevPageButton).performClick();
        awaitPage(s);
        assertPage(s, "Page 1 / 2", false, true);

        // the next search screen pages by the stored size
        SiteSearchActivity again = AppDriver.start(SiteSearchActivity.class, finland);
        awaitPage(again);
        assertPage(again, "Page 1 / 2", false, true);
        assertEquals(3, names(again).size());
    }

    /** Tapping a result stores the site for the worker and opens it, which downloads its details. */
    @Test
    public void tappedResultIsStoredAndOpened() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Site 15 is not in the database after login; it exists only on the hub until a result is
        // tapped.
        assertTrue(AppDriver.rows("select * from locations where arena_id = 15").isEmpty());
        ActivityController<SiteSearchActivity> c =
                Robolectric.buildActivity(SiteSearchActivity.class, new Intent(AppDriver.app(), SiteSearchActivity.class)).setup();
        awaitPage(c.get());
        search(c, "oulu");
        ListView list = AppDriver.shownList(c.get(), R.id.list);
        View row = AppDriver.rowWith(list, "Oulu Relay");
        // The click passes the row and the position the list reports for it.
        list.performItemClick(row, list.getPositionForView(row), 0);

        List<String[]> stored = AppDriver.rows("select site_name, site_code, address, latitude, longitude,"
                + " site_description, user_id from locations where arena_id = 15");
        assertEquals(1, stored.size());
        // Latitude and longitude are stored as null because the search result carries none.
        assertArrayEquals(new String[] {"Oulu Relay", "OUL-015", "Kirkkokatu 3\n90100 Oulu\nFinland", null, null,
                "Relay cabinet", "11"}, stored.get(0));

        Intent open = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LocationDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(15, open.getLongExtra("arena_id", 0));
        // The search flag marks a site opened from search; opening it starts the details download,
        // checked below by the getSiteNew request.
        assertTrue(open.getBooleanExtra("search", false));
        AppDriver.start(LocationDetailsActivity.class, open);
        Intent[] details = new Intent[1];
        AppDriver.idleUntil("site details", () -> (details[0] = AppDriver.nextStartedFromApp()) != null);
        assertEquals(15, details[0].getLongExtra("arena_id", 0));
        assertTrue(hub.actions.contains("getSiteNew"));
    }

    /** A search that cannot reach the hub says why instead of searching on. */
    @Test
    public void searchWithoutNetworkSaysSo() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the label changes from
        // "Searching..." to the no-network message.
        shadowOf(cm).setActiveNetworkInfo(null);
        SiteSearchActivity s = AppDriver.start(SiteSearchActivity.class, new Intent(AppDriver.app(), SiteSearchActivity.class));
        TextView label = s.findViewById(R.id.pagecountLabel);
        AppDriver.idleUntil("search end", () -> !label.getText().toString().equals("Searching..."));
        assertEquals(AppDriver.app().getString(R.string.no_network_connection), label.getText().toString());
    }

    /** Hands a query to the screen as its search view does. */
    private static void search(ActivityController<SiteSearchActivity> c, String query) {
        // Delivers ACTION_SEARCH to the running activity through onNewIntent, then waits for the
        // page it loads.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        awaitPage(c.get());
    }

    private static void awaitPage(SiteSearchActivity s) {
        TextView label = s.findViewById(R.id.pagecountLabel);
        // The no-network message never starts with "Page ", so the no-network test waits on the
        // label leaving "Searching..." instead.
        AppDriver.idleUntil("search result", () -> label.getText().toString().startsWith("Page "));
    }

    private static void assertPage(SiteSearchActivity s, String label, boolean prev, boolean next) {
        assertEquals(label, ((TextView) s.findViewById(R.id.pagecountLabel)).getText().toString());
        assertEquals("previous", prev, s.findViewById(R.id.prevPageButton).isEnabled());
        assertEquals("next", next, s.findViewById(R.id.nextPageButton).isEnabled());
    }

    private static List<String> names(SiteSearchActivity s) {
        // The results are Location objects in the ListFragment's adapter; assertNotNull fails if
        // no adapter has been set yet.
        ListAdapter a = ((ListFragment) s.getFragmentManager().findFragmentById(R.id.list)).getListAdapter();
        assertNotNull(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) names.add(((Location) a.getItem(i)).getSiteName());
        return names;
    }
}
