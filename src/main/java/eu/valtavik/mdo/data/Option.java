/*
 * Holds one selectable option, a value and a description plus an id, that can be parceled,
 * serialized, copied or parsed from a JSON stream. The Parcel constructor reads value, description
 * and id in the same order that writeToParcel writes them. The no-argument constructor starts with
 * empty strings and id -1.
 */
package eu.valtavik.mdo.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;

public class Option implements Parcelable, Serializable{

	private static final long serialVersionUID = -8658522051398948472L;

	public String value;       //< Option value
	public String description; //< Option description
	public long id;
	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeString(value);
        out.writeString(description);
        out.writeLong(id);
	}
	
	public Option() {
		value = "";
		description = "";
		id = -1;
	}
	
	public Option(Parcel in) {
		value = in.readString();
		description = in.readString();
		id = in.readLong();
	}
	
	/**
	 * Copies value and description only, so the copy keeps the default id of -1.
	 */
	public Option copy() {
		final Option copy = new Option();
		
		copy.description = this.description;
		copy.value = this.value;
		
		return copy;
	}
	
	
	
	/**
	 * Parses an Option from JSON input data
	 * @param reader - The stream to read JSON file from
	 * @return Option data object corresponding to the JSON file
	 */
	public static Option parseOption(JsonReader reader) {
		
		// Expects the caller to have already entered the option object, and reads only "value" and
		// "description". The id stays -1, and absent or null fields stay empty strings. An
		// IOException discards the partial result and returns null.
		Option option = new Option();
		
		try {
			while (reader.hasNext()) {
				
				//
				// Read field key
				//
				final String name = reader.nextName();
				final boolean isNull = reader.peek() == JsonToken.NULL;
				
				//
				// Read field value
				//
				if (isNull)
					reader.skipValue();
				
				else if (name.equals("value"))
					option.value = reader.nextString();
				
				else if (name.equals("description"))
					option.description = reader.nextString();

				// Skip unknown key-value pairs
				else
					reader.skipValue();
			}
			
		} catch (IOException e) {
			option = null;
		}
		
		return option;
	}
	
	
	public static final Parcelable.Creator<Option> CREATOR
		= new Parcelable.Creator<Option>() {
			
	        @Override
	        public Option createFromParcel(Parcel in) {
	            return new Option(in);
	        }
	
	        @Override
	        public Option[] newArray(int size) {
	            return new Option[size];
	        }
	};
}
