/*
 * Pins down how each Task subtype encodes its answer and keeps it across the hub request, storage,
 * parcels, copies and parsing, plus two screen flows driven through EditItemActivity. sent() posts
 * a task through ServerQueryHelper.updateTaskNewPost to the test hub and returns the
 * data[response] field the hub recorded. Storage checks write through MdoDatabaseQueryHelper and
 * read rows back through AppDriver. The screen tests call open() first, which stores credentials,
 * a sync timestamp, item 555 and its three tasks before the activity is built, so the activity
 * starts with them in the database. After each click idle() runs the main looper's queued work, so
 * dialogs have opened and stored values have changed before the next step looks.
 */
package eu.valtavik.mdo.data.task;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.ui.activity.EditItemActivity;

import hub.HubServer;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The answers' rules: what the hub is sent per type, selections, location points, date seconds, copies' order, parcels and parsed replies. */
@RunWith(MdoTestRunner.class)
public class TaskRulesTest {
    private final Context context = AppDriver.app();
    /**
     * Set only by open(); null in tests that do not call it.
     */
    private ActivityController<EditItemActivity> screen;

    @Test
    public void eachTypeSendsItsResponseToTheHub() throws Exception {
        HubServer server = HubServer.ensureStarted();
        // Gives the key that sent() uses a hub session, mapped to worker 11.
        server.sessions.put("rules-key", 11L);
        InputTask input = task(new InputTask(), 30001);
        input.setResponse("All fine");
        QrCodeTask qr = task(new QrCodeTask(), 30012);
        qr.setResponse("TAG-0042");
        DateTask date = task(new DateTask(), 30003);
        date.setResponse("1718357400");
        BooleanTask yes = task(new BooleanTask(), 30004);
        yes.setResponse(true);
        SelectionTask multi = task(new SelectionTask(), 30006);
        multi.setResponse("Rectifier");
        multi.addResponse("Radio");
        AnalyzerTask passed = task(new AnalyzerTask(), 30013);
        passed.setResponse("42.1 Mbit/s", true);
        LocationTask points = task(new LocationTask(), 30007);
        points.setLocations("60.1841;24.9502|60.185;24.951");
        TrTask tally = task(new TrTask(), 30030);
        tally.setResponse("2;0");

        assertEquals("All fine", sent(input, server));
        assertEquals("TAG-0042", sent(qr, server));
        assertEquals("1718357400", sent(date, server));
        // Booleans go out as 1 and 0, not true and false.
        assertEquals("1", sent(yes, server));
        yes.setResponse(false);
        assertEquals("0", sent(yes, server));
        // Multiple selections are joined with '|'; a null response clears them and sends an empty
        // string.
        assertEquals("Rectifier|Radio", sent(multi, server));
        multi.setResponse(null);
        assertEquals("", sent(multi, server));
        // Analyzer answers are prefixed with success or fail from the passed flag, then '|' and
        // the measured text.
        assertEquals("success|42.1 Mbit/s", sent(passed, server));
        passed.setResponse("3.2 Mbit/s", false);
        assertEquals("fail|3.2 Mbit/s", sent(passed, server));
        assertEquals("60.1841;24.9502|60.185;24.951", sent(points, server));
        assertEquals("2;0", sent(tally, server));
        // A picture task with only its id set sends an empty response.
        assertEquals("", sent(task(new PictureTask(), 30008), server));
    }

    @Test
    public void selectionResponses() {
        SelectionTask t = task(new SelectionTask(), 9004);
        t.itemId_m = 555;
        t.setMultiselect(true);
        t.setResponse("A");
        t.addResponse("B");
        // Setting a first selection and adding a second marks the task COMPLETED and joins them as
        // "A|B".
        assertEquals(Stateful.State.COMPLETED, t.state_m);
        assertEquals("A|B", t.getResponseString());
        write(t);
        // readTask must rebuild the stored row as a SelectionTask, or the cast throws.
        SelectionTask stored = (SelectionTask) AppDriver.db(db -> MdoDatabaseQueryHelper.readTask(9004, db));
        assertEquals(Arrays.asList("A", "B"), stored.getResponses());
        assertEquals(Arrays.asList("A", "B"), stored.copy(true).getResponses());
        // copy(true) keeps the responses; copy(false) starts the copy as NOT_STARTED.
        assertEquals(Stateful.State.NOT_STARTED, stored.copy(false).state_m);
        t.setResponse("");
        // An empty response string returns the task to NOT_STARTED.
        assertEquals(Stateful.State.NOT_STARTED, t.state_m);
        assertEquals("", t.getResponseString());
    }

