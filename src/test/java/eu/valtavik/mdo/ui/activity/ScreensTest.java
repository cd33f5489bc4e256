/*
 * Smoke-tests the app's screens after one login. It reads real row ids from the synced database
 * and builds each screen's launch intent from them. It then asserts that the content view got
 * children and, where asked, that the options menu gets at least one item. The image editor is
 * started last and on its own, because it needs a data Uri to a JPEG file that the test first
 * writes into the cache directory.
 */
package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;

/** Issue 5: after login and sync, every screen opens with its layout and its menu. */
@RunWith(MdoTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenOpensWithLayoutAndMenu() throws Exception {
        // Login must come first: every query below reads rows the sync wrote, and first() throws
        // on an empty result.
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        long site = first("SELECT arena_id FROM locations");
        long pkg = first("SELECT item_id FROM items WHERE type = 3");
        long item = first("SELECT item_id FROM tasks WHERE item_id IN (SELECT item_id FROM items WHERE type = 0)");
        long tr = first("SELECT item_id FROM items WHERE type = 1");
        long ticket = first("SELECT ticket_id FROM tickets");
        long quote = first("SELECT quote_id FROM quotes");
        long task = first("SELECT task_id FROM tasks");
        // An 8 x 8 bitmap compressed to JPEG at quality 90 gives the image editor a real,
        // decodable file; try-with-resources closes the stream before the editor reads it.
        File image = new File(AppDriver.app().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }

        open(DashboardActivity.class, true);
        open(LocationListActivity.class, true);
        open(LocationGridActivity.class, true);
        open(LocationMap.class, true);
        open(PackageListActivity.class, true);
        open(LocationDetailsActivity.class, true, "arena_id", site);
        // The second launch of the same screen adds package and parent ids, so it opens below the
        // site's top level.
        open(LocationDetailsActivity.class, true, "arena_id", site, "package_id", pkg, "parent_item_id", pkg);
        open(EditItemActivity.class, true, "item_id", item, "package_id", pkg);
        open(TrActivity.class, true, "item_id", tr, "package_id", pkg);
        open(TicketListActivity.class, true);
        open(TicketCreatorActivity.class, true, "arenaId", site);
        open(TicketEditorActivity.class, true, "ticketId", ticket);
        open(QuoteListActivity.class, true, "package_id", pkg);
        // false skips the menu check for this screen; only its layout is asserted.
        open(QuoteEditorActivity.class, false, "quoteId", quote, "package_id", pkg);
        open(SignatureCaptureActivity.class, true, "task_id", task);
        open(SiteSearchActivity.class, true);
        // A Boolean value takes the other branch in open(), which stores it as a boolean extra.
        open(LocationPickerV2.class, true, "multiselect", false);
        // Started directly because open() can set neither a data Uri nor a String extra; its menu
        // is not checked.
        Intent edit = new Intent(AppDriver.app(), EditImageActivity.class).setData(Uri.fromFile(image))
                .putExtra("imagePath", new File(AppDriver.app().getCacheDir(), "out.jpg").getPath());
        assertTrue(hasLayout(AppDriver.start(EditImageActivity.class, edit)));
    }

    /**
     * Extras come as name/value pairs: even indexes hold String names, odd indexes Long or Boolean
     * values. Any other value type fails the Boolean cast, and an odd count throws
     * ArrayIndexOutOfBoundsException. The (long) unboxing makes putExtra store a long, read back
     * with getLongExtra.
     */
    private static void open(Class<? extends Activity> screen, boolean menu, Object... extras) {
        Intent intent = new Intent(AppDriver.app(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            if (v instanceof Long) intent.putExtra((String) extras[i], (long) (Long) v);
            else intent.putExtra((String) extras[i], (Boolean) v);
        }
        Activity activity = AppDriver.start(screen, intent);
        assertTrue(screen.getSimpleName() + " layout", hasLayout(activity));
        if (menu) {
            // RoboMenu takes the place of the menu the framework would pass, so size() counts the
            // items the screen inflates.
            RoboMenu options = new RoboMenu(activity);
            activity.onCreateOptionsMenu(options);
            assertTrue(screen.getSimpleName() + " menu", options.size() > 0);
        }
    }

    private static boolean hasLayout(Activity activity) {
        // android.R.id.content is the frame setContentView fills, so zero children means the
        // screen set no layout.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0;
    }

    private static long first(String sql) {
        // Returns the first cell of the first row as a long; an empty result throws from get(0),
        // and a null or non-numeric cell throws NumberFormatException.
        return Long.parseLong(AppDriver.rows(sql).get(0)[0]);
    }
}
