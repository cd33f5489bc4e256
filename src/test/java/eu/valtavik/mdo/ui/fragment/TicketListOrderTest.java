/*
 * Checks the three sort options of TicketListActivity's filter dialog, first on the ticket list
 * and then, after action_switch_view, on the list of sites with tickets. Before login, ticket 504
 * is given to worker 11 at site 15 with priority 3 and a later deadline, so that three tickets are
 * open and each option gives a different order. The sorted helper opens the menu, picks an option
 * in the dialog and reads back the rows through TicketJobTest.rows.
 */
package eu.valtavik.mdo.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.ui.activity.TicketJobTest;
import eu.valtavik.mdo.ui.activity.TicketListActivity;

import hub.HubData;
import hub.HubServer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sort orders of the ticket list and of the sites-with-tickets list (action_select_filter). */
@RunWith(MdoTestRunner.class)
public class TicketListOrderTest {
    @Test
    public void sortByDeadlinePriorityOrName() throws Exception {
        HubServer hub = HubServer.ensureStarted();
        // A third open ticket, so that each order differs: Oulu Relay, latest deadline, Urgent.
        HubData.Ticket t = hub.tickets.get(504L);
        // The ticket and its item are set together, so both agree on worker and site.
        t.worker = hub.items.get(t.item).worker = 11;
        t.site = hub.items.get(t.item).site = 15;
        t.priority = 3;
        t.deadline = 1717243200;
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        TicketListActivity list = AppDriver.start(TicketListActivity.class, new Intent(AppDriver.app(), TicketListActivity.class));

        // Option 0 sorts by deadline, 1 by priority and 2 by name. Under option 2 both lists come
        // out alphabetical, for example Cooling, Door, Graffiti and Kallio, Oulu, Tampere. The
        // edited ticket is last by deadline and first by priority.
        assertEquals(Arrays.asList("Door alarm keeps ringing", "Cooling fan noise", "Graffiti on cabinet"), sorted(list, 0));
        assertEquals(Arrays.asList("Graffiti on cabinet", "Door alarm keeps ringing", "Cooling fan noise"), sorted(list, 1));
        assertEquals(Arrays.asList("Cooling fan noise", "Door alarm keeps ringing", "Graffiti on cabinet"), sorted(list, 2));
        shadowOf(list).clickMenuItem(R.id.action_switch_view);
        assertEquals(Arrays.asList("Kallio Base Station", "Tampere Hub", "Oulu Relay"), sorted(list, 0));
        assertEquals(Arrays.asList("Oulu Relay", "Kallio Base Station", "Tampere Hub"), sorted(list, 1));
        assertEquals(Arrays.asList("Kallio Base Station", "Oulu Relay", "Tampere Hub"), sorted(list, 2));
    }

    private static List<String> sorted(TicketListActivity list, int option) {
        // Idles the main looper first so that the list has finished loading or re-sorting before
        // the menu is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).clickMenuItem(R.id.action_select_filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return TicketJobTest.rows(list);
    }
}
