/*
 * Models one task of a job and builds typed task objects from server JSON. It can parse either a
 * whole org.json object or a stream read with a JsonReader, and it moves tasks between Android
 * components as a Parcel. Both parsers read the type string first and pick a subclass, then fill
 * the shared fields kept here; the streaming parser also fills subclass fields such as responses,
 * options and measurement types. Attachments live in two lists: local ones added on the device and
 * remote ones reported by the server. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. compareTo orders tasks by order number, then by id, using copyOfId_m
 * to place copies.
 */
package eu.valtavik.mdo.data.task;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Option;
import eu.valtavik.mdo.data.Stateful;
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

public class Task extends Stateful implements Parcelable, Serializable, Comparable<Object> {
	private static final long serialVersionUID = 1176106700599944535L;
	/**
	 * Kind of task reported by getType; the base class reports UNKNOWN and subclasses override
	 * getType to report their own.
	 */
	public enum Type {
		PICTURE,
		SELECT,
		INPUT,
		MEASUREMENT,
		QR_CODE,
		DATE,
		LOCATION,
		TR,
		VIDEO,
		ATTACHMENT,
		BOOLEAN,
		SIGNATURE,
		UNKNOWN
	}
	/**
	 * Values of inputType_m, chosen by parseTask(JsonReader) from the inputType string;
	 * INPUT_TYPE_DATE also makes that parser replace an input task with a DateTask.
	 */
	public static final int INPUT_TYPE_TEXT = 0;
	public static final int INPUT_TYPE_NUMERIC = 1;
	public static final int INPUT_TYPE_DATE = 2;
	public static final int INPUT_TYPE_SMARTFIELD = 3;
	public static final int INPUT_TYPE_SMARTFIELD_DURATION = 4;
	
	public long taskId_m;
	/**
	 * Id of the task this one was copied from, set by copy(); compareTo uses it when taskId_m is
	 * negative.
	 */
	public long copyOfId_m;
	public long itemId_m;
	private String name_m;
	private String description_m;
	public boolean required_m;
	/**
	 * -1 means no completion time; setState and addLocalAttachment store the current time in
	 * seconds.
	 */
	public long completedOn_m = -1;
	public long completedBy_m = -1;
	public long lastModified_m;
	protected String comment_m;
	public int orderNum_m;
	public Stateful.State state_m = State.UNKNOWN;
	public int inputType_m;
	public boolean deleted_m;
	public boolean edited_m;
	
	/**
	 * Both lists are created lazily by the getters and adders, so either may be null until first
	 * used.
	 */
	private List<Attachment> localAttachments_m;
	private List<Attachment> remoteAttachments_m;
	
	public Task() { }
	
	/**
	 * Reads fields in the same order writeToParcel writes them, with booleans carried as ints
	 * where 0 means false. copyOfId_m, orderNum_m and inputType_m are not in the parcel and keep
	 * their defaults.
	 */
	public Task(Parcel in) {
		taskId_m = in.readLong();
		lastModified_m = in.readLong();
		int deleted = in.readInt();
		if (deleted == 0) deleted_m = false;
		else deleted_m = true;
		itemId_m = in.readLong();
		name_m = in.readString();
		description_m = in.readString();
		int required = in.readInt();
		if (required == 0)	required_m = false;
		else 				required_m = true;
		completedOn_m = in.readLong();
		completedBy_m = in.readLong();
		comment_m = in.readString();
		state_m = Stateful.intToState(in.readInt());
		
		int edited = in.readInt();
		if (edited == 0) edited_m = false;
		else edited_m = true;
		
		// Both lists are still null in a freshly constructed object, so they are created before
		// readTypedList fills them.
		if (localAttachments_m == null) {
			localAttachments_m = new ArrayList<Attachment>();
		}
		in.readTypedList(localAttachments_m, Attachment.CREATOR);
		if (remoteAttachments_m == null) {
			remoteAttachments_m = new ArrayList<Attachment>();
		}
		in.readTypedList(remoteAttachments_m, Attachment.CREATOR);
	}
	
