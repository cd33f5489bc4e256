/*
 * Holds one unit of work with its tasks, attachments and sub-items, and builds itself from three
 * sources. The first is a streaming JsonReader, which recurses into "jobs" for sub-items. The
 * second is an org.json JSONObject, and the third is a Parcel written by writeToParcel in the same
 * field order. String getters return "" for null, and list getters create empty lists on first
 * use. setItemId pushes the id down to tasks and sub-items, copy builds an unsaved duplicate with
 * copied tasks, and compareTo sorts by order number and then places copies relative to their
 * originals. markItemTreeFinished completes this item and its stored descendants in one
 * transaction and queues each for sync.
 */
package eu.valtavik.mdo.data;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import eu.valtavik.mdo.data.task.AnalyzerTask;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.LocationTask;
import eu.valtavik.mdo.data.task.PictureTask;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object that represents an item of work.
 *
 */
public class Item extends Stateful implements Parcelable, Serializable, Comparable {

    /**
     * Item type.
     */
    public static enum Type {
        /**
         * Of these values, the JsonReader constructor assigns only TR, DYNAMIC, PACKAGE and
         * DEFAULT, and the JSONObject constructor only TR and DEFAULT.
         */
        DEFAULT, TR, DETAILS, PACKAGE, TICKET, QUOTES, ROOT_TASKS, DYNAMIC
    }

    /**
     * Fixed id for Java serialization; changing it makes previously serialized Items unreadable.
     */
    private static final long serialVersionUID = 1301764100576229363L;

    /** Server item id field */
    private long itemId_m;
    /**
     * Filled from the JSON "site_id" field and passed with itemId_m when markItemTreeFinished
     * reads child items. It is not parcelled, so it is 0 after a Parcel round trip.
     */
    public long arenaId_m;
    public Type type_m = Type.DEFAULT;
    /**
     * setItemId rewrites this field on every sub-item of the parent. The JSONObject constructor
     * uses -1 when the key is missing or not an integer.
     */
    public long parentItemId_m;
    /**
     * Primary sort key in compareTo; copy gives the copy this value plus one.
     */
    public int orderNumber_m;
    /**
     * -1 unless the JsonReader constructor finds "cancellationreason"; it is not parcelled, so it
     * is -1 again after unparcelling.
     */
    public int cancellationCode_m = -1;

    private String name_m;
    private String description_m;
    private String comment_m;

    public long workerId_m;
    private String workerFirstName_m;
    private String workerLastName_m;

    /**
     * Set only by the JsonReader constructor, which reads "created" as a string, never as a
     * number.
     */
    public long created_m;
    /**
     * Both planned times accept a JSON number as stored or a string converted by
     * Utils.finnishTimeStringToUnixTime; the JSONObject constructor stores -1 when a key is
     * missing.
     */
    public long plannedStartTime_m;
    public long plannedStopTime_m;

    public long realStartTime_m;
    /**
     * Besides parsing, addLocalAttachment overwrites this with the current time in whole seconds.
     */
    public long realStopTime_m;
    public int plannedQuantity_m;
    /**
     * A double, unlike the integer planned quantity, so fractional amounts survive parsing,
     * parcelling and copy.
     */
    public double realQuantity_m;

    public boolean copyable_m;

    /** Site name field */
    private String siteName_m;

    private String unit_m;

    /**
     * Values from "data.forValues". getConditionsString joins them with '|', and
     * setConditionValueList(String) splits such a string back into this list.
     */
    private List<String> conditionValueList_m = new ArrayList<>();
    /**
     * Set from "parentTaskId" inside the JSON "data" object; not parcelled or copied.
     */
    public long parentTaskId_m;

    /**
     * May be null on an item built by the no-argument constructor until getTasks or setTasks runs;
     * the JsonReader and Parcel constructors always create it.
     */
    private List<Task> tasks_m;
    private List<Attachment> attachments_m;

