/*
 * Exercises the dashboard reached through a full login against the hub server: its two counters,
 * the intents its buttons start, Up, and the tablet site grid. Expected counter values are
 * computed from the hub's own ticket and item records, so the counts follow whatever the hub
 * holds. Button taps go through click, which finds a button by its text under the fragment
 * container and asserts that an intent was started. For explicit intents it also asserts that the
 * manifest resolves them. The tablet test builds the grid with an ActivityController so it can
 * pause the grid during the check-in and resume it afterwards.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.ui.fragment.CheckedInSiteCardFragment;

import hub.HubServer;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J3: the dashboard after login: its counters, its six buttons and Up. */
@RunWith(MdoTestRunner.class)
public class DashboardJobTest {
    /**
     * The tests read and change this hub's maps directly.
     */
    private final HubServer hub = HubServer.ensureStarted();

    @Test
    public void countersShowTheNewTicketsAndPackagesOfTheFirstSync() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Counts the worker's tickets that are not deleted and have status 0, 1 or 3; the ticket
        // counter must show this number.
        long tickets = hub.tickets.values().stream()
                .filter(t -> t.worker == 11 && !t.deleted && (t.status == 0 || t.status == 1 || t.status == 3)).count();
        // Only items inside a package (pkgId not 0) with status 0 are counted for the package
        // counter.
        long packages = hub.items.values().stream()
                .filter(i -> i.pkgId != 0 && i.worker == 11 && !i.deleted && i.status == 0).count();
        // Guards against a pass where both expected counts are zero and hidden counters could
        // still match.
        assertTrue(tickets > 0 && packages > 0);

        TextView ticketCounter = dash.findViewById(R.id.dashNewTicketCounter);
        TextView packageCounter = dash.findViewById(R.id.dashNewLocationCounter);
        assertEquals(View.VISIBLE, ticketCounter.getVisibility());
        assertEquals(Long.toString(tickets), ticketCounter.getText().toString());
        assertEquals(View.VISIBLE, packageCounter.getVisibility());
        assertEquals(Long.toString(packages), packageCounter.getText().toString());
    }

    @Test
    public void buttonsOpenTheirScreensAndPages() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");

        assertEquals(LocationListActivity.class.getName(), click(dash, "Sites").getComponent().getClassName());

        Intent chooser = click(dash, "E-mail");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(dash.getString(R.string.sendEmail), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(dash.getString(R.string.emailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(SiteSearchActivity.class.getName(), click(dash, "Site search").getComponent().getClassName());

        // The Help link depends on the default locale, so the locale is switched and restored in
        // finally to keep other tests unaffected.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            // A UK locale gives the plain page, and a Finnish locale gives the suffixed one.
            assertView("http://help.example/mobile_instructions.html", click(dash, "Help"));
            Locale.setDefault(new Locale("fi", "FI"));
            assertView("http://help.example/mobile_instructions_fi.html", click(dash, "Help"));
        } finally {
            Locale.setDefault(locale);
        }

        // the backend of every company but DNA's is service.vendor.example: the default portal
        assertView("https://portal.example", click(dash, "Web portal"));

        assertEquals(TicketListActivity.class.getName(), click(dash, "Tickets").getComponent().getClassName());
    }

    @Test
    public void upOnTheDashboardExitsTheApp() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // clickMenuItem returns true only when the home item was handled.
        assertTrue(shadowOf(dash).clickMenuItem(android.R.id.home));
        assertTrue(dash.isFinishing());
        Intent exit = shadowOf(dash).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // The exit intent is checked for exactly these two flags together with the EXIT extra.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());
        // the dashboard it starts on top of the cleared task finishes at once
        DashboardActivity top = Robolectric.buildActivity(DashboardActivity.class, exit).create().get();
        assertTrue(top.isFinishing());
    }

    /**
     * On a tablet the site button opens the card grid, and its checked-in card shows the site a
     * check-in (J10, from the site's menu) was made at.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletSiteGridShowsTheCheckedInSite() {
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        Intent sites = click(dash, "Sites");
        assertEquals(LocationGridActivity.class.getName(), sites.getComponent().getClassName());

        // setup drives create, start and resume; the looper is then idled so pending work finishes
        // before the card fragment is looked up.
        ActivityController<LocationGridActivity> grid = Robolectric.buildActivity(LocationGridActivity.class, sites).setup();
        shadowOf(Looper.getMainLooper()).idle();
        CheckedInSiteCardFragment card = (CheckedInSiteCardFragment)
                grid.get().getFragmentManager().findFragmentById(R.id.checked_in_card_fragment);
        assertNotNull("checked-in card", card);
        // Before any check-in the card shows the placeholder.
        assertEquals("--", checkedInLabel(card));

        // open the Kallio site's card and check in from its menu
        View siteCard = cardOf(grid.get(), "Kallio Base Station");
        siteCard.performClick();
        Intent details = shadowOf(grid.get()).getNextStartedActivity();
        // The grid is paused and stopped as if the details screen covered it, and it is restarted
        // and resumed afterwards before its card is checked again.
        grid.pause().stop();
        LocationDetailsActivity site = AppDriver.start(LocationDetailsActivity.class, details);
        assertTrue(shadowOf(site).clickMenuItem(R.id.menu_enter_location));
        SharedPreferences prefs = site.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The check-in completes asynchronously, so the test polls until the stored preference
        // holds the same site id that the hub then records.
        AppDriver.idleUntil("check-in", () -> prefs.getLong("adfflkvn", -1) == 3);
        assertEquals(3, hub.users.get(11L).arenaId);

        // back on the grid
        grid.restart().resume();
        assertEquals("Kallio Base Station", checkedInLabel(card));
    }

    /**
     * Reads the checked-in site label from the fragment's own view.
     */
    private static String checkedInLabel(CheckedInSiteCardFragment card) {
        return ((TextView) card.getView().findViewById(R.id.checked_in_site_name_label)).getText().toString();
    }

    /** The grid cell (the clickable frame around a LocationCardFragment) that shows the text. */
    private static View cardOf(LocationGridActivity grid, String text) {
        // Returns the first cell that contains a matching TextView anywhere inside it, so a text
        // shown on two cards picks the earlier one.
        ViewGroup cells = grid.findViewById(R.id.location_grid);
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            for (TextView t : AppDriver.views(cell, TextView.class))
                if (t.getText().toString().equals(text)) return cell;
        }
        throw new AssertionError("no card shows " + text);
    }

    /** Taps the dashboard button with the text and returns the intent it starts. */
    private static Intent click(DashboardActivity dash, String text) {
        // If several buttons share the text, the last one found is tapped.
        Button button = null;
        for (Button b : AppDriver.views(dash.findViewById(R.id.fragment_container), Button.class))
            if (b.getText().toString().equals(text)) button = b;
        assertNotNull(text, button);
        assertTrue(button.performClick());
        Intent started = shadowOf(dash).getNextStartedActivity();
        assertNotNull(text + " started nothing", started);
        // Implicit intents such as the chooser and the view intents have no component, so they are
        // not resolved against the manifest.
        if (started.getComponent() != null)
            assertNotNull("not in the manifest: " + started, dash.getPackageManager().resolveActivity(started, 0));
        return started;
    }

    /**
     * Checks both the action and the exact URL string that a browser intent carries.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