	/**
	 * Each field falls back to a default when its key is missing or has the wrong type, so a
	 * partial object still yields a task.
	 */
	public Task(JSONObject jTask) {
		// Parse completed state
		try {
			// completed is an int flag: any non-zero value means COMPLETED, while 0 or a missing
			// key means NOT_STARTED.
			if (jTask.getInt("completed") != 0) {
				state_m = State.COMPLETED;
			} else {
				state_m = State.NOT_STARTED;
			}
		} catch (JSONException e) {
			state_m = State.NOT_STARTED;
		}
		
		try {
			taskId_m = jTask.getInt("id");
		} catch (JSONException e) { taskId_m = -1; }
		
		try {
			deleted_m = (0 != jTask.getInt("deleted"));
			// A deleted task keeps only its state, id and deleted flag; all later fields stay at
			// their defaults.
			if (deleted_m) return;
		} catch (JSONException e) {
			Log.d("MDO", "Invalid deleted value");
			deleted_m = false;
		}
		
		try {
			itemId_m = jTask.getInt("job");
		} catch (JSONException e) { itemId_m = -1; }
		
		try {
			name_m = jTask.getString("name");
			// org.json's getString turns a JSON null into the text "null", so that text is mapped
			// to an empty string here and for description and comment.
			if (name_m.equals("null")) name_m = "";
		} catch (JSONException e) { name_m = ""; }
		
		try {
			description_m = jTask.getString("description");
			if (description_m.equals("null")) description_m = "";
		} catch (JSONException e) { description_m = ""; }
		
		try {
			comment_m = jTask.getString("comment");
			if (comment_m.equals("null")) comment_m = "";
		} catch (JSONException e) { comment_m = ""; }
		
		try {
			required_m = jTask.getBoolean("required");
		} catch (JSONException e) { required_m = false; }		
		
		try {
			completedOn_m = jTask.getLong("completed_on");
		} catch (JSONException e) { completedOn_m = -1; }		
		
		try {
			completedBy_m = jTask.getInt("completed_by");
		} catch (JSONException e) { completedBy_m = -1; }
	
		// Attachments already stored on the server
		try {
			// A missing files key leaves remoteAttachments_m null; a malformed entry ends the loop
			// but keeps the entries added before it.
			JSONArray jFiles = jTask.getJSONArray("files");
				
			if (remoteAttachments_m == null)
				remoteAttachments_m = new ArrayList<Attachment>();
			
			for (int i = 0; i<jFiles.length(); i++) {
				JSONObject jFile = jFiles.getJSONObject(i);
				// Each remote attachment is tied to this task's id, which was parsed above, so it
				// is already set.
				remoteAttachments_m.add(new Attachment(taskId_m, 0, jFile));
			}
		
		} catch (JSONException e) {}
		
		edited_m = false;
	}
	
