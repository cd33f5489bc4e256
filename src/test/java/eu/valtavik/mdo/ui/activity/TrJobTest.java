/*
 * Exercises the tally screen for item 20003: plus and minus add ok and not-ok marks per row, a
 * long press takes one back, and the counts, score and action bar title follow. Photos come
 * through the camera chooser with a caption dialog and can be edited or removed from their
 * thumbnail. Pressing back asks whether the session is finished: no keeps the counts but queues
 * nothing, while yes sets the item's status and queues it for sync. The helpers read the score
 * line, find a button in a row and answer the latest alert.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.CacheManager;

import hub.HubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21: the TR tally of the seed's "Safety tally" (Harness "2;0", Ladder no marks). */
@RunWith(MdoTestRunner.class)
public class TrJobTest {
    private final HubServer hub = HubServer.ensureStarted();

    private static String score(TrActivity tr) {
        // Joins the ok count, the total, the score label (which starts with " = ") and the action
        // bar title, e.g. 3, 5, " = 60 %" and "60 %" give "3/5 = 60 % 60 %".
        return ((TextView) tr.findViewById(R.id.tr_ok_count)).getText() + "/"
                + ((TextView) tr.findViewById(R.id.tr_total_count)).getText()
                + ((TextView) tr.findViewById(R.id.tr_score)).getText() + " " + tr.getActionBar().getTitle();
    }

    private static View button(TrActivity tr, int row, int id) {
        // The row is an index among tr_container's children, and the id is looked up only inside
        // that row.
        return ((ViewGroup) tr.findViewById(R.id.tr_container)).getChildAt(row).findViewById(id);
    }

    private static AlertDialog answer(int button) {
        // Presses a button of the newest alert, lets posted work run, and returns the dialog so
        // the caller can check it afterwards.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void tallyWithPhotosThenFinishTheSession() throws Exception {
        // Three-line descriptions on both tasks give the collapse icons some text to expand.
        hub.tasks.get(30030L).description = hub.tasks.get(30031L).description = "1\n2\n3";
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Reaches the tally as a user would, through package, site and then the "Safety tally"
        // row; open is kept to start the screen again later.
        PackageListActivity list = AppDriver.start(PackageListActivity.class, new Intent(AppDriver.app(), PackageListActivity.class));
        AppDriver.rowWith(AppDriver.shownList(list, R.id.package_list_fragment), "Annual inspection 2024").performClick();
        LocationDetailsActivity details = AppDriver.start(LocationDetailsActivity.class, shadowOf(list).getNextStartedActivity());
        AppDriver.rowWith(AppDriver.shownList(details, R.id.list_container), "Safety tally").performClick();
        Intent open = AppDriver.nextStartedFromApp();
        TrActivity tr = AppDriver.start(TrActivity.class, open);
        View screen = tr.getWindow().getDecorView();
        // A fixed 480 by 1600 layout gives the rows real sizes before their icons are clicked.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 1600);
        button(tr, 0, R.id.taskFragmentCollapseIconContainer).performClick();
        button(tr, 1, R.id.taskFragmentCollapseIconContainer).performClick();                // each row expands on its own
        for (int row = 0; row < 2; row++)
            assertEquals(Integer.MAX_VALUE, ((TextView) button(tr, row, R.id.taskFragmentDescriptionLabel)).getMaxLines());

        // Row 1 starts with no marks: one plus and two minus, with row 0's 2 ok, give 3 ok out of
        // 5, 60 %.
        button(tr, 1, R.id.tr_plus_button).performClick();
        button(tr, 1, R.id.tr_minus_button).performClick();
        button(tr, 1, R.id.tr_minus_button).performClick();
        assertEquals("3/5 = 60 % 60 %", score(tr));
        // A long press on minus takes back one not-ok mark: 3 out of 4, 75 %.
        button(tr, 1, R.id.tr_minus_button).performLongClick();
        assertEquals("3/4 = 75 % 75 %", score(tr));
        assertEquals("1", ((TextView) button(tr, 1, R.id.tr_nok_count_label)).getText());

        takePhoto(tr);
        AppDriver.views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Harness");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The caption typed in the dialog is stored as the file's description.
        String[] photo = AppDriver.rows("SELECT filename, filepath, file_description FROM files WHERE item_id = 20003").get(0);
        assertEquals("Harness", photo[2]);
        ViewGroup thumbnails = tr.findViewById(R.id.thumbnailFragmentImagesLayout);
        thumbnails.getChildAt(0).performClick();
        // Thumbnail menu item 3 edits, passing the stored file's path as the intent data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);                  // Edit
        Intent edit = shadowOf(tr).getNextStartedActivityForResult().intent;
        assertEquals(new File(photo[1], photo[0]).getPath(), edit.getData().getPath());
        thumbnails.getChildAt(0).performClick();
        // Item 2 removes after a confirmation, and the thumbnail, the files row and the file on
        // disk all go.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);                  // Remove
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, thumbnails.getChildCount());
        assertTrue(AppDriver.rows("SELECT * FROM files WHERE item_id = 20003").isEmpty());
        assertTrue(!new File(photo[1], photo[0]).exists());

        tr.onBackPressed();
        // The dialog answered no is the session prompt; the screen finishes with nothing queued.
        assertEquals(tr.getString(R.string.session_finished_prompt), shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getTitle());
        assertTrue(tr.isFinishing());
        assertTrue(AppDriver.rows("SELECT * FROM sync_queue").isEmpty());

