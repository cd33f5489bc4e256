/*
 * Task with no answer field of its own, reported as Type.PICTURE. Its JSON and Parcel constructors
 * only delegate to Task, so it carries exactly Task's data.
 */
package eu.valtavik.mdo.data.task;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.mdo.data.Stateful;

import java.io.Serializable;

import org.json.JSONObject;

public class PictureTask extends Task implements Parcelable, Serializable
{
    private static final long serialVersionUID = -8805461229182135951L;
    public PictureTask()
    {
        super();
    }
    
    public PictureTask(JSONObject jTask)
    {
        super(jTask);
    }
    
    
    @Override
    public Type getType()
    {
        return Type.PICTURE;
    }

    
    public PictureTask(Parcel in)
    {
        super(in);
    }
    
    
    public static final Parcelable.Creator<PictureTask> CREATOR
    	= new Parcelable.Creator<PictureTask>()
    {
        public PictureTask createFromParcel(Parcel in)
        {
            return new PictureTask(in);
        }

        public PictureTask[] newArray(int size)
        {
            return new PictureTask[size];
        }
    };
    
    
    /**
     * copyAll is ignored; every copy starts not started and unedited. Subclasses such as
     * AttachmentTask override this to keep their own type.
     */
    public PictureTask copy(boolean copyAll)
    {
        PictureTask newCopy = new PictureTask();
        newCopy =  (PictureTask)super.copy(newCopy);
        newCopy.state_m = Stateful.State.NOT_STARTED;
        newCopy.edited_m = false;
        
        return newCopy;
    }
}