	/**
	 * Expects the reader inside a task object, just after beginObject, and leaves it before the
	 * matching endObject, which the caller consumes. Names are read until "type" is found, so that
	 * key must be present. Keys before it are scanned only for id, job and task_id; any other
	 * value before it is skipped and lost.
	 */
	public static Task parseTask(JsonReader jr) throws IOException {
		Task t = null;
		try {
			long id = 0;
			long itemId = 0;
			boolean isSmartfield = false;
			String name = jr.nextName();			
			while (!name.equals("type")) {
				if (jr.peek() == JsonToken.NULL)	jr.skipValue();
				else {
					// id and task_id both feed the same variable, so whichever comes later wins.
					if (name.equals("id"))
						id = jr.nextLong();
					else if (name.equals("job"))
						itemId = jr.nextLong();
					else if (name.equals("task_id"))
						id = jr.nextLong();
					else 
						jr.skipValue();
				}
				name = jr.nextName();
			}
			String type = null;
			if (jr.peek() != JsonToken.NULL)
				type = jr.nextString();
			if (type == null) {
				// Skip until end
			}
			else if (type.equals("input"))
				t = new InputTask();
			else if (type.equals("picture"))
				t = new PictureTask();
			else if (type.equals("select"))
				t = new SelectionTask();
			else if (type.equals("dynamicSelect")) {
				// dynamicSelect is a SelectionTask flagged dynamic, not a class of its own.
				t = new SelectionTask();
				((SelectionTask) t).setDynamic(true);
			} else if (type.equals("qrCode"))
				t = new QrCodeTask();
			else if (type.equals("location"))
				t = new LocationTask();
			else if (type.equals("TR"))
				t = new TrTask();
			else if (type.equals("measurement"))
				t = new AnalyzerTask();
			else if (type.equals("date"))
				t = new DateTask();
			else if (type.equals("video"))
				t = new VideoTask();
			else if (type.equals("attachment"))
				t = new AttachmentTask();
			else if (type.equals("attachment"))
				t = new AttachmentTask();
			else if (type.equals("bool"))
				t = new BooleanTask();
			else if (type.equals("signature"))
				t = new SignatureTask();
			else if (type.equals("smartfield")) {
				// A smartfield is built as an InputTask; the flag only changes how a later
				// "number" inputType is mapped.
				t = new InputTask();
				isSmartfield = true;
			}
			else 
				Log.e("PARSER ERROR", "Invalid task type:" + type);
			
			// A null or unknown type consumes the remaining values, so the caller's endObject
			// still matches, and then returns null.
			if (t == null) {
				while (jr.hasNext())
					jr.skipValue();
				return null;
			}
			
			// Ids come only from keys seen before "type"; an id key after it falls through to the
			// final skipValue.
			t.taskId_m = id;
			t.itemId_m = itemId;
			
			while (jr.hasNext()) {
				name = jr.nextName();
				if (jr.peek() == JsonToken.NULL)	jr.skipValue();
				else { 
					// Once deleted is read as non-zero, every later value is skipped, so fields
					// after it keep their defaults while fields before it are kept. Note that
					// "optional" is stored inverted: optional 0 sets required_m true.
					if (t.deleted_m) {	// if deleted skip values
						jr.skipValue();
						continue;
					}
					else if (name.equals("deleted"))
						t.deleted_m = 0 != jr.nextInt();
					else if (name.equals("name"))
						t.name_m = jr.nextString();
					else if (name.equals("description"))
						t.setDescription(jr.nextString());
					else if (name.equals("optional"))
						t.required_m = (0 == jr.nextInt());
					else if (name.equals("completed_on"))
						t.completedOn_m = jr.nextLong();
					else if (name.equals("completed_by"))
						t.completedBy_m = jr.nextLong();
					else if (name.equals("comment")) {
						// nextString throws for a boolean, object or array value; that value is
						// then skipped and the comment becomes empty.
						try {
							t.comment_m = jr.nextString();
						} catch (Exception e) { 
							jr.skipValue();
							t.comment_m = "";
						}
					}
					else if (name.equals("inputType")) {
						// Set inputType
						String inputType = jr.nextString();
						// "duration" is checked first, so it always gives
						// INPUT_TYPE_SMARTFIELD_DURATION. "number" gives 3 for a smartfield and 1
						// otherwise. The measurement names set testType_m on an AnalyzerTask
						// instead, and an unmatched string leaves inputType_m at 0.
						if (inputType.equalsIgnoreCase("duration"))
							t.inputType_m = INPUT_TYPE_SMARTFIELD_DURATION;
						else if (inputType == null || inputType.trim().equals("") || inputType.equals("text"))
							t.inputType_m = INPUT_TYPE_TEXT;
						else if (inputType.equalsIgnoreCase("number")) {
							// For smart fields
							if (isSmartfield)
								t.inputType_m = INPUT_TYPE_SMARTFIELD;
							else
								t.inputType_m = INPUT_TYPE_NUMERIC;
							
						} else if (inputType.equalsIgnoreCase("date"))
							t.inputType_m = INPUT_TYPE_DATE;
						// Determine measurement type:
						else if (inputType.equalsIgnoreCase("data speed"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_DATA_SPEED;
						else if (inputType.equalsIgnoreCase("ping"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_PING;
						else if (inputType.equalsIgnoreCase("call"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_CALL;
						else if (inputType.equalsIgnoreCase("sms"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_SMS;
						else if (inputType.equalsIgnoreCase("handover"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_HANDOVER;
						else if (inputType.equalsIgnoreCase("waypoint"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_WAYPOINT;
						else if (inputType.equalsIgnoreCase("signalStrength"))
							((AnalyzerTask) t).testType_m = AnalyzerTask.TEST_TYPE_SIGNAL;
					} else if (name.equals("completed")) {
						// Same int flag as in the JSONObject constructor: non-zero means
						// COMPLETED.
						boolean isCompleted = (0 != jr.nextInt());
						if (isCompleted) 		t.state_m = State.COMPLETED;
						else					t.state_m = State.NOT_STARTED;						
					} 
					else if (name.equals("response")) {
						// The response string goes to the setter that parses it for each subclass.
						// TrTask extends InputTask, so its branch must stay above the InputTask
						// branch or its counters would never be parsed.
						if (t instanceof TrTask)
							((TrTask) t).setResponse(jr.nextString());
						else if (t instanceof LocationTask)
							((LocationTask) t).setLocations(jr.nextString());
						else if (t instanceof SelectionTask)
							((SelectionTask) t).setResponse(jr.nextString());
						else if (t instanceof BooleanTask)
							((BooleanTask) t).setResponse(jr.nextString());
						else if (t instanceof InputTask)
							((InputTask) t).response_m = jr.nextString();
						else
							jr.skipValue();
					} else if (name.equals("multiple")) {
						// multiple is an int flag; task types other than SelectionTask and
						// LocationTask read it and drop it.
						boolean selectMultiple = (0 != jr.nextInt());
						if (t instanceof SelectionTask)
							((SelectionTask) t).setMultiselect(selectMultiple);
						else if (t instanceof LocationTask)
							((LocationTask) t).setMultiselect(selectMultiple);
						
					} else if (name.equals("ordernum"))
						t.orderNum_m = jr.nextInt();
					else if (name.equals("last_modified")) {
						// last_modified arrives as a formatted time string, which
						// Utils.finnishTimeStringToUnixTime converts to a number.
						String dateStr = jr.nextString();
						long unixTime = Utils.finnishTimeStringToUnixTime(dateStr);
						t.lastModified_m = unixTime;
					} else if (name.equals("files") && !t.deleted_m) {
						// The list is replaced rather than appended to. parseAttachment reads
						// inside each object and this loop opens and closes it, giving every
						// attachment this task's id.
						t.remoteAttachments_m = new ArrayList<Attachment>();
						jr.beginArray();
						while (jr.hasNext()) {
							jr.beginObject();
							Attachment a = Attachment.parseAttachment(jr);
							if (a != null) {
								a.taskId_m = t.taskId_m;
								t.remoteAttachments_m.add(a);
							}
							jr.endObject();
						}
						jr.endArray();
					} else if (name.equals("options") && t.getType() == Type.SELECT) {
						jr.beginArray();
						while (jr.hasNext()) {
							jr.beginObject();
							Option o = Option.parseOption(jr);
							if (o != null)
								((SelectionTask) t).addOption(o);
							jr.endObject();
						}
						jr.endArray();
					} else if (name.equals("valueType") && t instanceof AnalyzerTask) {
						JsonToken jt = jr.peek();
						if (jt == JsonToken.BEGIN_OBJECT)
							((AnalyzerTask) t).parseValueTypeString(jr);
						else
							jr.skipValue();
					} else {
						jr.skipValue();	// Not needed
					}
				}
			}
		} catch (IOException e) {
			throw e;
		}
		// Read multiple answers and premodify input
		if (t instanceof SelectionTask && ((SelectionTask) t).isMultiSelect()) {
			String responseStr = ((SelectionTask) t).getResponseString();
			((SelectionTask) t).responses_m = Arrays.asList(responseStr.split("\\|"));
		} else if (t instanceof InputTask && t.inputType_m == INPUT_TYPE_DATE) {
			// An input task with date input type is replaced by a DateTask carrying the same
			// fields copied one by one, so a new Task field must be added here too.
			DateTask dt = new DateTask();
			dt.taskId_m = t.taskId_m;
			dt.setName(t.getName());
			dt.setDescription(t.getDescription());
			dt.required_m = t.required_m;
			dt.comment_m = t.comment_m;
			dt.completedOn_m = t.completedOn_m;
			dt.completedBy_m = t.completedBy_m;
			dt.setRemoteAttachments(t.getRemoteAttachments());
			dt.setLocalAttachments(t.getLocalAttachments());
			dt.lastModified_m = t.lastModified_m;
			dt.itemId_m = t.itemId_m;
			dt.state_m = t.state_m;
			dt.response_m = ((InputTask) t).response_m;
			dt.orderNum_m = t.orderNum_m;
			dt.inputType_m = t.inputType_m;
			dt.deleted_m = t.deleted_m;
			t = dt;
		}
		// Runs for both the original and the replacement DateTask, so every returned task starts
		// unedited.
		t.edited_m = false; // always reset edit
		return t;
	}
	
	/**
	 * The streaming parser calls this to decide whether to read options.
	 */
	public Type getType() {
		return Type.UNKNOWN;
	}
	
	public String getName() {
		return (name_m == null) ? "" : name_m;
	}
	
	/**
	 * Recognizes only picture, select, dynamicSelect, input, measurement, qrCode, location and TR;
	 * any other type or a missing type key gives null.
	 */
	public static Task parseTask(JSONObject jTask) {
		// Parse the json type field
		String typeString;
		try {
			typeString = jTask.getString("type");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		Task t = null;
		
		if (typeString.equals("picture")) {
			t = new PictureTask(jTask);			
		} else if (typeString.equals("select")) {
			t = new SelectionTask(jTask);
		} else if (typeString.equals("dynamicSelect")) {
			t = new SelectionTask(jTask);
			((SelectionTask) t).setDynamic(true);
		} else if (typeString.equals("input")) {
			t = new InputTask(jTask);
		} else if (typeString.equals("measurement")) {
			t = new AnalyzerTask(jTask);
		} else if (typeString.equals("qrCode")) {
			t = new QrCodeTask(jTask);
		} else if (typeString.equals("location")) {
			t = new LocationTask(jTask);
		} else if (typeString.equals("TR")) {
			t = new TrTask(jTask);
		}
	
		return t;
	}
	
	public void setName(String newName) {
		name_m = newName;
	}
	
	/**
	 * Stores an empty string in place of null, unlike getName and getComment, which leave the
	 * field null.
	 */
	public String getDescription() {
		if (description_m == null)	description_m = "";
		return description_m;
	}
	
	public void setDescription(String desc) {
		description_m = desc;
	}
	
	public String getComment() {
		return (comment_m != null) ? comment_m : "";
	}
	
	public void setComment(String comment) {
		comment_m = comment;
	}
	
	/**
	 * Always rebuilds a plain Task, so an object sent through this creator comes back as a Task,
	 * not a subclass.
	 */
	public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task> () {
		public Task createFromParcel(Parcel in) {
			return new Task(in);
		}
		
		public Task[] newArray(int size) {
			return new Task[size];
		}
	};
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Order and encoding must match the Parcel constructor exactly; adding a field means changing
	 * both.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(taskId_m);
		out.writeLong(lastModified_m);
		if (deleted_m) out.writeInt(1);
		else out.writeInt(0);
		out.writeLong(itemId_m);
		out.writeString(name_m);
		out.writeString(description_m);
		if (required_m) 	out.writeInt(1);
		else				out.writeInt(0);
		out.writeLong(completedOn_m);
		out.writeLong(completedBy_m);
		out.writeString(comment_m);
		out.writeInt(Stateful.toInt(state_m));
		if (edited_m) out.writeInt(1);
		else out.writeInt(0);
		
		// Write attachments
		out.writeTypedList(localAttachments_m);
		out.writeTypedList(remoteAttachments_m);
	}
	
	/**
	 * Creates the list on first call and returns the field itself, so additions through it change
	 * this task.
	 */
	public List<Attachment> getLocalAttachments() {
		if (localAttachments_m == null)			localAttachments_m = new ArrayList<Attachment>();
		return localAttachments_m;
	}
	
	public void setLocalAttachments(List<Attachment> atts) {
		localAttachments_m = atts;
	}
	
	public void setRemoteAttachments(List<Attachment> list) {
		remoteAttachments_m = list;
	}
	
	public List<Attachment> getRemoteAttachments() {
		if (remoteAttachments_m == null)			remoteAttachments_m = new ArrayList<Attachment>();
		return remoteAttachments_m;
	}
	
	/**
	 * Adding a file counts as completing the task: state becomes COMPLETED, completedOn_m becomes
	 * the current time in seconds and edited_m is set. The attachment is built with this task's
	 * id.
	 */
	public void addLocalAttachment(File f) {
		if (localAttachments_m == null)				localAttachments_m = new ArrayList<Attachment>();
		Attachment att = new Attachment(taskId_m, 0L, 0L, f);
		localAttachments_m.add(att);
		state_m = State.COMPLETED;
		completedOn_m = System.currentTimeMillis() / 1000;
		this.edited_m = true;
	}
	
	/**
	 * Same completion side effects as the File overload; the attachment is added unchanged.
	 */
	public void addLocalAttachment(Attachment a) {
		if (localAttachments_m == null)				localAttachments_m = new ArrayList<Attachment>();
		localAttachments_m.add(a);
		state_m = State.COMPLETED;
		completedOn_m = System.currentTimeMillis() / 1000;
		this.edited_m = true;
	}
	
	@Override
	public State getState(long userId, SQLiteDatabase db) {
		return state_m;
	}
	
	public void setState(State s) {
		// Only COMPLETED stamps completedOn_m; other states keep the old timestamp.
		if (s == State.COMPLETED) completedOn_m = System.currentTimeMillis() / 1000;
		this.state_m = s;
	}
	
	/**
	 * Fills the given object and returns it. taskId_m of -1 marks it unsaved, copyOfId_m links it
	 * to this task, and orderNum_m is one higher, so it sorts after the source. Attachments,
	 * lastModified_m and deleted_m are not copied.
	 */
	public Task copy(Task copy) {
		copy.taskId_m = -1; // mark as new task
		copy.copyOfId_m = taskId_m;
		copy.itemId_m = itemId_m;
		copy.name_m = name_m;
		copy.description_m = description_m;
		copy.required_m = required_m;
		copy.completedOn_m = completedOn_m;
		copy.completedBy_m = completedBy_m;
		copy.comment_m = comment_m;
		copy.edited_m = edited_m;
		copy.orderNum_m = orderNum_m + 1;

		copy.inputType_m = inputType_m;
		copy.state_m = this.state_m;
		
		return copy;
	}

	@Override
	public int compareTo(Object other) {
		int ret = 0;
		Task t = (Task) other;
		
		// Order number decides first; ret is the difference, so 3 against 5 gives -2.
		if (this.orderNum_m != t.orderNum_m)
			ret = this.orderNum_m - t.orderNum_m;
		else if (this.taskId_m >= 0 && t.taskId_m >= 0) {
			if (this.taskId_m > t.taskId_m)		ret = 1;
			else if (this.taskId_m < t.taskId_m)	ret = -1;
			else								ret = 0;
		} else if (this.taskId_m >= 0 && t.taskId_m < 0) {
			// A saved task against a copy goes first only if its id is below the copy's source id.
			// For example, id 4 against a copy of 7 gives -1, and against a copy of 4 gives 1.
			if (this.taskId_m < t.copyOfId_m)	ret = -1;
			else								ret = 1;
		} else if (this.taskId_m < 0 && t.taskId_m >= 0) {
			// Mirror of the previous case
			if (this.copyOfId_m <= t.taskId_m)	ret = -1;
			else								ret = 1;
		} else if (this.taskId_m < 0 && t.taskId_m < 0) {
			// Two copies are ordered by source id. Copies of the same source put the larger, that
			// is less negative, id first, so -1 sorts before -2.
			if (this.copyOfId_m < t.copyOfId_m)	ret = -1;
			else if (this.copyOfId_m > t.copyOfId_m)	ret = 1;
			else if (this.copyOfId_m == t.copyOfId_m) {
				if (this.taskId_m > t.taskId_m) ret = -1;
				else if (this.taskId_m < t.taskId_m) ret = 1;
			}
		}
		return ret;
	}
}
