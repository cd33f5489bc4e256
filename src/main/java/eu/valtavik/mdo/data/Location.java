/*
 * Models one site and its work items, built from a Parcel, from a JSON stream positioned inside
 * the location object, or from JSON where the "Basic information" package supplies the site
 * fields. After reading the stream, the constructor marks as deleted every item below a deleted
 * one by following parentItemId_m links. getState derives the site's progress from item states
 * that it re-reads from the database for one worker, not from items_m. The Parcel constructor and
 * writeToParcel must keep the same field order. Getters turn null strings into empty ones.
 */
package eu.valtavik.mdo.data;

import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the basic information of a single
 * site, such as name, code, address and coordinates.
 *
 */
public class Location extends Stateful implements Parcelable, Serializable
{
	private static final long serialVersionUID = -1682737788693486331L;
	/**
	 * Work items of this site. setItems may replace this list or set it to null, and getItems
	 * recreates it when it is null.
	 */
	private List<Item> items_m = new ArrayList<Item>();
    /**
     * Set from a nonzero "deleted" value in the stream constructor. It is not written to a Parcel,
     * so a parceled copy reads it back as false.
     */
    public boolean deleted_m = false;
    public long     arenaId_m; // Arena ID
    private String siteName_m;
    private String siteCode_m;
    private String address_m;
    /**
     * Latitude and longitude hold NaN when the source value is blank or not a number, so a missing
     * coordinate is never taken as 0.
     */
    public double   latitude_m;
    public double   longitude_m;
    private String siteDescription_m;
    private String targetDescription_m;
	public int openItems_m;
	/**
	 * Read from "next_deadline". The list adapter formats it with Utils.unixTimeToLocalizedString.
	 */
	public long nextDeadline_m;
    
