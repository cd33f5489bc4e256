package eu.valtavik.mdo.data;

import java.util.Comparator;

public class TicketLocation {
	public long arenaId_m; // site ID
	public long deadline_m; // requires Unix format
	public String name_m = ""; // Location's name
	public String code_m = ""; // Location's code (e.g. "A001")
	public String address_m = ""; // Location's address (e.g. "Testroad")
	public int highestPriority_m; // Marks the highest priority ticket for the
									// given site
	public int ticketCount_m; // Amount of tickets attached for the given site

	// SORTING HELPERS

	public static Comparator<TicketLocation> deadlineComparator = new Comparator<TicketLocation>() {
		public int compare(TicketLocation tl1, TicketLocation tl2) {
			// Returns the sign of the difference instead of casting it, since casting a long
			// difference to int could flip its sign. Earlier deadlines sort first.
			return (tl1.deadline_m - tl2.deadline_m > 0 ? 1
					: (tl1.deadline_m - tl2.deadline_m < 0 ? -1 : 0));
		}
	};

	// highest priority first
	public static Comparator<TicketLocation> priorityComparator = new Comparator<TicketLocation>() {
		public int compare(TicketLocation tl1, TicketLocation tl2) {
			// Plain subtraction is fine for small priority values such as 0..4.
			return tl2.highestPriority_m - tl1.highestPriority_m;
		}
	};

	public static Comparator<TicketLocation> nameComparator = new Comparator<TicketLocation>() {
		public int compare(TicketLocation tl1, TicketLocation tl2) {
			// Case-sensitive ordering. The name_m defaults to "", so it is non-null unless
			// something assigns null.
			return tl1.name_m.compareTo(tl2.name_m);
		}
	};

	public TicketLocation() {

	}

}
