/*
 * Drives the task screen of package 1001001 against the local hub. Each card is found through its
 * fragment id (1 to 15), answered through its own UI and then synced from the menu, after which
 * the hub's task records are compared with what was entered. Further tests cover the card and
 * thumbnail menus, image editing, the media-store fallback for photos, unusable storage for
 * signatures, notes, audio recording through a foreground service, up navigation after recreation,
 * and a recorder whose item is gone. The private helpers act as the user's hands: they click,
 * choose dialog items and deliver activity results, idling the main looper after each step. The
 * screen controller is rebuilt after every sync, because the sync restarts the activity.
 */
package eu.valtavik.mdo.ui.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.service.AudioCaptureService;

import hub.HubData;
import hub.HubServer;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J18-J20, J22, J23 on the tasks of package 1001 ("Annual inspection 2024"), one card per task in order. */
@RunWith(MdoTestRunner.class)
public class EditItemJobTest {
    private HubServer server;
    /**
     * Assigned by open() and replaced by sync(), so every helper reaches the current activity
     * through screen().
     */
    private ActivityController<EditItemActivity> screen;

    @Before
    public void setUp() {
        server = HubServer.ensureStarted();
        // A device has one external storage; Robolectric keeps the public folders (DCIM/MDO) apart from it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
    }

    @Test
    public void everyTaskTypeIsAnsweredStoredAndSent() throws Exception {
        HubData.Task dynamic = new HubData.Task();
        // An extra dynamicSelect task with ordernum 15 is put on the hub before the screen opens,
        // so it is shown as card 15.
        dynamic.id = 30015; dynamic.item = 1001001; dynamic.type = "dynamicSelect"; dynamic.name = "Cabinet colour"; dynamic.ordernum = 15;
        server.tasks.put(dynamic.id, dynamic);
        // The prefilled response 5400 (seconds) is shown on card 14 as 1:30:00, in a field the
        // user cannot edit.
        server.tasks.get(30014L).response = "5400";
        open();

        text(1).setText("All fine");
        // The number card must accept a sign, otherwise the value -12.5 could not be entered.
        assertTrue((text(2).getInputType() & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0);
        text(2).setText("-12.5");
        assertFalse(text(14).isEnabled());
        assertEquals("1:30:00", text(14).getText().toString());
        card(4).findViewById(R.id.yes_button).performClick();
        tap(3);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 5 means June; confirming the date opens the time
        // picker.
        date.updateDate(2024, 5, 14);
        date.getButton(BUTTON_POSITIVE).performClick();
        // The time picker is only shown after the looper runs, so it is idled before the latest
        // dialog is read.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(BUTTON_POSITIVE).performClick();
        tap(5);
        // Choosing item 1 of the single-choice list gives the answer that the hub later holds as
        // "Worn".
        shadowOf(dialog()).clickOnItem(1);
        tap(6);
        ListView options = dialog().getListView();
        // Items 0 and 2 are ticked in the multi-choice list; the label joins them with ", " while
        // the value sent to the hub joins them with "|".
        options.performItemClick(options.getChildAt(0), 0, 0);
        options.performItemClick(options.getChildAt(2), 2, 2);
        press(BUTTON_POSITIVE);
        assertEquals("Rectifier, Radio", label(6));

        // An own option for the dynamic selection; an empty value is refused.
        tap(15);
        // The neutral button opens the add-option dialog fragment, which the test looks up by its
        // tag "addOption".
        press(BUTTON_NEUTRAL);
        android.app.Dialog add = ((DialogFragment) screen().getFragmentManager().findFragmentByTag("addOption")).getDialog();
        // Submitting an empty value only shows a toast and leaves the dialog open, so the same
        // dialog takes the second attempt.
        add.findViewById(R.id.addOptionButton).performClick();
        assertEquals(AppDriver.app().getString(R.string.empty_description_warning), ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.valueTextBox)).setText("Green");
        add.findViewById(R.id.addOptionButton).performClick();
        idle();
        assertEquals("Green", label(15));

        // Two points in the location picker.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(7);
        IntentForResult pick = started();
        LocationPickerV2 picker = Robolectric.buildActivity(LocationPickerV2.class, pick.intent).setup().get();
        idle();
        // A one-element array holds the map that getMapAsync hands to its callback; the idle that
        // follows lets the callback run.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        // The picker only takes map clicks in edit mode; the two points are stored as "lat;lng"
        // pairs joined by "|".
        shadowOf(picker).clickMenuItem(R.id.menu_edit_location);
        map[0].getOnMapClickListener().onMapClick(new LatLng(60.1841, 24.9502));
        map[0].getOnMapClickListener().onMapClick(new LatLng(60.185, 24.951));
        shadowOf(picker).clickMenuItem(R.id.menu_confirm_location);
        answer(pick, shadowOf(picker).getResultIntent());
        assertEquals("60.1841;24.9502|60.185;24.951", label(7));

        tap(8);
        camera();
        tap(9);
        IntentForResult sign = started();
        SignatureCaptureActivity pad = Robolectric.buildActivity(SignatureCaptureActivity.class, sign.intent).setup().get();
        View sigView = ((ViewGroup) pad.findViewById(R.id.signatureViewContainer)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Each row holds a motion action and its x; y stays at 50, so the signature is a
        // horizontal line from 10 to 200.
        for (int[] p : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}})
            sigView.dispatchTouchEvent(MotionEvent.obtain(now, now, p[0], p[1], 50, 0));
        shadowOf(pad).clickMenuItem(R.id.confirm_signature);
        answer(sign, shadowOf(pad).getResultIntent());
        tap(10);
        IntentForResult video = started();
        // The video result carries no data, so the 100-byte file is written into the app's folder
        // before the result is delivered.
        write("fslkhsglksdhflakfjghaldfkghasdioghrukvudrcuksrvsafkl.mp4", new byte[100]);
        answer(video, null);
        tap(11);
        // The file picker answers with a small PDF's URI; the card lists the file name followed by
        // a newline.
        answer(started(), new Intent().setData(Uri.fromFile(write("report-2024.pdf", "%PDF-1.4".getBytes()))));
        assertEquals("report-2024.pdf\n", ((TextView) card(11).findViewById(R.id.attachmentTaskFileListLabel)).getText().toString());
        tap(12);
        IntentForResult scan = started();
        // A scan result comes back in the SCAN_RESULT extra, and that value is the task's answer.
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        answer(scan, new Intent().putExtra("SCAN_RESULT", "TAG-0042"));

