/*
 * Yes/no input task that keeps its answer as a boolean but exchanges it as the strings "1" and
 * "0".
 */
package eu.valtavik.mdo.data.task;

import eu.valtavik.mdo.data.Stateful;

public class BooleanTask extends InputTask
{
    private boolean response_m;
    
    public BooleanTask()
    {
        super();
        response_m = false;
    }
    
    public Type getType()
    {
        return Type.BOOLEAN;
    }
    
    
    /**
     * Any answer counts as completing the task, including false, and stamps the completion time in
     * seconds.
     */
    public void setResponse(boolean value)
    {
        response_m = value;
        state_m = Stateful.State.COMPLETED;
        completedOn_m = System.currentTimeMillis() / 1000;
        edited_m = true;
    }
    
    public void setResponse(String value)
    {
    	// Only exactly "0" means false. Any other string, including "" or "false", sets true and
    	// completes the task.
    	if (value.equals("0"))
    		this.setResponse(false);
    	else
    		this.setResponse(true);
    }
    
    public String getResponse()
    {
        return response_m ? "1" : "0" ;
    }
    
    /**
     * The response is never carried over, whatever copyResponse says; the copy starts false and
     * not started.
     */
    public BooleanTask copy(boolean copyResponse)
    {
        BooleanTask newCopy = new BooleanTask();
        newCopy =  (BooleanTask)super.copy(newCopy);
        newCopy.state_m = Stateful.State.NOT_STARTED;
        newCopy.edited_m = false;
    
        return newCopy;
    }
    
}