        tr = AppDriver.start(TrActivity.class, open);
        // Reopened with the same intent, the screen reads back the counts from before.
        assertTrue(score(tr).startsWith("3/4 = 75 %"));
        tr.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tr.isFinishing());
        assertEquals("4", AppDriver.rows("SELECT status FROM items WHERE item_id = 20003").get(0)[0]);
        // Yes sets the item status to 4 and queues, in order, two rows for the item with
        // operations 1 and 8, then one row with operation 1 for each task; IFNULL turns null ids
        // into 0.
        assertArrayEquals(new String[] {"0", "20003", "1", "0", "20003", "8", "30030", "0", "1", "30031", "0", "1"},
                AppDriver.rows("SELECT IFNULL(task_id, 0), IFNULL(item_id, 0), operation FROM sync_queue ORDER BY sync_queue_id")
                        .stream().flatMap(Arrays::stream).toArray());

        shadowOf(details).clickMenuItem(R.id.menu_sync);
        // Sync from the site screen, which finishes at the end; the wait relies on that.
        AppDriver.idleUntil("sync", details::isFinishing);
        assertEquals(4, hub.items.get(20003L).status);
        // Row 1's marks are sent as ok;not-ok, here 1;1.
        assertEquals("1;1", hub.tasks.get(30031L).response);
    }

    /** A caption dismissed with back is not stored when the screen saves its state. */
    @Test
    public void aCaptionDismissedWithBackIsNotStored() throws Exception {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        // Opens the tally directly for item 20003 through a controller, so that its state can be
        // saved.
        ActivityController<TrActivity> screen = Robolectric.buildActivity(TrActivity.class, new Intent(AppDriver.app(), TrActivity.class).putExtra("item_id", 20003L)).setup();
        takePhoto(screen.get());
        AppDriver.views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(0).setText("Harness");
        // Back dismisses the caption dialog without its positive button.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving state must not write the typed caption into the files row.
        screen.pause().saveInstanceState(new Bundle()).stop();
        assertEquals("", AppDriver.rows("SELECT file_description FROM files WHERE item_id = 20003").get(0)[0]);
    }

    /** The camera kept no photo, neither in the chooser's file nor in the (empty) media store: nothing is added. */
    @Test
    public void aCameraThatKeptNoPhotoAddsNothing() {
        // Registers EditItemJobTest.Media under the "media" authority, so the media store lookup
        // finds a provider with nothing in it.
        Robolectric.setupContentProvider(EditItemJobTest.Media.class, "media");
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        TrActivity tr = AppDriver.start(TrActivity.class, new Intent(AppDriver.app(), TrActivity.class).putExtra("item_id", 20003L));
        shadowOf(tr).clickMenuItem(R.id.menu_camera);
        // RESULT_OK without writing the chooser's file, so neither source holds a photo.
        shadowOf(tr).receiveResult(shadowOf(tr).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(AppDriver.rows("SELECT * FROM files WHERE item_id = 20003").isEmpty());
    }

    /** The camera writes its photo to the file the chooser named; the gallery lists shared storage. */
    private static void takePhoto(TrActivity tr) throws Exception {
        shadowOf(tr).clickMenuItem(R.id.menu_camera);
        Intent chooser = shadowOf(tr).getNextStartedActivityForResult().intent;
        // The chooser wraps a gallery intent on external images.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        // An 8 by 8 JPEG is written to the cache file the chooser named, then the result is
        // delivered with no data.
        File camera = new CacheManager(AppDriver.app()).getFile("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg");
        try (FileOutputStream out = new FileOutputStream(camera)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(tr).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** The score is ok marks over all marks, rounded half up, from the stored counts on; no marks shows "--". */
    @Test
    public void scoreIsTheRoundedShareOfOkMarks() {
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        TrActivity tr = AppDriver.start(TrActivity.class, new Intent(AppDriver.app(), TrActivity.class).putExtra("item_id", 20003L));
        // Row 0 starts at 2 ok, so the stored counts give 2/2 and 100 %; only the first 11
        // characters are compared, which leaves out the title.
        assertEquals("2/2 = 100 %", score(tr).substring(0, 11));
        button(tr, 0, R.id.tr_minus_button).performClick();
        // 2 out of 3 is 66.7 %, rounded half up to 67.
        assertEquals("2/3 = 67 % 67 %", score(tr));
        button(tr, 1, R.id.tr_plus_button).performLongClick();                 // nothing to undo
        assertEquals("2/3 = 67 % 67 %", score(tr));
        // Two long presses on plus and one on minus empty row 0, so no marks remain and every
        // figure shows "--".
        button(tr, 0, R.id.tr_plus_button).performLongClick();
        button(tr, 0, R.id.tr_plus_button).performLongClick();
        button(tr, 0, R.id.tr_minus_button).performLongClick();
        assertEquals("--/-- = -- % -- %", score(tr));
        button(tr, 1, R.id.tr_plus_button).performClick();
        for (int i = 0; i < 7; i++) button(tr, 0, R.id.tr_minus_button).performClick();
        // 1 ok and 7 not ok: 1/8 is 12.5 %, rounded half up to 13.
        assertEquals("1/8 = 13 % 13 %", score(tr));
    }
}
