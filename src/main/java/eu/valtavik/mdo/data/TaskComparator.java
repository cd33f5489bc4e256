/*
 * Comparator form of Task's natural ordering, for APIs that need an explicit Comparator.
 */
package eu.valtavik.mdo.data;

import eu.valtavik.mdo.data.task.Task;

import java.util.Comparator;

public class TaskComparator implements Comparator<Task> {
	public int compare(Task lhs, Task rhs) {
		return lhs.compareTo(rhs);
	}
}
