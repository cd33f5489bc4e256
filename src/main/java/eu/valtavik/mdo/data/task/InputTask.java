/*
 * Base for tasks answered with a free-text response string. It is built from JSON, written to and
 * read from a Parcel, and copied with or without the answer. Both setResponse forms set the
 * response, completedOn_m (epoch seconds, or -1 for none) and the edited flag, and differ only in
 * how the state is chosen. copy(InputTask, boolean) lets subclasses supply their own new instance,
 * so the cast back to the subclass holds.
 */
package eu.valtavik.mdo.data.task;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.mdo.data.Stateful;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InputTask extends Task implements Parcelable, Serializable
{
    private static final long serialVersionUID = -4895518831600631422L;
    
    /**
     * Can be null after the no-argument constructor; getResponse normalises it to "".
     */
    protected String response_m;
    
    public InputTask()
    {
        super();
    }
    
    public InputTask(JSONObject jTask)
    {
        super(jTask);
        
        try
        {
            response_m = jTask.getString("response");
            // The text "null" is treated as no response.
            if (response_m.equals("null"))
                response_m = "";
        }catch (JSONException jsonE) 
        {
            jsonE.printStackTrace();
            response_m = "";
        }
    }
    
    
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The parcel holds Task data first and then the response, and InputTask(Parcel) reads them
        // in the same order. A subclass adding data must write it after this and read it after
        // super(in).
        super.writeToParcel(out, flags);
        out.writeString(response_m);
    }
    
    
    public InputTask(Parcel in)
    {
        super(in);
        response_m = in.readString();
    }
    
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    
    public static final Parcelable.Creator<InputTask> CREATOR
    	= new Parcelable.Creator<InputTask>() {
        public InputTask createFromParcel(Parcel in) {
            return new InputTask(in);
        }

        public InputTask[] newArray(int size) {
            return new InputTask[size];
        }
    };
    
    
    public Type getType()
    {
        return Type.INPUT;
    }
    
    public String getResponse()
    {
        if (response_m == null)
            response_m = "";
        return response_m;
    }
    
    public void setResponse(String response)
    {
        // A null response resets the task to not started, but an empty string still counts as
        // completed.
        if (response != null)
        {
            response_m = response;
            state_m = Stateful.State.COMPLETED;
            completedOn_m = System.currentTimeMillis() / 1000;
            edited_m = true;
        }
        else
        {
            response_m = "";
            state_m = Stateful.State.NOT_STARTED;
            completedOn_m = -1;
            edited_m = true;
        }
    }
    
    
    /**
     * The state comes only from isCompleted; a null response still clears the text and the
     * timestamp.
     */
    public void setResponse(String response, boolean isCompleted)
    {
        if (response != null)
        {
            response_m = response;
            completedOn_m = System.currentTimeMillis() / 1000;
            edited_m = true;
        }
        else
        {
            response_m = "";
            completedOn_m = -1;
            edited_m = true;
        }
        
        if (isCompleted)
            state_m = Stateful.State.COMPLETED;
        else
            state_m = Stateful.State.NOT_STARTED;
    }
    
    
    public InputTask copy(boolean copyResponse)
    {
        InputTask newCopy = new InputTask();
        return copy(newCopy, copyResponse);
    }
    
    public InputTask copy(InputTask newCopy, boolean copyResponse)
    {
        // newCopy decides the runtime type; with copyResponse the answer and state come along and
        // the copy is marked edited, and otherwise it starts empty, not started and unedited.
        newCopy =  (InputTask)super.copy(newCopy);
        if (copyResponse)
        {
            newCopy.response_m = response_m;
            newCopy.state_m = state_m;
            newCopy.edited_m = true;
        }
        else
        {
            newCopy.response_m = "";
            newCopy.state_m = Stateful.State.NOT_STARTED;
            newCopy.edited_m = false;
        }
        
        return newCopy;
    }
}