        // Analyzer: install prompt, then send to its inbox (result by broadcast), then start now.
        tap(13);
        // While the analyzer is not installed, the positive button opens a market link instead of
        // starting it.
        press(BUTTON_POSITIVE);
        assertEquals("market", shadowOf(screen()).getNextStartedActivity().getData().getScheme());
        PackageInfo analyzer = new PackageInfo();
        analyzer.packageName = "eu.valtavik.networkanalyzer";
        shadowOf(AppDriver.app().getPackageManager()).installPackage(analyzer);
        tap(13);
        // Once the analyzer is installed, the negative button sends the task to its inbox as a
        // broadcast carrying task id 30013.
        press(BUTTON_NEGATIVE);
        List<Intent> broadcasts = shadowOf(AppDriver.app()).getBroadcastIntents();
        assertEquals(30013L, broadcasts.get(broadcasts.size() - 1).getLongExtra("id", 0));
        // The analyzer's reply arrives as a broadcast; after idling, the task row holds state 4
        // and the result text, joined with "|" by the query.
        AppDriver.app().sendBroadcast(new Intent("eu.valtavik.networkanalyzer.action.RETURN_TEST_RESULT")
                .putExtra("id", 30013L).putExtra("result", "3.2 Mbit/s").putExtra("success", true));
        idle();
        assertEquals("4|3.2 Mbit/s", AppDriver.rows("select state || '|' || response from tasks where task_id=30013").get(0)[0]);
        tap(13);
        // Starting the analyzer directly returns its result for the activity; success is given as
        // the int 1 here, and the hub later receives "success|42.1 Mbit/s".
        press(BUTTON_POSITIVE);
        answer(started(), new Intent().putExtra("result", "42.1 Mbit/s").putExtra("success", 1));

