/*
 * Parses a JSON object holding a list id and an array of status entries into CustomStatus objects,
 * kept in array order. The constructor walks the object's keys and passes each array element to
 * read, which consumes one whole nested object. addStatus appends to the same list, and
 * getCustomStatuses returns it.
 */
package eu.valtavik.mdo.data;

import android.util.JsonReader;
import android.util.JsonToken;

import java.util.ArrayList;
import java.util.List;

public class CustomStatusResponse {
	
	List<CustomStatus> customStatuses = new ArrayList<CustomStatus>();
	int listId;
	
	// Reads the fields of an already opened JSON object; the caller begins and ends it.
	public CustomStatusResponse(JsonReader reader) {
		
		try {
		
			while (reader.hasNext()) {
	        	String name = reader.nextName();
	        	
	            boolean isNull = false;
	            // A null value is skipped before its key is checked, so a null id leaves listId at
	            // 0 and a null statuses adds nothing.
	            if (reader.peek() == JsonToken.NULL) {
	            	isNull = true;
	            }
	            
	            if (isNull) {
	            	reader.skipValue();
	            	continue;
	            }
	
	            if (name.equals("id"))	{
	            	listId = reader.nextInt();
	        	} else if (name.equals("statuses")) {
	        		
	        		reader.beginArray();
	        		while (reader.hasNext()) {
	        			customStatuses.add(read(reader));
	        		}
	        		reader.endArray();
	
	        	} else {
	        		reader.skipValue();
	        	}
			}
			
		} catch (Exception e) {
			
			// Any parse error is only printed; statuses read before it stay in the list, and the
			// reader may be left partway through the object.
			e.printStackTrace();
		}
	}
	
	public CustomStatus read(JsonReader reader) throws Exception {
		
		// These defaults stay when a key is missing or null, so an entry without id or order gets
		// -1 and one without flags gets 0.
		int id = -1, flags = 0, order = -1;
		String fi = null, en = null;
		
		reader.beginObject();
        while (reader.hasNext()) {
        	String key = reader.nextName();
        	
            boolean isNull = false;
            if (reader.peek() == JsonToken.NULL) {
            	isNull = true;
            }
            
            if (isNull) {
            	reader.skipValue();
            	continue;
            }
            
        	if (key.equals("id"))
        		id = reader.nextInt();
        	else if (key.equals("order"))
        		order = reader.nextInt();
        	else if (key.equals("flags"))
        		flags = reader.nextInt();
        	else if (key.equals("names")) {
        		
        		reader.beginObject();
        		while (reader.hasNext()) {
        			String key2 = reader.nextName();
        			if (key2.equals("fi"))
        				fi = reader.nextString();
        			else if (key2.equals("en"))
        				en = reader.nextString();
            		else {
            			reader.skipValue();
            		}
        		}
        		reader.endObject();
        		
        	} else {
        		reader.skipValue();
        	}
        }
        reader.endObject();
        
		CustomStatus customStatus = new CustomStatus();
		customStatus.setId(id);
		customStatus.setFlags(flags);
		customStatus.setOrder(order);
		// Both locales are always added, with null for one the names object lacked.
		customStatus.addLocaleString("fi", fi);
		customStatus.addLocaleString("en", en);
        
        return customStatus;
        
	}
	
	public void addStatus(CustomStatus status) {
		customStatuses.add(status);
	}
	
	public List<CustomStatus> getCustomStatuses() {
		// Returns the field itself, so callers see and change the same list.
		return customStatuses;
	}
}
