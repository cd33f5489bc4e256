/*
 * Date input task whose response is cleared when the value is null, blank or "0"; for example " 0
 * " becomes "" with completedOn_m -1.
 */
package eu.valtavik.mdo.data.task;

import eu.valtavik.mdo.data.Stateful;

public class DateTask extends InputTask
{
    public DateTask()
    {
        super();
    }
    
    public Type getType()
    {
        return Type.DATE;
    }
    
    
    public DateTask copy(boolean copyResponse)
    {
        DateTask newCopy = new DateTask();
        // copyResponse is passed through, so InputTask decides whether the response and state come
        // along.
        newCopy =  (DateTask)super.copy(newCopy, copyResponse);
        return newCopy;
    }
    
    
    /**
     * Here the state follows isCompleted, not the value, so a cleared date can still be marked
     * COMPLETED.
     */
    public void setResponse(String value, boolean isCompleted)
    {
        if (value == null || value.trim().equals("0") || value.trim().equals(""))
        {
            response_m = "";
            completedOn_m = -1;
            edited_m = true;
        }
        else
        {
            response_m = value;
            completedOn_m = System.currentTimeMillis() / 1000;
            edited_m = true;
        }
        
        if (isCompleted)
            state_m = Stateful.State.COMPLETED;
        else
            state_m = Stateful.State.NOT_STARTED;
    }
    
    @Override
    public void setResponse(String value)
    {
        // Unlike the two-argument form, this ties the state to the value: a cleared value means
        // NOT_STARTED and any other value means COMPLETED.
        if (value == null || value.trim().equals("0") || value.trim().equals(""))
        {
            response_m = "";
            state_m = Stateful.State.NOT_STARTED;
            completedOn_m = -1;
            edited_m = true;
        }
        else
        {
            response_m = value;
            state_m = Stateful.State.COMPLETED;
            completedOn_m = System.currentTimeMillis() / 1000;
            edited_m = true;
        }
    }
}
