package eu.valtavik.mdo.data.task;

import eu.valtavik.mdo.data.Stateful;

public class SignatureTask extends PictureTask {

  @Override
  public Type getType() {
    return Task.Type.SIGNATURE;
  }

  @Override
  public PictureTask copy(final boolean copyResponse) {
    final SignatureTask t = new SignatureTask();
    final SignatureTask copy = (SignatureTask) super.copy(t);
    copy.state_m = Stateful.State.NOT_STARTED;
    copy.edited_m = false;
    return copy;
  }
}
