/*
 * Drives the ticket screens against the hub server: the dashboard's ticket list and its per-site
 * view, a site's own ticket list, the creator with its numbered input cards, and the editor both
 * as a screen and as a dialog over the list. Each test logs the seeded user in, which runs the
 * first sync, so hub data a test changes is set before login. Local effects are read with SQL on
 * the tickets, files and sync_queue tables, and hub effects after sync() pushes the queue. The
 * helpers at the end idle the main looper before reading a list so that loads posted to it have
 * landed.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.ui.fragment.TicketListFragment;

import hub.HubData;
import hub.HubServer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J26-J28: the ticket list, creating a ticket and editing one, from the dashboard and a site. */
@RunWith(MdoTestRunner.class)
public class TicketJobTest {
    /**
     * The tests seed this server before login and read its tickets, tasks and files after a sync.
     */
    private final HubServer hub = HubServer.ensureStarted();

    /** J26: dashboard button 6, the open tickets by deadline, the sites view, a site's tickets, a ticket. */
    @Test
    public void ticketList() {
        // Login performs the first sync, so the list below is built from the seeded open tickets.
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        dash.onButton6Clicked(null);
        // The dashboard only records the intent under Robolectric, so the list is started by hand
        // from it.
        TicketListActivity list = AppDriver.start(TicketListActivity.class, shadowOf(dash).getNextStartedActivity());
        assertEquals(Arrays.asList("Door alarm keeps ringing", "Cooling fan noise"), rows(list));

        shadowOf(list).clickMenuItem(R.id.action_switch_view);
        // The view switch is applied through posted work, so the looper must run before the rows
        // are read again; afterwards each row is a site name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Kallio Base Station", "Tampere Hub"), rows(list));
        ListView sites = listView(list);
        // Position 1 is Tampere Hub, whose arena id 12 is the value Sites.TAMPERE holds.
        sites.performItemClick(sites.getChildAt(1), 1, 0);
        Intent site = shadowOf(list).getNextStartedActivity();
        assertEquals(12L, site.getLongExtra("arena_id", 0));

        LocationDetailsActivity details = AppDriver.start(LocationDetailsActivity.class, site);
        ListView tickets = null;
        // The site screen hosts several fragments, so the ticket list is found by its type and not
        // by an id.
        for (android.app.Fragment f : details.getFragmentManager().getFragments())
            if (f instanceof TicketListFragment) tickets = ((ListFragment) f).getListView();
        // Tampere has a single open ticket, the one whose id 502 is checked below.
        assertEquals(1, tickets.getAdapter().getCount());
        // Clicking the row view starts the editor with that row's ticket id as the ticketId extra.
        tickets.getChildAt(0).performClick();
        Intent editor = shadowOf(details).getNextStartedActivity();
        assertEquals(TicketEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(502L, editor.getLongExtra("ticketId", 0));
        // the ticket list opened again leaves the site's list to the site's ticket
        AppDriver.start(TicketListActivity.class, new Intent(AppDriver.app(), TicketListActivity.class));
        assertEquals(1, tickets.getAdapter().getCount());
    }

    /** J26: a row that last showed a new ticket of a site with no name, shown again for a seen ticket. */
    @Test
    public void reusedTicketRowShowsItsOwnTicket() {
        // Blanked on the hub before login, so the first sync stores Tampere with an empty name,
        // the row state that reuse must undo.
        Sites.hubField(Sites.TAMPERE, "Name", "");
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        dash.onButton6Clicked(null);
        // Opening the first ticket marks it seen; the editor intent it starts is left unread.
        listView(AppDriver.start(TicketListActivity.class, shadowOf(dash).getNextStartedActivity())).getChildAt(0).performClick();
        // A fresh list activity reloads the tickets, so row 0 is now drawn as seen while row 1
        // stays new.
        ListAdapter tickets = listView(AppDriver.start(TicketListActivity.class,
                new Intent(AppDriver.app(), TicketListActivity.class))).getAdapter();
        // Builds row 1 first and passes it as convertView for row 0, as a ListView recycling a row
        // would, so row 0 must reset whatever row 1 set.
        View seen = tickets.getView(0, tickets.getView(1, null, null), null);
        Typeface title = ((TextView) seen.findViewById(R.id.ticket_list_item_ticket_name_text)).getTypeface();
        // A null typeface counts as not bold.
        assertFalse("seen ticket in bold", title != null && title.getStyle() == Typeface.BOLD);
        assertEquals("Kallio Base Station", text(seen, R.id.ticket_list_item_ticket_site_name_text));
        // The site label has to be visible again, whatever state row 1 left it in.
        assertEquals(View.VISIBLE, seen.findViewById(R.id.ticket_list_item_ticket_site_name_text).getVisibility());
    }

    /** J27: a site's menu_create_ticket, the cards filled in (and kept over a rotation), save, sync. */
    @Test
    public void createTicket() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        // The site screen is started directly for arena 3 with isTickets set, and its menu then
        // offers ticket creation.
        LocationDetailsActivity site = AppDriver.start(LocationDetailsActivity.class,
                new Intent(AppDriver.app(), LocationDetailsActivity.class).putExtra("arena_id", 3L).putExtra("isTickets", true));
        shadowOf(site).clickMenuItem(R.id.menu_create_ticket);
        // Built through a controller so that the creator can be recreated later, as a rotation
        // would do.
        ActivityController<TicketCreatorActivity> controller =
                Robolectric.buildActivity(TicketCreatorActivity.class, shadowOf(site).getNextStartedActivity()).setup();
        TicketCreatorActivity creator = controller.get();
        ((EditText) creator.findViewById(1).findViewById(R.id.inputFragmentEditText)).setText("Broken gate");
        ((EditText) creator.findViewById(2).findViewById(R.id.inputFragmentEditText)).setText("The gate hinge is broken.");
        // Cards are found by container ids, as the hub checks below show: 1 title, 2 description,
        // 4 priority, 5 to 7 dates; card 4 opens a choice dialog where item 3 becomes priority 3.
        creator.findViewById(4).findViewById(R.id.taskFragmentClickableContainer).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Card 5 sets the start date, card 6 the deadline and card 7 the start requirement, each
        // at half past the hour, e.g. 10 January 2030 at 08:30.
        pickTime(creator, 5, 10, 8);
        pickTime(creator, 6, 15, 14);
        pickTime(creator, 7, 12, 9);

        // recreate() destroys and rebuilds the activity, so the old reference is dropped and the
        // typed title must survive in the new instance.
        creator = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Broken gate", ((TextView) creator.findViewById(1).findViewById(R.id.inputFragmentEditText)).getText().toString());
        creator.findViewById(R.id.ticketCreatorSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving shows an alert; its neutral button closes it and lets the creator finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(creator.isFinishing());
        // Until a sync the local ticket has a negative id; the hub assigns the real one.
        assertTrue(Long.parseLong(AppDriver.rows("SELECT ticket_id FROM tickets WHERE title = 'Broken gate'").get(0)[0]) < 0);
        // Creation puts operation 6 in the first sync_queue row.
        assertEquals("6", AppDriver.rows("SELECT operation FROM sync_queue").get(0)[0]);

        // sync() pushes the queue and returns the ticket list that the end of the sync starts
        // again.
        TicketListActivity list = sync();
        HubData.Ticket made = null;
        // Looked up by name because the hub chooses the new id.
        for (HubData.Ticket t : hub.tickets.values()) if (t.name.equals("Broken gate")) made = t;
        assertEquals("The gate hinge is broken.", made.description);
        assertEquals(3, made.priority);
        assertEquals(3L, made.site);
        // The hub keeps times in seconds, so millis are divided by 1000; GregorianCalendar uses
        // local time and month 0 for January, e.g. 10 January 2030 at 08:30.
        assertEquals(new GregorianCalendar(2030, 0, 10, 8, 30).getTimeInMillis() / 1000, made.startdate);
        assertEquals(new GregorianCalendar(2030, 0, 15, 14, 30).getTimeInMillis() / 1000, made.deadline);
        assertEquals(new GregorianCalendar(2030, 0, 12, 9, 30).getTimeInMillis() / 1000, made.startReq);
        // After the sync, the row found by title carries the hub's id and the same three
        // timestamps, so the negative id has been replaced.
        assertEquals(Arrays.asList("" + made.id, "" + made.startdate, "" + made.deadline, "" + made.startReq), Arrays.asList(AppDriver.rows(
                "SELECT ticket_id, start_time, deadline, startdateRequirement FROM tickets WHERE title = 'Broken gate'").get(0)));
        assertTrue(rows(list).contains("Broken gate"));
    }

    /** J27: a photo from a card's menu (title) and one in the pictures card; the new ticket keeps the one, once. */
    @Test
    public void newTicketPhotos() throws Exception {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        LocationDetailsActivity site = AppDriver.start(LocationDetailsActivity.class,
                new Intent(AppDriver.app(), LocationDetailsActivity.class).putExtra("arena_id", 3L).putExtra("isTickets", true));
        shadowOf(site).clickMenuItem(R.id.menu_create_ticket);
        TicketCreatorActivity creator = AppDriver.start(TicketCreatorActivity.class, shadowOf(site).getNextStartedActivity());
        // A long press on the title card opens its card menu once the looper runs.
        creator.findViewById(1).findViewById(R.id.taskFragmentClickableContainer).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);     // add image
        camera(creator);
        // Card 3 is the pictures card; a plain click on it starts the chooser again.
        creator.findViewById(3).findViewById(R.id.taskFragmentClickableContainer).performClick();
        camera(creator);
        ((EditText) creator.findViewById(1).findViewById(R.id.inputFragmentEditText)).setText("Broken gate");
        creator.findViewById(R.id.ticketCreatorSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one file row is tied to a negative item id, that of the unsynced ticket,
        // although two photos were taken.
        assertEquals(1, AppDriver.rows("SELECT * FROM files WHERE item_id < 0").size());
    }

    /** The camera app writes its photo to the file the chooser named. */
    private static void camera(Activity a) throws Exception {
        // The chooser is the last activity started for a result, and its intent is the one the
        // result must answer.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Writes a small 40 by 30 JPEG to the cache file the chooser named, from which the app
        // reads the photo back.
        try (FileOutputStream out = new FileOutputStream(new CacheManager(AppDriver.app()).getFile("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with no data, so the activity has to take the photo from the file and not from
        // the result.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * J28: the editor's header, attachment buttons and task cards, its status button (op 9), and
     * the status dialog a long press on a ticket row opens; the next sync sends both.
     */
    @Test
    public void editTicket() {
        // Files are attached on the hub to the item behind ticket 501 before login, so that the
        // first sync brings them down.
        long item = hub.tickets.get(501L).item;
        String[][] files = {{"manual.pdf", "application/pdf"}, {"door.png", "image/png"}};
        // Two files, ids 49001 and 49002, one PDF and one PNG, each with a one-byte body and the
        // same timestamp; their content types decide which attachment buttons the editor shows.
        for (int k = 0; k < files.length; k++) {
            HubData.FileRec f = new HubData.FileRec();
            f.id = 49001 + k;
            f.item = item;
            f.name = files[k][0];
            f.contentType = files[k][1];
            f.bytes = "x".getBytes();
            f.tstamp = 1714806000;
            hub.files.put(f.id, f);
        }
        DashboardActivity dash = AppDriver.login("matti", "kesa2024", "Demo Networks");
        dash.onButton6Clicked(null);
        ActivityController<TicketListActivity> lists =
                Robolectric.buildActivity(TicketListActivity.class, shadowOf(dash).getNextStartedActivity()).setup();
        TicketListActivity list = lists.get();
        // Row 0 is ticket 501, "Door alarm keeps ringing".
        listView(list).getChildAt(0).performClick();
        TicketEditorActivity editor = AppDriver.start(TicketEditorActivity.class, shadowOf(list).getNextStartedActivity());

        assertEquals("Door alarm keeps ringing", text(editor, R.id.ticketEditorTitleLabel));
        assertEquals("The roof door alarm rings every night.", text(editor, R.id.ticketEditorContentTitle));
        // The priority is shown as text and colored with the priority_high color.
        assertEquals("High", text(editor, R.id.ticketEditorPriorityLabel));
        assertEquals(editor.getResources().getColor(R.color.priority_high),
                ((TextView) editor.findViewById(R.id.ticketEditorPriorityLabel)).getCurrentTextColor());
        // The PDF and image buttons show for the two files, and the text button stays gone since
        // no text file exists.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mimeButtonPdf).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.mimeButtonImage).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.mimeButtonText).getVisibility());
        List<String> texts = new ArrayList<>();
        for (TextView v : AppDriver.views(editor.findViewById(R.id.ticketEditorTaskContainer), TextView.class))
            texts.add(v.getText().toString());
        // Only containment is checked; if it fails, the message lists every card text found.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Completion message", "Completion picture", "Completion time", "Received time")));

        // Status dialog item 1 is Ongoing, and the change is queued at once as operation 9 for
        // task 501, with no save needed.
        editor.findViewById(R.id.ticketEditorStatusButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Ongoing", text(editor, R.id.ticketEditorStatusButton));
        assertEquals("9", AppDriver.rows("SELECT operation FROM sync_queue WHERE task_id = 501").get(0)[0]);
        // Copy from a task card's menu: the ticket screen hosts the cards too.
        editor.findViewById(2).findViewById(R.id.taskFragmentClickableContainer).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Menu item 0 copies the card.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms the copy; after the sync the hub holds two "Completion
        // picture" tasks for the item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The long-pressed row's ticket in the dialog: status and message kept over a rotation, then saved.
        assertTrue(listView(list).getChildAt(1).performLongClick());
        // The long press on row 1 opens the editor as a dialog fragment tagged "ticketEditor" over
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) list.getFragmentManager().findFragmentByTag("ticketEditor")).getDialog().getWindow().getDecorView();
        assertEquals("#502: Cooling fan noise", text(dialog, R.id.ticketEditorTitleLabel));
        ((EditText) dialog.findViewById(R.id.ticketEditorMessageBox)).setText("Fan replaced");
        dialog.findViewById(R.id.ticketEditorStatusButton).performClick();
        // Status item 4 is Completed, stored later as status 4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Recreating the list rebuilds the fragment, so its dialog and views have to be looked up
        // again.
        list = lists.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ((DialogFragment) list.getFragmentManager().findFragmentByTag("ticketEditor")).getDialog().getWindow().getDecorView();
        assertEquals("Completed", text(dialog, R.id.ticketEditorStatusLabel));
        assertEquals("Fan replaced", text(dialog, R.id.ticketEditorMessageBox));
        // saved in a later second than the last sync, as a user's edit is: the sync sends what changed since
        AppDriver.idleUntil("the next second", () ->
                System.currentTimeMillis() / 1000 > new CacheManager(AppDriver.app()).getSyncTimestamp());
        // Save writes the dialog's status to the local ticket at once.
        dialog.findViewById(R.id.save_button).performClick();
        assertEquals("4", AppDriver.rows("SELECT status FROM tickets WHERE ticket_id = 502").get(0)[0]);

        sync();
        // Both edits reached the hub: 501 through the queued status change and 502 through the
        // save.
        assertEquals(1, hub.tickets.get(501L).status);
        assertEquals(4, hub.tickets.get(502L).status);
        // Two tasks of that name on the item, the original card and its copy.
        assertEquals(2, hub.tasks.values().stream().filter(t -> t.item == item && t.name.equals("Completion picture")).count());
    }

    /** Picks day/hour:30 of January 2030 in the date card with the given container id. */
    private static void pickTime(Activity creator, int card, int day, int hour) {
        // A date card opens a date picker, and once it is confirmed a time picker follows, so the
        // latest dialog changes between the steps.
        creator.findViewById(card).findViewById(R.id.taskFragmentClickableContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January.
        date.updateDate(2030, 0, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 30, which the expected timestamps in createTicket rely on.
        time.updateTime(hour, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Syncs from the ticket list as its menu does and returns the list the end of the sync starts again. */
    public static TicketListActivity sync() {
        // A fresh list is started so that the menu click works whatever screen the test is on.
        TicketListActivity list = AppDriver.start(TicketListActivity.class, new Intent(AppDriver.app(), TicketListActivity.class));
        shadowOf(list).clickMenuItem(R.id.menu_sync);
        // A one-element array lets the lambda hand out the intent it polled.
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent, so any other activity started during the sync
        // is consumed and skipped until a ticket list intent appears.
        AppDriver.idleUntil("sync", () -> (next[0] = AppDriver.nextStartedFromApp()) != null
                && next[0].getComponent().getClassName().equals(TicketListActivity.class.getName()));
        return AppDriver.start(TicketListActivity.class, next[0]);
    }

    /**
     * Idles first so that pending fragment work and list loads are done; the list fragment sits in
     * fragment_container.
     */
    static ListView listView(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListFragment) a.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    /** The first line of each row shown (ticket title or site name). */
    public static List<String> rows(Activity a) {
        ListView lv = listView(a);
        List<String> names = new ArrayList<>();
        // Each row is built fresh with no convertView, and its first TextView as returned by
        // AppDriver.views gives the text.
        for (int k = 0; k < lv.getAdapter().getCount(); k++)
            names.add(AppDriver.views(lv.getAdapter().getView(k, null, lv), TextView.class).get(0).getText().toString());
        return names;
    }

    static String text(Activity a, int id) {
        // Goes through the decor view, so the View overload serves dialog roots the same way.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