        sync();
        // The file answers of cards 8 to 11 upload after the sync, so the test waits until each of
        // those tasks has a hub file with an id above 40003.
        AppDriver.idleUntil("the uploads", () -> uploaded(30008) && uploaded(30009) && uploaded(30010) && uploaded(30011));
        String[][] sent = {{"30001", "All fine"}, {"30002", "-12.5"}, {"30004", "1"}, {"30005", "Worn"},
                {"30006", "Rectifier|Radio"}, {"30007", "60.1841;24.9502|60.185;24.951"}, {"30012", "TAG-0042"},
                {"30013", "success|42.1 Mbit/s"}, {"30015", "Green"}};
        // Each assertion message is the task id, so a failure names the task whose response
        // differs.
        for (String[] s : sent) assertEquals(s[0], s[1], server.tasks.get(Long.parseLong(s[0])).response);
        // The date task's response is compared with what the app stored locally rather than with a
        // fixed string.
        assertEquals(AppDriver.rows("select response from tasks where task_id=30003").get(0)[0], server.tasks.get(30003L).response);
        assertTrue(server.tasks.get(30015L).options.stream().anyMatch(o -> o.value.equals("Green")));
        for (int n = 1; n <= 15; n++) {
            // Card 14 is skipped: it was only prefilled and cannot be edited.
            if (n == 14) continue;
            assertEquals(n + " sent", 1, server.tasks.get(30000L + n).completed);
            ImageView check = card(n).findViewById(R.id.taskFragmentCheckmarkIcon);
            assertEquals(n + " icon", R.drawable.ic_status_finished, shadowOf(check.getDrawable()).getCreatedFromResId());
        }
        assertFalse(label(3).isEmpty());
        // The date task must still be marked as required in the local table.
        assertEquals("1", AppDriver.rows("select required from tasks where task_id=30003").get(0)[0]);
    }

    @Test
    public void cardAndThumbnailMenusWriteTheirChangesAndSyncThem() throws Exception {
        open();
        text(1).setText("All fine");
        // Copying card 1 inserts the copy, with its value, as card 2, so each later task moves
        // down one card.
        menu(1, 0);                 // copy, with its value
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        assertEquals("Inspector notes", name(2));
        assertEquals("All fine", text(2).getText().toString());
        // After the copy, card 3 is task 30002; the hub later shows it renamed, at ordernum 3,
        // with an empty answer and not completed.
        menu(3, 2);                 // rename
        type("Cable (m)");
        text(3).setText("");        // and clear its answer
        // With the shift, card 5 is task 30004 ("Site locked"); after it is deleted, task 30005
        // takes card 5.
        menu(5, 1);                 // delete "Site locked"
        press(BUTTON_POSITIVE);
        assertEquals("Antenna condition", name(5));
        tap(5);                     // answered, then commented
        shadowOf(dialog()).clickOnItem(1);
        menu(5, 3);
        type("Worn paint");
        assertEquals(View.VISIBLE, card(5).findViewById(R.id.taskFragmentCommentIcon).getVisibility());
        // Card 4 is now the date task 30003; each menu pick starts the camera chooser that
        // camera() answers.
        menu(4, 4);                 // add image to the date card, twice
        camera();
        menu(4, 4);
        camera();
        thumbnail(4, 0, 0);         // view
        // Viewing a thumbnail starts an ACTION_VIEW with a content URI rather than a file path.
        Intent view = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        thumbnail(4, 0, 1);         // caption
        type("North side");
        // Removing the second thumbnail leaves one, and that one carries the caption "North side",
        // which is the only description the hub then has for task 30003.
        thumbnail(4, 1, 2);         // remove
        press(BUTTON_POSITIVE);
        assertEquals(1, thumbnails(4).getChildCount());

        sync();
        AppDriver.idleUntil("the upload", () -> uploaded(30003));
        // The copy gets a new id on the hub, so it is found as a task of item 1001001 with an id
        // above 30133.
        HubData.Task copy = server.tasks.values().stream().filter(t -> t.id > 30133 && t.item == 1001001).findFirst().get();
        assertEquals("Inspector notes|All fine|2", copy.name + "|" + copy.response + "|" + copy.ordernum);
        HubData.Task cable = server.tasks.get(30002L);
        assertEquals("Cable (m)|3||0", cable.name + "|" + cable.ordernum + "|" + cable.response + "|" + cable.completed);
        assertTrue(server.tasks.get(30004L).deleted);
        assertEquals("Worn|Worn paint", server.tasks.get(30005L).response + "|" + server.tasks.get(30005L).comment);
        assertEquals(Collections.singletonList("North side"), server.filesOf(30003, 0).stream().map(f -> f.description).toList());
    }

    @Test
    public void editingAThumbnailAddsTheEditedImage() throws Exception {
        open();
        tap(8);
        camera();
        // Action 3 of the thumbnail dialog is edit, which starts the editor under the
        // PhotoActivity request code.
        thumbnail(8, 0, 3);         // edit
        IntentForResult edit = started();
        assertEquals(PhotoActivity.ACTION_REQUEST_FEATHER, edit.requestCode);
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit.intent).setup().get();
        editor.onFilterSelected(PhotoFilter.GRAY_SCALE);
        editor.findViewById(R.id.edit_image_save_button).performClick();
        answer(edit, shadowOf(editor).getResultIntent());

        // The edited image is added beside the original instead of replacing it, so there are two
        // local files with different names.
        assertEquals(2, thumbnails(8).getChildCount());
        List<String[]> images = AppDriver.rows("select filename from files where task_id=30008 and is_local=1");
        assertEquals(2, images.size());
        assertNotEquals(images.get(0)[0], images.get(1)[0]);
        sync();
        // The test waits until the hub lists three files for task 30008.
        AppDriver.idleUntil("the uploads", () -> server.filesOf(30008, 0).size() == 3);
    }

    /** The video card's gallery offers the user's videos, on external storage. */
    @Test
    public void videoGalleryOffersTheUsersVideos() {
        open();
        tap(10);
        // The chooser wraps its target in EXTRA_INTENT, and that target must point at the external
        // video collection.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ((Intent) started().intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }

    /** The analyzer reports the wrong network technology; "yes" opens the mobile network settings the device has. */
    @Test
    public void wrongTechnologyPromptOpensTheNetworkSettings() {
        open();
        PackageInfo analyzer = new PackageInfo();
        analyzer.packageName = "eu.valtavik.networkanalyzer";
        shadowOf(AppDriver.app().getPackageManager()).installPackage(analyzer);
        // A settings activity that handles ACTION_DATA_ROAMING_SETTINGS is registered so the
        // intent can be resolved once activity checks are on.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.MobileNetworkActivity");
        IntentFilter filter = new IntentFilter(Settings.ACTION_DATA_ROAMING_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(settings, filter);
        tap(13);
        press(BUTTON_POSITIVE);     // start now
        answer(started(), new Intent().putExtra("result", "EDGE").putExtra("errorFlags", 2));
        // With checks on, Robolectric throws on starting an activity that no installed activity
        // resolves, so the settings start must find the component registered above.
        shadowOf(AppDriver.app()).checkActivities(true);
        // Discards the analyzer's own start so the next started activity is the one the prompt
        // causes.
        shadowOf(screen()).getNextStartedActivity();     // the analyzer's own
        press(BUTTON_POSITIVE);     // yes, change the settings
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(screen()).getNextStartedActivity().getAction());
    }

    /** A camera app that ignores the chooser's file keeps the photo in the media store; the gallery lists shared storage. */
    @Test
    public void aPhotoTheCameraKeptInTheMediaStoreIsAttached() throws Exception {
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        open();
        tap(8);
        IntentForResult chooser = started();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // A null result with no file and no media-store row attaches nothing.
        answer(chooser, null);                          // no photo anywhere: nothing is attached
        assertEquals(0, thumbnails(8).getChildCount());
        File shot = jpeg("IMG_0001.jpg");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.DATA, shot.getPath());
        // The row's DATA column points at the real file; the next null result from the camera is
        // resolved through this entry and attaches the file under its own name.
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        tap(8);
        answer(started(), null);
        assertEquals(shot.getName(), AppDriver.rows("select filename from files where task_id=30008 and is_local=1").get(0)[0]);
    }

    /** Signing while the storage is unavailable: the signature is not attached and the pad reports no success. */
    @Test
    public void aSignatureThatCannotBeStoredIsNotAttached() throws Exception {
        open();
        tap(9);
        // DCIM/MDO is created as a plain file, so the pad cannot make its storage folder there.
        Path storage = Files.createTempDirectory("storage");     // broken: DCIM/MDO is no folder
        Files.createFile(Files.createDirectory(storage.resolve("DCIM")).resolve("MDO"));
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        SignatureCaptureActivity pad = Robolectric.buildActivity(SignatureCaptureActivity.class, started().intent).setup().get();
        shadowOf(pad).clickMenuItem(R.id.confirm_signature);
        assertEquals(RESULT_CANCELED, shadowOf(pad).getResultCode());
        assertTrue(AppDriver.rows("select * from files where task_id=30009 and is_local=1").isEmpty());
    }

    @Test
    public void notesAreWrittenNewOrEditedAsTextAttachmentsOfTheItem() {
        open();
        shadowOf(screen()).clickMenuItem(R.id.action_write_note);
        press(BUTTON_POSITIVE);     // new file
        note("Visit note", "Door code changed.");
        shadowOf(screen()).clickMenuItem(R.id.action_write_note);
        // Edit first lists the notes to choose from; item 0 is the remote site plan, which has to
        // be downloaded before the editor dialog appears.
        press(BUTTON_NEGATIVE);     // edit: choose the remote site plan, which is downloaded first
        shadowOf(dialog()).clickOnItem(0);
        AppDriver.idleUntil("the download", () -> editor() != null && editor().getDialog() != null);
        assertEquals("Mast on the north corner of the roof.\n", ((EditText) editor().getDialog().findViewById(R.id.note_message_box)).getText().toString());
        note("Site plan", "Mast on the south corner.");

        // Both notes are local text/plain files of the item with task_id 0, meaning they hang on
        // the item rather than on any task.
        assertEquals(2, AppDriver.rows("select * from files where item_id=1001001 and task_id=0 and content_type='text/plain' and is_local=1").size());
        sync();
        // Done once the new note is on the hub and file 40003 has reached revision 2, which shows
        // the edit went up as a new revision.
        AppDriver.idleUntil("the uploads", () -> server.files.values().stream().anyMatch(f -> "Visit note".equals(f.description))
                && server.files.get(40003L).revision == 2);
        assertEquals("Door code changed.", new String(server.files.values().stream().filter(f -> "Visit note".equals(f.description)).findFirst().get().bytes));
        assertEquals("Mast on the south corner.", new String(server.files.get(40003L).bytes));
    }

    @Test
    public void recordingAudioAddsAnAttachmentToTheItem() throws Exception {
        open();
        shadowOf(screen()).clickMenuItem(R.id.action_record_audio);
        Intent start;
        // Other services may have been started by login and sync, so started services are drained
        // until the recorder's start intent appears.
        do start = shadowOf(AppDriver.app()).getNextStartedService();
        while (!start.getComponent().getClassName().equals(AudioCaptureService.class.getName()));
        // The service is built from the same intent the screen sent, so its foreground
        // notification is checked with the item id the screen supplied.
        ServiceController<AudioCaptureService> recorder = Robolectric.buildService(AudioCaptureService.class, start).create().startCommand(0, 1);
        Notification recording = shadowOf(recorder.get()).getLastForegroundNotification();
        Intent opens = shadowOf(recording.contentIntent).getSavedIntent();
        assertEquals(EditItemActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1001001L, opens.getLongExtra("item_id", 0));

        // The system lists the service as running; the microphone has recorded into the file.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        shadowOf((android.app.ActivityManager) AppDriver.app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        // The recorder's output path is read from its MediaRecorder field; 64 bytes are written so
        // the recording is not empty.
        File sound = new File(shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(recorder.get(), "recorder_m")).getOutputPath());
        try (FileOutputStream out = new FileOutputStream(sound)) {
            out.write(new byte[64]);
        }
        // The second menu click, with the service listed as running, stops the recorder;
        // destroying it then stores the recording as an attachment of the item.
        shadowOf(screen()).clickMenuItem(R.id.action_record_audio);
        assertEquals(AudioCaptureService.class.getName(), shadowOf(AppDriver.app()).getNextStoppedService().getComponent().getClassName());
        recorder.destroy();

        assertEquals(1, AppDriver.rows("select * from files where item_id=1001001 and task_id=0 and is_local=1 and filename='" + sound.getName() + "'").size());
    }

    /** Up from the tasks names the package, also after the screen is rebuilt (rotation). */
    @Test
    public void upKeepsThePackageAfterRecreation() {
        open();
        // Recreation rebuilds the activity in the same controller, so the up action is checked on
        // the new instance.
        screen.recreate();
        shadowOf(screen()).clickMenuItem(android.R.id.home);
        assertEquals(1001001L, shadowOf(screen()).getNextStartedActivity().getLongExtra("package_id", 0));
    }

    /** A sticky restart brings no intent, and an item gone from the database has no row: the recorder stops itself. */
    @Test
    public void recorderWithoutItsItemStopsItself() {
        ServiceController<AudioCaptureService> recorder = Robolectric.buildService(AudioCaptureService.class).create();
        // A null intent, as after a sticky restart, must not crash the recorder; the next command
        // names item 999, which has no row, and the service stops itself.
        recorder.get().onStartCommand(null, 0, 1);
        recorder.get().onStartCommand(new Intent().putExtra("item_id", 999L), 0, 2);
        assertTrue(shadowOf(recorder.get()).isStoppedBySelf());
        recorder.destroy();
    }

    /** The device's media store (SQLite, as there): images by id, with their file paths. */
    public static class Media extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database that lives as long as the
         * provider.
         */
        private final SQLiteDatabase images = SQLiteDatabase.create(null);

        @Override public boolean onCreate() {
            images.execSQL("create table images (_id integer primary key, _data text)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // A URI whose last segment is digits names one row: for example ".../media/5" queries
            // "_id = ?" with "5", ignoring the caller's where and args.
            boolean one = uri.getLastPathSegment().matches("\\d+");
            return images.query("images", columns, one ? "_id = ?" : where, one ? new String[] {uri.getLastPathSegment()} : args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The returned URI ends with the new row id, as a real media store would return it.
            return ContentUris.withAppendedId(uri, images.insert("images", null, values));
        }

        /**
         * Type, delete and update are never called by these tests; the provider answers them with
         * no effect.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    // ---------------------------------------------------------------- the user's hands

    /** Logs in from the launcher and opens the package's own tasks, as its "[ name ]" row does. */
    private void open() {
        // Logs in from the launcher, then opens the package's task screen with the same id passed
        // as both item and package.
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        screen = Robolectric.buildActivity(EditItemActivity.class, new Intent(AppDriver.app(), EditItemActivity.class)
                .putExtra("item_id", 1001001L).putExtra("package_id", 1001001L)).setup();
    }

    private EditItemActivity screen() {
        return screen.get();
    }

    private View card(int n) {
        // The cards are fragments whose ids are their positions, so card n is looked up with
        // findFragmentById(n).
        return screen().getFragmentManager().findFragmentById(n).getView();
    }

    private EditText text(int n) {
        return card(n).findViewById(R.id.inputFragmentEditText);
    }

    private String label(int n) {
        return ((TextView) card(n).findViewById(R.id.selectionTaskSelectionTextLabel)).getText().toString();
    }

    private String name(int n) {
        return ((TextView) card(n).findViewById(R.id.taskFragmentNameLabel)).getText().toString();
    }

    private ViewGroup thumbnails(int n) {
        return card(n).findViewById(R.id.thumbnailFragmentImagesLayout);
    }

    private void tap(int n) {
        // Each tap idles the looper so any dialog or activity it opens is there for the next step.
        card(n).findViewById(R.id.taskFragmentClickableContainer).performClick();
        idle();
    }

    private void menu(int n, int item) {
        // A long click opens the card's menu dialog; the chosen item is clicked once that dialog
        // has been shown.
        card(n).findViewById(R.id.taskFragmentClickableContainer).performLongClick();
        idle();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Taps the card's i-th thumbnail and picks an image action. */
    private void thumbnail(int n, int i, int action) {
        View thumb = thumbnails(n).getChildAt(i);
        (thumb instanceof ViewGroup ? ((ViewGroup) thumb).getChildAt(0) : thumb).performClick();
        idle();
        shadowOf(dialog()).clickOnItem(action);
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(BUTTON_POSITIVE);
    }

    private DialogFragment editor() {
        return (DialogFragment) screen().getFragmentManager().findFragmentByTag("editor");
    }

    private void note(String title, String message) {
        ((EditText) editor().getDialog().findViewById(R.id.note_title_box)).setText(title);
        ((EditText) editor().getDialog().findViewById(R.id.note_message_box)).setText(message);
        editor().getDialog().findViewById(R.id.save_button).performClick();
        idle();
    }

    private IntentForResult started() {
        return shadowOf(screen()).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult request, Intent data) {
        // Every delivered result is RESULT_OK; a null data intent stands for a camera or recorder
        // that wrote its file and returned nothing.
        shadowOf(screen()).receiveResult(request.intent, RESULT_OK, data);
        idle();
    }

    /** The camera app writes its photo to the file the chooser named and returns no data. */
    private void camera() throws Exception {
        IntentForResult chooser = started();
        // The photo is written under a fixed name in the app's folder before the chooser's result
        // is delivered.
        jpeg("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg");
        answer(chooser, null);
    }

    private static File jpeg(String name) throws Exception {
        // The file is created empty first, then overwritten with a 40x30 JPEG so it decodes as an
        // image.
        File photo = write(name, new byte[0]);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    private static File write(String name, byte[] bytes) throws Exception {
        File f = new CacheManager(AppDriver.app()).getFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    private boolean uploaded(long task) {
        // A task counts as uploaded once the hub lists a file for it with an id above 40003.
        return server.filesOf(task, 0).stream().anyMatch(f -> f.id > 40003);
    }

    /** Sync from the screen's menu; when it has finished, the screen is started again. */
    private void sync() {
        while (AppDriver.nextStartedFromApp() != null) ;
        shadowOf(screen()).clickMenuItem(R.id.menu_sync);
        // The sync ends with a restart; the controller is rebuilt from that intent, and every
        // later card lookup uses the new screen.
        screen = Robolectric.buildActivity(EditItemActivity.class, AppDriver.awaitRestart()).setup();
    }

    private static void idle() {
        // Runs all work queued on the main looper, such as dialogs, result handlers and
        // broadcasts, before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
