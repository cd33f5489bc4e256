/*
 * Contract for objects that can turn themselves into a bookmark and an Intent, and can toggle
 * their bookmarked state.
 */
package eu.valtavik.mdo.data;

import android.content.Intent;

public interface Bookmarkable {
	public Bookmark toBookmark();
	public Intent toIntent();
	public boolean isBookmarked();
	public void bookmark();
	public void unBookmark();
}
