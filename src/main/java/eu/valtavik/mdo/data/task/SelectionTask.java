/*
 * Models a selection question: a list of options, a multi-select flag, the chosen responses and a
 * dynamic flag, built from a JSON object or a Parcel and written back to a Parcel. Responses are
 * kept as a list but read from and joined into one '|'-separated string. Setting or adding a
 * response marks the task COMPLETED, stamps the completion time in epoch seconds and sets the
 * edited flag. The Parcel constructor and writeToParcel must keep the same field order.
 */
package eu.valtavik.mdo.data.task;

import android.os.Parcel;
import android.os.Parcelable;

import eu.valtavik.mdo.data.Option;
import eu.valtavik.mdo.data.Stateful;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionTask extends Task implements Parcelable, Serializable {
  private static final long serialVersionUID = -7405634324606261583L;

  public static final Parcelable.Creator<SelectionTask> CREATOR = new Parcelable.Creator<SelectionTask>() {
    @Override
    public SelectionTask createFromParcel(Parcel in) {
      return new SelectionTask(in);
    }

    @Override
    public SelectionTask[] newArray(int size) {
      return new SelectionTask[size];
    }
  };

  /**
   * getOptions returns this live list and setOptions swaps the reference, so callers share the
   * list rather than a copy.
   */
  private List<Option> options_m = new ArrayList<>();

  private boolean selectMultiple_m;

  /**
   * Null after the no-argument constructor; getResponses and addResponse both handle that case.
   */
  public List<String> responses_m;

  private boolean isDynamic_m;

  public SelectionTask() {}

  /**
   * Reads fields in exactly the order writeToParcel writes them: superclass data, options, the
   * multi-select flag as an int, the responses, then the dynamic flag as an int.
   */
  public SelectionTask(final Parcel in) {
    super(in);
    in.readTypedList(options_m, Option.CREATOR);
    final int selectMultiInt = in.readInt();
    if (selectMultiInt == 0) {
      selectMultiple_m = false;
    } else {
      selectMultiple_m = true;
    }
    responses_m = in.createStringArrayList();
    isDynamic_m = in.readInt() != 0;
  }

  public SelectionTask(final JSONObject json) {
    super(json);
    try {
      // A missing "options" key or a malformed entry ends parsing, but options added before the
      // failure stay in the list.
      final JSONArray jOptions = json.getJSONArray("options");
      for (int i = 0; i < jOptions.length(); i++) {
        final Option opt = new Option();
        final JSONObject obj = jOptions.getJSONObject(i);
        opt.description = obj.getString("description");
        opt.value = obj.getString("value");
        // The option is added before the "null" strings are cleared, which still works because the
        // list holds the same object.
        options_m.add(opt);
        if (opt.value.equals("null")) {
          opt.value = "";
        }
        if (opt.description.equals("null")) {
          opt.description = "";
        }
      }
    } catch (JSONException e) {}

    try {
      final int selectMultiInt = json.getInt("multiple");
      // Any non-zero value turns on multi-select; a missing key falls back to false.
      selectMultiple_m = selectMultiInt != 0;
    } catch (JSONException e) {
      selectMultiple_m = false;
    }

    try {
      final String response = json.getString("response");
      // For example "a|b" gives ["a", "b"], while an empty string gives one empty entry, [""].
      final String[] splitResp = response.split("\\|");
      // Mutable copy so that addResponse can append to it
      responses_m = new ArrayList<>(Arrays.asList(splitResp));
    } catch (final JSONException e) {
      responses_m = new ArrayList<>();
    }
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    super.writeToParcel(out, flags);
    out.writeTypedList(options_m);
    if (selectMultiple_m) {
      out.writeInt(1);
    } else {
      out.writeInt(0);
    }
    out.writeStringList(responses_m);
    // Written as an int to match the readInt check in the Parcel constructor.
    out.writeInt(isDynamic_m ? 1 : 0);
  }

  public List<Option> getOptions() {
    return options_m;
  }

  public void setOptions(final List<Option> ops) {
    options_m = ops;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void setResponse(final String s) {
    // Replaces all previous responses with at most one; null or empty input resets the task to
    // NOT_STARTED.
    responses_m = new ArrayList<>();
    if (s == null || s.equals("")) {
      state_m = Stateful.State.NOT_STARTED;
    } else {
      responses_m.add(s);
      state_m = Stateful.State.COMPLETED;
      completedOn_m = System.currentTimeMillis() / 1000;
      edited_m = true;
    }
  }

  public void addResponse(final String s) {
    if (responses_m == null) {
      setResponse(s);
    } else {
      responses_m.add(s);
    }
    // Unlike setResponse, the task always ends COMPLETED here, even when s is empty.
    state_m = Stateful.State.COMPLETED;
    completedOn_m = System.currentTimeMillis() / 1000;
    edited_m = true;
  }

  public void addOption(final Option o) {
    options_m.add(o);
    edited_m = true;
  }

  public List<String> getResponses() {
    if (responses_m == null) {
      return new ArrayList<>();
    } else {
      return responses_m;
    }
  }

  @Override
  public Type getType() {
    return Task.Type.SELECT;
  }

  public boolean isMultiSelect() {
    return selectMultiple_m;
  }

  public void setMultiselect(final boolean isMultiselect) {
    selectMultiple_m = isMultiselect;
  }

  public String getResponseString() {
    final StringBuilder sb = new StringBuilder();
    final List<String> resp = getResponses();

    for (final String s : resp) {
      sb.append(s);
      sb.append('|');
    }
    // Each response is followed by '|' and the last separator is cut off, so ["a", "b"] becomes
    // "a|b" and an empty list becomes "".
    return (sb.length() > 0 ? sb.toString().substring(0, sb.length() - 1) : "");
  }

  public SelectionTask copy(final boolean copyResponses) {
    final SelectionTask t = new SelectionTask();
    final SelectionTask copy = (SelectionTask) super.copy(t);
    // Options are copied one by one through Option.copy, so editing the copy's options leaves this
    // task's options unchanged.
    final List<Option> copyOptions = new ArrayList<>();
    for (final Option o : options_m) {
      copyOptions.add(o.copy());
    }
    copy.setOptions(copyOptions);
    if (copyResponses) {
      // The copy gets the same list object, so a later addResponse on either task shows up in
      // both.
      copy.responses_m = responses_m;
      copy.state_m = state_m;
      copy.edited_m = true;
    } else {
      copy.state_m = Stateful.State.NOT_STARTED;
      copy.edited_m = false;
    }
    copy.setMultiselect(isMultiSelect());
    return copy;
  }

  public boolean isDynamic() {
    return isDynamic_m;
  }

  public void setDynamic(final boolean isDynamic) {
    isDynamic_m = isDynamic;
  }
}
