/*
 * Represents one entry of the navigation list: type and owner type codes, owner and arena ids, a
 * display name, the Intent to open, and up to three header levels. Header setters ignore null, so
 * a has-flag turns true only when text is given, and getters map null to "". The comparator orders
 * entries by type, owner type, arena, owner and name. Entries that share headers therefore end up
 * next to each other, which BookmarkListAdapter relies on.
 */
package eu.valtavik.mdo.data;

import android.content.Intent;

import eu.valtavik.mdo.misc.Utils;

import java.util.Comparator;

public class Bookmark {
	public static final int TYPE_ROOT = 0;
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_BOOKMARK = 2;
	
	public static final int OWNER_TYPE_LOCATION = 1;
	public static final int OWNER_TYPE_ITEM = 2;
	public static final int OWNER_TYPE_TICKET = 3;
	public static final int OWNER_TYPE_LOCATION_TICKETS = 4; 
	public static final int OWNER_TYPE_ATTACHMENT = 5;
	
	public long id_m;
	public long owner_m;
	public int ownerType_m;
	public int type_m;

	public long arenaId_m;
	
	public boolean hasSubheader_m = false;
	public boolean hasSubsubheader_m = false;
	public boolean hasSubsubsubheader_m = false;

	private String name_m;
	private Intent intent_m;
	private String subHeader_m;
	private String subsubHeader_m;
	private String subsubsubHeader_m;
	
	public void setName(String name) {
		this.name_m = name;
	}
	
	public String getName() {
		// Null is replaced with "" and stored, so the name comparison in the comparator never
		// meets null.
		if (this.name_m == null) {
			this.name_m = "";
		}
		return this.name_m;
	}
	
	public void setIntent(String uriString) {
		this.intent_m = Utils.uriStringToIntent(uriString);
	}
	
	public void setIntent(Intent intent) {
		this.intent_m = intent;
	}
	
	public Intent getIntent() {
		return this.intent_m;
	}
	
	public void setSubheader(String subheader) {
		if (subheader != null) {
			this.hasSubheader_m = true;
			this.subHeader_m = subheader;
		}
	}
	
	public String getSubheader() {
		return this.subHeader_m == null ? "" : this.subHeader_m;
	}
	
	public void setSubsubheader(String subsubheader) {
		if (subsubheader != null) {
			this.hasSubsubheader_m = true;
			this.subsubHeader_m = subsubheader;
		}
	}
	
	public String getSubsubHeader() {
		return this.subsubHeader_m == null ? "" : this.subsubHeader_m;
	}
	
	public void setSubsubsubheader(String subsubsubheader) {
		if (subsubsubheader != null) {
			this.hasSubsubsubheader_m = true;
			this.subsubsubHeader_m = subsubsubheader;
		}
	}
	
	public String getSubsubsubHeader() {
		return this.subsubsubHeader_m == null ? "" : this.subsubsubHeader_m;
	}
	
	/**
	 * Used to sort the bookmarks per item type, owner type, arena, owner
	 * and bookmark name.
	 */
	public static Comparator<Bookmark> bookmarkComparator = new Comparator<Bookmark>() {
		public int compare(Bookmark bm1, Bookmark bm2) {
			int result = 1;
			
			// first compare bookmark type
			if (bm1.type_m != bm2.type_m) {
				// The type codes are small, so subtraction gives the sign directly. For example,
				// ROOT (0) against BOOKMARK (2) gives -2, which puts root entries first.
				result = bm1.type_m - bm2.type_m;
			} else if (bm1.ownerType_m != bm2.ownerType_m) {
				result = bm1.ownerType_m - bm2.ownerType_m;
			} else if (bm1.arenaId_m > bm2.arenaId_m) {
				result = 1;
			} else if (bm1.arenaId_m < bm2.arenaId_m){
				result = -1;
			} else if (bm1.owner_m > bm2.owner_m) {
				result = 1;
			} else if (bm1.owner_m < bm2.owner_m) {
				result = -1;
			} else {
				// Names are compared only when all ids and codes are equal, and the comparison is
				// case-sensitive.
				result = bm1.getName().compareTo(bm2.getName());
			} 
			
			return result;
		}
	};
}
