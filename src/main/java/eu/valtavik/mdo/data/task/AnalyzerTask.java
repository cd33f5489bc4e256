/*
 * Measurement task built from a JSON task. The JSONObject constructor turns the textual inputType
 * into a TEST_TYPE_* code. parseValueTypeString streams a value-type object, fills the test
 * parameters and rebuilds them as a compact brace string in comment_m. setComment reads the same
 * keys back from such a string, and toBundle packs the type and parameters under fixed keys.
 * writeToParcel is not overridden and the Parcel constructor only calls InputTask's, so testType_m
 * and the parameter fields are not part of a parcel.
 */
package eu.valtavik.mdo.data.task;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import eu.valtavik.mdo.data.Stateful;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzerTask extends InputTask implements Parcelable
{
    private static final long serialVersionUID = -2702677281717535044L;
    
    /**
     * Codes kept in testType_m and emitted under "type" by toBundle.
     */
    public static final int TEST_TYPE_DATA_SPEED = 0;
    public static final int TEST_TYPE_PING = 1;
    public static final int TEST_TYPE_CALL = 2;
    public static final int TEST_TYPE_SMS = 3;
    public static final int TEST_TYPE_HANDOVER = 4;
    public static final int TEST_TYPE_WAYPOINT = 5;
    public static final int TEST_TYPE_SIGNAL = 6;
    
    /**
     * Result codes for a test run, separate from the Stateful.State used for the task itself.
     */
    public static final int TEST_STATE_WAITING = 0;
    public static final int TEST_STATE_FAILED = 1;
    public static final int TEST_STATE_PASSED = 2;
    
    /**
     * Defaults to 0, which is TEST_TYPE_DATA_SPEED, so an unrecognised or missing inputType reads
     * as a speed test.
     */
    public int testType_m;
    public int count_m;
    private String destination_m;
    private String startTechnology_m;
    private String stopTechnology_m;
    private String startCell_m;
    private String stopCell_m;
    /**
     * Both pass values start at 0, and setComment resets them to 0 when their keys are missing.
     */
    private long passValue_m;
    private long passValue2_m;
    
    public AnalyzerTask()
    {
        super();
    }
    
    public AnalyzerTask(JSONObject jTask)
    {
        super(jTask);
        // Forces NOT_STARTED, whatever state the superclass constructor derived from the JSON.
        state_m = Stateful.State.NOT_STARTED;
        
        try
        {
            String inputType = jTask.getString("inputType").trim();
            // Matching trims and ignores case, so " Ping " gives TEST_TYPE_PING; an unmatched
            // string leaves testType_m unchanged.
            if (inputType.equalsIgnoreCase("speed test"))
                testType_m = TEST_TYPE_DATA_SPEED;
            else if (inputType.equalsIgnoreCase("ping"))
                testType_m = TEST_TYPE_PING;
            else if (inputType.equalsIgnoreCase("call"))
                testType_m = TEST_TYPE_CALL;
            else if (inputType.equalsIgnoreCase("sms"))
                testType_m = TEST_TYPE_SMS;
            else if (inputType.equalsIgnoreCase("handover"))
                testType_m = TEST_TYPE_HANDOVER;
            else if (inputType.equalsIgnoreCase("waypoint"))
                testType_m = TEST_TYPE_WAYPOINT;
            else if (inputType.equalsIgnoreCase("signalStrength"))
                testType_m = TEST_TYPE_SIGNAL;
        } catch (JSONException jsonE)
        {
            // A missing inputType is only logged, and the task is still built with the default
            // type.
            jsonE.printStackTrace();
        }
    }
    
    
    /**
     * The reader must sit at the start of an object; exactly that object is consumed. Keys with
     * JSON null are skipped, so they neither change a field nor appear in comment_m. Unknown keys
     * are skipped too. Only IOException is caught, so a value of the wrong kind (for example a
     * string under "count") lets the reader's runtime exception escape. For example,
     * {"count":3,"url":"x"} yields count_m 3, destination_m "x" and comment_m
     * {count:3,destination:"x"}.
     */
    public void parseValueTypeString(JsonReader jr)
    {
        comment_m = "{";
        
        try 
        {
            jr.beginObject();
            while (jr.peek() != JsonToken.END_OBJECT) 
            {
            	String name = jr.nextName();
            	boolean valueNull;
            
        	    valueNull = (jr.peek() == JsonToken.NULL);
        	    if (valueNull == true) 
        	    {
        	    	jr.skipValue();
        	    	continue;
        	    }
        	    
        	    if (name.equals("count"))
        	    {
        	        count_m = jr.nextInt();
        	        comment_m += name + ":" + count_m + ",";
        	    }
        	    else if (name.equals("cellId"))
        	    {
        	        // cellId and fromCell both write startCell_m, so when both are present the one
        	        // later in the stream wins.
        	        startCell_m = jr.nextString();
        	        comment_m += name + ":\"" + startCell_m + "\",";
        	    }
        	    else if (name.equals("destination") ||
        	    		 name.equals("url") ||
        	    		 name.equals("direction"))
        	    {
        	        // All three keys are stored under the single name "destination", which is the
        	        // key setComment reads back.
        	        destination_m = jr.nextString();
        	        comment_m += "destination:\"" + destination_m + "\",";
        	    }
        	    else if (name.equals("fromCell"))
        	    {
        	        startCell_m = jr.nextString();
        	        comment_m += name + ":\"" + startCell_m + "\",";
        	    }
        	    else if (name.equals("toCell"))
        	    {
        	        stopCell_m = jr.nextString();
        	        comment_m += name + ":\"" + stopCell_m + "\",";
        	    }
        	    else if (name.equals("fromTech"))
        	    {
        	        startTechnology_m = jr.nextString();
        	        comment_m += name + ":\"" + startTechnology_m + "\",";
        	    }
        	    else if (name.equals("toTech"))
        	    {
        	        stopTechnology_m = jr.nextString();
        	        comment_m += name + ":\"" + stopTechnology_m + "\",";
        	    }
        	    else if (name.equals("passValue"))
        	    {
        	        passValue_m = jr.nextLong();
        	        comment_m += name + ":\"" + passValue_m + "\",";
        	    }
        	    else if (name.equals("passValue2"))
        	    {
        	        passValue2_m = jr.nextLong();
        	        comment_m += name + ":\"" + passValue2_m + "\",";
        	    }
        	    else
        	        jr.skipValue();
            }
            
            // Drops the trailing comma: "{count:3," becomes "{count:3}". If nothing was appended,
            // comment_m is still just "{" (length 1) and becomes "{}".
            if (comment_m.length() > 1)
                comment_m = comment_m.substring(0, comment_m.length() - 1) + "}";
            else
                comment_m = "{}";
        	
        	jr.endObject();
        } catch (IOException e) 
        {
			e.printStackTrace();
			// On a read error comment_m is emptied rather than left half built.
			comment_m = "";
		}
    }
    
    
    /**
     * Each key has its own try, so one missing key does not stop the rest. The fallbacks differ by
     * key. Missing destination, technologies and toCell reset to "", and missing pass values reset
     * to 0. Missing count and cellId keep their previous values.
     */
    public void setComment(String jsonString)
    {
        super.setComment(jsonString);
        
        JSONObject jComment;
        try
        {
            jComment = new JSONObject(jsonString);
            try
            {
                destination_m = jComment.getString("destination");
            } catch (JSONException jsonE) {destination_m = "";}
            
            try
            {
                count_m = jComment.getInt("count");
            } catch (JSONException jsonE) {}
            try
            {
                // Read before fromCell, so fromCell overrides it when both are present. If neither
                // is present, startCell_m keeps its earlier value, or becomes "" if it was null.
                startCell_m = jComment.getString("cellId");
            } catch (JSONException jsonE) {}
            
            try
            {
                startTechnology_m = jComment.getString("fromTech");
            } catch (JSONException jsonE) {startTechnology_m = "";}
            try
            {
                stopTechnology_m = jComment.getString("toTech");
            } catch (JSONException jsonE) {stopTechnology_m = "";}
            try
            {
                startCell_m = jComment.getString("fromCell");
            } catch (JSONException jsonE) {if (startCell_m == null) startCell_m = "";}
            try
            {
                stopCell_m = jComment.getString("toCell");
            } catch (JSONException jsonE) {stopCell_m = "";}
            try
            {
                passValue_m = jComment.getLong("passValue");
            } catch (JSONException jsonE) {passValue_m = 0;}

            try
            {
                passValue2_m = jComment.getLong("passValue2");
            } catch (JSONException jsonE) {passValue2_m = 0;}
        } catch (JSONException jsonE) 
        {
            // A string that is not a JSON object leaves all parameter fields untouched. For an
            // empty string this happens silently; any other string is printed and logged under the
            // tag "MDO".
            if (!jsonString.equals(""))
            {
                jsonE.printStackTrace();
                Log.d("MDO", jsonString);
            }
        }
    }
    
    
    public AnalyzerTask(Parcel in)
    {
        super(in);
    }
    
    
    public static final Parcelable.Creator<AnalyzerTask> CREATOR
    	= new Parcelable.Creator<AnalyzerTask>() {
        public AnalyzerTask createFromParcel(Parcel in) {
            return new AnalyzerTask(in);
        }

        public AnalyzerTask[] newArray(int size) {
            return new AnalyzerTask[size];
        }
    };
    
    public Type getType()
    {
        return Type.MEASUREMENT;
    }
    
    /**
     * copyAll is ignored. Of the test fields only testType_m is carried over; destination, cells,
     * technologies, count and pass values keep their defaults in the copy.
     */
    public AnalyzerTask copy(boolean copyAll)
    {
        AnalyzerTask newCopy = new AnalyzerTask();
        newCopy =  (AnalyzerTask)super.copy(newCopy);
        newCopy.testType_m = testType_m;
        newCopy.state_m = Stateful.State.NOT_STARTED;
        return newCopy;
    }

    public String getDestination()
    {
        // The getters replace null with "" in the field, so toBundle and other callers can compare
        // with equals without null checks.
        if (destination_m == null)
            destination_m = "";
        return destination_m;
    }

    public void setDestination(String destination_m)
    {
        this.destination_m = destination_m;
    }

    public String getStartTechnology()
    {
        if (startTechnology_m == null)
            startTechnology_m = "";
        return startTechnology_m;
    }

    public void setStartTechnology(String startTechnology_m)
    {
        this.startTechnology_m = startTechnology_m;
    }

    public String getStopTechnology()
    {
        if (stopTechnology_m == null)
            stopTechnology_m = "";
        return stopTechnology_m;
    }

    public void setStopTechnology(String stopTechnology_m)
    {
        this.stopTechnology_m = stopTechnology_m;
    }

    public String getStartCell()
    {
        if (startCell_m == null)
            startCell_m = "";
        return startCell_m;
    }

    public void setStartCell(String startCell_m)
    {
        this.startCell_m = startCell_m;
    }

    public String getStopCell()
    {
        if (stopCell_m == null)
            stopCell_m = "";
        return stopCell_m;
    }

    public void setStopCell(String stopCell_m)
    {
        this.stopCell_m = stopCell_m;
    }
    
    public long getPassValue()
    {
        return passValue_m;
    }
    
    public void setPassValue(long pass)
    {
        passValue_m = pass;
    }

    public long getPassValue2()
    {
        return passValue2_m;
    }
    
    public void setPassValue2(long pass)
    {
        passValue2_m = pass;
    }
    
    
    /**
     * String entries are added only when non-empty, while id, type, count and both pass values are
     * always present. The start technology goes under "technology".
     */
    public Bundle toBundle()
    {
        Bundle bundle = new Bundle();

        bundle.putLong("id", taskId_m);
        bundle.putInt("type", testType_m);
        if (!(getName().equals("")))
            bundle.putString("name", getName());
        if (!(getStartCell().equals("")))
            bundle.putString("cellId", getStartCell());
        if (!(getDestination().equals("")))
            bundle.putString("destination", getDestination());
        bundle.putInt("count", count_m);
        if (!(getStartTechnology().equals("")))
            bundle.putString("technology", getStartTechnology());
        bundle.putLong("passValue", passValue_m);
        bundle.putLong("passValue2", passValue2_m);
        // For handover all four start/stop entries are written even when empty. For example, an
        // empty start cell gives no "cellId" key but does give "startCell" with the value "".
        if (testType_m == TEST_TYPE_HANDOVER)
        {
            bundle.putString("startTechnology", getStartTechnology());
            bundle.putString("stopTechnology", getStopTechnology());
            bundle.putString("startCell", getStartCell());
            bundle.putString("stopCell", getStopCell());   
        }
        
        return bundle;
    }
}
