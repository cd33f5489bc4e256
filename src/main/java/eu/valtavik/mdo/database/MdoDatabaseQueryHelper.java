/*
 * Stores and loads the app's locations, items, tasks, selection options, file attachments,
 * tickets, bookmarks, quotes, custom statuses, cancellation reasons and sync-queue rows in a local
 * SQLite database, using static methods that all work on the SQLiteDatabase the caller passes in.
 * Reads build SQL text, run rawQuery and hand each cursor row to a private inflate method that
 * reads columns by position, so the column order of each query and its inflate method must stay in
 * step. Writes fill ContentValues and call insertWithOnConflict, and they cascade: a location
 * writes its items, an item writes its tasks, sub-items and attachments, and a task writes its
 * attachments and options, each inside its own transaction nested in the caller's. Copying an item
 * first stores the copy under negative temporary ids taken from readMinValue. Once the server has
 * assigned real ids, updateCopiedIds moves items, tasks, sync-queue rows and bookmarks from the
 * temporary ids to the real ones.
 */
package eu.valtavik.mdo.database;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Bookmark;
import eu.valtavik.mdo.data.CancellationReason;
import eu.valtavik.mdo.data.CustomStatus;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.Option;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.data.TicketLocation;
import eu.valtavik.mdo.data.task.AnalyzerTask;
import eu.valtavik.mdo.data.task.AttachmentTask;
import eu.valtavik.mdo.data.task.BooleanTask;
import eu.valtavik.mdo.data.task.DateTask;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.LocationTask;
import eu.valtavik.mdo.data.task.PictureTask;
import eu.valtavik.mdo.data.task.QrCodeTask;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.data.task.SignatureTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.data.task.TrTask;
import eu.valtavik.mdo.data.task.VideoTask;
import eu.valtavik.mdo.misc.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, so the caller owns opening, closing and
 * threading of the database connection passed to each method.
 */
public class MdoDatabaseQueryHelper {
    /**
     * Column order that inflateTaskFromCursor reads by index: 0 task_id, 1 item_id, 2
     * last_modified, 8 task_comment, 9 state, 11 type, 12 select_multiple, 13 response, 14
     * copy_of_id, 15 order_number, 16 input_type. readTask, readCopiedTask and readCopiesOfTask
     * use SELECT * with the same inflater, so they parse correctly only while the tasks table's
     * own column order matches this list.
     */
    private static final String TASK_COLUMNS = "tasks.task_id,tasks.item_id,tasks.last_modified,"
            + "tasks.task_name,tasks.task_description,tasks.required,"
            + "tasks.completed_on,tasks.completed_by,tasks.task_comment,"
            + "tasks.state,tasks.edited,tasks.type,tasks.select_multiple,"
            + "tasks.response,tasks.copy_of_id,tasks.order_number,"
            + "tasks.input_type";
    /**
     * Column order that inflateAttachmentFromCursor reads by index, from task_id at 0 to revision
     * at 12. Every column carries the files. prefix so the list stays unambiguous in joins with
     * items and tasks, which also have item_id and task_id columns.
     */
    private static final String ATTACHMENT_COLUMNS = "files.task_id,files.item_id,files.filename,"
            + "files.filepath,files.file_description,files.content_type,"
            + "files.timestamp,files.length,files.remote_id,files.is_local,"
            + "files.is_remote,files.file_id,files.revision";

    /**
     * Returns the user's locations with the nearest next_deadline first, or an empty list.
     * inflateLocationsFromCursor closes the cursor, and the returned locations carry no items.
     */
    public static List<Location> readLocations(final long userId,
                                               final SQLiteDatabase db) {
        // The numeric user id is concatenated into the SQL, so no quoting is needed for it.
        String query = "SELECT * from locations WHERE user_id=" + userId
                + " ORDER BY next_deadline;";
        Cursor result = db.rawQuery(query, null);

        return inflateLocationsFromCursor(result);
    }

    /**
     * Builds a comma list of the user's arena ids with a trailing comma: ids 12 and 40 give
     * "12,40,", and no rows give an empty string. Callers must split or trim with that trailing
     * comma in mind.
     */
    public static String readLocationIds(final long userId,
                                         final SQLiteDatabase db) {
        String query = "SELECT arena_id FROM locations WHERE user_id="
                + userId + ";";
        Cursor result = db.rawQuery(query, null);
        String s = "";

        // The cursor is closed on both branches before the string is returned.
        if (result.moveToFirst()) {
            StringBuilder ids = new StringBuilder();

            while (!result.isAfterLast()) {
                ids.append(Long.toString(result.getLong(0), 10));
                ids.append(',');
                result.moveToNext();
            }

            result.close();
            s = ids.toString();
        } else
            result.close();

        return s;
    }

    /**
     * Looks up one location by arena and user and returns null when no row matches. Its items are
     * not loaded.
     */
    public static Location readLocation(final long arenaId, final long userId,
                                        final SQLiteDatabase db) {
        Location l = null;
        String query = "SELECT * from locations WHERE arena_id=" + arenaId
                + " AND user_id=" + userId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            l = inflateLocationFromCursor(result);
        else
            result.close();

        return l;
    }