    @Test
    public void locationPoints() {
        LocationTask t = new LocationTask();
        // Points are separated by '|', each as latitude;longitude, and toString gives back the
        // same text.
        t.setLocations("60.1841;24.9502|60.185;24.951");
        assertEquals(Arrays.asList(new LatLng(60.1841, 24.9502), new LatLng(60.185, 24.951)), t.getLocations());
        assertEquals(Stateful.State.COMPLETED, t.state_m);
        assertEquals("60.1841;24.9502|60.185;24.951", t.toString());
        // Empty text, a lone ';' and null each reset the task to NOT_STARTED with empty text.
        for (String none : new String[] {"", ";", null}) {
            t.setLocations(none);
            assertEquals(Stateful.State.NOT_STARTED, t.state_m);
            assertEquals("", t.toString());
        }
        // A never-set task copied without values has a null location.
        assertNull(new LocationTask().copy(false).getLocation());
    }

    @Test
    public void parcelsKeepTypeAndAnswers() {
        SelectionTask picked = task(new SelectionTask(), 9004);
        picked.setDynamic(true);
        picked.setResponse("A");
        // The dynamic flag and the selections survive the parcel round trip.
        SelectionTask back = parcelled(picked);
        assertEquals(Arrays.asList("A"), back.getResponses());
        assertTrue(back.isDynamic());
        // A SignatureTask still reports type SIGNATURE after parcelling, so the concrete subtype
        // is rebuilt.
        assertEquals(Task.Type.SIGNATURE, parcelled(new SignatureTask()).getType());
        LocationTask point = new LocationTask();
        point.setLocations("60.1841;24.9502");
        assertEquals(Arrays.asList(new LatLng(60.1841, 24.9502)), parcelled(point).getLocations());
    }

    @Test
    public void parsedTypesAndCutOffReplies() throws Exception {
        // parseTask chooses the subtype from the "type" field, here date.
        assertTrue(Task.parseTask(reader("{\"id\":5,\"type\":\"date\",\"response\":\"1718357400\"}")) instanceof DateTask);
        // The inputType "signalStrength" maps to TEST_TYPE_SIGNAL, and a copy without values keeps
        // it.
        AnalyzerTask signal = new AnalyzerTask(new JSONObject("{\"inputType\":\"signalStrength\"}"));
        assertEquals(AnalyzerTask.TEST_TYPE_SIGNAL, signal.testType_m);
        assertEquals(AnalyzerTask.TEST_TYPE_SIGNAL, signal.copy(false).testType_m);
        // real_qty is read as a fraction, exactly 2.5 with zero tolerance.
        assertEquals(2.5, new Item(new JSONObject("{\"real_qty\":2.5}")).realQuantity_m, 0);
        // Replies cut off mid-object or mid-string throw IOException instead of giving a partial
        // task; the same holds for a cut inside an item's task list.
        for (String cut : new String[] {"{\"id\":5,", "{\"id\":5,\"type\":\"input\",\"name\":\"A"})
            assertThrows(IOException.class, () -> Task.parseTask(reader(cut)));
        assertThrows(IOException.class, () -> new Item(reader("{\"id\":5,\"tasks\":[{\"id\":6,\"type\":\"input\"")));
    }

    @Test
    public void dateIsStoredAsSecondsOfThePickedTimeAndClearedFromItsMenu() {
        open();
        // Fragment ids follow the tasks' order numbers, so 2 is the date task's card (task 9002).
        View card = screen.get().getFragmentManager().findFragmentById(2).getView();
        card.findViewById(R.id.taskFragmentClickableContainer).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so 5 is June.
        date.updateDate(2024, 5, 14);
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date alone stores midnight of that day in seconds with state 4, then the
        // time picker opens.
        assertEquals(seconds(2024, 5, 14, 0, 0) + "|4", stored(9002));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Confirming 09:30 replaces the stored value with that time's seconds on the same day.
        assertEquals(seconds(2024, 5, 14, 9, 30) + "|4", stored(9002));
        List<String[]> queued = AppDriver.rows("select response from sync_queue where task_id=9002 and operation=1");
        // The newest operation-1 queue row for the task carries the same seconds as plain digits.
        assertEquals(Long.toString(seconds(2024, 5, 14, 9, 30)), queued.get(queued.size() - 1)[0]);

        card.findViewById(R.id.taskFragmentClickableContainer).performLongClick();
        idle();
        // Menu entry 5 clears the date, leaving an empty response and state 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);     // clear date
        idle();
        assertEquals("|0", stored(9002));
    }

    @Test
    public void aCopyFollowsItsTaskAndTheRestMoveDown() {
        open();
        // Card 1 is the notes task 9001, answered "ok".
        View card = screen.get().getFragmentManager().findFragmentById(1).getView();
        card.findViewById(R.id.taskFragmentClickableContainer).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);     // copy
        idle();
        // Two confirmations follow the copy entry; the second one makes the copy carry the
        // source's value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();   // with its value
        idle();

