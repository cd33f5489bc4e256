/*
 * One page of site search results: pages_m and total_m stay -1 until set, and getLocations creates
 * an empty list rather than returning null.
 */
package eu.valtavik.mdo.data;

import java.util.ArrayList;
import java.util.List;

public class SiteSearchResult {
	public int pages_m = -1;
	public int total_m = -1;
	private List<Location> locations_m;

	public void setLocations(List<Location> locations) {
		locations_m = locations;
	}

	public List<Location> getLocations() {
		if (locations_m == null) {
			locations_m = new ArrayList<Location>();
		}
		return locations_m;
	}
}
