/*
 * InputTask reported as Type.QR_CODE. copy hands its own new instance to InputTask.copy so the
 * cast back to QrCodeTask holds, and the response comes along only when copyResponse is true.
 */
package eu.valtavik.mdo.data.task;

import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class QrCodeTask extends InputTask implements Serializable, Parcelable
{
    public QrCodeTask(JSONObject jTask)
    {
        super(jTask);
    }
    
    public QrCodeTask()
    {
        super();
    }
    
    @Override
    public Type getType()
    {
        return Type.QR_CODE;
    }
    
    public QrCodeTask copy(boolean copyResponse)
    {
        QrCodeTask newTask = new QrCodeTask();
        newTask = (QrCodeTask)super.copy(newTask, copyResponse);
        
        return newTask;
    }
}
