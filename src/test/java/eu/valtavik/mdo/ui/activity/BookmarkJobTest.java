/*
 * Drives the bookmarks dialog of the site and item screens under Robolectric. It opens the list
 * from the options menu, reads each entry's name, taps rows to see which intent they start, and
 * toggles the bookmark menu items. The one test builds a chain of site, package and child screens
 * and saves bookmarks on three of them in an order that differs from the listed order. It checks
 * the combined list, then removes one bookmark and checks the list again from the site screen. The
 * helpers rely on the latest alert dialog being the bookmarks list that was just opened.
 */
package eu.valtavik.mdo.ui.activity;

import static eu.valtavik.mdo.ui.activity.Sites.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Bookmark;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J14 bookmarks: the list offers the navigation entries (dashboard, sites, this site, its parents;
 * what NaviSpinnerAdapter would show) and the saved bookmarks, ordered by owner type, site and owner.
 */
@RunWith(MdoTestRunner.class)
public class BookmarkJobTest {

    /**
     * Opens the bookmarks dialog through its menu item and returns the name of every adapter entry
     * in order. Each entry must be a Bookmark or the cast fails, and the list is read from
     * whichever alert dialog was shown most recently.
     */
    static List<String> bookmarks(Activity a) {
        shadowOf(a).clickMenuItem(R.id.menu_bookmarks);
        ListAdapter list = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((Bookmark) list.getItem(i)).getName());
        return names;
    }

    /** Opens the list and taps the entry in this row; returns what it starts. */
    static Intent jump(Activity a, int row) {
        bookmarks(a);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        // Idling the main looper runs any work the click posted, so the started intent is there to
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        return next();
    }

    static void toggle(Activity a, int item) {
        // Checks that the current menu shows the item before clicking it, so the test fails if the
        // screen is in the other bookmark state.
        assertTrue(menu(a).findItem(item).isVisible());
        shadowOf(a).clickMenuItem(item);
    }

    @Test
    public void bookmarkViewsAndJumpFromTheList() {
        LocationListActivity list = AppDriver.start(LocationListActivity.class, openSites());
        ListView sites = list.findViewById(android.R.id.list);
        AppDriver.idleUntil("sites", () -> sites.getAdapter() != null);
        // Position 2 is the third row of the sites list; the details screen it opens is the one
        // the rest of the test treats as the Kallio site.
        sites.performItemClick(null, 2, 0);
        LocationDetailsActivity kallio = next(LocationDetailsActivity.class);
        // The site is bookmarked from its own screen before any child screen is opened, and the
        // mast is bookmarked before the package.
        toggle(kallio, R.id.menu_bookmark_view);
        LocationDetailsActivity pkg = AppDriver.start(LocationDetailsActivity.class, tap(kallio, "Annual inspection 2024"));
        LocationDetailsActivity mast = AppDriver.start(LocationDetailsActivity.class, tap(pkg, "Mast"));
        toggle(mast, R.id.menu_bookmark_view);
        toggle(pkg, R.id.menu_bookmark_view);
        // saved ones follow owner type (site, item), site, then owner id, whatever order they were made in

        assertEquals(List.of("Dashboard", "Sites", "Kallio Base Station", "Annual inspection 2024",
                "Kallio Base Station", "Mast", "Annual inspection 2024"), bookmarks(mast));
        // Row 0 is the first navigation entry; the class name of the started intent shows which
        // screen it opens.
        assertEquals("DashboardActivity", cls(jump(mast, 0)));
        // Row 3 is the package's entry. Its intent carries the package id both as the parent item
        // and as the package.
        Intent parent = jump(mast, 3);
        assertEquals(PACKAGE, parent.getLongExtra("parent_item_id", 0));
        assertEquals("the package level as Up opens it", PACKAGE, parent.getLongExtra("package_id", 0));
        // Row 5 is the mast's saved bookmark, which reopens the mast level with the mast as parent
        // item.
        assertEquals(MAST, jump(mast, 5).getLongExtra("parent_item_id", 0));
        EditItemActivity antenna = AppDriver.start(EditItemActivity.class, tap(mast, "Antenna A"));
        // Row 3 also leads to the package when the list is opened from an item edit screen under
        // the mast.
        assertEquals(PACKAGE, jump(antenna, 3).getLongExtra("package_id", 0));

        // After unbookmarking, the mast's menu offers bookmarking again, and the mast no longer
        // appears in the list read from the site level.
        toggle(mast, R.id.menu_unbookmark_view);
        assertTrue(menu(mast).findItem(R.id.menu_bookmark_view).isVisible());
        shadowOf(pkg).clickMenuItem(android.R.id.home);
        LocationDetailsActivity siteLevel = next(LocationDetailsActivity.class);
        assertEquals(List.of("Dashboard", "Sites", "Kallio Base Station", "Annual inspection 2024"), bookmarks(siteLevel));
    }
}
