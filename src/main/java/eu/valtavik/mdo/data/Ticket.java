package eu.valtavik.mdo.data;

import android.util.JsonReader;
import android.util.JsonToken;

import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.misc.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Ticket as read from the server JSON stream or from the local database.
 */
public class Ticket {
	public long id_m;
	public long creatorId_m; // creator's user ID(number)
	public long created_m;
	public long modified_m;
	public long deadline_m;
	public Stateful.State state_m;
	public long arenaId_m; // ticket's site ID
	public long assignee_m; // receiver's user ID(also a number)
	public long assigneeGroup_m; // receiver's group ID
	public long startTime_m;
	public long startTimeRequirement_m;
	public int priority_m;
	public boolean deleted_m = false;

	public boolean isNew_m; // shown in bold in ticket lists until opened

	public long itemId_m;
	private String title_m;
	private String content_m;
	private List<Attachment> attachments_m;
	private List<Task> tasks_m;

	// additional data of the ticket's site/location
	private String siteName_m;
	private String siteCode_m;
	private String siteAddress_m;

	public void setTitle(String title) {
		title_m = title;
	}

	/**
	 * A null title reads as "" but is not stored, unlike the site getters.
	 */
	public String getTitle() {
		return title_m == null ? "" : title_m;
	}

	public void setContent(String content) {
		content_m = content;
	}

	public String getContent() {
		return content_m == null ? "" : content_m;
	}

	public List<Task> getTasks() {
		if (tasks_m == null) {
			tasks_m = new ArrayList<Task>();
		}
		return tasks_m;
	}

	public void setTasks(List<Task> tasks) {
		tasks_m = tasks;
	}

	public List<Attachment> getAttachments() {
		if (attachments_m == null) {
			attachments_m = new ArrayList<Attachment>();
		}
		return attachments_m;
	}

	public void setAttachments(List<Attachment> attachments) {
		attachments_m = attachments;
	}

	public void setSiteName(String name) {
		siteName_m = name;
	}

	public void setSiteCode(String code) {
		siteCode_m = code;
	}

	public void setSiteAddress(String address) {
		siteAddress_m = address;
	}

	public String getSiteName() {
		if (siteName_m == null) {
			siteName_m = "";
		}
		return siteName_m;
	}

	public String getSiteCode() {
		if (siteCode_m == null) {
			siteCode_m = "";
		}
		return siteCode_m;
	}

	public String getSiteAddress() {
		if (siteAddress_m == null) {
			siteAddress_m = "";
		}
		return siteAddress_m;
	}

	public Ticket() {

	}

	/**
	 * The caller must already have called beginObject and must call endObject afterwards. This
	 * constructor only reads names until the object runs out.
	 */
	public Ticket(JsonReader reader) {
		try {
			// while we have next
			while (reader.hasNext()) {
				boolean isNull = false;

				String name = reader.nextName();
				// test if string is null before proceeding
				if (reader.peek() == JsonToken.NULL) {
					isNull = true;
				}

				// skip null values, and all values once the ticket is deleted
				if (isNull || deleted_m) {
					reader.skipValue();
					continue;
				}

				// once a deleted value is read, all the values that follow
				// are skipped
				if (name.equals("deleted")) {
					// Any non-zero value marks the ticket deleted.
					int deleted = reader.nextInt();
					deleted_m = deleted != 0;
				} else if (name.equals("id")) {
					id_m = reader.nextLong();
				} else if (name.equals("creator")) {
					creatorId_m = reader.nextLong();
				} else if (name.equals("created")) {
					String created = reader.nextString();
					// Server dates arrive as strings and are kept as Unix time.
					created_m = Utils.finnishTimeStringToUnixTime(created);
				} else if (name.equals("modified")) {
					String modified = reader.nextString();
					modified_m = Utils.finnishTimeStringToUnixTime(modified);
				} else if (name.equals("deadline")) {
					String deadline = reader.nextString();
					deadline_m = Utils.finnishTimeStringToUnixTime(deadline);
				} else if (name.equals("name")) {
					title_m = reader.nextString();
				} else if (name.equals("description")) {
					content_m = reader.nextString();
				} else if (name.equals("ticket_site_id")) {
					arenaId_m = reader.nextLong();
				} else if (name.equals("status")) {
					int state = reader.nextInt();
					// Unknown status codes become State.UNKNOWN.
					state_m = Stateful.intToState(state);
				} else if (name.equals("startdate")) {
					String startTime = reader.nextString();
					startTime_m = Utils.finnishTimeStringToUnixTime(startTime);
				} else if (name.equals("startdateRequirement")) {
					String startTimeRequirement = reader.nextString();
					startTimeRequirement_m = Utils
							.finnishTimeStringToUnixTime(startTimeRequirement);
				} else if (name.equals("priority")) {
					// force to 0 if priority is not a number
					try {
						priority_m = reader.nextInt();
					} catch (NumberFormatException e) {
						priority_m = 0;
						// A failed nextInt leaves the value unconsumed, so it must still be
						// skipped to keep the reader in step.
						reader.skipValue();
					}
				} else if (name.equals("data")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name2 = reader.nextName();

						boolean isDescriptionNull = false;
						if (reader.peek() == JsonToken.NULL) {
							isDescriptionNull = true;
						}

						if (name2.equals("description") && !isDescriptionNull) {
							// Both this key and the top-level "description" write content_m, so
							// whichever comes last in the stream wins.
							content_m = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if (name.equals("items")) {
					reader.beginArray();
					// use while loop instead of for loop as it can contain
					// unknown amount of items
					while (reader.hasNext()) {
						// use new object to read data
						reader.beginObject();
						Item item = new Item(reader);
						// Every item overwrites itemId_m, attachments_m and tasks_m, so the last
						// item in the array decides them.
						itemId_m = item.getItemId();
						attachments_m = item.getAttachments();
						tasks_m = item.getTasks();
						// Item reads only the fields; opening and closing its object stays here so
						// the reader stays balanced.
						reader.endObject();
					}
					reader.endArray();
				} else {
					// no idea what was fetched, skip anyway
					reader.skipValue();
				}
			}

		} catch (IOException e) {
			// reading stops silently at the first I/O error
		}
	}
}
