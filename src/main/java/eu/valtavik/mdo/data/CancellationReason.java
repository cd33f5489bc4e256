/*
 * Holds one cancellation reason with a numeric id, a text and a code. Its setters and getters turn
 * null into "". parseCancellationReason fills an instance from the fields of one JSON object.
 */
package eu.valtavik.mdo.data;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class CancellationReason {
	public int id_m;
	private String reasonText_m;
	private String reasonCode_m;
	
	public String getReasonText() {
		return this.reasonText_m != null ? this.reasonText_m : "";
	}
	
	public void setReasonText (String reasonText) {
		if (reasonText != null) {
			this.reasonText_m = reasonText;
		} else {
			this.reasonText_m = "";
		}
	}
	
	public String getReasonCode() {
		return this.reasonCode_m != null ? this.reasonCode_m : "";
	}
	
	public void setReasonCode (String reasonCode) {
		if (reasonCode != null) {
			this.reasonCode_m = reasonCode;
		} else {
			this.reasonCode_m = "";
		}
	}
	
	/**
	 * The reader must already be inside the object. Null and unknown fields are skipped. Only an
	 * IOException yields null; a value of the wrong type throws past this method.
	 */
	public static CancellationReason parseCancellationReason(JsonReader jr) {
		CancellationReason cr = new CancellationReason();
		
		try {
			while (jr.hasNext()) {
		    	String name = jr.nextName();
		    	
		    	// Null values are skipped.
		    	boolean isNull;
		    	if (jr.peek() == JsonToken.NULL) {
		    		isNull = true;
		    	} else {
		    		isNull = false;
		    	}
		    	
		    	if (isNull) {
		    		jr.skipValue();
		    	} else {
			    	if (name.equals("id")) {
			    		cr.id_m = jr.nextInt();
			    	} else if (name.equals("description")) {
			    		cr.setReasonText(jr.nextString());
			    	} else if (name.equals("code")) {
			    		cr.setReasonCode(jr.nextString());
			    	} else { 
			    		jr.skipValue();
			    	}
		    	}
		    }
		} catch (IOException e) {
			cr = null;
		}
	    
	    return cr;
	}
}
