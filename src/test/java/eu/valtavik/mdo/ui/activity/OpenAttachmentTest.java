package eu.valtavik.mdo.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.R;
import eu.valtavik.mdo.ui.fragment.AttachmentTaskFragment;

import hub.HubData;
import hub.HubServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J24: opening an item's or a task's attachment downloads it if remote and views it through the FileProvider. */
@RunWith(MdoTestRunner.class)
public class OpenAttachmentTest {
    @Test
    public void opensRemoteAttachmentsInViewer() throws Exception {
        // DCIM under the external storage root, as on a device (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        HubServer hub = HubServer.ensureStarted();
        HubData.FileRec list = new HubData.FileRec();      // a second text file on the package
        list.id = 40009; list.item = 1001001; list.name = "checklist.txt"; list.description = "Checklist";
        list.contentType = "text/plain"; list.bytes = "1. Mast\n2. Door\n".getBytes(StandardCharsets.UTF_8); list.revision = 1;
        hub.files.put(list.id, list);
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        Intent open = new Intent(AppDriver.app(), EditItemActivity.class)   // as the package list opens it
                .putExtra("item_id", 1001001L).putExtra("package_id", 1001001L);
        EditItemActivity edit = AppDriver.start(EditItemActivity.class, open);
        AttachmentTaskFragment report = null;                                    // one: opened at once
        for (int id = 1; report == null; id++)
            if (edit.getFragmentManager().findFragmentById(id) instanceof AttachmentTaskFragment)
                report = (AttachmentTaskFragment) edit.getFragmentManager().findFragmentById(id);
        report.getView().findViewById(R.id.mimeButtonText).performClick();
        assertViewed(edit, "text/plain", hub.files.get(40002L).bytes);

        edit = AppDriver.start(EditItemActivity.class, open);                    // viewing recreated it
        edit.findViewById(666).findViewById(R.id.mimeButtonText).performClick(); // two: a choice
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checklist", choice.getListView().getAdapter().getItem(1).toString());
        shadowOf(choice).clickOnItem(1);
        assertViewed(edit, "text/plain", list.bytes);

        edit = AppDriver.start(EditItemActivity.class, open);                    // now local: no download
        edit.findViewById(666).findViewById(R.id.mimeButtonText).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNotNull(shadowOf(edit).getNextStartedActivity());
    }

    /** A file that no installed app can view: the screen says so instead of crashing. */
    @Test
    public void aFileNoAppCanViewIsReported() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        AppDriver.login("matti", "kesa2024", "Demo Networks");
        EditItemActivity edit = AppDriver.start(EditItemActivity.class, new Intent(AppDriver.app(), EditItemActivity.class)
                .putExtra("item_id", 1001001L).putExtra("package_id", 1001001L));
        shadowOf(AppDriver.app()).checkActivities(true);
        edit.findViewById(666).findViewById(R.id.mimeButtonText).performClick();
        AppDriver.idleUntil("the download", () -> ShadowToast.getLatestToast() != null);
        assertEquals(edit.getString(R.string.no_viewer), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the download, then checks the viewer's intent and reads the file through its URI. */
    static void assertViewed(EditItemActivity edit, String type, byte[] expected) throws Exception {
        Intent[] view = new Intent[1];
        AppDriver.idleUntil("viewer", () -> (view[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals(type, view[0].getType());
        assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view[0].getData();
        assertEquals("content", uri.getScheme());
        try (InputStream in = AppDriver.app().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(expected, in.readAllBytes());
        }
    }
}