    public Location()
    {
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
     * every later field. Items are rebuilt through Item.CREATOR.
     */
    public Location(Parcel in)
    {
    	arenaId_m 			= in.readLong();
    	siteName_m 			= in.readString();
    	siteCode_m 			= in.readString();
    	address_m 			= in.readString();
    	latitude_m 			= in.readDouble();
    	longitude_m 		= in.readDouble();
    	siteDescription_m 	= in.readString();
        targetDescription_m = in.readString();
        openItems_m 		= in.readInt();
        nextDeadline_m 		= in.readLong();
        in.readTypedList(items_m, Item.CREATOR);
    }
    
    /**
     * Expects the caller to have already entered the location object, and reads up to that
     * object's end, leaving endObject to the caller. An IOException stops parsing and keeps the
     * fields read so far.
     */
    public Location(JsonReader reader) 
    {
    	try {
			while (reader.hasNext()) {
				String name = reader.nextName();
				final boolean nextIsNull = reader.peek() == JsonToken.NULL;
				
				// A null value is consumed for any key, so the matching field keeps its default.
				if (nextIsNull) {
					reader.skipValue();

				} else if (name.equals("arena_id")) {
					arenaId_m = reader.nextLong();

				} else if (name.equals("deleted")) {
					// Any nonzero integer counts as deleted. For example, 2 gives true and 0 gives
					// false.
					final int delInt = reader.nextInt();
                    deleted_m = delInt != 0;

				} else if (name.equals("site_name")) {
					siteName_m = reader.nextString();

				} else if (name.equals("address")) {
					address_m = reader.nextString();

				} else if (name.equals("ID")) {
					siteCode_m = reader.nextString();

				} else if (name.equals("site_description")) {
					siteDescription_m = reader.nextString();

				} else if (name.equals("WGS-84 Lat")) {
                    final String latStr = reader.nextString();

                    // A blank or unparseable coordinate becomes NaN, which marks it as missing
                    // instead of placing the site at 0.
                    if (latStr == null || latStr.trim().equals("")) {
                        latitude_m = Double.NaN;

                    } else {
                        try {
                            latitude_m = Double.parseDouble(latStr);
                        } catch (NumberFormatException e) {
                            latitude_m = Double.NaN;
                        }
                    }

                } else if (name.equals("WGS-84 Lon")) {
                    final String lonStr = reader.nextString();

                    if (lonStr == null || lonStr.trim().equals("")) {
                        longitude_m = Double.NaN;

                    } else {
                        try {
                            longitude_m = Double.parseDouble(lonStr);
                        } catch (NumberFormatException e) {
                            longitude_m = Double.NaN;
                        }
                    }

				} else if (name.equals("next_deadline")) {
					nextDeadline_m = reader.nextLong();

				} else if (name.equals("next_deadline")) {
					nextDeadline_m = reader.nextLong();

				} else if (name.equals("items")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						Item i = new Item(reader);
						// Each item copies the arenaId_m read so far. It gets the site id only
						// when "arena_id" comes before "items" in the stream, and 0 otherwise.
						i.arenaId_m = arenaId_m;
						items_m.add(i);
						reader.endObject();
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
    	
        // Propagate deletion state
        for (final Item i: items_m) {
            if (i.deleted_m) {
                deleteSubItems(i.getItemId());
            }
        }
    }
    
    // Propagate deletion state to sub-items
    private void deleteSubItems(final long deletedParent) {
        for (final Item i: items_m) {
            if (i.parentItemId_m == deletedParent) {
                i.deleted_m = true;

                deleteSubItems(i.getItemId());
            }
        }
    }
    
    public String getSiteName()
    {
        return (siteName_m == null) ? "" : siteName_m;
    }
    
    public void setSiteName(String siteName)
    {
        siteName_m = siteName;
    }
    
    public String getSiteCode()
    {
        return (siteCode_m == null) ? "" : siteCode_m;
    }
    
    public void setSiteCode(String siteCode)
    {
        siteCode_m = siteCode;
    }
    
    public String getAddress()
    {
        return (address_m == null) ? "" : address_m;
    }
    
    public void setAddress(String address)
    {
        address_m = address;
    }

    public String getSiteDescription()
    {
        return (siteDescription_m == null) ? "" : siteDescription_m;
    }
    
    public void setSiteDescription(String desc)
    {
        siteDescription_m = desc;
    }
    
    public String getTargetDescription()
    {
        return (targetDescription_m == null) ? "" : targetDescription_m;
    }
    
    public void setTargetDescription(String targetDesc)
    {
        targetDescription_m = targetDesc;
    }
    
    /**
     * Recreates an empty list after setItems(null), so callers never receive null.
     */
    public List<Item> getItems()
    {
    	if (items_m == null) {
    		items_m = new ArrayList<Item>();
    	}
    	
        return items_m;
    }
    
    /**
     * Stores the given list reference itself, so later changes made through either side show in
     * both.
     */
    public void setItems(List<Item> items)
    {
        items_m = items;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
    	out.writeLong(arenaId_m);
        out.writeString(siteName_m);
        out.writeString(siteCode_m);
        out.writeString(address_m);
        out.writeDouble(latitude_m);
        out.writeDouble(longitude_m);
        out.writeString(siteDescription_m);
        out.writeString(targetDescription_m);
        out.writeInt(openItems_m);
        out.writeLong(nextDeadline_m);
        out.writeTypedList(items_m);
    }
    
    public static final Parcelable.Creator<Location> CREATOR
        = new Parcelable.Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel in) {
                return new Location(in);
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
    };
	/**
	 * Ignores items_m and reloads this site's items for the worker from the database, asking each
	 * item for its own state. All COMPLETED gives COMPLETED and all NOT_STARTED gives NOT_STARTED;
	 * anything else gives ONGOING. An empty item list gives COMPLETED because allFinished starts
	 * true.
	 */
	@Override
	public State getState(long workerID, SQLiteDatabase db) {
		boolean allFinished = true;
    	boolean allWaiting = true;
    	List<Stateful> children = new ArrayList<Stateful>();
    	
    	final List<Item> items = MdoDatabaseQueryHelper.readLocationItems(arenaId_m, workerID, db);
    	children.addAll(items);
    	
    	for (Stateful child : children) {
    		State childState = child.getState(workerID, db);
    		
    		// A state not listed here leaves both flags unchanged, so it blocks neither COMPLETED
    		// nor NOT_STARTED.
    		switch (childState) {
    			case NOT_STARTED:
    				allFinished = false;
    			break;
    			
    			case ONGOING:
    				allFinished = false;
    				allWaiting = false;
    			break;
    			
    			case COMPLETED:
    				allWaiting = false;
				break;
    		}
    		
    		// Once both flags are false, no later child can change the answer. For example,
    		// NOT_STARTED then COMPLETED clears allFinished and then allWaiting, so the method
    		// returns ONGOING after the second child.
    		if (!allFinished && !allWaiting) {
    			return State.ONGOING;
    		}
    	}
		return allFinished ? State.COMPLETED : allWaiting ? State.NOT_STARTED : State.ONGOING;
	}
 

	/**
	 *  Creates a new Location from a JSON stream
	 * @param reader - The stream to read JSON file from
	 * @return Location data object corresponding to the JSON file
	 * @throws IOException - if JSON file is invalid or unreadable
	 */
	public static Location newLocation(JsonReader reader) throws IOException {
		
		// Like the constructor, this expects the caller to be inside the object. It reads only
		// "id" and "jobs" and lets an IOException propagate. Items parsed here do not get
		// arenaId_m copied into them.
		Location loc = new Location();
		while (reader.hasNext()) {
			
			//
			// Read field key
			//
			final String nextName = reader.nextName();
			final boolean isNextNull = reader.peek() == JsonToken.NULL;
			
			if (isNextNull)
				reader.skipValue();
			
			//
			// Read field value
			//
			else if (nextName.equals("id"))
				loc.arenaId_m = reader.nextLong();
			
			else if (nextName.equals("jobs")) {
				reader.beginArray();
				while (reader.hasNext()) {
					reader.beginObject();
					Item i = new Item(reader);
					loc.items_m.add(i);
					reader.endObject();
				}
				reader.endArray();
			}
			
			else reader.skipValue();
		}
		
		String address = "", zip = "", city = "", country = "";
		
		// Site fields come from the tasks of any item named "Basic information". Each matching
		// task is cast to InputTask, except Description, which also accepts SelectionTask and
		// otherwise falls back to an empty string.
		for (Item i : loc.items_m) {
			
			if (i.getName().equals("Basic information")) {
				
				for (Task t : i.getTasks()) {
					
					final String name = t.getName();
					
					if (name.equals("Name"))
						loc.setSiteName( ((InputTask) t).getResponse() );
					
					else if (name.equals("ID"))
						loc.setSiteCode( ((InputTask) t).getResponse() );
					
					else if (name.equals("Address"))
						address = ((InputTask) t).getResponse();
					
					else if (name.equals("Zipcode"))
						zip = ((InputTask) t).getResponse();
					
					else if (name.equals("City"))
						city = ((InputTask) t).getResponse();
					
					else if (name.equals("Country"))
						country = ((InputTask) t).getResponse();
					
					else if (name.equals("WGS-84 Lat")) {
						final String latStr = ((InputTask) t).getResponse();
						try {
							// A response that Double.parseDouble rejects with
							// NumberFormatException leaves the coordinate as NaN.
							loc.latitude_m = Double.parseDouble(latStr);
						} catch (NumberFormatException e) {
							loc.latitude_m = Double.NaN;
						}
					}
					
					else if (name.equals("WGS-84 Lon")) {
						final String longStr = ((InputTask) t).getResponse();
						try {
							loc.longitude_m = Double.parseDouble(longStr);
						} catch (NumberFormatException e) {
							loc.longitude_m = Double.NaN;
						}
					}
					
					else if (name.equals("Description")) {
						if (t instanceof InputTask)
							loc.setSiteDescription( ((InputTask) t).getResponse() );
						else if (t instanceof SelectionTask)
							loc.setSiteDescription( ((SelectionTask) t).getResponseString() );
						else
							loc.setSiteDescription("");
					}
					
				}
			}
		}
		
		// Builds a three-line address: street, then zip and city separated by a space, then
		// country. For example, parts "A", "B", "C", "D" give "A\nB C\nD", and with no parts found
		// the result is "\n \n".
		loc.setAddress(address +"\n"+ zip +" "+ city +"\n"+ country);
		
		return loc;
	}

	
	/**
	 *  Creates a new Location from a JSON object
	 * @param json - JSON object to read location information from
	 * @return Location data corresponding to the JSON object, or null if the basic information is missing
	 */
	public static Location newLocation(JSONObject json) {
		
		// Builds only the site fields, so items_m stays empty. A missing "id" leaves arenaId_m at
		// 0 and parsing continues, while a missing "jobs" array returns null.
		Location loc = new Location();
		
		try { loc.arenaId_m = json.getLong("id"); } catch (JSONException e) { e.printStackTrace(); }
		
		JSONArray items;
		try {
			items = json.getJSONArray("jobs");
		} catch (JSONException e) {
			return null;
		}
		
		// Iterate packages and choose "Basic information" package
		JSONObject basicInfo = null;
		// Takes the first package named "Basic information". Entries that are not objects or have
		// no name are skipped.
		for (int i = 0, len = items.length(); i < len; i++) {
			try {
				final JSONObject temp = items.getJSONObject(i);
				final String name = temp.getString("name");

				if (name.equals("Basic information")) {
					basicInfo = temp;
					break;
				}
			} catch (JSONException e) {
				// Skip malformed packages
			}
		}
		
		// Location cannot be built without the basic information
		if (basicInfo == null)
			return null;
		
		JSONArray tasks;
		try {
			tasks = basicInfo.getJSONArray("tasks");
		} catch (JSONException e) {
			return null;
		}

		String address = "", zip = "", city = "", country = "";
		
		// Walks tasks from last to first. When a task name repeats, the earliest one in the array
		// is applied last and wins.
		for (int i = tasks.length()-1; i >= 0; --i) {

			JSONObject jsonObject;
			String name;
			
			try {
				jsonObject = tasks.getJSONObject(i);
				name = jsonObject.getString("name");
			}
			catch (JSONException ex) {
				continue;
			}
			
			// A task without a usable "response" sets its field to an empty string, or to NaN for
			// a coordinate.
			if (name.equals("Name"))
				try { loc.setSiteName( jsonObject.getString("response") ); } catch (JSONException ex) { loc.setSiteName(""); }
			
			else if (name.equals("ID"))
				try { loc.setSiteCode( jsonObject.getString("response") ); } catch (JSONException ex) { loc.setSiteCode(""); }
			
			else if (name.equals("Address"))
				try { address = jsonObject.getString("response"); } catch (JSONException ex) { address = ""; }
			
			else if (name.equals("Zipcode"))
				try { zip = jsonObject.getString("response"); } catch (JSONException ex) { zip = ""; }
			
			else if (name.equals("City"))
				try { city = jsonObject.getString("response"); } catch (JSONException ex) { city = ""; }
			
			else if (name.equals("Country"))
				try { country = jsonObject.getString("response"); } catch (JSONException ex) { country = ""; }
			
			else if (name.equals("WGS-84 Lat"))
				try { loc.latitude_m = jsonObject.getDouble("response"); } catch (JSONException ex) { loc.latitude_m = Double.NaN; }
			
			else if (name.equals("WGS-84 Lon"))
				try { loc.longitude_m = jsonObject.getDouble("response"); } catch (JSONException ex) { loc.longitude_m = Double.NaN; }

			else if (name.equals("Description"))
				try {
					loc.setSiteDescription( jsonObject.getString("response") );
				} catch (JSONException ex) {
					loc.setSiteDescription("");
				}			
		}
		
		// Uses the same three-line address format as the stream variant.
		loc.setAddress(address +"\n"+ zip +" "+ city +"\n"+ country);
		
		return loc;
	}
}
