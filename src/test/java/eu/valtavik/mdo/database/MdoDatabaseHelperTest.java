/*
 * Rebuilds database files as older app versions left them and checks that opening them through the
 * app upgrades them to version 28 with their data kept. upgradeFrom writes raw tables and rows
 * with plain SQLiteDatabase under the app's database name, stamps the old version, closes the
 * file, and only then queries through AppDriver. The column-list constants are shared between
 * tests: ITEMS21 extends ITEMS17, and TASKS takes the task name and description columns that
 * differ by version through String.format.
 */
package eu.valtavik.mdo.database;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import eu.valtavik.mdo.AppDriver;
import eu.valtavik.mdo.MdoTestRunner;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/** An app update opens a database stored at an older version: onUpgrade brings it to the current one. */
@RunWith(MdoTestRunner.class)
public class MdoDatabaseHelperTest {
    static final String ITEMS17 = "item_id, parent_item_id, item_name, item_description, planned_start, planned_end, "
            + "real_start, real_end, planned_qty, real_qty, unit, copyable, comment, arena_id, user_id, copy_of_id, copy_time";
    /**
     * ITEMS17 plus type, status, cancellation_reason and order_number.
     */
    static final String ITEMS21 = ITEMS17 + ", type, status, cancellation_reason, order_number";
    static final String FILES12 = "file_id, task_id, item_id, filename, file_description, content_type, timestamp, "
            + "length, remote_id, filepath, is_local, is_remote";
    /**
     * %s is filled with the name and description columns of the version under test.
     */
    static final String TASKS = "task_id, item_id, last_modified, %s, required, completed_on, completed_by, "
            + "task_comment, state, edited, type, select_multiple, response, copy_of_id";
    static final String TICKETS16 = "ticket_id, creator_id, assignee_id, assignee_group_id, created, modified, deadline, "
            + "title, content, item_id, status, priority, arena_id, start_time, startdateRequirement, new";

    /** Stores the database at version with the given statements run, then reads query through the app's helper. */
    static List<String[]> upgradeFrom(int version, String query, String... sql) {
        // The same file name the helper opens; the parent directory may not exist yet in a fresh
        // sandbox, hence mkdirs.
        File file = AppDriver.app().getDatabasePath("mdo_database");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String s : sql) old.execSQL(s);
        // Sets the file's user_version, which the helper compares with its own to decide which
        // upgrade steps to run.
        old.setVersion(version);
        // Closed before the helper opens the same file, so only one connection writes to it.
        old.close();
        List<String[]> rows = AppDriver.rows(query);
        // Checked after the query, so the upgrade has already run by the time the version is read.
        assertEquals(28, (int) AppDriver.db(SQLiteDatabase::getVersion));
        return rows;
    }

    @Test
    public void upgradeFromVersion2KeepsTaskNames() {
        // At version 2 a task has only task_description; the upgrade must carry that text into
        // task_name.
        List<String[]> tasks = upgradeFrom(2, "SELECT task_name FROM tasks",
                "CREATE TABLE tasks (" + String.format(TASKS, "task_description") + ")",
                "CREATE TABLE files (" + FILES12 + ")",
                "CREATE TABLE items (" + ITEMS17 + ")",
                "INSERT INTO tasks (task_id, item_id, task_description) VALUES (5, 7, 'Check the mast')",
                "INSERT INTO items (item_id, item_name) VALUES (7, 'Mast')");
        assertEquals("Check the mast", tasks.get(0)[0]);
    }

    @Test
    public void upgradeFromVersion9KeepsTaskNamesAndDescriptions() {
        // Both text columns and order_number must survive the upgrade unchanged.
        List<String[]> tasks = upgradeFrom(9, "SELECT task_name, task_description, order_number FROM tasks",
                "CREATE TABLE tasks (" + String.format(TASKS, "task_name, task_description") + ", order_number)",
                "CREATE TABLE files (" + FILES12 + ")",
                "CREATE TABLE items (" + ITEMS21 + ")",
                "INSERT INTO tasks (task_id, item_id, task_name, task_description, order_number) "
                        + "VALUES (5, 7, 'Cable length', 'In metres', 2)");
        assertEquals("Cable length/In metres/2", String.join("/", tasks.get(0)));
    }

    @Test
    public void upgradeFromVersion21KeepsTickets() {
        // The version-21 items table also has created and new columns; the ticket row must survive
        // the upgrade.
        List<String[]> tickets = upgradeFrom(21, "SELECT title FROM tickets",
                "CREATE TABLE items (" + ITEMS21 + ", created, new)",
                "CREATE TABLE tickets (" + TICKETS16 + ")",
                "INSERT INTO tickets (ticket_id, title) VALUES (501, 'Door alarm')");
        assertEquals("Door alarm", tickets.get(0)[0]);
    }
}
