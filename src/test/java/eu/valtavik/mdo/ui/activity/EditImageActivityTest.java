/*
 * Runs the image editor with native graphics so the saved JPEG holds real pixels that can be
 * checked. Before each test, setUp stores a logged-in worker, marks a sync as done and writes a
 * uniform 400x300 photo into the app's folder. The first test starts from a TR item's edit request
 * and goes through a filter, a brush stroke and a save. It then feeds the result back to the TR
 * screen and inspects the stored attachment. The second test shows that going back without saving
 * cancels and writes no output file.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Real pixels: the editing is checked on the saved image. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(MdoTestRunner.class)
public class EditImageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set anew in setUp before each test; both tests read the source photo from it.
     */
    private File original;

    /** A logged-in, synced worker and a 400x300 photo of one colour in the app's folder. */
    @Before
    public void setUp() throws Exception {
        // Credentials and a sync timestamp are stored first so that the activities under test open
        // as they would for a logged-in, synced user.
        new AuthenticationManager(context).saveCredentials("key", 7, "Worker", System.currentTimeMillis(), 1);
        new CacheManager(context).updateSyncTimestamp();
        original = new CacheManager(context).getFile("original.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // The colour (200, 100, 50) is chosen so its negative is easy to predict: (55, 155, 205).
        photo.eraseColor(Color.rgb(200, 100, 50));
        FileOutputStream out = new FileOutputStream(original);
        // JPEG is lossy even at quality 95, which is why the pixel checks below allow a tolerance.
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    @Test
    public void editedImageBecomesANewAttachmentOfTheTrItem() throws Exception {
        Item item = new Item();
        item.setItemId(555);
        item.type_m = Item.Type.TR;
        item.setState(0);
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context);
        // The item row has to exist before TrActivity opens it through the item_id extra 555.
        MdoDatabaseQueryHelper.writeItem(item, 7, dbHelper.getWritableDatabase(), 5, false);
        dbHelper.close();
        TrActivity tr = Robolectric.buildActivity(TrActivity.class,
                new Intent(context, TrActivity.class).putExtra("item_id", 555L)).setup().get();

        // Asking to edit the photo must start the editor for a result under the PhotoActivity
        // request code; the started intent is then reused to build the editor.
        tr.startFeather(Uri.fromFile(original), null);
        ShadowActivity.IntentForResult request = shadowOf(tr).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.ACTION_REQUEST_FEATHER, request.requestCode);

        // Negative filter, then a brush stroke across the middle, then save.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, request.intent)
                .setup().get();
        editor.onFilterSelected(PhotoFilter.NEGATIVE);
        View image = editor.findViewById(R.id.edit_image_view);
        // The stroke runs horizontally through the vertical centre, from 10% to 90% of the view
        // width, with a single timestamp for all three events.
        float y = image.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, image.getWidth() * 0.1f, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, image.getWidth() * 0.9f, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, image.getWidth() * 0.9f, y, 0));
        editor.findViewById(R.id.edit_image_save_button).performClick();

        ShadowActivity editorShadow = shadowOf(editor);
        assertEquals(Activity.RESULT_OK, editorShadow.getResultCode());
        Intent result = editorShadow.getResultIntent();
        // The editor's result intent carries no action; TrActivity gets the edited image from it
        // when the result is delivered.
        assertNull(result.getAction());
        // Delivering the result to TrActivity is the step that stores the edited image as the
        // item's attachment.
        shadowOf(tr).receiveResult(request.intent, Activity.RESULT_OK, result);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<Attachment> atts = MdoDatabaseQueryHelper.readLocalItemAttachments(555, db);
        dbHelper.close();
        // Exactly one attachment: the edited image is stored, the unedited source is not.
        assertEquals(1, atts.size());
        assertEquals("image/jpeg", atts.get(0).getContentType());
        Bitmap edited = BitmapFactory.decodeFile(atts.get(0).getFilePath() + "/" + atts.get(0).getFileName());
        // Pixel (10, 10) lies outside the stroke, so it shows only the negative filter:
        // 255-200=55, 255-100=155, 255-50=205, each within 10 to allow for JPEG loss.
        int corner = edited.getPixel(10, 10);
        assertEquals(55, Color.red(corner), 10);
        assertEquals(155, Color.green(corner), 10);
        assertEquals(205, Color.blue(corner), 10);
        // Pixel (200, 150) is the centre of the 400x300 image and lies on the stroke, so the
        // stroke's colour covers the negated background there; the tolerance of 30 absorbs the
        // JPEG loss.
        int stroke = edited.getPixel(200, 150);
        assertEquals(255, Color.red(stroke), 30);
        assertEquals(0, Color.green(stroke), 30);
    }

    @Test
    public void backWithoutSavingCancels() {
        // The output path is passed to the editor but never created by the test, so its absence
        // afterwards shows nothing was saved.
        File output = new CacheManager(context).getFile("output.jpg");
        Intent intent = new Intent(context, EditImageActivity.class)
                .setData(Uri.fromFile(original)).putExtra("imagePath", output.getAbsolutePath());
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();

        editor.onBackPressed();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertFalse(output.exists());
    }
}
