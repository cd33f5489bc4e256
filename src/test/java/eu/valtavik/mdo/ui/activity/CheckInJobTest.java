/*
 * Checks check-in and check-out from site screens in a large landscape configuration, against the
 * in-process hub server. Each press clears the toast record, clicks the check-in menu item and
 * waits for a toast, so the result is read from the toast text. The hub's user and check-in
 * records confirm what was stored. Two site screens stay open at once so the test can see how a
 * check-in at one changes the other's menu. The last part turns off connectivity and then clears
 * the hub sessions to reach the failure toasts.
 */
package eu.valtavik.mdo.ui.activity;

import static eu.valtavik.mdo.ui.activity.Sites.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.GridLayout;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;

import hub.HubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J10 check in / check out, with the result codes' toasts, on a tablet from the site grid. */
@RunWith(MdoTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CheckInJobTest {

    /**
     * Resetting first makes the wait end on this press's toast, not on one left from an earlier
     * press.
     */
    static String press(Activity site) {
        ShadowToast.reset();
        shadowOf(site).clickMenuItem(R.id.menu_enter_location);
        AppDriver.idleUntil("check-in result", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The same menu item serves both check-in and check-out; its title and icon show which one it
     * currently offers.
     */
    static MenuItem checkInItem(Activity site) {
        return menu(site).findItem(R.id.menu_enter_location);
    }

    @Test
    public void checkInAndOutSwitchTheMenuAndShowTheSiteOnTheCards() {
        HubServer hub = HubServer.ensureStarted();
        LocationGridActivity grid = AppDriver.start(LocationGridActivity.class, openSites());
        GridLayout cards = grid.findViewById(R.id.location_grid);
        // Opening the first and third cards keeps two details screens alive; the first is used
        // later for the already-checked-in case.
        cards.getChildAt(0).performClick();
        LocationDetailsActivity espoo = next(LocationDetailsActivity.class);
        cards.getChildAt(2).performClick();
        LocationDetailsActivity kallio = next(LocationDetailsActivity.class);
        assertEquals(kallio.getString(R.string.enter_location), checkInItem(kallio).getTitle());

        assertEquals(kallio.getString(R.string.checkin_successful), press(kallio));
        // After a successful check-in the hub stores the site's id on the worker's user record.
        assertEquals(KALLIO, hub.users.get(WORKER).arenaId);
        MenuItem out = checkInItem(kallio);
        assertEquals(kallio.getString(R.string.exit_location), out.getTitle());
        assertEquals(R.drawable.ic_action_exit_location, shadowOf(out.getIcon()).getCreatedFromResId());
        // Up returns to the grid, whose checked-in label then names the site.
        shadowOf(kallio).clickMenuItem(android.R.id.home);
        assertEquals("Kallio Base Station", text(next(LocationGridActivity.class), R.id.checked_in_site_name_label));

        // Espoo's screen still shows the check-in it offered before (code 5); prepared again, it is off
        assertEquals(espoo.getString(R.string.checkin_failed_already_checked_in), press(espoo));
        assertFalse(checkInItem(espoo).isEnabled());

        assertEquals(kallio.getString(R.string.checkout_successful), press(kallio));
        // Checking out clears the site on the hub and appends a check-in record whose in flag is
        // false; the other screen's item is enabled again.
        assertEquals(0, hub.users.get(WORKER).arenaId);
        assertFalse(hub.checkins.get(hub.checkins.size() - 1).in);
        assertTrue(checkInItem(espoo).isEnabled());
        assertEquals(kallio.getString(R.string.enter_location), checkInItem(kallio).getTitle());

        // The current network info is kept so it can be restored after the offline press.
        ConnectivityManager net = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        assertEquals(kallio.getString(R.string.checkin_failed_no_connectivity), press(kallio));
        shadowOf(net).setActiveNetworkInfo(online);
        // Clearing the hub's sessions invalidates the app's key, so the next press fails on
        // authentication and the user stays without a site.
        hub.sessions.clear();
        assertEquals(kallio.getString(R.string.checkin_failed_auth_failure), press(kallio));
        assertEquals(0, hub.users.get(WORKER).arenaId);
    }
}
