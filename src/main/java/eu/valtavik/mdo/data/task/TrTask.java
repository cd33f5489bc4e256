/*
 * Keeps ok and not-ok counters for an input task whose response text is "ok;nok", such as "3;1".
 * setResponse parses that text into the counters and getResponse rebuilds it from them.
 */
package eu.valtavik.mdo.data.task;

import android.util.Log;

import org.json.JSONObject;

public class TrTask extends InputTask {
	private int okCount;
	private int nokCount;
	
	public TrTask() {
		super();
	}
	
	public TrTask(JSONObject jTask) {
		super(jTask);
		// Parses the response_m read by the InputTask constructor into the counters.
		setResponse(response_m);
	}
	
	public Type getType() {
		return Type.TR;
	}
	
	public void setResponse(String response) {
		// Text without ';' resets both counters to 0. A part that is not an int, or is missing,
		// becomes 0 on its own, so "5;x" gives 5 and 0.
		if (response.contains(";")) {
			String[] s = response.split(";");
			try {
				okCount = Integer.parseInt(s[0]);
			} catch (Exception e) { 
				Log.e("TrFail", "Invalid TrTask response");
				e.printStackTrace();
				okCount = 0;
			}
			try {
				nokCount = Integer.parseInt(s[1]);
			} catch (Exception e) { 
				Log.e("TrFail", "Invalid TrTask response");
				e.printStackTrace();
				nokCount = 0;
			}
		} else {
			okCount = 0;
			nokCount = 0;
		}
	}
	
	public int ok() {
		return ++okCount;
	}
	
	public int nok() {
		return ++nokCount;
	}
	
	/**
	 * Decrements stop at zero, so these methods never make a count negative.
	 */
	public int unOk() {
		if (okCount == 0)	return 0;
		return --okCount;
	}
	
	public int unNok() {
		if (nokCount == 0)	return 0;
		return --nokCount;
	}
	
	public String getResponse() {
		return okCount + ";" + nokCount;
	}
	
	public int getOkCount() {
		return okCount;
	}
	
	public int getNokCount() {
		return nokCount;
	}
	
	/**
	 * The copy starts NOT_STARTED and unedited, with an empty response_m.
	 */
	public TrTask copy(boolean copyResponse) {
		TrTask copy = (TrTask) super.copy(new TrTask());
		
		copy.response_m = "";
		copy.state_m = State.NOT_STARTED;
		copy.edited_m = false;
		
		return copy;
	}
}
