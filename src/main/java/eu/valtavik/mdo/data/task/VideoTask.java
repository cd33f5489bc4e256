/*
 * A picture task that reports type VIDEO; its copies start not started and unedited.
 */
package eu.valtavik.mdo.data.task;

public class VideoTask extends PictureTask {
	public Type getType() {
		return Type.VIDEO;
	}

	public VideoTask copy(boolean copyResponse) {
		VideoTask copy = (VideoTask) super.copy(new VideoTask());
		copy.state_m = State.NOT_STARTED;
		copy.edited_m = false;
		return copy;
	}
}
