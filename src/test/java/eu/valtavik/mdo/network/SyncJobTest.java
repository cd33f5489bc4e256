/*
 * Drives the app's sync against HubServer, whose maps the tests edit directly to set what the hub
 * holds and to read what it received. Each test logs in, which runs a first sync, then changes
 * local rows or hub data and starts a sync from a screen's menu. It then polls with
 * AppDriver.idleUntil until the screen finishes or a notification or toast appears. Database
 * access goes through the static db helper so the helper's single permit is always released.
 * Upload and download notifications are read back by id to know when the background transfers
 * ended.
 */
package eu.valtavik.mdo.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.DashboardActivity;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;

import hub.HubData;
import hub.HubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J4 sync both ways, uploads (UploaderThread) and J15/J5 attachment downloads, against the hub stand-in. */
@RunWith(MdoTestRunner.class)
public class SyncJobTest {
    /**
     * The worker id that the logged-in account has on the hub; queue rows, item reads and the
     * ticket assignment below are all keyed on it.
     */
    static final long W = 11;
    /**
     * One hub for the whole run; each test changes its maps before or between syncs.
     */
    final HubServer hub = HubServer.ensureStarted();

    /** Runs work on the app's database, releasing the helper (its one permit) afterwards. */
    static void db(Consumer<SQLiteDatabase> work) {
        // AppDriver.db takes a function with a result, so the Consumer is wrapped to return null.
        AppDriver.db(d -> {
            work.accept(d);
            return null;
        });
    }

    static long count(String sql) {
        // A one-element array lets the lambda hand the count out, since a lambda cannot assign a
        // local variable.
        long[] n = new long[1];
        db(d -> n[0] = DatabaseUtils.longForQuery(d, sql, null));
        return n[0];
    }

    static void queue(SQLiteDatabase db, long task, long item, int op) {
        // A queue row with no extra text and the flag false; the caller picks the operation code.
        MdoDatabaseQueryHelper.writeToSyncQueue(W, task, item, op, null, false, db);
    }

    /** menu_sync on a screen; without handlers the finished task relaunches (finishes) the screen. */
    static void sync(Activity a) {
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        // Polling isFinishing works because the end of the sync relaunches the screen; a test that
        // must keep the screen open cancels the sync instead.
        AppDriver.idleUntil("sync", a::isFinishing);
    }

    static DashboardActivity dashboard() {
        return AppDriver.start(DashboardActivity.class, new Intent(AppDriver.app(), DashboardActivity.class));
    }