        List<String> tasks = rows("select task_id, order_number, response, copy_of_id from tasks where item_id=555 order by order_number");
        // The copy's id is made by the app, so it is taken from the row at order 2 instead of
        // being fixed.
        String copy = tasks.get(1).split(" ")[0];
        // The copy sits right after its source with the same "ok" and copy_of_id 9001; the date
        // and yes/no tasks move from 2 and 3 to 3 and 4. The double space is the date task's empty
        // response.
        assertEquals(Arrays.asList("9001 1 ok 0", copy + " 2 ok 9001", "9002 3  0", "9003 4 0 0"), tasks);
        // The queue holds an operation-0 row for the source with copy_values 1, then operation-4
        // rows for the copy and for each task that moved, in that order.
        assertEquals(Arrays.asList("0 9001 1", "4 " + copy + " 0", "4 9002 0", "4 9003 0"),
                rows("select operation, task_id, copy_values from sync_queue order by sync_queue_id"));
        View shown = screen.get().getFragmentManager().findFragmentById(2).getView();
        // Fragment 2 now shows the copy, with the copied "ok" in its input field.
        assertEquals("ok", ((android.widget.EditText) shown.findViewById(R.id.inputFragmentEditText)).getText().toString());
    }

    // ----------------------------------------------------------------------------------------

    /** A worker with item 555: input "Notes" (answered "ok"), a date and a yes/no task, in that order. */
    private void open() {
        // Worker 7 with a timestamp of now, so the session is valid when the activity opens.
        new AuthenticationManager(context).saveCredentials("key", 7, "Worker", System.currentTimeMillis(), 1);
        new CacheManager(context).updateSyncTimestamp();
        Item item = new Item();
        item.setItemId(555);
        item.setName("Cabinet");
        item.setState(0);
        AppDriver.db(db -> {
            // Stored under worker 7, the id the credentials above use; CONFLICT_REPLACE overwrites
            // any row with the same id.
            MdoDatabaseQueryHelper.writeItem(item, 7, db, SQLiteDatabase.CONFLICT_REPLACE, false);
            return null;
        });
        InputTask notes = task(new InputTask(), 9001);
        notes.setResponse("ok");
        Task[] tasks = {notes, task(new DateTask(), 9002), task(new BooleanTask(), 9003)};
        for (int i = 0; i < tasks.length; i++) {
            tasks[i].itemId_m = 555;
            // Order numbers start at 1, matching the fragment ids the screen tests use.
            tasks[i].orderNum_m = i + 1;
            tasks[i].setName("Task " + (i + 1));
            write(tasks[i]);
        }
        // The extra is a long, and setup() drives the activity through create, start and resume.
        screen = Robolectric.buildActivity(EditItemActivity.class,
                new Intent(context, EditItemActivity.class).putExtra("item_id", 555L)).setup();
    }

    /**
     * Sets only the id and returns the same object with its own type, so callers keep subtype
     * methods.
     */
    private static <T extends Task> T task(T t, long id) {
        t.taskId_m = id;
        return t;
    }

    /**
     * Leaves the reader inside the top-level object, as parseTask and the Item constructor are
     * given it.
     */
    private static JsonReader reader(String json) throws IOException {
        JsonReader jr = new JsonReader(new StringReader(json));
        jr.beginObject();
        return jr;
    }

    /**
     * writeParcelable records the class, setDataPosition(0) rewinds before reading, and Task's
     * class loader lets the subtype be found.
     */
    private static <T extends Parcelable> T parcelled(T t) {
        Parcel p = Parcel.obtain();
        p.writeParcelable(t, 0);
        p.setDataPosition(0);
        return p.readParcelable(Task.class.getClassLoader());
    }

    private static void write(Task t) {
        AppDriver.db(db -> {
            MdoDatabaseQueryHelper.writeTask(t, db, SQLiteDatabase.CONFLICT_REPLACE);
            return null;
        });
    }

    private static List<String> rows(String sql) {
        // Columns are joined with single spaces, so an empty value shows as two spaces in a row.
        return AppDriver.rows(sql).stream().map(r -> String.join(" ", r)).toList();
    }

    private static String stored(long taskId) {
        // Response and state joined by '|'; get(0) throws if the task row does not exist.
        return AppDriver.rows("select response || '|' || state from tasks where task_id=" + taskId).get(0)[0];
    }

    private String sent(Task t, HubServer server) throws Exception {
        // Posts with the key registered in the send test and returns the data[response] form field
        // of the hub's last updateTaskNew request.
        new ServerQueryHelper(context).updateTaskNewPost("rules-key", "https://service.vendor.example/", t);
        return server.lastRequests.get("updateTaskNew").get("data[response]");
    }

    /**
     * Uses the default time zone, the same the pickers use; month is zero-based, and leftover
     * milliseconds from now are dropped by the division.
     */
    private static long seconds(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static void idle() {
        // Runs everything posted to the main looper, so click handlers, dialogs and their
        // follow-up work finish before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
