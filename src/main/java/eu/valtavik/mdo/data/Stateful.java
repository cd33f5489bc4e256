/*
 * Base for objects that carry a work state and a list of child objects; subclasses read their
 * state from the SQLite database through getState. The int constants are the stored form and the
 * State enum the in-memory form. intToState and toInt convert between the two.
 */
package eu.valtavik.mdo.data;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class Stateful {
	protected List<Stateful> children_m; // children contained within this object

	public final static int STATE_DELETED = -1;
	public final static int STATE_UNKNOWN = -2;
	public final static int STATE_NOT_STARTED = 0;
	public final static int STATE_ONGOING = 1;
	public final static int STATE_ABORTED = 2;
	public final static int STATE_WAITING_FOR_APPROVAL = 3;
	public final static int STATE_COMPLETED = 4;

	public enum State {
		UNKNOWN, DELETED, NOT_STARTED, ONGOING, ABORTED, WAITING_FOR_APPROVAL, COMPLETED
	}

	/**
	 * Unlisted ints, including STATE_UNKNOWN itself, map to UNKNOWN; for example 3 gives
	 * WAITING_FOR_APPROVAL and 7 gives UNKNOWN.
	 */
	public static State intToState(int state) {
		State transformed;
		switch (state) {
		case STATE_DELETED:
			transformed = State.DELETED;
			break;
		case STATE_NOT_STARTED:
			transformed = State.NOT_STARTED;
			break;
		case STATE_ONGOING:
			transformed = State.ONGOING;
			break;
		case STATE_ABORTED:
			transformed = State.ABORTED;
			break;
		case STATE_WAITING_FOR_APPROVAL:
			transformed = State.WAITING_FOR_APPROVAL;
			break;
		case STATE_COMPLETED:
			transformed = State.COMPLETED;
			break;
		default:
			transformed = State.UNKNOWN;
		}

		return transformed;
	}

	protected abstract State getState(long id, SQLiteDatabase db);

	/**
	 * Inverse of intToState, so every enum value survives a round trip; UNKNOWN becomes -2, and a
	 * null argument throws NullPointerException at the switch.
	 */
	public static int toInt(State state) {
		int transformed = STATE_UNKNOWN;

		switch (state) {
		case DELETED:
			transformed = STATE_DELETED;
			break;
		case NOT_STARTED:
			transformed = STATE_NOT_STARTED;
			break;
		case ONGOING:
			transformed = STATE_ONGOING;
			break;
		case ABORTED:
			transformed = STATE_ABORTED;
			break;
		case WAITING_FOR_APPROVAL:
			transformed = STATE_WAITING_FOR_APPROVAL;
			break;
		case COMPLETED:
			transformed = STATE_COMPLETED;
			break;
		default:
			transformed = STATE_UNKNOWN;
		}

		return transformed;
	}

	public List<Stateful> getStatefulChildren() {
		if (children_m == null) {
			children_m = new ArrayList<Stateful>();
		}
		return children_m;
	}

	public void addChild(Stateful child) {
		if (children_m == null) {
			children_m = new ArrayList<Stateful>();
		}
		// Duplicates, judged by equals, are ignored.
		if (!children_m.contains(child)) {
			children_m.add(child);
		}
	}

	/**
	 * Clears the existing list in place, so a list obtained earlier from getStatefulChildren or
	 * passed to the constructor empties too.
	 */
	public void deleteChildren() {
		if (children_m == null) {
			children_m = new ArrayList<Stateful>();
		} else {
			children_m.clear();
		}
	}

	protected Stateful(List<Stateful> children) {
		children_m = children;
	}

	protected Stateful() {
	}
}
