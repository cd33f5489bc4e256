/*
 * Checks which name a custom status gives for a locale after the full path a hub reply takes. The
 * JSON is parsed by CustomStatusResponse, each status is written to the database under id 7, and
 * the list is read back by the same id. The test picks statuses by index, so it relies on them
 * coming back in the order they were sent.
 */
package eu.valtavik.mdo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.JsonReader;

import eu.valtavik.mdo.MdoTestRunner;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MdoTestRunner.class)
public class CustomStatusTest {

    /** Statuses as the hub sends them, stored and read back as the sync and the screens do. */
    private List<CustomStatus> storeAndRead(String statusesJson) throws Exception {
        // The array is wrapped in an object and the reader is moved inside it, since
        // CustomStatusResponse is handed a reader already positioned within the object.
        JsonReader reader = new JsonReader(new StringReader("{\"id\":1,\"statuses\":" + statusesJson + "}"));
        reader.beginObject();
        CustomStatusResponse response = new CustomStatusResponse(reader);
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (CustomStatus status : response.getCustomStatuses())
            MdoDatabaseQueryHelper.writeCustomStatus(status, db, 7, 1);
        List<CustomStatus> stored = MdoDatabaseQueryHelper.readCustomStatusList(db, 7);
        dbHelper.close();
        return stored;
    }

    @Test
    public void nameIsInTheDisplayLanguageElseEnglishElseFinnish() throws Exception {
        List<CustomStatus> statuses = storeAndRead("["
                + "{\"id\":101,\"order\":1,\"flags\":2,\"names\":{\"fi\":\"Valmis\",\"en\":\"Done\"}},"
                + "{\"id\":102,\"order\":2,\"flags\":1,\"names\":{\"fi\":\"Odottaa\"}},"
                + "{\"id\":103,\"order\":3,\"flags\":3,\"names\":{}}]");
        CustomStatus both = statuses.get(0);
        CustomStatus finnishOnly = statuses.get(1);

        // Worked cases: a Finnish locale takes fi; UK English takes en; German has no entry and
        // falls back to en; US with only fi present falls back to fi.
        assertEquals("Valmis", both.getStringForLocale(new Locale("fi", "FI")));
        assertEquals("Done", both.getStringForLocale(Locale.UK));
        assertEquals("Done", both.getStringForLocale(Locale.GERMANY));
        assertEquals("Odottaa", finnishOnly.getStringForLocale(Locale.US));
        // No name at all: PackageDetailsFragment then shows status_deleted.
        assertTrue(TextUtils.isEmpty(statuses.get(2).getStringForLocale(Locale.US)));
    }
}
