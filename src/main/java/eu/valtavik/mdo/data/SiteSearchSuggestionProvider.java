/*
 * Recent-search suggestion provider; the constructor registers AUTHORITY with
 * DATABASE_MODE_QUERIES, so only query lines are stored.
 */
package eu.valtavik.mdo.data;

import android.content.SearchRecentSuggestionsProvider;

public class SiteSearchSuggestionProvider extends
		SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "eu.valtavik.mdo.data.SiteSearchSuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SiteSearchSuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
