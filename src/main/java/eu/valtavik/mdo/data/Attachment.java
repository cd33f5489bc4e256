/*
 * Holds the metadata of a file attached to a task item. An instance is built from a device file, a
 * JSON object, a queued upload, a parcel or a streaming JSON reader. Any constructor that receives
 * a non-zero remote id marks the attachment as remote, and getFileName then names the local copy
 * after that id. The parcel round trip carries only task, item and remote ids, the strings, the
 * timestamp and the length, so every other field comes back as zero, false or null.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.Serializable;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Parcelable, Serializable {
	private static final long serialVersionUID = 5577345948637124933L;
    public long taskId_m;
    public long remoteId_m;
    public long itemId_m;
    public long length_m;
    
	public long timestamp_m;
	public long revision_m;
	
    /**
     * Tells an explicit "not local" apart from "never set". It is true only after the
     * queued-upload constructor or setIsLocal has run.
     */
    private boolean isLocalSet_m;
    private boolean isLocal_m;
    private String description_m;
    private String contentType_m;
    private String fileName_m;
    private String filePath_m;
    
    public long syncQueueId_m;
    public boolean isRemote_m;
    public long fileId_m;
    
    public Attachment() { }
    
    /*
     * Builds an attachment from a file on the device. A non-zero remote id
     * marks the attachment as remote.
     */
    public Attachment(long taskId, long itemId, long remoteId, File file) {
    	this.taskId_m = taskId;
    	this.itemId_m = itemId;
    	
    	this.remoteId_m = remoteId;
    	this.fileName_m = file.getName();
    	// Only the parent directory is kept here, because the name is stored separately in
    	// fileName_m.
    	this.filePath_m = file.getParent();
    	// The content type is guessed from the file extension by the platform's file name map. It
    	// can be null for unknown extensions, in which case getContentType returns "".
    	this.contentType_m = URLConnection.getFileNameMap()
                .getContentTypeFor(file.getAbsolutePath());
    	this.length_m = file.length();
    	
    	if (remoteId != 0) {
    		this.isRemote_m = true;
    	}
    }
    
    /**
     * Each key is read on its own, so a missing or mistyped key only resets that field. The
     * fallbacks are 0 for the id, "" for strings and -1 for timestamp, length and revision. The
     * attachment is marked remote even when "id" is absent.
     */
    public Attachment(long taskId, long itemId, JSONObject json) {
    	try { 
    		this.remoteId_m = json.getLong("id"); 
    	} catch (JSONException e) {
    		this.remoteId_m = 0;
    	}
    	try { 
    		this.fileName_m = json.getString("filename"); 
    	} catch (JSONException e) { 
    		this.fileName_m = ""; 
    	}
    	try {
    		this.description_m = json.getString("description");
    	} catch (JSONException e) { 
    		this.description_m = ""; 
    	}
    	try {
    		this.contentType_m = json.getString("content_type");
    	} catch (JSONException e) { 
    		this.contentType_m = ""; 
    	}
    	try {
    		this.timestamp_m = json.getLong("tstamp");
    	} catch (JSONException e) { 
    		this.timestamp_m = -1; 
    	}
    	try {
    		this.length_m = json.getLong("length");
    	} catch (JSONException e) { 
    		this.length_m = -1; 
    	}
    	try {
    		this.revision_m = json.getLong("revision");
    	} catch (JSONException e) { 
    		this.revision_m = -1; 
    	}
    	
    	this.taskId_m = taskId;
    	this.itemId_m = itemId;
    	this.isRemote_m = true;
    }
     
    /*
     * Builds a local attachment from a queued upload.
     */
    public Attachment(SyncQueueItem sqi) {
    	// The queued item's response holds the file name. The remote id is 0, so getFileName
    	// returns this name unchanged.
    	this.fileName_m = sqi.response_m;
    	this.itemId_m = sqi.itemId_m;
    	this.taskId_m = sqi.taskId_m;
    	this.remoteId_m = 0;
    	this.timestamp_m = sqi.timestamp_m;
    	this.syncQueueId_m = sqi.id_m;
    	this.isLocal_m = true;
    	this.isLocalSet_m = true;
    	this.isRemote_m = false;
    }
    
    /**
     * The write order must match Attachment(Parcel) exactly. Revision, sync queue id, file id and
     * the local and remote flags are not written, so they are lost across a parcel.
     */
    public void writeToParcel(Parcel out, int flags) {
    	out.writeLong(this.taskId_m);
    	out.writeLong(this.itemId_m);
    	
    	out.writeLong(this.remoteId_m);
    	
    	out.writeString(this.fileName_m);
    	out.writeString(this.filePath_m);
    	out.writeString(this.description_m);
    	out.writeString(this.contentType_m);
    	
    	out.writeLong(this.timestamp_m);
    	out.writeLong(this.length_m);
    }
    
    public Attachment(Parcel in) {
    	this.taskId_m = in.readLong();
    	this.itemId_m = in.readLong();
    	
    	this.remoteId_m = in.readLong();
    	
    	this.fileName_m = in.readString();
    	this.filePath_m = in.readString();
    	this.description_m = in.readString();
    	this.contentType_m = in.readString();
    	
    	this.timestamp_m = in.readLong();
    	this.length_m = in.readLong();
    }
    
    public int describeContents() { 
    	return 0; 
    }

    public static final Parcelable.Creator<Attachment> CREATOR 
    	= new Parcelable.Creator<Attachment>() {
    		public Attachment createFromParcel(Parcel in) {
    			return new Attachment(in);
    		}

    		public Attachment[] newArray(int size) {
    			return new Attachment[size];
    		}
    	};
    	
    public String getFileName() {
    	/*
    	 * Remote files are named after their remote id, keeping the
    	 * original extension.
    	 */
    	String filename;
    	if (this.fileName_m == null) {
    		filename = "";
    	} else if (this.remoteId_m != 0) { 
    		// Only the text after the last dot is kept. For example, "site.photo.jpg" with remote
    		// id 42 becomes "42.jpg". A name without a dot is kept whole, so "notes" becomes
    		// "42.notes".
    		String[] tokens = fileName_m.split("\\.");
    		filename = this.remoteId_m + "." + tokens[tokens.length - 1];
    	} else {
    		filename = this.fileName_m;
    	}
    	return filename;
    }
    
    /**
     * Unlike getFileName, this returns the stored name without substituting the remote id.
     */
    public String getUIFilename() {
    	if (this.fileName_m == null) {
    		return "";
    	} else {
    		return this.fileName_m;
    	}
    }

    public void setFileName(String name) {
        this.fileName_m = name;
    }
    
    public String getDescription() {
    	if (this.description_m == null) {
    		return "";
    	} else {
    		return this.description_m;
    	}
    }

    public void setDescription(String desc) {
        this.description_m = desc;
    }

    public String getContentType() {
    	if (this.contentType_m == null) {
    		return "";
    	} else {
    		return this.contentType_m;
    	}
    }

    public void setContentType(String type) {
        this.contentType_m = type;
    }
    
    public void delete(Context appContext) {
    	CacheManager caMa = new CacheManager(appContext);
    	// The stored name is used as is, not getFileName. CacheManager.getFile returns null when
    	// authentication is invalid or the name resolves outside its folder, and then nothing is
    	// deleted.
    	File file = caMa.getFile(this.fileName_m);
    	
    	if (file != null) {
    		file.delete();
    	}
    }
    
    public String getFilePath() {
    	if (this.filePath_m == null) {
    		return "";
    	} else {
    		return this.filePath_m;
    	}
    }

    public void setFilePath(String filePath) {
        this.filePath_m = filePath;
    }

    public boolean isLocal() {
        return isLocal_m;
    }
    
    public boolean isLocalSet() {
        return isLocalSet_m;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal_m = isLocal;
        this.isLocalSet_m = true;
    }
    
	/*
	 * Reads the fields of a single attachment object from the JsonReader.
	 */
	public static Attachment parseAttachment(JsonReader jr) {
		// The reader must already be inside the object; the caller handles beginObject and
		// endObject. Keys that are absent keep the defaults 0 or null, unlike the -1 and ""
		// fallbacks of the JSON constructor. Any exception, including a wrongly typed value, makes
		// this return null.
		Attachment att = new Attachment();
		
		try {
			while (jr.hasNext()) {
				String name = jr.nextName();
				
				// Null values are skipped.
				boolean isNull;
				// The peek comes after nextName so it inspects this key's value. Calling
				// nextString or nextLong on a null value would throw.
				if (jr.peek() == JsonToken.NULL) {
					isNull = true;
				} else {
					isNull = false;
				}
				
				if (isNull) {
					jr.skipValue();
				} else { 
		            if (name.equals("id")) {
		            	att.remoteId_m = jr.nextLong();
		            } else if (name.equals("filename")) {
		            	att.fileName_m = jr.nextString();
		            }else if (name.equals("description")) {
		            	att.description_m = jr.nextString();
		            } else if (name.equals("content_type")) {
		            	att.contentType_m = jr.nextString();
		            } else if (name.equals("tstamp")) {
		            	att.timestamp_m = jr.nextLong();
		            } else if (name.equals("length")) {
		            	att.length_m = jr.nextLong();
		            } else if (name.equals("revision")) {
		            	att.revision_m = jr.nextLong();
		            } else {
		            	jr.skipValue();
		            }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// The remote flag is set only once the whole object has been read successfully.
		att.isRemote_m = true;
		
		return att;
	}
}
