/*
 * PictureTask reported as Type.ATTACHMENT; its copy passes a fresh AttachmentTask through the
 * superclass copy so the type survives, and resets it to not started and unedited.
 */
package eu.valtavik.mdo.data.task;

import eu.valtavik.mdo.data.Stateful;

public class AttachmentTask extends PictureTask
{
    @Override
    public Type getType()
    {
        return Type.ATTACHMENT;
    }
    
    @Override
    public AttachmentTask copy(boolean copyAll)
    {
        AttachmentTask newCopy = new AttachmentTask();
        newCopy =  (AttachmentTask)super.copy(newCopy);
        newCopy.state_m = Stateful.State.NOT_STARTED;
        newCopy.edited_m = false;
        
        return newCopy;
    }
}