    /**
     * Filled only from the "jobs" array in the JsonReader constructor or by addSubItem; not
     * parcelled or copied.
     */
    private List<Item> subItems_m;

    public boolean isNew_m;
    public boolean deleted_m;
    /**
     * Id of the item this one was copied from; -1 means it is not a copy. compareTo uses it to
     * place copies next to their originals.
     */
    public long copyOfId_m = -1;

    private State state_m;

    /** Custom status id of the item. */
    private int customState_m;

    /**
     * Used by copy and by callers that fill fields by hand; strings and lists stay null, which the
     * getters turn into "" and empty lists.
     */
    public Item()
    {
    }

    /**
     * Expects the reader to be positioned just inside an object, after beginObject. It consumes
     * name and value pairs until hasNext is false and leaves endObject to the caller, which is how
     * the "tasks" and "jobs" loops use it.
     */
    public Item(JsonReader jr) throws IOException {
        try
        {
            // Created before the loop, so tasks_m is non-null even when the input has no "tasks"
            // key.
            tasks_m = new ArrayList<>();
            while (jr.hasNext()) {
                String name = jr.nextName();
                boolean nil = jr.peek() == JsonToken.NULL;
                if (nil || deleted_m) {
                    // Null values and all fields after a deleted flag are skipped
                    jr.skipValue();
                    continue;
                }

                // "id" and "item_id" both set the id, so when both appear the later one in the
                // stream wins.
                if (name.equals("id"))
                    itemId_m = jr.nextLong();
                else if (name.equals("item_id"))
                    itemId_m = jr.nextLong();
                else if (name.equals("parent_item_id"))
                    parentItemId_m = jr.nextLong();
                else if (name.equals("site_id"))
                    arenaId_m = jr.nextLong();
                else if (name.equals("deleted")) {
                    // Any non-zero number counts as deleted, for example 2.
                    int delInt = jr.nextInt();
                    deleted_m = delInt != 0;
                }
                else if (name.equals("worker_id"))
                    workerId_m = jr.nextLong();
                else if (name.equals("planned_start")) {
                    // The four time fields share one rule: a NUMBER token is stored unchanged, a
                    // STRING is converted by Utils, and any other token is skipped so the reader
                    // stays aligned.
                    JsonToken valueType = jr.peek();
                    if (valueType == JsonToken.NUMBER)
                        plannedStartTime_m = jr.nextLong();
                    else if (valueType == JsonToken.STRING)
                        plannedStartTime_m = Utils.finnishTimeStringToUnixTime(jr.nextString());
                    else jr.skipValue();
                }
                else if (name.equals("deadline")) {
                    JsonToken valueType = jr.peek();
                    if (valueType == JsonToken.NUMBER)
                        plannedStopTime_m = jr.nextLong();
                    else if (valueType == JsonToken.STRING)
                        plannedStopTime_m = Utils.finnishTimeStringToUnixTime(jr.nextString());
                    else jr.skipValue();
                }
                else if (name.equals("real_start")) {
                    JsonToken valueType = jr.peek();
                    if (valueType == JsonToken.NUMBER)
                        realStartTime_m = jr.nextLong();
                    else if (valueType == JsonToken.STRING)
                        realStartTime_m = Utils.finnishTimeStringToUnixTime(jr.nextString());
                    else jr.skipValue();
                }
                else if (name.equals("real_end")) {
                    JsonToken valueType = jr.peek();
                    if (valueType == JsonToken.NUMBER)
                        realStopTime_m = jr.nextLong();
                    else if (valueType == JsonToken.STRING)
                        realStopTime_m = Utils.finnishTimeStringToUnixTime(jr.nextString());
                    else jr.skipValue();
                }
                else if (name.equals("planned_qty"))
                    plannedQuantity_m = jr.nextInt();
                else if (name.equals("real_qty"))
                    realQuantity_m = jr.nextDouble();
                else if (name.equals("copyable")) {
                    int cpInt = jr.nextInt();
                    copyable_m = cpInt != 0;
                }
                else if (name.equals("copyable")) {
                    int cpInt = jr.nextInt();
                    copyable_m = cpInt != 0;
                }
                else if (name.equals("name"))
                    name_m = jr.nextString();
                else if (name.equals("worker_firstname"))
                    workerFirstName_m = jr.nextString();
                else if (name.equals("worker_lastname"))
                    workerLastName_m = jr.nextString();
                else if (name.equals("unit"))
                    unit_m = jr.nextString();
                else if (name.equals("comment"))
                    comment_m = jr.nextString();
                else if (name.equals("type")) {
                    String typeStr = jr.nextString();
                    if (typeStr != null && typeStr.equals("TR"))
                        type_m = Type.TR;
                    else if (typeStr != null && typeStr.equals("condition"))
                        type_m = Item.Type.DYNAMIC;
                    else
                        type_m = Item.Type.DEFAULT;
                }
                else if (name.equals("tasks")) {
                    // Each array element must be an object. Task.parseTask reads its fields, and
                    // elements for which it returns null are dropped.
                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        Task t = Task.parseTask(jr);
                        if (t != null)
                            tasks_m.add(t);
                        jr.endObject();
                    }
                    jr.endArray();
                }
                else if (name.equals("files")) {
                    // Each attachment is stamped with itemId_m as known at this moment. If "id"
                    // comes after "files" in the stream, the attachments keep 0.
                    attachments_m = new ArrayList<>();

                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        Attachment a = Attachment.parseAttachment(jr);
                        if (a != null) {
                            a.itemId_m = itemId_m;
                            attachments_m.add(a);
                        }
                        jr.endObject();
                    }
                    jr.endArray();
                }
                else if (name.equals("jobs")) {
                    // Each element is parsed by a recursive call to this constructor. A sub-item's
                    // parent id comes only from its own "parent_item_id" field, not from this
                    // item.
                    subItems_m = new ArrayList<>();

                    jr.beginArray();
                    while (jr.hasNext()) {
                        jr.beginObject();
                        Item i = new Item(jr);
                        if (i != null)
                            subItems_m.add(i);
                        jr.endObject();
                    }
                    jr.endArray();
                }
                else if (name.equals("status")) {
                    // The numeric status is mapped to a State by intToState from Stateful;
                    // writeToParcel uses toInt for the reverse mapping.
                    int stateInt = jr.nextInt();
                    state_m = intToState(stateInt);
                }
                else if (name.equals("status-ext")) {
                    // customState_m receives the nested "id", or 0 when the object has none.
                    int customStatusId = 0;
                    String customStatusString = "";

                    jr.beginObject();
                    while (jr.hasNext()) {
                        String nextName = jr.nextName();
                        // Nulls are skipped first, so the typed reads below never meet a NULL
                        // token.
                        if (jr.peek() == JsonToken.NULL)
                        {
                            jr.skipValue();
                            continue;
                        }
                        else if (nextName.equals("id"))
                            customStatusId = jr.nextInt();
                        else if (nextName.equals("list"))
                            jr.nextLong();
                        else if (nextName.equals("order"))
                            jr.nextLong();
                        else if (nextName.equals("deleted"))
                            jr.nextLong();
                        else if (nextName.equals("flags"))
                            jr.nextLong();
                        else if (nextName.equals("names")) {
                            jr.beginObject();
                            while (jr.hasNext()) {
                                // When both "fi" and "en" are present, whichever comes later in
                                // the object is kept.
                                String customNames = jr.nextName();
                                if (customNames.equals("fi"))
                                    customStatusString = jr.nextString();
                                else if (customNames.equals("en"))
                                    customStatusString = jr.nextString();
                                else
                                    jr.skipValue();
                            }
                            jr.endObject();
                        }
                        else
                            jr.skipValue();
                    }
                    jr.endObject();

                    CustomStatus customStatus = new CustomStatus();
                    customStatus.setId(customStatusId);
                    customState_m = customStatusId;
                    customStatus.setStatus(customStatusString);
                }
                else if (name.equals("cancellationreason"))
                    cancellationCode_m = jr.nextInt();
                else if (name.equals("ordernum"))
                    orderNumber_m = jr.nextInt();
                else if (name.equals("created")) {
                    String createdTimeStr = jr.nextString();
                    created_m = Utils.finnishTimeStringToUnixTime(createdTimeStr);
                }
                else if (name.equals("data")) {
                    // A non-object value is skipped. Otherwise the condition list is replaced, so
                    // values from an earlier "data" key are lost.
                    if (jr.peek() == JsonToken.BEGIN_OBJECT) {
                        jr.beginObject();
                        conditionValueList_m = new ArrayList<>();

                        while (jr.hasNext()) {
                            String n = jr.nextName();

                            if (n.equals("parentTaskId"))
                                parentTaskId_m = jr.nextLong();
                            else if (n.equals("forValues")) {
                                jr.beginArray();
                                while (jr.hasNext())
                                    conditionValueList_m.add(jr.nextString());
                                jr.endArray();
                            }
                            else
                                jr.skipValue();
                        }
                        jr.endObject();
                    }
                    else
                        jr.skipValue();
                }
                else if (name.equals("misc")) {
                    // Only the exact marker text changes the type. Key order matters, because a
                    // "type" key that comes later overwrites PACKAGE with TR, DYNAMIC or DEFAULT.
                    String value = jr.nextString();
                    if(value.equals("THIS IS A PACKAGE"))
                        type_m = Type.PACKAGE;
                }
                else
                    jr.skipValue();
            }
        } catch (Exception e) {
            Log.e("Crap", e.getMessage());
            if (jr != null) {
                jr.toString();
            }
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
        // Every item from this constructor has a state, including deleted items. A parse error is
        // thrown to the caller as an IOException.
        if (state_m == null) {
            state_m = State.NOT_STARTED;
        }
    }

    /**
     * Reads each field in its own try block, so one missing or mistyped field never stops the
     * rest. Missing numbers fall back to -1, strings to "", and flags to false. Unlike the
     * JsonReader constructor, it does not read state, sub-items, condition data or custom status.
     */
    public Item(final JSONObject json)
    {
        try {
            itemId_m = json.getInt("id");
        } catch (JSONException jexc) {
            // -1 marks an item whose id is missing or not an integer.
            itemId_m = -1;
        }
        try {
            int delInt = json.getInt("deleted");
            deleted_m = delInt != 0;
            // Nothing else is parsed from deleted items.
            if (deleted_m == true) return;
        } catch (JSONException jexc) {
            // A missing or non-integer "deleted" value is treated as not deleted, and parsing
            // continues.
            Log.d("MDO", "Invalid deleted value");
            deleted_m = false;
        }
        try {
            parentItemId_m = json.getInt("parent_item_id");
        } catch (JSONException jexc) {
            parentItemId_m = -1;
        }
        try {
            workerId_m = json.getInt("worker_id");
        } catch (JSONException jexc) {
            workerId_m = -1;
        }
        try {
            plannedStartTime_m = json.getLong("planned_start");
        } catch (JSONException jexc) {
            plannedStartTime_m = -1;
        }
        try {
            plannedStopTime_m = json.getLong("deadline");
        } catch (JSONException jexc) {
            plannedStopTime_m = -1;
        }
        try {
            realStartTime_m = json.getLong("real_start");
        } catch (JSONException jexc) {
            realStartTime_m = -1;
        }
        try {
            realStartTime_m = json.getLong("real_start");
        } catch (JSONException jexc) {
            realStartTime_m = -1;
        }
        try {
            realStopTime_m = json.getLong("real_end");
        } catch (JSONException jexc) {
            realStopTime_m = -1;
        }
        try {
            plannedQuantity_m = json.getInt("planned_qty");
        } catch (JSONException jexc) {
            plannedQuantity_m = -1;
        }
        try {
            realQuantity_m = json.getDouble("real_qty");
        } catch (JSONException jexc) {
            realQuantity_m = -1.0;
        }
        try {
            int cpInt = json.getInt("copyable");
            copyable_m = cpInt != 0;
        } catch (JSONException jexc) {
            copyable_m = false;
        }
        try {
            // Tasks parsed before a JSONException in the loop are kept. tasks_m stays null when
            // the key is absent.
            JSONArray taskArray = json.getJSONArray("tasks");
            if (tasks_m == null)
                tasks_m = new ArrayList<>();
            for (int i = 0; i < taskArray.length(); i++) {
                JSONObject jTask = taskArray.getJSONObject(i);
                Task t = Task.parseTask(jTask);
                if (t != null)
                    tasks_m.add(t);
            }
        } catch (JSONException jexc) {}

        try {
            name_m = json.getString("name");
            // getString returns the text "null" for a JSON null value, so that text is mapped to
            // "" here and in the string fields below.
            if (name_m.equals("null"))
                name_m = "";
        } catch (JSONException jexc) {
            name_m = "";
        }
        try {
            workerFirstName_m = json.getString("worker_firstname");
            if (workerFirstName_m.equals("null"))
                workerFirstName_m = "";
        } catch (JSONException jexc) {
            workerFirstName_m = "";
        }
        try {
            workerLastName_m = json.getString("worker_lastname");
            if (workerLastName_m.equals("null"))
                workerLastName_m = "";
        } catch (JSONException jexc) {
            workerLastName_m = "";
        }
        try {
            unit_m = json.getString("unit");
            if (unit_m.equals("null"))
                unit_m = "";
        } catch (JSONException jexc) {
            unit_m = "";
        }
        try {
            comment_m = json.getString("comment");
            if (comment_m.equals("null"))
                comment_m = "";
        } catch (JSONException jexc) {
            comment_m = "";
        }
        try {
            // Each attachment gets this item's id from the earlier "id" read. A JSONException
            // mid-array keeps the attachments already added.
            JSONArray attArray = json.getJSONArray("files");
            if (attachments_m == null)
                attachments_m = new ArrayList<>();
            for (int i = 0; i < attArray.length(); i++) {
                JSONObject attJson = attArray.getJSONObject(i);
                Attachment a = new Attachment(0, itemId_m, attJson);
                attachments_m.add(a);
            }
        } catch (JSONException jexc) { jexc.printStackTrace(); }

        // Doesn't crash even though "type" field wasn't found.
        try {
            // Only "TR" is recognised. Any other non-empty value leaves type_m at its initial
            // DEFAULT.
            String type = json.getString("type");
            if (type == null || type.equals("null") || type.equals(""))
                type_m = Type.DEFAULT;
            else if (type.equals("TR"))
                type_m = Type.TR;
        } catch (JSONException jexc) {
            type_m = Type.DEFAULT;
        }

        copyOfId_m = -1;
    }

    public long getItemId() {
        return itemId_m;
    }

    /**
     * Keeps tasks and sub-items pointing at this item after the id changes. Existing attachments
     * keep the item id they were created with.
     */
    public void setItemId(long id) {
        itemId_m = id;

        if (tasks_m != null) {
            for (Task t : tasks_m) {
                t.itemId_m = id;
            }
        }

        if (subItems_m != null) {
            for (Item i : subItems_m) {
                i.parentItemId_m = id;
            }
        }
    }

    /**
     * Like the other string getters here, this returns "" for null so callers need no null check;
     * the setters store null as given.
     */
    public String getName() {
        return (name_m == null)? "" : name_m;
    }

    public void setName(final String name) {
        name_m = name;
    }

    public String getDescription() {
        return (description_m == null)? "" : description_m;
    }

    public void setDescription(final String desc) {
        description_m = desc;
    }

    public String getWorkerFirstName() {
        return (workerFirstName_m == null)? "" : workerFirstName_m;
    }

    public void setWorkerFirstName(final String name) {
        workerFirstName_m = name;
    }

    public String getWorkerLastName() {
        return (workerLastName_m == null)? "" : workerLastName_m;
    }

    public void setWorkerLastName(final String name) {
        workerLastName_m = name;
    }

    public String getComment() {
        return (comment_m != null)? comment_m : "";
    }

    public void setComment(final String comment) {
        comment_m = comment;
    }

    public String getUnit() {
        return (unit_m == null)? "" : unit_m;
    }

    public void setUnit(final String unit) {
        unit_m = unit;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match Item(Parcel) exactly. arenaId_m, type_m, orderNumber_m,
        // cancellationCode_m, created_m, siteName_m, conditions, parentTaskId_m, sub-items,
        // deleted_m and copyOfId_m are not written, so they come back as their defaults, for
        // example type DEFAULT and copyOfId -1.
        out.writeLong(itemId_m);
        out.writeLong(parentItemId_m);
        out.writeString(name_m);
        out.writeString(description_m);
        out.writeLong(workerId_m);
        out.writeString(workerFirstName_m);
        out.writeString(workerLastName_m);
        out.writeLong(plannedStartTime_m);
        out.writeLong(plannedStopTime_m);
        out.writeLong(realStartTime_m);
        out.writeLong(realStopTime_m);
        out.writeInt(plannedQuantity_m);
        out.writeDouble(realQuantity_m);
        out.writeString(unit_m);
        // Stored as an int; the reader treats any value other than 0 as true.
        if (copyable_m)
            out.writeInt(1);
        else
            out.writeInt(0);
        out.writeTypedList(tasks_m);
        out.writeString(comment_m);
        out.writeTypedList(attachments_m);
        // toInt from Stateful encodes the state, and the Parcel constructor decodes it with
        // intToState.
        out.writeInt(toInt(state_m));
        out.writeInt(customState_m);
    }

    /**
     * Required by Parcelable; Android uses it to rebuild Items and Item arrays from a Parcel.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /** Constructor to create an Item from a parcel. */
    public Item(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; any change to one method
        // must be mirrored in the other.
        itemId_m = in.readLong();
        parentItemId_m = in.readLong();
        name_m = in.readString();
        description_m = in.readString();
        workerId_m = in.readLong();
        workerFirstName_m = in.readString();
        workerLastName_m =  in.readString();
        plannedStartTime_m = in.readLong();
        plannedStopTime_m =  in.readLong();
        realStartTime_m = in.readLong();
        realStopTime_m =  in.readLong();
        plannedQuantity_m = in.readInt();
        realQuantity_m = in.readDouble();
        unit_m = in.readString();
        if (in.readInt() == 0)
            copyable_m = false;
        else
            copyable_m = true;
        // Fresh lists are created before readTypedList fills them, so tasks and attachments are
        // non-null after unparcelling.
        tasks_m = new ArrayList<>();
        in.readTypedList(tasks_m, Task.CREATOR);
        comment_m = in.readString();
        attachments_m = new ArrayList<>();
        in.readTypedList(attachments_m, Attachment.CREATOR);
        state_m = intToState(in.readInt());
        customState_m = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this item.
     */
    public void setTasks(List<Task> list) {
        tasks_m = list;
    }

    public List<Task> getTasks() {
        if (tasks_m == null) {
            tasks_m = new ArrayList<>();
        }
        return tasks_m;
    }

    /**
     * Wraps the file in a new Attachment tied to this item's current id. It also stamps
     * realStopTime_m with the current time in seconds, for example 12345678 ms becomes 12345.
     */
    public void addLocalAttachment(File f) {
        if (attachments_m == null)
            attachments_m = new ArrayList<>();

        Attachment att = new Attachment(0, itemId_m, 0, f);
        attachments_m.add(att);

        realStopTime_m = System.currentTimeMillis() / 1000;
    }

    /**
     * Adds the given attachment without changing its item id, then stamps the stop time the same
     * way as the File overload.
     */
    public void addLocalAttachment(Attachment att) {
        if (attachments_m == null)
            attachments_m = new ArrayList<>();

        attachments_m.add(att);

        realStopTime_m = System.currentTimeMillis() / 1000;
    }

    public void setAttachments(List<Attachment> list) {
        attachments_m = list;
    }

    public List<Attachment> getAttachments() {
        if (attachments_m == null)
            attachments_m = new ArrayList<>();

        return attachments_m;
    }

    public List<Item> getSubItems() {
        if (subItems_m == null) {
            subItems_m = new ArrayList<>();
        }
        return subItems_m;
    }

    public void addSubItem(Item i) {
        if (subItems_m == null) {
            subItems_m = new ArrayList<>();
        }
        subItems_m.add(i);
    }

    public void setState(State state) {
        state_m = state;
    }

    public void setState(int stateInt) {
        state_m = intToState(stateInt);
    }

    @Override
    public State getState(final long workerID, SQLiteDatabase db) {
        return getState();
    }

    public State getState() {
        return state_m;
    }

    public int getCustomState() {
        return customState_m;
    }

    public void setCustomState(int customState) {
        customState_m = customState;
    }

    /**
     * Children are read from the database before the transaction opens, so only stored children
     * are visited, not the in-memory subItems_m. Each recursive call opens a transaction nested in
     * this one. A child that throws skips setTransactionSuccessful here, so the outer transaction
     * ends without success and the whole tree's writes are rolled back.
     */
    public void markItemTreeFinished(final long workerID, SQLiteDatabase db) {
        List<Item> items = MdoDatabaseQueryHelper.readChildItems(itemId_m,
                arenaId_m, workerID, db);
        db.beginTransaction();
        try {
            // The state is set before writeItem so that the stored row has COMPLETED.
            // CONFLICT_REPLACE overwrites the existing row for this item.
            state_m = State.COMPLETED;
            MdoDatabaseQueryHelper.writeItem(this, workerID, db,
                    SQLiteDatabase.CONFLICT_REPLACE, false);
            MdoDatabaseQueryHelper.writeToSyncQueue(workerID, 0, itemId_m,
                    SyncQueueItem.OPERATION_MARK_FINISHED, null, false, db);

            for (Item i : items) {
                i.markItemTreeFinished(workerID, db);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds an unsaved item with id -1 that records the original in copyOfId_m. It takes the next
     * order number and starts NOT_STARTED. Attachments, sub-items, custom state, condition data,
     * site name and parentTaskId_m are not copied. With copyName, a name "Pump" becomes "Pump
     * (copy)".
     */
    public Item copy(boolean copyTaskResponses, boolean copyName) {
        Item copy = new Item();
        copy.itemId_m = -1;
        copy.copyOfId_m = itemId_m;
        copy.parentItemId_m = parentItemId_m;
        if (copyName)
            copy.name_m = name_m + " (copy)";
        else
            copy.name_m = name_m;
        copy.description_m = description_m;
        copy.workerId_m = workerId_m;
        copy.workerFirstName_m = workerFirstName_m;
        copy.workerLastName_m = workerLastName_m;
        copy.plannedStartTime_m = plannedStartTime_m;
        copy.plannedStopTime_m = plannedStopTime_m;
        copy.realStartTime_m = realStartTime_m;
        copy.realStopTime_m = realStopTime_m;
        copy.plannedQuantity_m = plannedQuantity_m;
        copy.realQuantity_m = realQuantity_m;
        copy.unit_m = unit_m;
        copy.copyable_m = copyable_m;
        copy.comment_m = comment_m;
        copy.arenaId_m = arenaId_m;
        copy.type_m = type_m;
        copy.orderNumber_m = orderNumber_m + 1;
        copy.state_m = State.NOT_STARTED;

        List<Task> copyTasks = new ArrayList<>();
        for (int i = tasks_m.size(); i > 0; i--) {
            // Traverse the tasks in reverse order.
            Task t = tasks_m.get(i - 1);
            // Each known Task subclass is copied through its own copy method, which decides
            // whether responses are carried over. A task of any other class is left out of the
            // copy.
            if (t instanceof InputTask) {
                InputTask originalTask = (InputTask) t;
                copyTasks.add(originalTask.copy(copyTaskResponses));
            } else if (t instanceof AnalyzerTask) {
                AnalyzerTask originalTask = (AnalyzerTask) t;
                copyTasks.add(originalTask.copy(copyTaskResponses));
            } else if (t instanceof PictureTask) {
                PictureTask originalTask = (PictureTask) t;
                copyTasks.add(originalTask.copy(copyTaskResponses));
            } else if (t instanceof SelectionTask) {
                SelectionTask originalTask = (SelectionTask) t;
                copyTasks.add(originalTask.copy(copyTaskResponses));
            } else if (t instanceof LocationTask) {
                LocationTask originalTask = (LocationTask) t;
                copyTasks.add(originalTask.copy(copyTaskResponses));
            }
        }
        // Because of the reverse walk, the copy's tasks come out in reverse order: [A, B, C]
        // becomes [C', B', A'].
        copy.tasks_m = copyTasks;

        return copy;
    }

    /**
     * A lower order number sorts first, for example 3 against 5 gives -2. On a tie, an item that
     * is a copy of the other keeps rc 1 and sorts after it, while the original gets -1 and sorts
     * before. Two copies of the same original put the higher id first. Otherwise the lower id
     * comes first.
     */
    @Override
    public int compareTo(Object another) {
        int rc = 1;
        Item otherItem = (Item) another;
        if (orderNumber_m != otherItem.orderNumber_m){
            rc = orderNumber_m - otherItem.orderNumber_m;
        }else if (copyOfId_m != otherItem.itemId_m) {
            if (itemId_m == otherItem.copyOfId_m){
                rc = -1;
            }else if (copyOfId_m == otherItem.copyOfId_m && copyOfId_m != -1) {
                // For copies with ids 22 and 21 of the same original, 22 against 21 gives -1, so
                // newer copies come first.
                rc = itemId_m >= otherItem.itemId_m ? -1 : 1;
            }else if (itemId_m < otherItem.itemId_m){
                rc = -1;
            }
        }

        return rc;
    }

    public void setSiteName(String name) {
        siteName_m = name;
    }

    public String getSiteName() {
        return (siteName_m == null)? "" : siteName_m;
    }

    public List<String> getConditionValueList() {
        if (conditionValueList_m == null)
            conditionValueList_m = new ArrayList<>();

        return conditionValueList_m;
    }

    /**
     * Stores the given list itself without copying it; a null list here makes
     * getConditionValueList create a new empty one.
     */
    public void setConditionValueList(List<String> conditionValueList_m) {
        this.conditionValueList_m = conditionValueList_m;
    }

    public void setConditionValueList(final String s) {
        // A null or empty string gives an empty list. "a|b|c" gives [a, b, c], and split drops
        // trailing empty values, so "a||" gives [a].
        if (s != null && s.length() > 0) {
            String[] tokens = s.split("\\|");

            // Wrapped in an ArrayList because Arrays.asList is fixed-size, and callers may add to
            // the list returned by getConditionValueList.
            conditionValueList_m = new ArrayList<>(Arrays.asList(tokens));
        }
        else
            conditionValueList_m = new ArrayList<>();
    }

    /**
     * Joins the values with '|' and drops the final separator: [a, b] gives "a|b", and an empty
     * list gives "". A value that itself contains '|' splits into two values when passed back
     * through setConditionValueList.
     */
    public String getConditionsString()
    {
        StringBuilder sb = new StringBuilder();

        for (String s : conditionValueList_m)
            sb.append(s).append('|');

        return (sb.length() > 0) ? sb.toString().substring(0, sb.length() - 1) : "";
    }
}
