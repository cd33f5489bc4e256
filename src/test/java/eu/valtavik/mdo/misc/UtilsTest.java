/*
 * Checks Utils' time and note-attachment helpers under Robolectric. Server time strings in Finnish
 * local time become Unix seconds, and those seconds format back to UTC ISO-8601 and to a localized
 * display string, with zero meaning no time. The note test logs a worker in through
 * AuthenticationManager, writes a note attachment, then reads back both its database row and its
 * cache file before rewriting the text.
 */
package eu.valtavik.mdo.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MdoTestRunner.class)
public class UtilsTest {

    /**
     * The Robolectric application context, shared by Utils, CacheManager and the database helper
     * so they all see one database and one cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverTimesConvertToUnixSecondsAndBack() {
        // Helsinki is UTC+2 in winter and UTC+3 in summer.
        long winter = Utils.finnishTimeStringToUnixTime("2024-01-15 12:00:00");
        // Worked numbers: 12:00 in winter at UTC+2 is 10:00Z, which is 1705312800; 12:30:15 in
        // summer at UTC+3 is 09:30:15Z, which is 1719826215.
        long summer = Utils.finnishTimeStringToUnixTime("2024-07-01 12:30:15");
        assertEquals(1705312800L, winter);
        assertEquals(1719826215L, summer);
        assertEquals("2024-01-15T10:00:00Z", Utils.unixTimeToIso8601String(winter));
        assertEquals("2024-07-01T09:30:15Z", Utils.unixTimeToIso8601String(summer));

        String shown = Utils.unixTimeToLocalizedString(context, winter);
        // The localized text depends on the device locale, so it is only checked to be non-empty
        // and to differ between two different instants.
        assertFalse(shown.isEmpty());
        assertNotEquals(shown, Utils.unixTimeToLocalizedString(context, summer));
    }

    @Test
    public void noTimeIsShownAsEmptyString() {
        // Zero is the no-time value: an empty server string gives 0, and 0 formats as "".
        assertEquals(0L, Utils.finnishTimeStringToUnixTime(""));
        assertEquals("", Utils.unixTimeToLocalizedString(context, 0));
        // Unparsable input must also end as an empty display string, whatever value the parser
        // returns for it.
        assertEquals("", Utils.unixTimeToLocalizedString(context,
                Utils.finnishTimeStringToUnixTime("not a date")));
    }

    @Test
    public void newNoteIsATextAttachmentWhoseFileHoldsTheText() throws Exception {
        AuthenticationManager auth = new AuthenticationManager(context);
        // Worker id 7 saved here is the same id the attachment is read back by, so the two numbers
        // must match.
        auth.saveCredentials("key", 7, "Worker", System.currentTimeMillis(), 1);
        Item item = new Item();
        item.setItemId(42);
        File file = new CacheManager(context).getFile("note.txt");

        Attachment note = Utils.writeNewNoteToFile(context, item, file, "Title", "First line\nSecond");

        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // fileId_m was assigned when writeNewNoteToFile stored the row.
        Attachment stored = MdoDatabaseQueryHelper.readAttachment(7, note.fileId_m, db);
        dbHelper.close();
        assertEquals(42, stored.itemId_m);
        assertEquals("text/plain", stored.getContentType());
        assertEquals("Title", stored.getDescription());
        assertEquals(true, stored.isLocal());
        // The file is found by the name stored in the row, not by the File passed in, so this
        // proves the row points at the file that was written.
        File storedFile = new CacheManager(context).getFile(stored.getFileName());
        assertEquals("First line\nSecond", Utils.readTextFromFile(storedFile));

        Utils.writeTextAttachmentToFile(context, item, stored, "Changed");
        assertEquals("Changed", Utils.readTextFromFile(storedFile));
        // The rewrite also updates length_m to the file's new size.
        assertEquals(storedFile.length(), stored.length_m);
    }
}