    /** Waits until every AsyncTask queued so far (they run one after another) has ended. */
    static void awaitAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks in submission order, so this marker runs only after every
        // AsyncTask queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        AppDriver.idleUntil("async tasks", done::get);
    }

    @Test
    public void syncFillsTablesAndCancelKeepsThem() {
        DashboardActivity a = AppDriver.login("matti", "kesa2024", "Demo Networks");
        long now = System.currentTimeMillis() / 1000;
        // Login ran a sync, so the stored sync timestamp must be within 60 seconds of now.
        assertTrue(Math.abs(new CacheManager(AppDriver.app()).getSyncTimestamp() - now) < 60);
        assertEquals(3, count("SELECT count(*) FROM locations"));   // sites 3, 8 and ticket site 12
        // These counts are what the hub holds for this account after one full sync.
        assertEquals(7, count("SELECT count(*) FROM items"));
        assertEquals(32, count("SELECT count(*) FROM tasks"));
        assertEquals(9, count("SELECT count(*) FROM options"));
        assertEquals(3, count("SELECT count(*) FROM files WHERE is_remote=1"));
        assertEquals(2, count("SELECT count(*) FROM tickets"));
        assertEquals(4, count("SELECT count(*) FROM quotes"));
        assertEquals(3, count("SELECT count(*) FROM custom_statuses"));
        assertEquals(2, count("SELECT count(*) FROM cancellation_reasons"));
        assertEquals(Arrays.asList("Low", "Normal", "High", "Urgent"), new CacheManager(AppDriver.app()).getPriorities());

        // Assigning hub ticket 504 to W gives the next full sync one more ticket to fetch.
        hub.tickets.get(504L).worker = W;                                  // a new ticket for matti
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        ((ProgressDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAsyncTasks();
        assertFalse(a.isFinishing());
        assertEquals(2, count("SELECT count(*) FROM tickets"));

        sync(a);
        // An uncancelled sync then fetches ticket 504, giving 3.
        assertEquals(3, count("SELECT count(*) FROM tickets"));
    }

    @Test
    public void fractionalQuantityIsStored() {
        // The hub's fractional quantity is set before login so that the first sync stores it;
        // reading back "2.5" shows the value was not cut to an integer.
        hub.items.get(20001L).realQty = 2.5;
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        assertEquals("2.5", AppDriver.rows("SELECT real_qty FROM items WHERE item_id=20001").get(0)[0]);
    }

    @Test
    public void queueOperationsReachHub() {
        DashboardActivity a = AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Each block below edits local rows the way a screen would, then queues an operation whose
        // code is in the trailing comment.
        AppDriver.queueTaskRename(30003, "Visit date");                                   // 5 rename
        db(db -> {
            MdoDatabaseQueryHelper.copyItem(20002, W, true, db);                          // 0 copy item
            Task tag = MdoDatabaseQueryHelper.readTask(30012, db);                         // 0 copy task
            long copy = MdoDatabaseQueryHelper.writeCopiedTask(((InputTask) tag).copy(false), db);
            // A copied task is queued as operation 0 on the source task and its item, and the new
            // copy as operation 4.
            queue(db, 30012, tag.itemId_m, 0);
            queue(db, copy, 0, 4);
            InputTask notes = (InputTask) MdoDatabaseQueryHelper.readTask(30001, db);      // 1 answer
            notes.setResponse("Looks fine");
            MdoDatabaseQueryHelper.writeTask(notes, db, 5);
            queue(db, 30001, 0, 1);
            Item mast = MdoDatabaseQueryHelper.readItem(20001, W, db);                     // 1 item name
            mast.setName("Main mast");
            MdoDatabaseQueryHelper.writeItem(mast, W, db, 5, false);
            queue(db, 0, 20001, 1);
            // The caption text travels as the queue row's extra string.
            MdoDatabaseQueryHelper.writeToSyncQueue(W, 0, 40003, 2, "Roof plan", false, db); // 2 caption
            Item pkg = MdoDatabaseQueryHelper.readItem(1001003, W, db);                    // 3 cancelled
            pkg.cancellationCode_m = 2;
            MdoDatabaseQueryHelper.writeItem(pkg, W, db, 5, false);
            // The cancellation reason code travels as text; the hub later shows both status and
            // reason as 2.
            MdoDatabaseQueryHelper.writeToSyncQueue(W, 0, 1001003, 3, "2", false, db);
            Item battery = MdoDatabaseQueryHelper.readItem(1001002, W, db);                // 4 item order
            battery.orderNumber_m = 7;
            MdoDatabaseQueryHelper.writeItem(battery, W, db, 5, false);
            queue(db, 0, 1001002, 4);
            Task cable = MdoDatabaseQueryHelper.readTask(30002, db);                       // 4 task order
            cable.orderNum_m = 20;
            MdoDatabaseQueryHelper.writeTask(cable, db, 5);
            queue(db, 30002, 0, 4);
            Ticket t = new Ticket();                                                       // 6 new ticket
            // Negative ids mark a ticket the hub has not seen yet; after the sync no negative ids
            // may remain.
            t.id_m = -7; t.itemId_m = -7; t.arenaId_m = 8; t.state_m = Stateful.State.NOT_STARTED;
            t.setTitle("Loose cable"); t.creatorId_m = W; t.assignee_m = W;
            MdoDatabaseQueryHelper.writeTicket(t, db, 5);
            queue(db, -7, 0, 6);
            queue(db, 30014, 0, 7);                                                        // 7 delete task
            queue(db, 0, 20004, 7);                                                        // 7 delete item
            // No queue call follows here; the hub's status 4 after the sync shows the finish
            // reaches the hub without one.
            MdoDatabaseQueryHelper.readItem(20003, W, db).markItemTreeFinished(W, db);     // 8 finish
            Ticket door = MdoDatabaseQueryHelper.readTicket(501, db);                      // 9 ticket status
            door.state_m = Stateful.State.ONGOING;
            MdoDatabaseQueryHelper.writeTicket(door, db, 5);
            // The true flag is passed only for the ticket status change; ONGOING arrives on the
            // hub as status 1.
            MdoDatabaseQueryHelper.writeToSyncQueue(W, 501, 0, 9, null, true, db);
            Quote bracket = MdoDatabaseQueryHelper.readQuote(601, db);                     // 10 edit quote
            bracket.amount_m = 5;
            MdoDatabaseQueryHelper.writeQuote(bracket, db);
            queue(db, 601, 0, 10);
            Quote travel = MdoDatabaseQueryHelper.readQuote(611, db);                      // 11 new quote, as
            travel.packageId_m = 1001001;                                                  // QuoteEditorActivity
            // One below the smallest stored quote id, so the new quote's temporary id cannot clash
            // with any stored id.
            travel.quoteId_m = MdoDatabaseQueryHelper.readMinValue("quotes", "quote_id", db) - 1;
            travel.amount_m = 12;
            travel.isNotTemplate_m = true;
            // Operation 11 creates the quote and operation 10 then sends its amount; the hub's
            // quote carries package 1001 for local item 1001001.
            queue(db, travel.quoteId_m, 0, 11);
            queue(db, travel.quoteId_m, 0, 10);
            MdoDatabaseQueryHelper.writeQuote(travel, db);
        });

        sync(a);

        // An empty queue means every step was accepted, since a refused step keeps its row.
        assertEquals(0, count("SELECT count(*) FROM sync_queue"));
        // Copying 20002 under 20001 leaves two children named "Antenna A".
        assertEquals(2, hub.children(20001).stream().filter(i -> i.name.equals("Antenna A")).count());
        assertEquals(2, hub.tasksOf(1001001).stream().filter(x -> x.name.equals("Equipment tag")).count());
        assertEquals("Looks fine", hub.tasks.get(30001L).response);
        assertEquals("Main mast", hub.items.get(20001L).name);
        assertEquals("Roof plan", hub.files.get(40003L).description);
        assertEquals(2, hub.items.get(1001003L).status);
        assertEquals(2, hub.items.get(1001003L).cancellationReason);
        assertEquals(7, hub.items.get(1001002L).ordernum);
        assertEquals(20, hub.tasks.get(30002L).ordernum);
        assertEquals("Visit date", hub.tasks.get(30003L).name);
        assertTrue(hub.tickets.values().stream().anyMatch(x -> x.name.equals("Loose cable") && x.site == 8));
        assertTrue(hub.tasks.get(30014L).deleted);
        assertTrue(hub.items.get(20004L).deleted);
        assertEquals(4, hub.items.get(20003L).status);
        assertEquals(1, hub.tickets.get(501L).status);
        assertEquals(5, hub.quotes.get(601L).amount, 0);
        assertTrue(hub.quotes.values().stream().anyMatch(x -> x.name.equals("Travel") && x.pkg == 1001 && x.amount == 12));
        // the new ticket and the copies now carry the hub's ids
        assertEquals(0, count("SELECT count(*) FROM tickets WHERE ticket_id < 0")
                + count("SELECT count(*) FROM items WHERE item_id < 0") + count("SELECT count(*) FROM tasks WHERE task_id < 0"));
    }

    /** A file on a copied sub-item moves with it to the hub's id. */
    @Test
    public void copiedSubItemKeepsItsFiles() throws Exception {
        DashboardActivity a = AppDriver.login("matti", "kesa2024", "Demo Networks");
        File photo = new CacheManager(AppDriver.app()).getFile("antenna.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        db(db -> {
            // copyItem returns the new item's id; with true its children are copied too, and the
            // first child gets the photo as a local attachment.
            long mast = MdoDatabaseQueryHelper.copyItem(20001, W, true, db);
            Attachment att = new Attachment(0, MdoDatabaseQueryHelper.readChildItems(mast, 3, W, db).get(0).getItemId(), 0, photo);
            att.setIsLocal(true);
            MdoDatabaseQueryHelper.writeAttachment(att, db, 5);
        });
        sync(a);
        // The copied sub-item's hub id is the "Antenna A" that is not the original 20002.
        long antenna = hub.items.values().stream().filter(i -> i.name.equals("Antenna A") && i.id != 20002).findFirst().get().id;
        assertEquals(1, count("SELECT count(*) FROM files WHERE filename='antenna.jpg' AND item_id=" + antenna));
    }

    @Test
    public void failedStepKeepsQueueAndExpiredKeyAsksLogin() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        db(db -> {
            Quote q = MdoDatabaseQueryHelper.readQuote(601, db);
            q.amount_m = 9;
            MdoDatabaseQueryHelper.writeQuote(q, db);
            queue(db, 601, 0, 10);
        });
        // Without quote 601 on the hub the edit step fails, and its queue row must stay for the
        // next sync.
        HubData.Quote gone = hub.quotes.remove(601L);                // the hub refuses the edit
        // A new dashboard is started for each sync because the finished sync relaunches the
        // previous one.
        sync(dashboard());
        assertEquals(1, count("SELECT count(*) FROM sync_queue"));
        hub.quotes.put(601L, gone);
        sync(dashboard());
        assertEquals(0, count("SELECT count(*) FROM sync_queue"));
        // Once the quote is back, the kept row is sent and the amount 9 arrives.
        assertEquals(9, hub.quotes.get(601L).amount, 0);

        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the sync is not started and only a toast appears; the old network
        // info is kept so it can be restored.
        shadowOf(cm).setActiveNetworkInfo(null);
        DashboardActivity offline = dashboard();
        shadowOf(offline).clickMenuItem(R.id.menu_sync);
        String noNetwork = AppDriver.app().getString(R.string.no_network_connection);
        AppDriver.idleUntil("offline toast", () -> noNetwork.equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Clearing the hub's sessions makes the stored key fail; the sync then shows auth_failed,
        // marks the stored auth invalid and starts a dashboard that opens the login fragment.
        hub.sessions.clear();                                        // the key has expired
        DashboardActivity expired = dashboard();
        sync(expired);
        assertEquals(AppDriver.app().getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new AuthenticationManager(AppDriver.app()).isAuthValid());
        DashboardActivity again = AppDriver.start(DashboardActivity.class, shadowOf(expired).getNextStartedActivity());
        assertNotNull(again.getFragmentManager().findFragmentByTag("login"));
    }

    /** The screen is rebuilt while syncing and the sync ends before the new screen takes it over. */
    @Test
    public void syncEndingDuringRebuildIsTakenOver() {
        DashboardActivity a = AppDriver.login("matti", "kesa2024", "Demo Networks");
        shadowOf(a).clickMenuItem(R.id.menu_sync);
        // The running sync task is what the screen hands over as its non-configuration instance.
        ServerSyncTask sync = (ServerSyncTask) a.onRetainNonConfigurationInstance();
        AppDriver.idleUntil("sync", sync::isFinished);
        ActivityController<DashboardActivity> rebuilt = Robolectric.buildActivity(DashboardActivity.class, a.getIntent());
        // The rebuilt screen receives the already finished task, which it must take over without
        // finishing itself.
        shadowOf(rebuilt.get()).setLastNonConfigurationInstance(sync);
        assertFalse(rebuilt.setup().get().isFinishing());
    }

    static String notificationTitle(int id) {
        NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(id);
        // "android.title" is the extras key under which a notification stores its title; null
        // means no notification with that id.
        return n == null ? null : n.extras.getString("android.title");
    }

    @Test
    public void uploadedFileDownloadsBackByteForByte() throws Exception {
        DashboardActivity a = AppDriver.login("matti", "kesa2024", "Demo Networks");
        byte[] bytes = new byte[3000];
        // Each byte is i*7 cut to eight bits, so the values wrap: i = 37 gives 259, stored as 3.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 7);
        File picked = new CacheManager(AppDriver.app()).getFile("note.bin");
        Files.write(picked.toPath(), bytes);
        db(db -> {                                  // as AttachmentTaskFragment stores a picked file
            Attachment att = new Attachment(30011, 0L, 0, picked);
            att.setIsLocal(true);
            att.length_m = picked.length();
            att.timestamp_m = System.currentTimeMillis();
            // The task is loaded with both of its attachment lists before the new file is added,
            // because writeTask is given the whole task.
            Task task = MdoDatabaseQueryHelper.readTask(30011, db);
            task.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(30011, db));
            task.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(30011, db, false));
            task.addLocalAttachment(att);
            MdoDatabaseQueryHelper.writeTask(task, db, 5);
            queue(db, 30011, 0, 1);
        });
        sync(a);
        String uploaded = AppDriver.app().getString(R.string.nofity_uploading_finished_title);
        // The upload runs after the sync, so the test waits for the upload-finished title on
        // notification 1.
        AppDriver.idleUntil("upload", () -> uploaded.equals(notificationTitle(1)));
        assertEquals(1, count("SELECT count(*) FROM files WHERE is_remote=1 AND filename='note.bin'"));
        HubData.FileRec up = hub.files.values().stream().filter(x -> x.name.equals("note.bin")).findFirst().get();
        assertArrayEquals(bytes, up.bytes);
        // The local copy of a remote file is named by its hub id plus extension; deleting it
        // forces the download to fetch it again.
        File mine = new CacheManager(AppDriver.app()).getFile(up.id + ".bin");
        assertTrue(mine.delete());

        shadowOf(dashboard()).clickMenuItem(R.id.menu_download_all_attachments);     // sync, then download
        String downloaded = AppDriver.app().getString(R.string.nofity_downloading_finished_title);
        // Download completion is signalled on notification 0.
        AppDriver.idleUntil("downloads", () -> downloaded.equals(notificationTitle(0)));
        // Four local files: the three hub files plus the uploaded one.
        assertEquals(4, count("SELECT count(*) FROM files WHERE is_local=1"));
        assertArrayEquals(bytes, Files.readAllBytes(mine.toPath()));
        assertArrayEquals(hub.files.get(40001L).bytes, Files.readAllBytes(new CacheManager(AppDriver.app()).getFile("40001.png").toPath()));
        sync(dashboard());                          // downloaded files stay recorded as local
        // A further sync must not reset downloaded files to remote-only rows.
        assertEquals(3, count("SELECT count(*) FROM files WHERE is_local=1 AND filepath<>'' AND remote_id IN (40001,40002,40003)"));
    }

    @Test
    public void siteMenuDownloadsSiteAttachments() throws Exception {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        LocationDetailsActivity site = AppDriver.start(LocationDetailsActivity.class,
                new Intent(AppDriver.app(), LocationDetailsActivity.class).putExtra("arena_id", 3L));
        shadowOf(site).clickMenuItem(R.id.menu_download);
        String downloaded = AppDriver.app().getString(R.string.nofity_downloading_finished_title);
        AppDriver.idleUntil("downloads", () -> downloaded.equals(notificationTitle(0)));
        assertEquals(3, count("SELECT count(*) FROM files WHERE is_local=1"));
        for (long id : new long[]{40001, 40002, 40003}) {
            // The regex drops everything up to the last dot, keeping the extension, so id 40001
            // with a name ending ".png" gives "40001.png".
            String name = id + hub.files.get(id).name.replaceAll(".*\\.", ".");
            assertArrayEquals(hub.files.get(id).bytes, Files.readAllBytes(new CacheManager(AppDriver.app()).getFile(name).toPath()));
        }
    }
}
