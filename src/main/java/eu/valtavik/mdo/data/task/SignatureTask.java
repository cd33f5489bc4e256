/*
 * Defines a signature task that behaves as a PictureTask, reports the SIGNATURE type, is read from
 * a Parcel entirely by the superclass, and produces copies that start out not started.
 */
package eu.valtavik.mdo.data.task;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.mdo.data.Stateful;

public class SignatureTask extends PictureTask {

  public static final Parcelable.Creator<SignatureTask> CREATOR = new Parcelable.Creator<SignatureTask>() {
    @Override
    public SignatureTask createFromParcel(Parcel in) {
      return new SignatureTask(in);
    }

    @Override
    public SignatureTask[] newArray(int size) {
      return new SignatureTask[size];
    }
  };

  public SignatureTask() {}

  public SignatureTask(final Parcel in) {
    super(in);
  }

  @Override
  public Type getType() {
    return Task.Type.SIGNATURE;
  }

  /**
   * The copyResponse flag is ignored: the copy is filled by PictureTask.copy into a new
   * SignatureTask and is then always reset to NOT_STARTED and marked unedited.
   */
  @Override
  public PictureTask copy(final boolean copyResponse) {
    final SignatureTask t = new SignatureTask();
    final SignatureTask copy = (SignatureTask) super.copy(t);
    copy.state_m = Stateful.State.NOT_STARTED;
    copy.edited_m = false;
    return copy;
  }
}