    /**
     * A location flagged deleted_m is removed together with its items instead of being written.
     * Otherwise its own row is always replaced, whatever onConflict is. onConflict is passed on
     * only to the item writes, which use deleteAttachments true so attachments the server no
     * longer lists are pruned.
     */
    public static void writeLocation(final Location l, final long userId,
                                     final SQLiteDatabase db, final int onConflict) {
        if (l.deleted_m)
            deleteLocation(l.arenaId_m, userId, db);
        else {
            ContentValues insertValues = new ContentValues();
            insertValues.put("arena_id", l.arenaId_m);
            insertValues.put("site_name", l.getSiteName());
            insertValues.put("site_code", l.getSiteCode());
            insertValues.put("address", l.getAddress());
            // A NaN coordinate means no coordinate. Leaving the key out makes the replaced row
            // take the column default, which inflateLocationFromCursor turns back into NaN when it
            // reads NULL.
            if (!Double.isNaN(l.latitude_m))
                insertValues.put("latitude", l.latitude_m);
            if (!Double.isNaN(l.longitude_m))
                insertValues.put("longitude", l.longitude_m);
            insertValues
                    .put("site_description", l.getSiteDescription());
            insertValues.put("target_description",
                    l.getTargetDescription());
            insertValues.put("open_items", l.openItems_m);
            insertValues.put("next_deadline", l.nextDeadline_m);
            insertValues.put("user_id", userId);

            // The location row and all of its item writes commit together. Each writeItem opens a
            // nested transaction, and Android rolls back the whole outer transaction if any nested
            // one ends without being marked successful.
            db.beginTransaction();

            db.insertWithOnConflict("locations", null, insertValues,
                    SQLiteDatabase.CONFLICT_REPLACE);

            for (Item i : l.getItems())
                writeItem(i, userId, db, onConflict, true);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes each item of the location through deleteItem, which also removes their tasks and
     * files, and then deletes the location row, all in one transaction. readLocationItems has no
     * parent filter, so nested items are reached too. deleteItem's own type filter leaves item
     * rows of type 4 in place, although their tasks and files are removed.
     */
    public static void deleteLocation(final long arenaId, final long userId,
                                      final SQLiteDatabase db) {
        db.beginTransaction();

        List<Item> items = readLocationItems(arenaId, userId, db);

        for (Item i : items)
            deleteItem(i.getItemId(), userId, db);

        db.delete("locations", "user_id=" + userId
                + " AND arena_id=" + arenaId, null);

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns every item row of the location for this user, of any type and status and at any
     * depth, ordered by order_number. Tasks and attachments are not loaded.
     */
    public static List<Item> readLocationItems(final long arenaId,
                                               final long userId, final SQLiteDatabase db) {
        String query = "SELECT * FROM items WHERE arena_id=" + arenaId
                + " AND user_id=" + userId + " ORDER BY order_number ASC;";

        Cursor result = db.rawQuery(query, null);
        List<Item> items = inflateItemsFromCursor(result);
        result.close();

        return items;
    }

    /**
     * Returns the direct children of parentId. Rows of type 4, which writeItem uses for TICKET,
     * and rows with status -1 are always left out. Rows with status 4 are also dropped when
     * showCompleted is false.
     */
    public static List<Item> readChildItems(final long parentId,
                                            final long arenaId, final long userId, final SQLiteDatabase db,
                                            boolean showCompleted) {
        String query = "SELECT * FROM items WHERE type!=4 AND parent_item_id="
                + parentId + " AND arena_id=" + arenaId + " AND user_id="
                + userId + " AND status != -1";

        if (!showCompleted)
            query += " AND status != 4";

        query += " ORDER BY order_number ASC;";
        Cursor result = db.rawQuery(query, null);
        List<Item> items = inflateItemsFromCursor(result);
        result.close();

        return items;
    }

    /**
     * Same as the five-argument form with showCompleted set to true.
     */
    public static List<Item> readChildItems(final long parentId,
                                            final long arenaId, final long userId, final SQLiteDatabase db) {
        return readChildItems(parentId, arenaId, userId, db, true);
    }

    /**
     * Same trailing-comma format as readLocationIds, for the location's items, leaving out
     * TICKET-type rows (type 4).
     */
    public static String readItemIds(final long arenaId, final long userId,
                                     final SQLiteDatabase db) {
        String query = "SELECT item_id FROM items WHERE type!=4 AND user_id="
                + userId + " AND arena_id=" + arenaId + ";";
        Cursor result = db.rawQuery(query, null);
        String s = "";

        if (result.moveToFirst()) {
            StringBuilder ids = new StringBuilder();

            while (!result.isAfterLast()) {
                ids.append(Long.toString(result.getLong(0), 10));
                ids.append(',');
                result.moveToNext();
            }

            result.close();
            s = ids.toString();
        } else
            result.close();

        return s;
    }

    /**
     * Returns one non-ticket item of this user with only its row fields filled, or null when there
     * is none. Callers such as copyItem load the tasks separately.
     */
    public static Item readItem(final long itemId, final long userId,
                                final SQLiteDatabase db) {
        Item i = null;
        String query = "SELECT * FROM items WHERE type!=4 AND item_id="
                + itemId + " AND user_id=" + userId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            i = inflateItemFromCursor(result);
        else
            result.close();

        return i;
    }

    /**
     * Writes the item row, then its tasks, its sub-items (recursively) and, except for TR items,
     * its attachments, all in one transaction. An item flagged deleted_m goes to deleteItem
     * instead. The item row itself always uses CONFLICT_REPLACE. onConflict applies to the tasks
     * and attachments beneath it.
     */
    public static void writeItem(final Item item, final long userId,
                                 final SQLiteDatabase db, final int onConflict,
                                 final boolean deleteAttachments) {
        if (item.deleted_m)
            deleteItem(item.getItemId(), userId, db);
        else {
            ContentValues insertValues = new ContentValues();
            insertValues.put("item_id", item.getItemId());
            insertValues.put("copy_of_id", item.copyOfId_m);
            // A copy gets the current time as copy_time, and readCopiedItem and readCopiedItems
            // sort on it. The stamp is renewed on every write of a copy, so rewriting copies, as
            // updateCopiedIds does, changes their order.
            if (item.copyOfId_m != -1)
                insertValues.put("copy_time",
                        System.currentTimeMillis());
            else
                insertValues.put("copy_time", -1);
            insertValues.put("parent_item_id", item.parentItemId_m);
            insertValues.put("item_name", item.getName());
            insertValues.put("item_description", item.getDescription());
            insertValues
                    .put("planned_start", item.plannedStartTime_m);
            insertValues.put("planned_end", item.plannedStopTime_m);
            insertValues.put("real_start", item.realStartTime_m);
            insertValues.put("real_end", item.realStopTime_m);
            insertValues.put("planned_qty", item.plannedQuantity_m);
            insertValues.put("real_qty", item.realQuantity_m);
            insertValues.put("unit", item.getUnit());

            if (item.copyable_m)
                insertValues.put("copyable", 1);
            else
                insertValues.put("copyable", 0);

            insertValues.put("comment", item.getComment());

            insertValues.put("arena_id", item.arenaId_m);
            insertValues.put("user_id", userId);

            // Item.Type maps to codes 1 to 5, and anything else maps to 0. inflateItemFromCursor
            // reverses this, turning 0 and unknown codes into DEFAULT. Several queries in this
            // class filter on type 4, the TICKET code.
            switch (item.type_m) {
                case TR:
                    insertValues.put("type", 1);
                    break;
                case DETAILS:
                    insertValues.put("type", 2);
                    break;
                case PACKAGE:
                    insertValues.put("type", 3);
                    break;
                case TICKET:
                    insertValues.put("type", 4);
                    break;
                case DYNAMIC:
                    insertValues.put("type", 5);
                    break;
                default:
                    insertValues.put("type", 0);
                    break;
            }

            if (item.isNew_m)
                insertValues.put("new", 1);
            else
                insertValues.put("new", 0);

            insertValues.put("status",
                    Stateful.toInt(item.getState()));
            insertValues.put("custom_status", item.getCustomState());
            insertValues.put("cancellation_reason",
                    item.cancellationCode_m);
            insertValues.put("order_number", item.orderNumber_m);
            insertValues.put("created", item.created_m);
            insertValues.put("parent_task_id", item.parentTaskId_m);
            insertValues
                    .put("for_values", item.getConditionsString());

            db.beginTransaction();

            // With REPLACE, SQLite deletes a conflicting row and inserts a new one. Any items
            // column not put above falls back to its default rather than keeping its old value.
            db.insertWithOnConflict("items", null, insertValues,
                    SQLiteDatabase.CONFLICT_REPLACE);

            List<Task> itemTasks = item.getTasks();

            if (itemTasks != null) {
                for (Task t : itemTasks) {
                    // A task id of -1 gets a fresh temporary id one below the smallest stored
                    // task_id, capped so that it is at most -3. For example, a minimum of -7 gives
                    // -8.
                    if (t.taskId_m == -1) // copied
                        writeCopiedTask(t, db);
                    else
                        writeTask(t, db, onConflict, deleteAttachments);
                }
            }

            List<Item> subItems = item.getSubItems();

            if (subItems != null) {
                for (Item i : subItems) {
                    // Each child is forced onto the parent's arena before it is written, so a
                    // whole subtree always lands under one location.
                    i.arenaId_m = item.arenaId_m;
                    writeItem(i, userId, db, onConflict, deleteAttachments);
                }
            }

            // Attachments of TR-type items are not touched at all: their files rows are neither
            // written nor pruned here.
            if (item.type_m != Item.Type.TR) {
                // Reconciles stored remote attachments with the incoming list. Each incoming
                // attachment is written with onConflict. If a stored row with the same remoteId_m
                // has a different revision, the attachment is written again with REPLACE, so a new
                // revision wins even under CONFLICT_IGNORE. Example: stored ids 5 (rev 1) and 6
                // (rev 1), incoming 5 (rev 2). Id 5 is replaced, and id 6 is left over as stale.
                if (deleteAttachments) {
                    List<Attachment> oldAtts = readRemoteItemAttachments(
                            item.getItemId(), db, true);
                    List<Attachment> newAtts = item.getAttachments();

                    for (Attachment newAtt : newAtts) {
                        writeAttachment(newAtt, db, onConflict);
                        for (Attachment oldAtt : oldAtts) {
                            if (newAtt.remoteId_m == oldAtt.remoteId_m) {
                                if (newAtt.revision_m != oldAtt.revision_m)
                                    writeAttachment(newAtt, db,
                                            SQLiteDatabase.CONFLICT_REPLACE);
                                // Removing from oldAtts inside the for-each is directly followed
                                // by break, so the iterator is never advanced after the change and
                                // no ConcurrentModificationException can occur.
                                oldAtts.remove(oldAtt);
                                break;
                            }
                        }
                    }

                    for (Attachment oldAtt : oldAtts) {
                        // A stale attachment that also exists locally is kept but marked not
                        // remote, so later upload queries that look for is_remote = 0 can find it.
                        // A remote-only stale attachment is deleted.
                        if (oldAtt.isLocal()) {
                            oldAtt.isRemote_m = false;
                            writeAttachment(oldAtt, db, onConflict);
                        } else {
                            // The filename column is filled from getUIFilename in writeAttachment,
                            // so that is the name matched here. Every files row with that name is
                            // removed.
                            deleteAttachment(oldAtt.getUIFilename(), db);
                        }
                    }
                } else {
                    // Without pruning, the item's attachments are only inserted or updated
                    // according to onConflict, and no stored row is removed.
                    for (Attachment a : item.getAttachments()) {
                        writeAttachment(a, db, onConflict);
                    }
                }
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deletes the item's tasks, then the files rows under its item_id, then the item row, in one
     * transaction. Child items are not deleted. The task filter skips tasks with ids below -1 and
     * tasks whose copyOfId_m is set. updateCopiedIds depends on this: after deleting a temporary
     * item, its copied tasks still sit under the temporary id for updateTaskIds to find.
     */
    public static void deleteItem(final long itemId, final long userId,
                                  final SQLiteDatabase db) {
        db.beginTransaction();

        List<Task> tasks = readItemTasks(itemId, db, true);

        for (Task t : tasks) {
            if (t.taskId_m >= -1 && t.copyOfId_m == -1)
                deleteTask(t.taskId_m, db);
        }

        deleteItemAttachments(itemId, db);

        // The type!=4 condition means a TICKET-type item row survives, although its tasks and
        // files were already removed above.
        int deleteCount = db.delete("items", "user_id=" + userId
                + " AND type!=4 AND item_id=" + itemId, null);

        if (deleteCount > 0)
            Log.d("MDO", "Deleted " + deleteCount + " Items.");

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads the item's tasks with the TASK_COLUMNS projection that inflateTaskFromCursor expects,
     * leaving out rows with state -1. No ORDER BY is given, so callers get SQLite's row order
     * rather than order_number order. Attachments are not loaded. Each selection task costs one
     * extra options query.
     */
    public static List<Task> readItemTasks(final long itemId,
                                           final SQLiteDatabase db, boolean readDeleted) {
        String query = "SELECT " + TASK_COLUMNS + " FROM tasks"
                + " WHERE tasks.item_id=" + itemId
                + " AND tasks.state != -1;";
        Cursor result = db.rawQuery(query, null);
        List<Task> tasks = inflateTasksFromCursor(result);
        result.close();

        // Read options for selection tasks
        for (Task t : tasks)
            if (t instanceof SelectionTask)
                ((SelectionTask) t).setOptions(readSelectionTaskOptions(
                        t.taskId_m, db));

        return tasks;
    }

    /**
     * SELECT * with the index-based inflater relies on the table's column order matching
     * TASK_COLUMNS. Unlike readItemTasks, it applies no state filter and loads no options. It
     * returns null when the id is absent.
     */
    public static Task readTask(final long taskId, final SQLiteDatabase db) {
        Task task = null;
        String query = "SELECT * FROM tasks WHERE task_id=" + taskId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            task = inflateTaskFromCursor(result);
        else
            result.close();

        return task;
    }

    /**
     * Writes the task without pruning attachments; see the four-argument form.
     */
    public static void writeTask(final Task t, final SQLiteDatabase db,
                                 final int onConflict) {
        writeTask(t, db, onConflict, false);
    }

    /**
     * Writes the task row, its attachments and, for selection tasks, its options in one
     * transaction. A task with id Long.MIN_VALUE is not written at all, and a task flagged
     * deleted_m is deleted through deleteTask.
     */
    public static void writeTask(final Task t, final SQLiteDatabase db,
                                 final int onConflict, final boolean deleteAttachments) {
        if (t.taskId_m != Long.MIN_VALUE) {
            if (t.deleted_m)
                deleteTask(t.taskId_m, db);
            else {
                ContentValues insertValues = new ContentValues();
                insertValues.put("task_id", t.taskId_m);
                insertValues.put("item_id", t.itemId_m);
                insertValues.put("last_modified", t.lastModified_m);
                insertValues.put("task_name", t.getName());
                insertValues.put("task_description", t.getDescription());
                insertValues.put("copy_of_id", t.copyOfId_m);
                insertValues.put("order_number", t.orderNum_m);

                // AnalyzerTask keeps its test type in the input_type column, and
                // inflateTaskFromCursor reads it back the same way.
                if (t instanceof AnalyzerTask)
                    insertValues.put("input_type",
                            ((AnalyzerTask) t).testType_m);
                else
                    insertValues.put("input_type", t.inputType_m);

                if (t.required_m)
                    insertValues.put("required", 1);
                else
                    insertValues.put("required", 0);

                insertValues.put("completed_on", t.completedOn_m);
                insertValues.put("completed_by", t.completedBy_m);
                insertValues.put("task_comment", t.getComment());
                insertValues.put("state",
                        Stateful.toInt(t.getState(0L, null)));

                if (t.edited_m)
                    insertValues.put("edited", 1);
                else
                    insertValues.put("edited", 0);

                // Type codes 0 to 11 follow Task.Type, and a dynamic SELECT task is stored as 12
                // so that inflateTaskFromCursor can restore the dynamic flag.
                switch (t.getType()) {
                    case PICTURE:
                        insertValues.put("type", 0);
                        break;
                    case SELECT:
                        if (((SelectionTask) t).isDynamic())
                            insertValues.put("type", 12);
                        else
                            insertValues.put("type", 1);
                        break;
                    case INPUT:
                        insertValues.put("type", 2);
                        break;
                    case MEASUREMENT:
                        insertValues.put("type", 3);
                        break;
                    case QR_CODE:
                        insertValues.put("type", 4);
                        break;
                    case DATE:
                        insertValues.put("type", 5);
                        break;
                    case LOCATION:
                        insertValues.put("type", 6);
                        break;
                    case TR:
                        insertValues.put("type", 7);
                        break;
                    case VIDEO:
                        insertValues.put("type", 8);
                        break;
                    case ATTACHMENT:
                        insertValues.put("type", 9);
                        break;
                    case BOOLEAN:
                        insertValues.put("type", 10);
                        break;
                    case SIGNATURE:
                        insertValues.put("type", 11);
                        break;
                }

                // Only selection, input and location tasks put a response or select_multiple
                // value. For the other types these keys are left out of the row, so a REPLACE
                // resets them to the column default.
                if (t instanceof SelectionTask) {
                    if (((SelectionTask) t).isMultiSelect())
                        insertValues.put("select_multiple", 1);
                    else
                        insertValues.put("select_multiple", 0);
                    insertValues.put("response",
                            ((SelectionTask) t).getResponseString());
                } else if (t instanceof InputTask) {
                    insertValues.put("response",
                            ((InputTask) t).getResponse());
                } else if (t instanceof LocationTask) {
                    if (((LocationTask) t).isMultiSelect())
                        insertValues.put("select_multiple", 1);
                    else
                        insertValues.put("select_multiple", 0);
                    insertValues.put("response",
                            ((LocationTask) t).toString());
                }

                db.beginTransaction();

                // Unlike the item row, the task row honours the caller's onConflict. With
                // CONFLICT_IGNORE an existing task row is kept unchanged, but its attachments and
                // options below are still written.
                db.insertWithOnConflict("tasks", null, insertValues,
                        onConflict);

                // Same reconciliation as in writeItem, over both the local and remote lists. The
                // differences are that a stale local attachment is rewritten with REPLACE, and a
                // remote-only one is deleted by getFileName rather than getUIFilename.
                if (deleteAttachments) {
                    List<Attachment> oldAtts = readRemoteTaskAttachments(
                            t.taskId_m, db, true);
                    List<Attachment> newAtts = t.getLocalAttachments();
                    newAtts.addAll(t.getRemoteAttachments());

                    for (Attachment newAtt : newAtts) {
                        writeAttachment(newAtt, db, onConflict);
                        for (Attachment oldAtt : oldAtts) {
                            if (newAtt.remoteId_m == oldAtt.remoteId_m) {
                                if (newAtt.revision_m != oldAtt.revision_m)
                                    writeAttachment(newAtt, db,
                                            SQLiteDatabase.CONFLICT_REPLACE);
                                oldAtts.remove(oldAtt);
                                break;
                            }
                        }
                    }

                    for (Attachment oldAtt : oldAtts) {
                        if (oldAtt.isLocal()) {
                            oldAtt.isRemote_m = false;
                            writeAttachment(oldAtt, db,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        } else
                            deleteAttachment(oldAtt.getFileName(), db);
                    }

                } else {
                    // Without pruning, the stored remote-only rows for this task are deleted
                    // first, and then the task's remote and local lists are written. Remote rows
                    // the task no longer carries therefore disappear, while local-only rows not in
                    // the lists stay.
                    List<Attachment> remoteAttachments = readRemoteTaskAttachments(
                            t.taskId_m, db, false);
                    for (Attachment del : remoteAttachments) {
                        deleteAttachment(del.getUIFilename(), db);
                    }

                    // Overwrite attachments (if there are any)
                    for (Attachment a : t.getRemoteAttachments()) {
                        writeAttachment(a, db, onConflict);
                    }

                    List<Attachment> localAttachments = t.getLocalAttachments();
                    for (Attachment a : localAttachments) {
                        writeAttachment(a, db, onConflict);
                    }
                }

                // Options go in with CONFLICT_IGNORE, so an option row that already exists keeps
                // its stored text, and stored options missing from the list are not removed.
                if (t instanceof SelectionTask) {
                    for (Option o : ((SelectionTask) t).getOptions())
                        writeOption(o, t.taskId_m, db);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Removes the task's files and options before the task row, in one transaction, so neither is
     * left without its task.
     */
    public static void deleteTask(final long id, final SQLiteDatabase db) {
        db.beginTransaction();

        deleteTaskAttachments(id, db);
        deleteSelectionTaskOptions(id, db);

        int deleteCount = db.delete("tasks", "task_id=" + id, null);

        if (deleteCount > 0)
            Log.d("MDO", "Deleted " + deleteCount + " Tasks.");

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the Task subclass chosen by the type code at index 11, then fills the shared fields
     * by position. The state is read before the switch because AnalyzerTask's setResponse needs to
     * know whether the task is COMPLETED. An unknown type code returns null, and
     * inflateTasksFromCursor then skips the row.
     */
    private static Task inflateTaskFromCursor(Cursor result) {
        int type = result.getInt(11);
        int multiInt = result.getInt(12);
        Stateful.State state = Stateful.intToState(result.getInt(9));
        Task t = null;

        switch (type) {
            case 0:
                t = new PictureTask();
                break;
            case 1:
                t = new SelectionTask();
                ((SelectionTask) t).setMultiselect(multiInt == 1);
                ((SelectionTask) t).setResponse(result.getString(13));
                ((SelectionTask) t).setDynamic(false);
                break;
            case 2:
                t = new InputTask();
                ((InputTask) t).setResponse(result.getString(13));
                break;
            case 3:
                t = new AnalyzerTask();
                ((AnalyzerTask) t).setResponse(result.getString(13),
                        state == Stateful.State.COMPLETED);
                ((AnalyzerTask) t).setComment(result.getString(8));
                break;
            case 4:
                t = new QrCodeTask();
                ((QrCodeTask) t).setResponse(result.getString(13));
                break;
            case 5:
                t = new DateTask();
                ((DateTask) t).setResponse(result.getString(13));
                break;
            case 6:
                t = new LocationTask();
                ((LocationTask) t).setLocations(result.getString(13));
                ((LocationTask) t).setMultiselect(multiInt == 1);
                break;
            case 7:
                t = new TrTask();
                ((TrTask) t).setResponse(result.getString(13));
                break;
            case 8:
                t = new VideoTask();
                break;
            case 9:
                t = new AttachmentTask();
                break;
            case 10:
                t = new BooleanTask();
                ((BooleanTask) t).setResponse(result.getString(13));
                break;
            case 11:
                t = new SignatureTask();
                break;
            case 12:
                t = new SelectionTask();
                ((SelectionTask) t).setMultiselect(multiInt == 1);
                ((SelectionTask) t).setResponse(result.getString(13));
                ((SelectionTask) t).setDynamic(true);
                break;
        }
        if (t != null) {
            t.state_m = state;
            t.taskId_m = result.getLong(0);
            t.itemId_m = result.getLong(1);
            t.lastModified_m = result.getLong(2);
            t.setName(result.getString(3));
            t.setDescription(result.getString(4));

            // Only 0 and 1 are mapped. Any other stored value leaves required_m at the Task
            // default, and edited_m below works the same way.
            int reqInt = result.getInt(5);

            if (reqInt == 0)
                t.required_m = false;
            else if (reqInt == 1)
                t.required_m = true;

            t.completedOn_m = result.getLong(6);
            t.completedBy_m = result.getLong(7);
            t.setComment(result.getString(8));

            int editedInt = result.getInt(10);

            if (editedInt == 0)
                t.edited_m = false;
            else if (editedInt == 1)
                t.edited_m = true;

            t.copyOfId_m = result.getLong(14);
            t.orderNum_m = result.getInt(15);

            if (t instanceof AnalyzerTask)
                ((AnalyzerTask) t).testType_m = result.getInt(16);
            else
                t.inputType_m = result.getInt(16);
        }
        // A multi-select response is stored as values joined by '|', and is split back here. For
        // example, "a|c" gives ["a", "c"]. Arrays.asList returns a fixed-size list, so responses_m
        // cannot be grown in place.
        if (t instanceof SelectionTask) {
            if (((SelectionTask) t).isMultiSelect()) {
                String[] responseTokens = ((SelectionTask) t)
                        .getResponseString().split("\\|");
                ((SelectionTask) t).responses_m = Arrays.asList(responseTokens);
            }
        }
        return t;
    }

    /**
     * Walks every row and drops those with an unknown type. The cursor is not closed here; each
     * caller closes it.
     */
    private static List<Task> inflateTasksFromCursor(Cursor result) {
        List<Task> tasks = new ArrayList<>();

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                Task t = inflateTaskFromCursor(result);
                if (t != null)
                    tasks.add(t);
                result.moveToNext();
            }
        }

        return tasks;
    }

    /**
     * Returns the options in option_id order, so they come back in the order they were first
     * stored. The result is empty when the task has none.
     */
    public static List<Option> readSelectionTaskOptions(final long taskId,
                                                        final SQLiteDatabase db) {
        String query = "SELECT value,option_description,option_id FROM options WHERE task_id="
                + taskId + " ORDER BY option_id;";
        Cursor result = db.rawQuery(query, null);
        List<Option> options = new ArrayList<>();

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                Option o = new Option();
                o.value = result.getString(0);
                o.description = result.getString(1);
                o.id = result.getLong(2);
                options.add(o);

                result.moveToNext();
            }
        }

        result.close();
        return options;
    }

    /**
     * When the id is -1 the option_id key is left out, so the table's default applies.
     * CONFLICT_IGNORE keeps any existing row with the same key unchanged. No transaction is
     * opened; writeTask calls this inside its own.
     */
    public static void writeOption(final Option o, final long taskId,
                                   final SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("value", o.value);
        insertValues.put("option_description", o.description);
        insertValues.put("task_id", taskId);
        if (o.id != -1)
            insertValues.put("option_id", o.id);
        db.insertWithOnConflict("options", null, insertValues,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Runs inside deleteTask's transaction when called from there.
     */
    public static void deleteSelectionTaskOptions(final long taskId,
                                                  final SQLiteDatabase db) {
        db.delete("options", "task_id=" + taskId, null);
    }

    /**
     * Returns every files row of the task, local and remote.
     */
    public static List<Attachment> readTaskAttachments(final long taskId,
                                                       final SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();
        String query = "SELECT " + ATTACHMENT_COLUMNS + " FROM files WHERE task_id="
                + taskId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Returns only rows marked is_local = 1. Rows whose is_local is NULL count as not local.
     */
    public static List<Attachment> readLocalTaskAttachments(
            final long taskId, final SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();
        String query = "SELECT " + ATTACHMENT_COLUMNS + " FROM files WHERE task_id="
                + taskId + " AND is_local = 1;";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Returns rows marked is_remote = 1. With includeLocals false, rows also marked local are left
     * out. NULL is_local counts as not local because writeAttachment omits the column when the
     * local flag was never set.
     */
    public static List<Attachment> readRemoteTaskAttachments(
            final long taskId, final SQLiteDatabase db, boolean includeLocals) {
        List<Attachment> atts = new ArrayList<>();
        String query = "SELECT " + ATTACHMENT_COLUMNS + " FROM files WHERE task_id="
                + taskId + " AND is_remote = 1";
        if (!includeLocals)
            query += " AND (is_local = 0 OR is_local IS NULL)";
        query += ";";

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * The join with items restricts the result to files of non-ticket items (type 4 excluded),
     * with the same includeLocal filter as readRemoteTaskAttachments.
     */
    public static List<Attachment> readRemoteItemAttachments(
            final long itemId, final SQLiteDatabase db, boolean includeLocal) {
        List<Attachment> atts = new ArrayList<>();
        String query = "SELECT " + ATTACHMENT_COLUMNS + " FROM files,items WHERE "
                + "type!=4 AND files.item_id=items.item_id AND files.item_id="
                + itemId + " AND files.is_remote = 1";
        if (!includeLocal)
            query += " AND (is_local = 0 OR is_local IS NULL)";
        query += ";";

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Returns the local files of a non-ticket item. The join only filters by item type and adds no
     * columns.
     */
    public static List<Attachment> readLocalItemAttachments(
            final long itemId, final SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();
        String query = "SELECT " + ATTACHMENT_COLUMNS + " FROM files,items WHERE "
                + "type!=4 AND files.item_id=items.item_id AND files.item_id="
                + itemId + " AND is_local = 1;";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Has no join, so unlike the remote and local variants it also returns files of TICKET-type
     * items. inflateTicketFromCursor and readCopiedItem rely on this.
     */
    public static List<Attachment> readItemAttachments(final long itemId,
                                                       final SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();
        String query = "SELECT " + ATTACHMENT_COLUMNS + " FROM files WHERE item_id="
                + itemId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null) {
                    atts.add(att);
                }
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Inserts one files row and returns insertWithOnConflict's row id, which is -1 when SQLite
     * fails or ignores the row. An attachment with length 0 or an empty file name is not written;
     * it is logged and 0 is returned. For example, length 0 with name "a.jpg" returns 0.
     */
    public static long writeAttachment(final Attachment attachment,
                                       final SQLiteDatabase db, final int onConflict) {
        long attachmentId = 0;

        if (attachment.length_m > 0 && !attachment.getFileName().equals("")) {
            ContentValues insertValues = new ContentValues();
            // A file_id of 0 means the row has no id yet, so the key is left out and the table
            // assigns or defaults it.
            if (attachment.fileId_m != 0)
                insertValues.put("file_id", attachment.fileId_m);
            insertValues.put("filename", attachment.getUIFilename());
            insertValues.put("filepath", attachment.getFilePath());
            insertValues.put("file_description", attachment.getDescription());
            insertValues.put("task_id", attachment.taskId_m);
            insertValues.put("item_id", attachment.itemId_m);
            insertValues.put("remote_id", attachment.remoteId_m);
            insertValues.put("content_type", attachment.getContentType());
            insertValues.put("timestamp", attachment.timestamp_m);
            insertValues.put("length", attachment.length_m);
            insertValues.put("revision", attachment.revision_m);
            // is_local has three states. It is 1 or 0 only when the attachment's local flag was
            // explicitly set, and is otherwise left NULL, which inflateAttachmentFromCursor keeps
            // unset on the way back.
            if (attachment.isLocal() && attachment.isLocalSet())
                insertValues.put("is_local", 1);
            else if (!attachment.isLocal() && attachment.isLocalSet())
                insertValues.put("is_local", 0);
            if (attachment.isRemote_m)
                insertValues.put("is_remote", 1);
            else
                insertValues.put("is_remote", 0);

            attachmentId = db.insertWithOnConflict("files", null,
                    insertValues, onConflict);
        } else {
            Log.e("MDO",
                    "Invalid attachment, not committing to database. Task Id="
                            + attachment.taskId_m + " ItemId="
                            + attachment.itemId_m);
            Log.e("MDO", "Attachment name=" + attachment.getFileName()
                    + " Length=" + attachment.length_m);
        }

        return attachmentId;
    }

    /**
     * The file name is bound as a parameter rather than concatenated into the SQL. Every files row
     * with that name is removed, under any task or item. String.valueOf turns a null name into the
     * text "null".
     */
    public static void deleteAttachment(String fileName, final SQLiteDatabase db) {
        Log.d("MDO", "Deleting attachment " + fileName);
        int deletedCount = db.delete("files", "filename=?",
                new String[]{String.valueOf(fileName)});
        Log.d("MDO", "Deleted  " + deletedCount + " attachments.");
    }

    /**
     * Only rows keyed by item_id are removed. Files of the item's tasks are removed by deleteTask.
     */
    public static void deleteItemAttachments(final long itemId,
                                             final SQLiteDatabase db) {
        int deletedCount = db.delete("files", "item_id="
                + itemId, null);
        Log.d("MDO", "Deleted  " + deletedCount + " attachments.");
    }

    public static void deleteTaskAttachments(final long taskId,
                                             final SQLiteDatabase db) {
        int deletedCount = db.delete("files", "task_id="
                + taskId, null);
        Log.d("MDO", "Deleted " + deletedCount + " attachments.");
    }

    /**
     * Counts the states of every task of every item at the location for this user and returns
     * {notStarted, ongoing, completed}. Other states are not counted. For example, task states
     * NOT_STARTED, COMPLETED, COMPLETED give {1, 0, 2}.
     */
    public static int[] readLocationStatus(long arenaId, long userId,
                                           SQLiteDatabase db) {
        int waiting = 0;
        int unfinished = 0;
        int finished = 0;

        String query = "SELECT tasks.state FROM locations,items,tasks"
                + " WHERE locations.arena_id=" + arenaId
                + " AND locations.arena_id=items.arena_id"
                + " AND items.item_id=tasks.item_id AND items.user_id="
                + userId;

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                int status = result.getInt(0);

                switch (status) {
                    case Stateful.STATE_NOT_STARTED:
                        waiting++;
                        break;
                    case Stateful.STATE_ONGOING:
                        unfinished++;
                        break;
                    case Stateful.STATE_COMPLETED:
                        finished++;
                        break;
                    default:
                        break;
                }
                result.moveToNext();
            }
        }
        result.close();

        return new int[]{waiting, unfinished, finished};
    }

    /**
     * Counts top-level items (parent 0) at the location and returns {notStarted, ongoing,
     * completed, aborted}. WAITING_FOR_APPROVAL counts as completed, and other statuses are
     * ignored.
     */
    public static int[] readLocationStatusFromPackages(long arenaId,
                                                       long userId, SQLiteDatabase db) {
        int notStarted = 0;
        int ongoing = 0;
        int completed = 0;
        int aborted = 0;

        String query = "SELECT status FROM items" + " WHERE arena_id="
                + arenaId + " AND user_id=" + userId + " AND parent_item_id=0";

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                int status = result.getInt(0);

                switch (status) {
                    case Stateful.STATE_NOT_STARTED:
                        notStarted++;
                        break;
                    case Stateful.STATE_ONGOING:
                        ongoing++;
                        break;
                    case Stateful.STATE_ABORTED:
                        aborted++;
                        break;
                    case Stateful.STATE_WAITING_FOR_APPROVAL:
                        completed++;
                        break;
                    case Stateful.STATE_COMPLETED:
                        completed++;
                        break;
                    default:
                        break;
                }
                result.moveToNext();
            }
        }
        result.close();

        return new int[]{notStarted, ongoing, completed, aborted};
    }

    /**
     * Returns {notStarted, ongoing, completed, new} for one item's tasks, adding in its whole
     * subtree when recursive is true. requiredOnly restricts only the first three counters. A task
     * counts as new when its last_modified is later than newSince. For example, one required
     * NOT_STARTED task plus one optional COMPLETED task modified after newSince, with requiredOnly
     * true, gives {1, 0, 0, 1}.
     */
    public static int[] readPackageStatus(long itemId, long arenaId,
                                          long userId, SQLiteDatabase db, boolean requiredOnly,
                                          boolean recursive, long newSince) {
        int waiting = 0;
        int unfinished = 0;
        int finished = 0;
        int newTasks = 0;

        // Child lists include completed children because this overload passes showCompleted as
        // true. Ticket-type and status -1 children are still excluded.
        List<Item> subItems = readChildItems(itemId, arenaId, userId, db);

        if (recursive) {
            for (Item i : subItems) {
                int[] subStatuses = readPackageStatus(i.getItemId(),
                        i.arenaId_m, userId, db, requiredOnly, true, newSince);
                waiting += subStatuses[0];
                unfinished += subStatuses[1];
                finished += subStatuses[2];
                newTasks += subStatuses[3];
            }
        }

        List<Task> tasks = readItemTasks(itemId, db, false);
        for (Task t : tasks) {
            if (!requiredOnly || t.required_m) {
                switch (t.state_m) {
                    case NOT_STARTED:
                        waiting++;
                        break;
                    case ONGOING:
                        unfinished++;
                        break;
                    case COMPLETED:
                        finished++;
                        break;
                    default:
                        break;
                }
            }
            if (t.lastModified_m > newSince)
                newTasks++;
        }

        return new int[]{waiting, unfinished, finished, newTasks};
    }

    /**
     * Stores the Finnish and English texts in separate columns and replaces any row with the same
     * key. It returns the row id, or -1 on failure.
     */
    public static long writeCustomStatus(CustomStatus customStatus,
                                         SQLiteDatabase db, long workerId, long companyId) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("custom_status_id",
                customStatus.getId());
        insertValues
                .put("worker_id", workerId);
        insertValues.put("company_id",
                companyId);
        insertValues.put("custom_status_text_fi",
                customStatus.getStringForLocale("fi"));
        insertValues.put("custom_status_text_en",
                customStatus.getStringForLocale("en"));
        insertValues.put("custom_status_text_order",
                customStatus.getOrder());
        insertValues.put("custom_status_text_flags",
                customStatus.getFlags());

        db.beginTransaction();
        long customStatusId = db.insertWithOnConflict(
                "custom_statuses", null, insertValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();

        return customStatusId;

    }

    /**
     * If several rows match, the loop keeps the last one. It returns null when none match.
     */
    public static CustomStatus readCustomStatus(long customStatusId,
                                                SQLiteDatabase db, long workerId, long companyId) {
        String query = "SELECT * FROM custom_statuses WHERE custom_status_id="
                + customStatusId + " AND worker_id=" + workerId
                + " AND company_id=" + companyId + ";";

        Cursor result = db.rawQuery(query, null);
        CustomStatus customStatus = null;

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                customStatus = inflateCustomStatus(result);
                result.moveToNext();
            }
        }

        result.close();

        return customStatus;
    }

    /**
     * Filters by worker only, so statuses stored for any company id are returned.
     */
    public static List<CustomStatus> readCustomStatusList(SQLiteDatabase db,
                                                          long workerId) {
        String query = "SELECT * FROM custom_statuses WHERE worker_id="
                + workerId + ";";

        Cursor result = db.rawQuery(query, null);
        List<CustomStatus> customStatusList = new ArrayList<>();

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                customStatusList.add(inflateCustomStatus(result));
                result.moveToNext();
            }
        }

        result.close();

        return customStatusList;
    }

    /**
     * Skips rows for which inflateItemFromCursor returns null. The caller keeps ownership of the
     * cursor and closes it.
     */
    private static List<Item> inflateItemsFromCursor(Cursor cursor) {
        List<Item> items = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Item i = inflateItemFromCursor(cursor);
                if (i != null)
                    items.add(i);
                cursor.moveToNext();
            }
        }

        return items;
    }

    /**
     * Reads the items row by position. Columns 14 and 16 are not read. NULL status becomes
     * UNKNOWN, NULL cancellation reason and order number become -1, and a NULL custom status
     * leaves the Item's default. Tasks, sub-items and attachments are not loaded.
     */
    private static Item inflateItemFromCursor(Cursor cursor) {
        Item i = new Item();

        i.setItemId(cursor.getLong(0));
        i.parentItemId_m = cursor.getLong(1);
        i.setName(cursor.getString(2));
        i.setDescription(cursor.getString(3));
        i.plannedStartTime_m = cursor.getLong(4);
        i.plannedStopTime_m = cursor.getLong(5);
        i.realStartTime_m = cursor.getLong(6);
        i.realStopTime_m = cursor.getLong(7);
        i.plannedQuantity_m = cursor.getInt(8);
        i.realQuantity_m = cursor.getInt(9);
        i.setUnit(cursor.getString(10));

        // Only 0 and 1 change copyable_m. Any other value leaves the Item default, unlike the new
        // flag below, where any non-zero value means true.
        int copyableInt = cursor.getInt(11);
        if (copyableInt == 0)
            i.copyable_m = false;
        else if (copyableInt == 1)
            i.copyable_m = true;

        i.setComment(cursor.getString(12));
        i.arenaId_m = cursor.getLong(13);
        i.copyOfId_m = cursor.getLong(15);

        int type = cursor.getInt(17);

        switch (type) {
            case 1:
                i.type_m = Item.Type.TR;
                break;
            case 2:
                i.type_m = Item.Type.DETAILS;
                break;
            case 3:
                i.type_m = Item.Type.PACKAGE;
                break;
            case 4:
                i.type_m = Item.Type.TICKET;
                break;
            case 5:
                i.type_m = Item.Type.DYNAMIC;
                break;
            default:
                i.type_m = Item.Type.DEFAULT;
                break;
        }

        // An integer state goes through the int overload of setState, while a missing one sets the
        // UNKNOWN constant directly.
        if (!cursor.isNull(18))
            i.setState(cursor.getInt(18)); // Item.State
        else
            i.setState(Stateful.State.UNKNOWN);

        if (!cursor.isNull(19)) {
            i.cancellationCode_m = cursor.getInt(19);
        } else {
            i.cancellationCode_m = -1;
        }
        if (!cursor.isNull(20)) {
            i.orderNumber_m = cursor.getInt(20);
        } else {
            i.orderNumber_m = -1;
        }

        i.created_m = cursor.getLong(21);
        int isNewInt = cursor.getInt(22);
        if (isNewInt == 0)
            i.isNew_m = false;
        else
            i.isNew_m = true;

        i.parentTaskId_m = cursor.getLong(23);
        i.setConditionValueList(cursor.getString(24));
        if (!cursor.isNull(25))
            i.setCustomState(cursor.getInt(25));

        return i;
    }

    /**
     * Gives the item a temporary id one below the smallest item_id, which is at most -3 because
     * readMinValue caps at -2. For example, ids {10, 20} give -3, and an existing -5 gives -6. The
     * passed item is mutated, and the write uses REPLACE without attachment pruning.
     */
    public static long writeCopiedItem(Item item, final long userId,
                                       final SQLiteDatabase db) {
        long tempId = readMinValue("items", "item_id", db) - 1;
        item.setItemId(tempId);
        writeItem(item, userId, db, SQLiteDatabase.CONFLICT_REPLACE, false);

        return tempId;
    }

    /**
     * Same temporary-id scheme for tasks. The passed task keeps the new id, which is also
     * returned.
     */
    public static long writeCopiedTask(Task task, final SQLiteDatabase db) {
        long tempId = readMinValue("tasks", "task_id", db) - 1;
        task.taskId_m = tempId;
        writeTask(task, db, SQLiteDatabase.CONFLICT_REPLACE);

        return tempId;
    }

    /**
     * Moves a copied item tree from temporary ids to the real ids in data, which holds
     * old_item_id, new_item_id, an optional "tasks" array of old/new task id pairs, and an
     * optional "jobs" array of sub-items in the same shape. Everything after the first JSON read
     * runs in one transaction. If the top-level ids are missing, it only logs and returns.
     */
    public static void updateCopiedIds(JSONObject data, final long userId,
                                       final SQLiteDatabase db) {
        long topItemOldId;
        long topItemNewId;
        try {
            topItemOldId = data.getLong("old_item_id");
            topItemNewId = data.getLong("new_item_id");
        } catch (JSONException e) {
            Log.e("MDO", "updateCopiedIds: invalid JSON data");
            return;
        }

        db.beginTransaction();
        // Finds the earliest-stamped copy whose copy_of_id is the old id. Its item_id is the
        // temporary id used by the rest of this method.
        Item topItem = readCopiedItem(userId, topItemOldId, db);
        // Nothing has been written yet, so ending without success only rolls back an empty
        // transaction.
        if (topItem == null) {
            db.endTransaction();
            return;
        }

        long tempId = topItem.getItemId();
        // Copies made from the temporary item are pointed at the new real id before the temporary
        // row goes away.
        List<Item> copies = readCopiedItems(userId, tempId, db);
        for (Item i : copies) {
            i.copyOfId_m = topItemNewId;
            writeItem(i, userId, db, SQLiteDatabase.CONFLICT_REPLACE, false);
        }

        topItem.setItemId(topItemNewId);
        topItem.copyOfId_m = -1;

        changeItemIdInSyncQueue(tempId, topItemNewId, db);
        updateBookmarkIds(Bookmark.OWNER_TYPE_ITEM, tempId, topItemNewId, userId, db);

        // These are the files rows readCopiedItem loaded under the temporary id, now re-keyed so
        // writeItem stores them under the real id.
        for (Attachment att : topItem.getAttachments()) {
            att.itemId_m = topItemNewId;
        }

        writeItem(topItem, userId, db, SQLiteDatabase.CONFLICT_REPLACE, false);

        // Delete old reference if necessary
        if (topItemNewId != tempId) {
            // deleteItem spares tasks that have copy_of_id set, so the copied task rows under
            // tempId survive for updateTaskIds and for the readItemTasks pass below.
            deleteItem(tempId, userId, db);
        }

        try {
            JSONArray tasks = data.getJSONArray("tasks");
            // A JSON error inside updateTaskIds ends its nested transaction without success.
            // Android then rolls back this whole outer transaction when it ends.
            updateTaskIds(tasks, tempId, topItemNewId, db);
        } catch (JSONException e) {
            Log.d("MDO", "No Task array found");
        }

        // Any task rows still under the temporary id after the id mapping are moved to the real
        // item id.
        List<Task> copiedTasks = readItemTasks(tempId, db, true);
        for (Task cp : copiedTasks) {
            cp.itemId_m = topItemNewId;
            writeTask(cp, db, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // Update child-items
        try {
            // A missing "jobs" array is only logged, and the work done so far is still committed.
            JSONArray subItems = data.getJSONArray("jobs");
            updateSubItems(subItems, userId, topItem.arenaId_m, tempId,
                    topItemNewId, db);
        } catch (JSONException e) {
            Log.d("MDO", "No Item array found");
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Repeats the id move for each sub-item entry and recurses into its own "jobs". A JSON error
     * is caught per entry, so the loop goes on with the next one. Because getJSONArray throws when
     * "jobs" is absent, an entry without it stops after its tasks, and updateItemId, the
     * sync-queue change and the bookmark update are not reached for it.
     */
    private static void updateSubItems(JSONArray subItems, final long userId,
                                       final long arenaId, long oldParentId, long newParentId, SQLiteDatabase db) {
        for (int i = 0; i < subItems.length(); i++) {
            try {
                JSONObject jItem = subItems.getJSONObject(i);
                long oldId = jItem.getLong("old_item_id");
                long newId = jItem.getLong("new_item_id");
                JSONArray tasks = jItem.getJSONArray("tasks");

                // Copies are looked up by the old id the server echoes back. An entry with no
                // stored copy is skipped without changing anything.
                Item item = readCopiedItem(userId, oldId, db);

                if (item == null) { // Item with specified ID was not found
                    Log.d("MDO", "Item ID " + oldId + " not found. Skipping.");
                    continue;
                }

                long tempId = item.getItemId();
                List<Item> copies = readCopiedItems(userId, tempId, db);
                for (Item it : copies) {
                    it.copyOfId_m = newId;
                    it.parentItemId_m = newParentId;
                    // Copies of this sub-item's temporary row get the new ids for both copy_of_id
                    // and parent.
                    writeItem(it, userId, db, SQLiteDatabase.CONFLICT_REPLACE,
                            false);
                }

                Log.d("MDO", "Updating subitems for " + item.getName());

                // First update tasks
                updateTaskIds(tasks, item.getItemId(), newId, db);

                // Task rows still under the temporary id after the JSON mapping are moved to the
                // new item id.
                List<Task> copiedTasks = readItemTasks(tempId, db, true);
                for (Task cp : copiedTasks) {
                    cp.itemId_m = newId;
                    writeTask(cp, db, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // If there are child-items, update those too.
                JSONArray subSubItems = jItem.getJSONArray("jobs");
                // The temporary id becomes the old parent for the grandchildren, and the new id
                // their new parent.
                updateSubItems(subSubItems, userId, arenaId, tempId, newId, db);

                // The copy of oldId still exists here, since nothing above changed its copy_of_id,
                // so updateItemId finds the same row checked at the top of this loop.
                updateItemId(userId, oldId, newId, newParentId, db);
                changeItemIdInSyncQueue(tempId, newId, db);
                updateBookmarkIds(Bookmark.OWNER_TYPE_ITEM, tempId, newId, userId, db);
            } catch (JSONException e) {
                Log.d("MDO", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Applies each old/new task id pair inside one transaction. A row already sitting at the new
     * id is first moved to a fresh temporary id. The copy of the old task under the temporary item
     * then takes the new id, its sync-queue rows and copies follow, and the temporary row is
     * deleted. A JSON error ends the transaction unsuccessfully and stops the loop.
     */
    private static void updateTaskIds(JSONArray tasks, long tempItemId,
                                      long newParentId, SQLiteDatabase db) {
        db.beginTransaction();
        for (int i = 0; i < tasks.length(); i++) {
            try {
                JSONObject jTask = tasks.getJSONObject(i);
                long oldId = jTask.getLong("old_task_id");
                long newId = jTask.getLong("new_task_id");

                Task collidingTask = readTask(newId, db);

                // Moving the colliding task writes a second row under a new temporary id carrying
                // its attachments. The row at newId itself is then overwritten by the REPLACE
                // write below.
                if (collidingTask != null) {

                    collidingTask.setLocalAttachments(readLocalTaskAttachments(
                            collidingTask.taskId_m, db));
                    collidingTask
                            .setRemoteAttachments(readRemoteTaskAttachments(
                                    collidingTask.taskId_m, db, false));
                    writeCopiedTask(collidingTask, db);

                }
                Task task = readCopiedTask(oldId, tempItemId, db);

                if (task == null) {
                    Log.d("MDO", "Failed to find Task for temp ID "
                            + oldId);
                    continue;
                }

                // Only the local attachments are re-keyed to the new id. The remote-only list is
                // passed along unchanged.
                task.setLocalAttachments(readLocalTaskAttachments(
                        task.taskId_m, db));
                task.setRemoteAttachments(readRemoteTaskAttachments(
                        task.taskId_m, db, false));
                for (Attachment a : task.getLocalAttachments()) {
                    a.taskId_m = newId;
                }

                long tempId = task.taskId_m;
                task.taskId_m = newId;
                task.copyOfId_m = -1;
                task.itemId_m = newParentId;
                writeTask(task, db, SQLiteDatabase.CONFLICT_REPLACE);
                changeTaskIdInSyncQueue(tempId, newId, db);

                // update possible copies
                List<Task> copiesOfThis = readCopiesOfTask(tempId, db);

                // readCopiesOfTask returns null rather than an empty list when there are no
                // copies, hence the check.
                if (copiesOfThis != null) {
                    for (Task t : copiesOfThis) {
                        t.copyOfId_m = newId;
                        writeTask(t, db, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // Delete old reference if necessary
                if (newId != tempId) {
                    deleteTask(tempId, db);
                }
            } catch (JSONException e) {
                Log.d("MDO", "Failed updating Task ID");
                // Ending without setTransactionSuccessful rolls back every pair applied so far in
                // this call, and also fails any transaction this one is nested in.
                db.endTransaction();
                return;
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Gives the stored copy of oldId the real id newId under newParentId and returns the copy's
     * temporary id. An item already sitting at newId that is not itself a copy of oldId is first
     * moved, with its tasks, to a fresh temporary id, and its children are re-parented to it. The
     * copy of oldId must exist; updateSubItems checks this before calling.
     */
    private static long updateItemId(long userId, long oldId, long newId,
                                     long newParentId, SQLiteDatabase db) {
        Item collidingItem = readItem(newId, userId, db);

        if (collidingItem != null && collidingItem.copyOfId_m != oldId) {
            db.beginTransaction();
            Log.d("MDO", "*** Collision detected! ***");
            collidingItem
                    .setTasks(readItemTasks(collidingItem.getItemId(), db, true));
            long tempId = writeCopiedItem(collidingItem, userId, db);
            Log.d("MDO", "Changing colliding temp ID " + newId + " to "
                    + tempId);
            // Children still point at newId, which is about to be taken by the copy, so they
            // follow the moved item to its temporary id.
            List<Item> subItems = readChildItems(newId,
                    collidingItem.arenaId_m, userId, db);

            for (Item i : subItems) {
                i.parentItemId_m = tempId;
                writeItem(i, userId, db, SQLiteDatabase.CONFLICT_REPLACE, false);
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }

        Log.d("MDO", "Updating Item with new ID " + newId);

        Item copy = readCopiedItem(userId, oldId, db);
        long tempId = copy.getItemId();

        copy.setItemId(newId);
        copy.copyOfId_m = -1;
        copy.parentItemId_m = newParentId;
        // As in updateCopiedIds, attachments move to newId before deleteItem(tempId) removes
        // every files row still under tempId.
        for (Attachment att : copy.getAttachments()) {
            att.itemId_m = newId;
        }
        writeItem(copy, userId, db, SQLiteDatabase.CONFLICT_REPLACE, false);
        if (newId != tempId) {
            deleteItem(tempId, userId, db);
        }

        return tempId;
    }

    /**
     * Returns the earliest-stamped copy of copyOfId for this user, with its files rows loaded
     * through readItemAttachments, or null when there is none.
     */
    public static Item readCopiedItem(long userId, long copyOfId,
                                      SQLiteDatabase db) {
        String query = "SELECT * FROM items WHERE item_id != 4 AND copy_of_id="
                + copyOfId + " AND user_id=" + userId
                + " ORDER BY copy_time ASC LIMIT 1;";
        Cursor result = db.rawQuery(query, null);
        Item item = null;

        if (result.moveToFirst()) {
            item = inflateItemFromCursor(result);
            item.setAttachments(readItemAttachments(item.getItemId(), db));
        }
        result.close();

        return item;
    }

    /**
     * Returns all copies in copy_time order, or an empty list. Attachments and tasks are not
     * loaded.
     */
    public static List<Item> readCopiedItems(long userId, long copyOfId,
                                             SQLiteDatabase db) {
        String query = "SELECT * FROM items WHERE item_id != 4 AND copy_of_id="
                + copyOfId + " AND user_id=" + userId
                + " ORDER BY copy_time ASC;";

        Cursor result = db.rawQuery(query, null);

        List<Item> items = new ArrayList<>();

        if (result.moveToFirst())
            items = inflateItemsFromCursor(result);

        result.close();

        return items;
    }

    /**
     * Returns the task under the temporary item whose copy_of_id is taskId, or null. When several
     * match, the first row SQLite returns is used.
     */
    private static Task readCopiedTask(long taskId, long tempItemId,
                                       SQLiteDatabase db) {
        Task t = null;
        String query = "SELECT * FROM tasks WHERE copy_of_id=" + taskId
                + " AND item_id=" + tempItemId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            t = inflateTaskFromCursor(result);
            result.close();
        } else
            result.close();

        return t;
    }

    /**
     * Returns null, not an empty list, when no task has originalTaskId as its copy_of_id.
     */
    private static List<Task> readCopiesOfTask(long originalTaskId,
                                               SQLiteDatabase db) {
        List<Task> tasks = null;
        String query = "SELECT * FROM tasks WHERE copy_of_id="
                + originalTaskId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            tasks = inflateTasksFromCursor(result);
        }
        result.close();

        return tasks;
    }

    /**
     * Returns the smallest value in the column, but never more than -2, so the callers' "minus
     * one" yields -3 or lower. Temporary ids therefore never collide with -1, which marks "not a
     * copy" and "needs an id". For example, ids {-5, 3} give -5, so the next temporary id is -6,
     * and ids {1, 2} give -2, so it is -3. Table and column are concatenated into the SQL, so
     * callers pass fixed names.
     */
    public static long readMinValue(String table, String column, SQLiteDatabase db) {
        String query = "SELECT MIN(" + column + ") FROM " + table;
        Cursor result = db.rawQuery(query, null);

        long minValue;
        // An aggregate without GROUP BY yields exactly one row, so the failure branch is reached
        // only if the query returns no row at all.
        if (result.moveToFirst()) {
            minValue = result.getLong(0);
            result.close();
            if (minValue > -2)
                minValue = -2; // Safe value for temporary id
        } else {
            Log.e("MDO", "Failed getting min " + column + " value.");
            result.close();
            minValue = Long.MIN_VALUE;
        }

        return minValue;
    }

    /**
     * Copies an item tree and returns the temporary id of the top copy. The item must exist for
     * this user as a non-ticket item, since readItem's result is used directly. The copy, its
     * subtree and one sync-queue COPY entry keyed by the original item id are written in one
     * transaction. copyValues decides whether task values are carried over and is stored with the
     * queue entry.
     */
    public static long copyItem(long itemId, long userId, boolean copyValues,
                                SQLiteDatabase db) {
        Item topItem = readItem(itemId, userId, db);
        topItem.setTasks(readItemTasks(itemId, db, false));

        Item copy = topItem.copy(copyValues, true);

        db.beginTransaction();

        long tempId = writeCopiedItem(copy, userId, db);

        List<Item> childItems = readChildItems(itemId, topItem.arenaId_m,
                userId, db);

        copySubItems(childItems, userId, tempId, copyValues, db);

        // Write copy of this item to sync queue
        writeToSyncQueue(userId, 0, itemId, SyncQueueItem.OPERATION_COPY, null,
                copyValues, db);

        db.setTransactionSuccessful();
        db.endTransaction();

        return tempId;
    }

    /**
     * Copies each child and its own children depth-first, re-parenting every copy to its parent
     * copy's temporary id. Tasks are read from the original before copying, and the recursion
     * reads children of the original id, not of the copy. Only the top item of the tree gets a
     * sync-queue entry, in copyItem.
     */
    private static void copySubItems(List<Item> items, long userId,
                                     long parentTempId, boolean copyValues, SQLiteDatabase db) {

        for (Item i : items) {
            List<Task> tasks = readItemTasks(i.getItemId(), db, false);
            i.setTasks(tasks);

            long originalItemId = i.getItemId();

            Item copy = i.copy(copyValues, false);
            copy.parentItemId_m = parentTempId;

            long tempId = writeCopiedItem(copy, userId, db);
            List<Item> subItems = readChildItems(originalItemId,
                    i.arenaId_m, userId, db);
            if (subItems.size() > 0)
                copySubItems(subItems, userId, tempId, copyValues, db);
        }
    }

    /**
     * Returns this user's queued operations oldest first, since writeToSyncQueue stamps each row
     * with the time of its insert.
     */
    public static List<SyncQueueItem> readSyncQueue(long userId,
                                                    SQLiteDatabase db) {
        List<SyncQueueItem> queue = new ArrayList<>();
        String query = "SELECT * FROM sync_queue WHERE user_id=" + userId
                + " ORDER BY timestamp ASC;";

        Log.d("MDO", "Running DB query: " + query);
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                queue.add(new SyncQueueItem(result));
                result.moveToNext();
            }

        return queue;
    }

    /**
     * Queues one operation. A taskId of Long.MIN_VALUE queues nothing. A taskId of 0 makes the row
     * keyed by item_id, and any other value keys it by task_id; the unused column is left out. For
     * example, (user, 0, 42, COPY, null, true) stores item_id 42 with copy_values 1.
     */
    public static void writeToSyncQueue(long userId, long taskId, long itemId,
                                        int operation, String response, boolean copyValues, SQLiteDatabase db) {
        if (taskId != Long.MIN_VALUE) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("user_id", userId);
            if (taskId != 0)
                insertValues.put("task_id", taskId);
            else
                insertValues.put("item_id", itemId);
            insertValues.put("timestamp",
                    System.currentTimeMillis());
            insertValues.put("operation", operation);
            insertValues.put("response", response);
            if (copyValues)
                insertValues.put("copy_values", 1);
            else
                insertValues.put("copy_values", 0);
            db.insertWithOnConflict("sync_queue", null, insertValues,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Removes one queue row by its own id.
     */
    public static void removeFromSyncQueue(long syncQueueId,
                                           SQLiteDatabase db) {
        String query = "sync_queue_id=" + syncQueueId;
        db.delete("sync_queue", query, null);
    }

    /**
     * Removes every queued row for the task, for all operations and users.
     */
    public static void removeTaskFromSyncQueue(Task task, SQLiteDatabase db) {
        String query = "task_id=" + task.taskId_m;
        int deletedCount = db.delete("sync_queue", query, null);
        Log.d("MDO", "Deleted " + deletedCount + " items from sync queue.");
    }

    /**
     * Rewrites each matching entry under its own sync_queue_id with CONFLICT_REPLACE. The row is
     * updated in place and keeps its timestamp and its place in the queue. Operations 9 and 6
     * (ticket ids) and 10 and 11 (quote ids) are left alone; changeTicketInSyncQueue handles 9.
     */
    public static void changeTaskIdInSyncQueue(long tempId, long newId,
                                               SQLiteDatabase db) {
        String query = "SELECT * FROM sync_queue WHERE task_id=" + tempId
                + " AND operation!=9 AND operation!=6 AND operation!=10 AND operation!=11;";

        Cursor result = db.rawQuery(query, null);
        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                SyncQueueItem tempSQI = new SyncQueueItem(result);
                tempSQI.taskId_m = newId;

                ContentValues insertValues = new ContentValues();
                insertValues.put("sync_queue_id", tempSQI.id_m);
                insertValues.put("user_id", tempSQI.userId_m);
                insertValues.put("task_id", newId);
                // item_id is written as 0, so a row that carried both ids keeps only the task id.
                insertValues.put("item_id", 0);
                insertValues.put("timestamp",
                        tempSQI.timestamp_m);
                insertValues.put("operation", tempSQI.operation_m);
                insertValues.put("response", tempSQI.response_m);
                if (tempSQI.copyResponses_m)
                    insertValues.put("copy_values", 1);
                else
                    insertValues.put("copy_values", 0);

                db.insertWithOnConflict("sync_queue", null,
                        insertValues, SQLiteDatabase.CONFLICT_REPLACE);

                result.moveToNext();
            }
        }

    }

    /**
     * Re-keys every queue row of any operation from the temporary item id to the new one. Each row
     * is rewritten under its own sync_queue_id with REPLACE, so it stays in place and keeps its
     * timestamp. task_id is written as 0.
     */
    public static void changeItemIdInSyncQueue(long tempId, long newId,
                                               SQLiteDatabase db) {
        String query = "SELECT * FROM sync_queue WHERE item_id=" + tempId + ";";

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                SyncQueueItem tempSQI = new SyncQueueItem(result);
                tempSQI.itemId_m = newId;

                ContentValues insertValues = new ContentValues();
                insertValues.put("sync_queue_id", tempSQI.id_m);
                insertValues.put("user_id", tempSQI.userId_m);
                insertValues.put("task_id", 0);
                insertValues.put("item_id", newId);
                insertValues.put("timestamp",
                        tempSQI.timestamp_m);
                insertValues.put("operation", tempSQI.operation_m);
                insertValues.put("response", tempSQI.response_m);
                if (tempSQI.copyResponses_m)
                    insertValues.put("copy_values", 1);
                else
                    insertValues.put("copy_values", 0);

                db.insertWithOnConflict("sync_queue", null,
                        insertValues, SQLiteDatabase.CONFLICT_REPLACE);

                result.moveToNext();
            }
        }
    }

    /**
     * Re-keys only operation 9 rows, which carry their id in the task_id column, and writes
     * item_id as 0. Each row is rewritten under its own sync_queue_id, so it keeps its place in
     * the queue.
     */
    public static void changeTicketInSyncQueue(long tempId, long newId,
                                               SQLiteDatabase db) {
        String query = "SELECT * FROM sync_queue WHERE task_id=" + tempId
                + " AND operation=9;";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                SyncQueueItem tempSQI = new SyncQueueItem(result);
                tempSQI.taskId_m = newId;

                ContentValues insertValues = new ContentValues();
                insertValues.put("sync_queue_id", tempSQI.id_m);
                insertValues.put("user_id", tempSQI.userId_m);
                insertValues.put("task_id", tempSQI.taskId_m);
                insertValues.put("item_id", 0);
                insertValues.put("timestamp",
                        tempSQI.timestamp_m);
                insertValues.put("operation", tempSQI.operation_m);
                insertValues.put("response", tempSQI.response_m);
                if (tempSQI.copyResponses_m)
                    insertValues.put("copy_values", 1);
                else
                    insertValues.put("copy_values", 0);

                db.insertWithOnConflict("sync_queue", null,
                        insertValues, SQLiteDatabase.CONFLICT_REPLACE);

                result.moveToNext();
            }
        }

    }

    /**
     * Combines two queries for the user's location: files attached to items, then files attached
     * to those items' tasks, each limited to rows whose remote_id is not NULL. Item attachments
     * come first in the returned list.
     */
    public static List<Attachment> readLocationRemoteAttachments(long userId,
                                                                 long arenaId, SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();
        String itemAttachmentQuery = "SELECT  " + ATTACHMENT_COLUMNS
                + " FROM files,items WHERE items.user_id=" + userId
                + " AND items.arena_id=" + arenaId
                + " AND items.item_id=files.item_id AND files.remote_id NOT NULL;";
        String taskAttachmentQuery = "SELECT " + ATTACHMENT_COLUMNS
                + " FROM files,items,tasks WHERE items.user_id=" + userId
                + " AND items.arena_id=" + arenaId
                + " AND items.item_id=tasks.item_id AND tasks.task_id=files.task_id"
                + " AND files.remote_id NOT NULL;";

        Cursor itemAttachmentResult = db.rawQuery(itemAttachmentQuery, null);
        Cursor taskAttachmentResult = db.rawQuery(taskAttachmentQuery, null);

        if (itemAttachmentResult.moveToFirst())
            while (!itemAttachmentResult.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(itemAttachmentResult);
                if (att != null)
                    atts.add(att);
                itemAttachmentResult.moveToNext();
            }
        itemAttachmentResult.close();

        if (taskAttachmentResult.moveToFirst())
            while (!taskAttachmentResult.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(taskAttachmentResult);
                if (att != null)
                    atts.add(att);
                taskAttachmentResult.moveToNext();
            }
        taskAttachmentResult.close();

        return atts;
    }

    /**
     * Reads the ATTACHMENT_COLUMNS order. Task id, item id and remote id fall back to 0 if reading
     * them throws. is_local is only applied when not NULL, so the attachment's local flag stays
     * unset and writeAttachment later omits the column again. NULL file id and revision leave the
     * Attachment defaults.
     */
    private static Attachment inflateAttachmentFromCursor(Cursor cursor) {
        if (cursor == null)
            return null;
        else {
            Attachment att = new Attachment();
            long taskId = 0;
            long itemId = 0;
            try {
                taskId = cursor.getLong(0);
            } catch (Exception e) {
            }
            att.taskId_m = taskId;
            try {
                itemId = cursor.getLong(1);
            } catch (Exception e) {
            }
            att.itemId_m = itemId;
            att.setFileName(cursor.getString(2));
            att.setFilePath(cursor.getString(3));
            att.setDescription(cursor.getString(4));
            att.setContentType(cursor.getString(5));
            att.timestamp_m = cursor.getLong(6);
            att.length_m = cursor.getLong(7);
            long docId = 0;
            try {
                docId = cursor.getLong(8);
            } catch (Exception e) {
            }
            att.remoteId_m = docId;
            if (!cursor.isNull(9)) {
                att.setIsLocal(cursor.getInt(9) == 1);
            }
            att.isRemote_m = (cursor.getInt(10) == 1);
            if (!cursor.isNull(11))
                att.fileId_m = cursor.getLong(11);
            if (!cursor.isNull(12))
                att.revision_m = cursor.getLong(12);

            return att;
        }
    }

    /**
     * Collects every attachment waiting for upload in this order: task files, item files, ticket
     * task files, then item files edited since the last sync. The lists are concatenated without
     * removing duplicates.
     */
    public static List<Attachment> readUploadAttachments(long userId,
                                                         long lastSyncTimestamp, SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();

        List<Attachment> taskAttachments = readUploadTaskAttachments(userId, db);
        List<Attachment> itemAttachments = readUploadItemAttachments(userId, db);
        List<Attachment> ticketAttachments = readTicketUploadAttachments(userId, db);
        List<Attachment> editedAttachments = readEditedItemAttachments(userId, lastSyncTimestamp, db);

        atts.addAll(taskAttachments);
        atts.addAll(itemAttachments);
        atts.addAll(ticketAttachments);
        atts.addAll(editedAttachments);

        return atts;
    }

    /**
     * Returns item files that are both local and remote and whose timestamp is later than
     * editedSince multiplied by 1000. The parameter is scaled by a thousand before comparison, so
     * 1000 is compared against stored timestamps above 1,000,000.
     */
    public static List<Attachment> readEditedItemAttachments(long userId, long editedSince, SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();

        String query = "SELECT " + ATTACHMENT_COLUMNS
                + " FROM items, files WHERE items.item_id != 4 AND items.user_id="
                + userId
                + " AND items.item_id=files.item_id AND files.is_local = 1"
                + " AND files.is_remote = 1 AND timestamp > "
                + (editedSince * 1000) + ";";

        Log.d("MDO", "Running DB query: " + query);

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Returns the user's item files that exist only locally and have no remote id, which marks
     * them as never uploaded.
     */
    public static List<Attachment> readUploadItemAttachments(long userId, SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();

        String query = "SELECT " + ATTACHMENT_COLUMNS
                + " FROM items, files WHERE items.item_id != 4 AND items.user_id="
                + userId
                + " AND items.item_id=files.item_id AND files.is_local = 1"
                + " AND files.is_remote = 0 AND files.remote_id = 0;";

        Log.d("MDO", "Running DB query: " + query);

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Returns the same never-uploaded local files for tasks, reaching the user through the tasks
     * to items join.
     */
    public static List<Attachment> readUploadTaskAttachments(long userId, SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();

        String query = "SELECT " + ATTACHMENT_COLUMNS
                + " FROM tasks, items, files WHERE items.user_id=" + userId
                + " AND items.item_id=tasks.item_id AND tasks.task_id=files.task_id"
                + " AND files.is_local = 1 AND files.is_remote = 0"
                + " AND files.remote_id = 0;";

        Log.d("MDO", "Running DB query: " + query);

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Counts remote files attached directly to non-ticket items at the location. It returns 0 when
     * the cursor is empty.
     */
    public static int getLocationRemoteItemAttachmentCount(long userId,
                                                           long arenaId, SQLiteDatabase db) {
        String query = "SELECT count(*) FROM items, files WHERE items.item_id != 4"
                + " AND items.user_id=" + userId + " AND items.arena_id="
                + arenaId + " AND items.item_id=files.item_id"
                + " AND files.is_remote = 1;";

        Cursor result = db.rawQuery(query, null);

        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Counts remote files attached to tasks of the location's items.
     */
    public static int getLocationRemoteTaskAttachmentCount(long userId,
                                                           long arenaId, SQLiteDatabase db) {
        String query = "SELECT count(*) FROM tasks, items, files WHERE items.user_id="
                + userId + " AND items.arena_id=" + arenaId
                + " AND items.item_id=tasks.item_id AND tasks.task_id=files.task_id"
                + " AND files.is_remote = 1;";

        Cursor result = db.rawQuery(query, null);

        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Counts local files attached directly to non-ticket items at the location.
     */
    public static int getLocationLocalItemAttachmentCount(long userId,
                                                          long arenaId, SQLiteDatabase db) {
        String query = "SELECT count(*) FROM items, files WHERE items.item_id != 4"
                + " AND items.user_id=" + userId + " AND items.arena_id="
                + arenaId + " AND items.item_id=files.item_id"
                + " AND files.is_local = 1;";

        Cursor result = db.rawQuery(query, null);

        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Counts local files attached to tasks of the location's items.
     */
    public static int getLocationLocalTaskAttachmentCount(long userId,
                                                          long arenaId, SQLiteDatabase db) {
        String query = "SELECT count(*) FROM tasks, items, files WHERE items.user_id="
                + userId + " AND items.arena_id=" + arenaId
                + " AND items.item_id=tasks.item_id AND tasks.task_id=files.task_id"
                + " AND files.is_local = 1;";

        Cursor result = db.rawQuery(query, null);

        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Returns remote-only files for all users and locations; rows with NULL is_local count as not
     * local.
     */
    public static List<Attachment> readAllRemoteAttachments(SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();

        String query = "SELECT " + ATTACHMENT_COLUMNS
                + " FROM files WHERE is_remote = 1 AND (is_local = 0 OR is_local IS NULL);";

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Returns names of the top-level items (parent 0) at the location, of any type.
     */
    public static List<String> readLocationPackageNames(long userId,
                                                        long arenaId, SQLiteDatabase db) {
        String query = "SELECT item_name FROM items WHERE user_id = " + userId
                + " AND arena_id = " + arenaId + " AND parent_item_id  = 0;";

        List<String> packageNames = new ArrayList<>();

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                packageNames.add(result.getString(0));
                result.moveToNext();
            }
        result.close();

        return packageNames;
    }


    /**
     * Looks up a single files row by file_id and returns null when it is absent.
     */
    public static Attachment readAttachment(long userId, long attId,
                                            SQLiteDatabase db) {
        Attachment att = null;

        String query = "SELECT "
                + ATTACHMENT_COLUMNS + " FROM files WHERE file_id = " + attId + ";";

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            att = inflateAttachmentFromCursor(result);
        }
        result.close();

        return att;
    }

    /**
     * Returns the location's item of type 2, which writeItem uses for DETAILS, or null. If several
     * exist, the first row SQLite returns is used.
     */
    public static Item readDetailsItem(long userId, long arenaId,
                                       SQLiteDatabase db) {
        Item item = null;
        String query = "SELECT * FROM items WHERE arena_id=" + arenaId
                + " AND user_id=" + userId + " AND type=2;";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            item = inflateItemFromCursor(result);
        else
            result.close();

        return item;
    }

    /**
     * Moves one copied task under itemId from temporary id to newId, with the same steps as one
     * pass of updateTaskIds. It opens no transaction of its own and leaves the task's item id
     * unchanged.
     */
    public static void updateCopiedTask(long itemId, long oldId,
                                        long newId, SQLiteDatabase db) {
        Task collidingTask = readTask(newId, db);

        if (collidingTask != null) {

            collidingTask.setLocalAttachments(readLocalTaskAttachments(
                    collidingTask.taskId_m, db));
            collidingTask.setRemoteAttachments(readRemoteTaskAttachments(
                    collidingTask.taskId_m, db, false));
            writeCopiedTask(collidingTask, db);

        }
        Task task = readCopiedTask(oldId, itemId, db);

        if (task == null) {
            Log.d("MDO", "Failed to find Task for temp ID "
                    + oldId);
            return;
        }

        task.setLocalAttachments(readLocalTaskAttachments(
                task.taskId_m, db));
        task.setRemoteAttachments(readRemoteTaskAttachments(
                task.taskId_m, db, false));
        for (Attachment a : task.getLocalAttachments()) {
            a.taskId_m = newId;
        }

        long tempId = task.taskId_m;
        task.taskId_m = newId;
        task.copyOfId_m = -1;
        writeTask(task, db, SQLiteDatabase.CONFLICT_REPLACE);
        changeTaskIdInSyncQueue(tempId, newId, db);

        // update possible copies
        List<Task> copiesOfThis = readCopiesOfTask(tempId, db);

        if (copiesOfThis != null) {
            for (Task t : copiesOfThis) {
                t.copyOfId_m = newId;
                writeTask(t, db, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }

        // Delete old reference if necessary
        if (newId != tempId) {
            deleteTask(tempId, db);
        }
    }

    /**
     * Replaces any stored reason with the same key in its own transaction.
     */
    public static void writeCancellationReason(long userId, CancellationReason cr,
                                               SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("cancellation_reason_id",
                cr.id_m);
        insertValues.put("user_id", userId);
        insertValues.put("cancellation_reason_text",
                cr.getReasonText());
        insertValues.put("cancellation_reason_code",
                cr.getReasonCode());

        db.beginTransaction();
        db.insertWithOnConflict("cancellation_reasons", null, insertValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns all stored reasons for the user, in SQLite's row order.
     */
    public static List<CancellationReason> readCancellationReasons(long userId,
                                                                   SQLiteDatabase db) {
        List<CancellationReason> reasons = new ArrayList<>();

        String query = "SELECT * FROM cancellation_reasons WHERE user_id="
                + userId + ";";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                reasons.add(inflateCancellationReason(result));
                result.moveToNext();
            }
        result.close();

        return reasons;
    }

    /**
     * Column 1 is not read. Id, text and code come from columns 0, 2 and 3.
     */
    private static CancellationReason inflateCancellationReason(
            Cursor cursor) {
        CancellationReason cr = new CancellationReason();
        cr.id_m = cursor.getInt(0);
        cr.setReasonText(cursor.getString(2));
        cr.setReasonCode(cursor.getString(3));
        return cr;
    }

    /**
     * Reads columns 0 and 3 to 6. The Finnish and English texts are re-added under "fi" and "en",
     * the same locale keys writeCustomStatus reads.
     */
    private static CustomStatus inflateCustomStatus(Cursor cursor) {
        CustomStatus customStatus = new CustomStatus();

        customStatus
                .setId(cursor.getInt(0));

        String csFi = cursor.getString(3);

        String csEn = cursor.getString(4);

        customStatus.setOrder(cursor
                .getInt(5));

        customStatus.setFlags(cursor
                .getInt(6));

        customStatus.addLocaleString("fi", csFi);

        customStatus.addLocaleString("en", csEn);

        return customStatus;
    }

    /**
     * Deletes the reason only when both its id and the user match.
     */
    private static void deleteCancellationReason(long userId,
                                                 long cancellationReasonId,
                                                 SQLiteDatabase db) {
        int deletedCount = db.delete("cancellation_reasons",
                "cancellation_reason_id=" +
                        cancellationReasonId + " AND user_id=" + userId, null);
        Log.d("MDO", "Deleted  " + deletedCount + " cancellation reasons.");
    }

    /**
     * A ticket flagged deleted_m removes only the tickets row. Otherwise its attachments and tasks
     * are written first (tasks without attachment pruning) and then the tickets row, all with the
     * caller's onConflict and in one transaction.
     */
    public static void writeTicket(Ticket t, final SQLiteDatabase db,
                                   final int onConflict) {

        if (t.deleted_m)
            deleteTicket(t.id_m, db);

        else {
            ContentValues insertValues = new ContentValues();

            insertValues.put("ticket_id", t.id_m);
            insertValues.put("creator_id", t.creatorId_m);
            insertValues.put("assignee_id", t.assignee_m);
            insertValues.put("assignee_group_id", t.assigneeGroup_m);
            insertValues.put("created", t.created_m);
            insertValues.put("modified", t.modified_m);
            insertValues.put("deadline", t.deadline_m);
            insertValues.put("title", t.getTitle());
            insertValues.put("content", t.getContent());
            insertValues.put("item_id", t.itemId_m);
            insertValues.put("status", Stateful.toInt(t.state_m));
            insertValues.put("priority", t.priority_m);
            insertValues.put("arena_id", t.arenaId_m);
            insertValues.put("start_time", t.startTime_m);
            insertValues.put("startdateRequirement", t.startTimeRequirement_m);
            if (t.isNew_m)
                insertValues.put("new", 1);
            else
                insertValues.put("new", 0);

            db.beginTransaction();

            List<Attachment> atts = t.getAttachments();
            for (Attachment a : atts) {
                writeAttachment(a, db, onConflict);
            }
            List<Task> tasks = t.getTasks();
            for (Task task : tasks) {
                writeTask(task, db, onConflict);
            }

            db.insertWithOnConflict("tickets", null, insertValues,
                    onConflict);

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Reads the tickets row by position, then loads tasks and files through the ticket's item_id.
     * That costs two extra queries for each ticket inflated.
     */
    private static Ticket inflateTicketFromCursor(Cursor cursor,
                                                  SQLiteDatabase db) {

        Ticket t = new Ticket();

        t.id_m = cursor.getLong(0);
        t.creatorId_m = cursor.getLong(1);
        t.assignee_m = cursor.getLong(2);
        t.assigneeGroup_m = cursor.getLong(3);
        t.created_m = cursor.getLong(4);
        t.modified_m = cursor.getLong(5);
        t.deadline_m = cursor.getLong(6);
        t.setTitle(cursor.getString(7));
        t.setContent(cursor.getString(8));
        t.itemId_m = cursor.getLong(9);
        t.state_m = Stateful.intToState(cursor.getInt(10));
        t.priority_m = cursor.getInt(11);
        t.arenaId_m = cursor.getLong(12);
        t.startTime_m = cursor.getLong(13);
        t.startTimeRequirement_m = cursor.getLong(14);
        int isNewInt = cursor.getInt(15);
        if (isNewInt == 0)
            t.isNew_m = false;
        else
            t.isNew_m = true;

        t.setTasks(readItemTasks(t.itemId_m, db, false));
        t.setAttachments(readItemAttachments(t.itemId_m, db));

        return t;
    }

    /**
     * Leaves the cursor open; the caller owns it.
     */
    private static List<Ticket> inflateTicketsFromCursor(Cursor cursor,
                                                         SQLiteDatabase db) {
        List<Ticket> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Ticket t = inflateTicketFromCursor(cursor, db);
                if (t != null)
                    list.add(t);
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * Returns every ticket at the arena with tasks and attachments loaded.
     */
    public static List<Ticket> readSiteTickets(long arenaId, long workerId,
                                               SQLiteDatabase db) {
        String query = "SELECT * FROM tickets WHERE arena_id = " + arenaId;

        Cursor c = db.rawQuery(query, null);

        return inflateTicketsFromCursor(c, db);
    }

    /**
     * Returns light list entries: only id, title, deadline, priority, new flag and the site fields
     * are filled. orderBy is pasted directly after ORDER BY, so it must be a valid SQL ordering
     * expression such as "tickets.deadline ASC". The inner join drops tickets whose arena has no
     * locations row.
     */
    public static List<Ticket> readTicketListItems(long workerId,
                                                   String orderBy, SQLiteDatabase db) {
        String query = "SELECT tickets.ticket_id,tickets.title,tickets.deadline,"
                + "tickets.priority,locations.site_name,locations.site_code,"
                + "locations.address,tickets.new FROM tickets INNER JOIN locations"
                + " ON tickets.arena_id=locations.arena_id ORDER BY "
                + orderBy + ";";

        Log.d("bleh", query);

        Cursor c = db.rawQuery(query, null);
        List<Ticket> list = new ArrayList<>();

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                Ticket t = new Ticket();
                t.id_m = c.getLong(0);
                t.setTitle(c.getString(1));
                t.deadline_m = c.getLong(2);
                t.priority_m = c.getInt(3);
                t.setSiteName(c.getString(4));
                t.setSiteCode(c.getString(5));
                t.setSiteAddress(c.getString(6));
                t.isNew_m = c.getInt(7) == 1;
                list.add(t);
                c.moveToNext();
            }
        }

        return list;

    }

    /**
     * Returns the fully inflated ticket, or null when the id is absent.
     */
    public static Ticket readTicket(long ticketId, SQLiteDatabase db) {
        String query = "SELECT * FROM tickets WHERE ticket_id = " + ticketId;

        Cursor c = db.rawQuery(query, null);

        return c.moveToFirst() ? inflateTicketFromCursor(c, db) : null;
    }

    /**
     * Uses a strict comparison, so a ticket modified exactly at timeSince is not returned.
     */
    public static List<Ticket> readTicketsSince(long timeSince,
                                                SQLiteDatabase db) {
        String query = "SELECT * FROM tickets WHERE modified>" + timeSince;

        Cursor c = db.rawQuery(query, null);

        return inflateTicketsFromCursor(c, db);
    }

    /**
     * Returns never-uploaded local files of tasks that belong to tickets, reached through the
     * ticket's item_id. No user filter is applied.
     */
    public static List<Attachment> readTicketUploadAttachments(long userId, SQLiteDatabase db) {
        List<Attachment> atts = new ArrayList<>();

        String query = "SELECT " + ATTACHMENT_COLUMNS
                + " FROM tasks, tickets, files WHERE tickets.item_id=tasks.item_id"
                + " AND tasks.task_id=files.task_id AND files.is_local = 1"
                + " AND files.is_remote = 0 AND files.remote_id = 0;";

        Log.d("MDO", "Running DB query: " + query);

        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst())
            while (!result.isAfterLast()) {
                Attachment att = inflateAttachmentFromCursor(result);
                if (att != null)
                    atts.add(att);
                result.moveToNext();
            }
        result.close();

        return atts;
    }

    /**
     * Deletes only the tickets row. The ticket's tasks and files rows stay.
     */
    public static void deleteTicket(long ticketId, SQLiteDatabase db) {
        Log.d("MDO", "Deleting ticket " + ticketId);
        int deletedCount = db.delete("tickets", "ticket_id="
                + ticketId, null);
        Log.d("MDO", "Deleted  " + deletedCount + " tickets.");
    }

    /**
     * Returns the user's top-level items (parent 0) of every type, without tasks.
     */
    public static List<Item> readUserPackages(long workerId, SQLiteDatabase db) {

        String query = "SELECT * FROM items WHERE user_id=" + workerId +
                " AND parent_item_id = 0;";

        Cursor cursor = db.rawQuery(query, null);

        return inflateItemsFromCursor(cursor);
    }

    /**
     * Lists locations that have at least one ticket, then fills each with three aggregate queries
     * over its tickets. For example, priorities 1 and 3 and deadlines 0, 500 and 200 give highest
     * priority 3, deadline 200 (zero deadlines are skipped) and count 3.
     */
    public static List<TicketLocation> readLocationsWithTickets(long workerId,
                                                                SQLiteDatabase db) {

        String query = "SELECT locations.arena_id,locations.site_name,"
                + "locations.site_code,locations.address FROM locations"
                + " WHERE arena_id IN ( SELECT DISTINCT arena_id FROM tickets);";

        Cursor cursor = db.rawQuery(query, null);

        List<TicketLocation> list = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                TicketLocation ticLoc = new TicketLocation();
                ticLoc.arenaId_m = cursor.getLong(0);
                ticLoc.name_m = cursor.getString(1);
                ticLoc.code_m = cursor.getString(2);
                ticLoc.address_m = cursor.getString(3);
                list.add(ticLoc);
                cursor.moveToNext();
            }
        }
        cursor.close();

        for (TicketLocation ticLoc : list) {
            String maxPriorityQuery = "SELECT MAX(priority) FROM tickets WHERE arena_id="
                    + ticLoc.arenaId_m + ";";

            Cursor priorityCursor = db.rawQuery(maxPriorityQuery, null);
            priorityCursor.moveToFirst();
            ticLoc.highestPriority_m = priorityCursor.getInt(0);

            String deadlineQuery = "SELECT MIN(deadline) FROM tickets WHERE arena_id="
                    + ticLoc.arenaId_m + " AND deadline > 0;";

            Cursor deadlineCursor = db.rawQuery(deadlineQuery, null);
            deadlineCursor.moveToFirst();
            ticLoc.deadline_m = deadlineCursor.getLong(0);

            String ticketCountQuery = "SELECT count(*) FROM tickets WHERE arena_id="
                    + ticLoc.arenaId_m + ";";

            Cursor countCursor = db.rawQuery(ticketCountQuery, null);
            countCursor.moveToFirst();
            ticLoc.ticketCount_m = countCursor.getInt(0);
        }

        return list;
    }

    /**
     * Closes the cursor after reading all rows, unlike the item and ticket inflaters.
     */
    private static List<Location> inflateLocationsFromCursor(Cursor cursor) {
        List<Location> locations = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                locations.add(inflateLocationFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return locations;
    }

    /**
     * NULL latitude or longitude becomes NaN, which writeLocation treats as "no coordinate". Items
     * are not loaded.
     */
    private static Location inflateLocationFromCursor(Cursor cursor) {
        Location l = new Location();
        l.arenaId_m = cursor.getLong(0);
        l.setSiteName(cursor.getString(1));
        l.setSiteCode(cursor.getString(2));
        l.setAddress(cursor.getString(3));
        if (cursor.isNull(4))
            l.latitude_m = Double.NaN;
        else
            l.latitude_m = cursor.getDouble(4);
        if (cursor.isNull(5))
            l.longitude_m = Double.NaN;
        else
            l.longitude_m = cursor.getDouble(5);
        l.setSiteDescription(cursor.getString(6));
        l.setTargetDescription(cursor.getString(7));
        l.openItems_m = cursor.getInt(8);
        l.nextDeadline_m = cursor.getLong(9);
        return l;
    }

    /**
     * A bookmark id of 0 leaves the key out, so a new row is created. A set id replaces the
     * existing row. The intent is stored as its URI string, or as an empty string when there is
     * none.
     */
    public static void writeBookmark(Bookmark bookmark,
                                     long workerId, SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();

        if (bookmark.id_m != 0)
            insertValues.put("bookmark_id", bookmark.id_m);
        insertValues.put("worker_id", workerId);
        insertValues.put("owner_id", bookmark.owner_m);
        insertValues.put("owner_type", bookmark.ownerType_m);
        Intent i = bookmark.getIntent();
        String intentString = "";
        if (i != null)
            intentString = Utils.intentToUriString(i);
        insertValues.put("intent", intentString);
        insertValues.put("title", bookmark.getName());
        insertValues.put("arena_id", bookmark.arenaId_m);

        db.beginTransaction();
        db.insertWithOnConflict("bookmarks", null, insertValues,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the worker's bookmarks sorted by Bookmark.bookmarkComparator.
     */
    public static List<Bookmark> readUserBookmarks(long workerId,
                                                   SQLiteDatabase db) {
        String query = "SELECT * FROM bookmarks WHERE worker_id=" + workerId + ";";
        Cursor cursor = db.rawQuery(query, null);
        return inflateBookmarksFromCursor(cursor);

    }

    /**
     * Column 1 is not read. Every bookmark read here is marked TYPE_BOOKMARK.
     */
    private static Bookmark inflateBookmarkFromCursor(
            Cursor result) {
        Bookmark bm = new Bookmark();
        bm.id_m = result.getLong(0);
        bm.owner_m = result.getLong(2);
        bm.ownerType_m = result.getInt(3);
        bm.setIntent(result.getString(4));
        bm.setName(result.getString(5));
        bm.arenaId_m = result.getLong(6);
        bm.type_m = Bookmark.TYPE_BOOKMARK;
        return bm;
    }

    private static List<Bookmark> inflateBookmarksFromCursor(Cursor cursor) {
        List<Bookmark> bookmarks = new ArrayList<>();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                bookmarks.add(inflateBookmarkFromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();

        Collections.sort(bookmarks, Bookmark.bookmarkComparator);

        return bookmarks;
    }

    /**
     * Removes the worker's bookmarks of owner types 1 and 4 that point at this arena id.
     */
    private static int deleteLocationBookmarks(long workerId, long arenaId, SQLiteDatabase db) {
        int deletedCount = 0;

        deletedCount += db.delete("bookmarks", "worker_id=" +
                workerId + " AND owner_type=1 AND owner_id=" +
                arenaId, null);

        deletedCount += db.delete("bookmarks", "worker_id=" +
                workerId + " AND owner_type=4 AND owner_id=" +
                arenaId, null);

        return deletedCount;
    }

    /**
     * Removes the worker's bookmarks of owner type 2 for this item id.
     */
    private static int deleteItemBookmarks(long workerId, long itemId, SQLiteDatabase db) {
        int deletedCount = 0;

        deletedCount += db.delete("bookmarks", "worker_id=" +
                workerId + " AND owner_type=2 AND owner_id=" +
                itemId, null);

        return deletedCount;
    }

    /**
     * Removes the worker's bookmarks of owner type 3 for this ticket id.
     */
    private static int deleteTicketBookmarks(long workerId, long ticketId, SQLiteDatabase db) {
        int deletedCount = 0;

        deletedCount += db.delete("bookmarks", "worker_id=" +
                workerId + " AND owner_type=3 AND owner_id=" +
                ticketId, null);
        return deletedCount;
    }

    /**
     * Matches on worker, owner type and owner id only, so two bookmarks with different intents for
     * the same owner count as the same.
     */
    public static boolean isBookmarked(Bookmark bm, long workerId, SQLiteDatabase db) {
        Utils.intentToUriString(bm.getIntent());
        String query = "SELECT * FROM bookmarks WHERE worker_id=" + workerId
                + " AND owner_type=" + bm.ownerType_m + " AND owner_id="
                + bm.owner_m + ";";

        Cursor cursor = db.rawQuery(query, null);
        return (cursor.getCount() > 0);
    }

    public static int deleteBookmark(long bookmarkId, SQLiteDatabase db) {
        return db.delete("bookmarks", "bookmark_id=" +
                bookmarkId, null);
    }

    /**
     * Removes every bookmark of the worker for that owner, not only the one whose id bm carries.
     */
    public static int unBookmark(Bookmark bm, long workerId, SQLiteDatabase db) {
        int deletedCount = 0;

        deletedCount += db.delete("bookmarks", "worker_id=" +
                workerId + " AND owner_type=" +
                bm.ownerType_m + " AND owner_id=" +
                bm.owner_m, null);

        return deletedCount;
    }

    /**
     * Checks every bookmark of every worker and deletes those whose target row, chosen by owner
     * type, no longer exists in items, locations, tickets or files.
     */
    public static int cleanBookmarks(SQLiteDatabase db) {
        int deleteCount = 0;
        Cursor bmCursor = db.rawQuery("SELECT * from bookmarks;", null);
        List<Bookmark> bookmarks = inflateBookmarksFromCursor(bmCursor);
        for (Bookmark bm : bookmarks) {
            String targetQuery = "";
            switch (bm.ownerType_m) {
                case Bookmark.OWNER_TYPE_ITEM:
                    targetQuery = "SELECT * FROM items WHERE item_id=" + bm.owner_m;
                    break;
                case Bookmark.OWNER_TYPE_LOCATION_TICKETS:
                    targetQuery = "SELECT * FROM locations WHERE arena_id=" + bm.owner_m;
                    break;
                case Bookmark.OWNER_TYPE_TICKET:
                    targetQuery = "SELECT * FROM tickets WHERE ticket_id=" + bm.owner_m;
                    break;
                case Bookmark.OWNER_TYPE_LOCATION:
                    targetQuery = "SELECT * FROM locations WHERE arena_id=" + bm.owner_m;
                    break;
                case Bookmark.OWNER_TYPE_ATTACHMENT:
                    targetQuery = "SELECT * FROM files WHERE file_id=" + bm.owner_m;
                    break;
                default:
                    break;
            }
            Cursor targetCursor = db.rawQuery(targetQuery, null);

            boolean targetExists = targetCursor.getCount() > 0;

            if (!targetExists) {
                deleteBookmark(bm.id_m, db);
            }
        }
        return deleteCount;
    }

    /**
     * Repoints the worker's bookmarks from a temporary owner id to the real one. For item and
     * ticket owners it also rewrites the id extra inside the stored intent ("item_id" or
     * "ticketId"). Each bookmark keeps its bookmark_id, so writeBookmark replaces it in place.
     */
    public static void updateBookmarkIds(int ownerType, long tempOwnerId,
                                         long newOwnerId, long workerId, SQLiteDatabase db) {
        String query = "SELECT * from bookmarks WHERE worker_id=" + workerId
                + " AND owner_type=" + ownerType + " AND owner_id="
                + tempOwnerId + ";";

        Cursor cursor = db.rawQuery(query, null);
        List<Bookmark> bookmarks = inflateBookmarksFromCursor(cursor);
        db.beginTransaction();

        for (Bookmark bm : bookmarks) {
            bm.owner_m = newOwnerId;

            Intent bmIntent = bm.getIntent();

            switch (ownerType) {
                case Bookmark.OWNER_TYPE_ITEM:
                    bmIntent.putExtra("item_id", newOwnerId);
                    break;
                case Bookmark.OWNER_TYPE_TICKET:
                    bmIntent.putExtra("ticketId", newOwnerId);
                    break;
                default:
                    break;
            }

            bm.setIntent(bmIntent);
            writeBookmark(bm, workerId, db);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Renames every bookmark of the worker for that owner, replacing each row in place.
     */
    public static void updateBookmarkNames(int ownerType, long ownerId,
                                           String newName, long workerId, SQLiteDatabase db) {
        String query = "SELECT * from bookmarks WHERE worker_id=" + workerId
                + " AND owner_type=" + ownerType + " AND owner_id="
                + ownerId + ";";

        Cursor cursor = db.rawQuery(query, null);
        List<Bookmark> bookmarks = inflateBookmarksFromCursor(cursor);
        db.beginTransaction();

        for (Bookmark bm : bookmarks) {
            bm.setName(newName);
            writeBookmark(bm, workerId, db);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the quote, or null when the id is absent.
     */
    public static Quote readQuote(long quoteId, SQLiteDatabase db) {
        String query = "SELECT * FROM quotes WHERE quote_id=" + quoteId + ";";

        Cursor cursor = db.rawQuery(query, null);

        return cursor.moveToFirst() ? inflateQuoteFromCursor(cursor) : null;
    }

    /**
     * Returns all quotes of the package; inflateQuotesFromCursor closes the cursor.
     */
    public static List<Quote> readQuotesForPackage(long packageId, SQLiteDatabase db) {
        String query = "SELECT * FROM quotes WHERE package_id=" + packageId + ";";

        Cursor cursor = db.rawQuery(query, null);

        return inflateQuotesFromCursor(cursor);
    }

    /**
     * Column 14 holds the visibility flag that writeQuote stores, where 1 means not a template.
     */
    private static Quote inflateQuoteFromCursor(Cursor c) {
        Quote q = new Quote();
        q.quoteId_m = c.getLong(0);
        q.packageId_m = c.getLong(1);
        q.amount_m = c.getDouble(2);
        q.companyId_m = c.getLong(3);
        q.templateId_m = c.getLong(4);
        q.price_m = c.getDouble(5);
        q.vat_m = c.getDouble(6);
        q.setDescription(c.getString(7));
        q.setIdentifier(c.getString(8));
        q.setMaterial(c.getString(9));
        q.setName(c.getString(10));
        q.setStage(c.getString(11));
        q.setUnit(c.getString(12));
        q.timestamp_m = c.getLong(13);
        q.isNotTemplate_m = c.getInt(14) == 1;

        return q;
    }

    private static List<Quote> inflateQuotesFromCursor(Cursor c) {
        List<Quote> quotes = new ArrayList<>();

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                quotes.add(inflateQuoteFromCursor(c));
                c.moveToNext();
            }
        }
        c.close();
        return quotes;
    }

    /**
     * Stores isNotTemplate_m as visibility 1 or 0. getQuoteTemplates selects visibility 0. It
     * returns the row id from a REPLACE insert.
     */
    public static long writeQuote(Quote q, SQLiteDatabase db) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("quote_id", q.quoteId_m);
        insertValues.put("package_id", q.packageId_m);
        insertValues.put("amount", q.amount_m);
        insertValues.put("company_id", q.companyId_m);
        insertValues.put("template_id", q.templateId_m);
        insertValues.put("price", q.price_m);
        insertValues.put("vat", q.vat_m);
        insertValues.put("description", q.getDescription());
        insertValues.put("identifier", q.getIdentifier());
        insertValues.put("material", q.getMaterial());
        insertValues.put("name", q.getName());
        insertValues.put("stage", q.getStage());
        insertValues.put("unit", q.getUnit());
        insertValues.put("timestamp", q.timestamp_m);
        if (q.isNotTemplate_m)
            insertValues.put("visibility", 1);
        else
            insertValues.put("visibility", 0);

        db.beginTransaction();
        long quoteId = db.insertWithOnConflict("quotes", null,
                insertValues, SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();

        return quoteId;
    }

    /**
     * Returns only quotes stored with visibility 0, that is quotes whose isNotTemplate_m was
     * false.
     */
    public static List<Quote> getQuoteTemplates(SQLiteDatabase db) {
        String query = "SELECT * FROM quotes WHERE visibility = 0;";
        Cursor cursor = db.rawQuery(query, null);

        return inflateQuotesFromCursor(cursor);
    }

    /**
     * Re-keys operation 10 rows, which carry the quote id in task_id. Each row keeps its own
     * sync_queue_id and timestamp, so its place in the queue is unchanged.
     */
    public static void changeQuoteInSyncQueue(long tempId, long newId,
                                              SQLiteDatabase db) {
        String query = "SELECT * FROM sync_queue WHERE task_id=" + tempId
                + " AND operation=10;";
        Cursor result = db.rawQuery(query, null);

        if (result.moveToFirst()) {
            while (!result.isAfterLast()) {
                SyncQueueItem tempSQI = new SyncQueueItem(result);
                tempSQI.taskId_m = newId;

                ContentValues insertValues = new ContentValues();
                insertValues.put("sync_queue_id", tempSQI.id_m);
                insertValues.put("user_id", tempSQI.userId_m);
                insertValues.put("task_id", tempSQI.taskId_m);
                insertValues.put("item_id", 0);
                insertValues.put("timestamp",
                        tempSQI.timestamp_m);
                insertValues.put("operation", tempSQI.operation_m);
                insertValues.put("response", tempSQI.response_m);
                if (tempSQI.copyResponses_m)
                    insertValues.put("copy_values", 1);
                else
                    insertValues.put("copy_values", 0);

                db.insertWithOnConflict("sync_queue", null,
                        insertValues, SQLiteDatabase.CONFLICT_REPLACE);

                result.moveToNext();
            }
        }
    }

    /**
     * Returns the number of quote rows deleted: 0 or 1 for a unique id.
     */
    public static int deleteQuote(long quoteId, SQLiteDatabase db) {
        return db.delete("quotes", "quote_id="
                + quoteId, null);
    }

    /**
     * Returns 0 when the cursor has no row.
     */
    public static int getSyncQueueItemCount(long userId, SQLiteDatabase db) {
        String query = "SELECT count(*) FROM sync_queue WHERE user_id="
                + userId + ";";
        Cursor result = db.rawQuery(query, null);

        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Counts new tickets across all users and sites.
     */
    public static int getNewTicketCount(SQLiteDatabase db) {
        Cursor result = db.rawQuery("SELECT count(*) FROM tickets WHERE new=1;", null);
        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Counts new items of every type and depth across all users.
     */
    public static int getNewPackageCount(SQLiteDatabase db) {
        Cursor result = db.rawQuery("SELECT count(*) FROM items WHERE new=1;", null);
        return result.moveToFirst() ? result.getInt(0) : 0;
    }

    /**
     * Returns the arena id of each ticket whose site has no locations row, once per ticket. For
     * example, two tickets at arena 7 give [7, 7].
     */
    public static List<Long> readOrphanTicketSites(long workerId, SQLiteDatabase db) {

        String query = "SELECT arena_id FROM tickets WHERE arena_id NOT IN"
                + " ( SELECT locations.arena_id FROM locations);";

        Log.d("bleh", query);

        Cursor c = db.rawQuery(query, null);

        List<Long> list = new ArrayList<>();

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                list.add(c.getLong(0));
                c.moveToNext();
            }
        }

        return list;
    }

    /**
     * Counts new items at the arena for all users.
     */
    public static int getNewPackageCountForLocation(long arenaId, SQLiteDatabase db) {
        String query = "SELECT count(*) FROM items WHERE new=1 AND arena_id="
                + arenaId + ";";
        Cursor result = db.rawQuery(query, null);
        return result.moveToFirst() ? result.getInt(0) : 0;
    }
}
