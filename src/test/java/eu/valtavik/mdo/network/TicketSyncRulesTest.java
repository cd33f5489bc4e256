/*
 * Checks the rules the ticket sync rests on. The first test creates a ticket through
 * TicketCreatorActivity, attaching a camera picture, then edits it in TicketEditorActivity and
 * bookmarks it, all before any sync. It then syncs and checks that every local reference to the
 * ticket now carries the hub's ids. The second test picks each status in the editor's dialog and
 * posts the ticket directly with ServerQueryHelper, reading back the request field and the hub's
 * stored status.
 */
package eu.valtavik.mdo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.TicketCreatorActivity;
import eu.valtavik.mdo.ui.activity.TicketEditorActivity;
import eu.valtavik.mdo.ui.activity.TicketJobTest;

import hub.HubData;
import hub.HubServer;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the ticket sync rests on: the temporary ids of a created ticket, the status codes sent. */
@RunWith(MdoTestRunner.class)
public class TicketSyncRulesTest {
    /**
     * The shared hub whose tickets, tasks and files are read after the app has talked to it.
     */
    private final HubServer hub = HubServer.ensureStarted();

    /**
     * After createTicket the stand-in's ids replace the temporary ones: the ticket and its item,
     * its bookmark, an answer queued on one of its tasks and its picture.
     */
    @Test
    public void createdTicketTakesTheHubIds() throws Exception {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        TicketCreatorActivity creator = AppDriver.start(TicketCreatorActivity.class,
                new Intent(AppDriver.app(), TicketCreatorActivity.class).putExtra("arenaId", 3L));
        ((EditText) creator.findViewById(1).findViewById(R.id.inputFragmentEditText)).setText("Broken gate");
        // Clicking the view with id 3 starts a camera intent; the test writes the expected picture
        // file itself before returning RESULT_OK.
        creator.findViewById(3).findViewById(R.id.taskFragmentClickableContainer).performClick();
        Intent camera = shadowOf(creator).getNextStartedActivity();
        try (FileOutputStream o = new FileOutputStream(new CacheManager(AppDriver.app())
                .getFile("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg"))) {
            o.write(new byte[] {1, 2, 3});
        }
        shadowOf(creator).receiveResult(camera, Activity.RESULT_OK, null);
        // Idling the main looper lets the activity handle the result before saving.
        shadowOf(Looper.getMainLooper()).idle();
        creator.findViewById(R.id.ticketCreatorSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the alert is answered, the creator starts the editor, whose intent is taken below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TicketEditorActivity editor = AppDriver.start(TicketEditorActivity.class, shadowOf(creator).getNextStartedActivity());
        ((EditText) editor.findViewById(1).findViewById(R.id.inputFragmentEditText)).setText("Hinge replaced");
        shadowOf(editor).clickMenuItem(R.id.menu_bookmark_view);
        editor.finish();

        // Nothing has been sent yet; this sync is what gives the ticket its hub ids.
        TicketJobTest.sync();
        HubData.Ticket made = null;
        for (HubData.Ticket t : hub.tickets.values()) if (t.name.equals("Broken gate")) made = t;
        long item = made.item;
        List<String[]> ticket = AppDriver.rows("SELECT ticket_id, item_id FROM tickets WHERE title = 'Broken gate'");
        assertEquals(made.id + "/" + item, ticket.get(0)[0] + "/" + ticket.get(0)[1]);
        String[] bookmark = AppDriver.rows("SELECT owner_id, intent FROM bookmarks").get(0);
        assertEquals(String.valueOf(made.id), bookmark[0]);
        // The bookmark's stored intent text must also carry the new ticket id, in the form
        // "ticketId=<id>;".
        assertTrue(bookmark[1], bookmark[1].contains("ticketId=" + made.id + ";"));
        String answer = null;
        // The answer is found on the hub task under the ticket's new item, so the queued answer
        // was sent under the hub's ids.
        for (HubData.Task t : hub.tasks.values()) if (t.item == item && t.name.equals("Completion message")) answer = t.response;
        assertEquals("Hinge replaced", answer);
        // The picture uploads in the background, so the test polls for a hub file on the new item.
        AppDriver.idleUntil("picture upload", () -> hub.files.values().stream().anyMatch(f -> f.item == item));
    }

    /** updateTicket sends each status of the editor's list as its position there (Stateful's codes). */
    @Test
    public void updateTicketSendsTheStatusCodes() throws Exception {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        TicketEditorActivity editor = AppDriver.start(TicketEditorActivity.class,
                new Intent(AppDriver.app(), TicketEditorActivity.class).putExtra("ticketId", 501L));
        AuthenticationManager auth = new AuthenticationManager(AppDriver.app());
        // The dialog position chosen is the code expected both in the request and on the hub, from
        // 4 down to 0.
        for (int code = 4; code >= 0; code--) {
            editor.findViewById(R.id.ticketEditorStatusButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(code);
            new ServerQueryHelper(AppDriver.app()).updateTicketPost(auth.getAuthKey(), auth.getBackendUrl(),
                    AppDriver.db(db -> MdoDatabaseQueryHelper.readTicket(501L, db)));
            assertEquals(String.valueOf(code), hub.lastRequests.get("updateTicket").get("data[status]"));
            assertEquals(code, hub.tickets.get(501L).status);
        }
    }
}
