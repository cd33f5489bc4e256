/*
 * Runs a paged site search and shows the results in a LocationMiniListFragment. Every search, page
 * turn or page-size change starts a fresh SiteSearchTask with three string parameters (query, page
 * size, page index) and keeps it in searchTask_m, the only task that onPause detaches. The query
 * comes from ACTION_SEARCH intents, either at launch or through onNewIntent; lastQuery_m holds it
 * so paging, the page-size dialog and the action bar's SearchView all reuse it. The page size is
 * read from the activity's preferences, derived from the screen height when none is stored, and
 * rewritten by the dialog opened from the page-count container.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.NavUtils;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.SiteSearchResult;
import eu.valtavik.mdo.data.SiteSearchSuggestionProvider;
import eu.valtavik.mdo.network.SiteSearchTask;
import eu.valtavik.mdo.ui.fragment.LocationMiniListFragment;

public class SiteSearchActivity extends AuthActivity {	

	private SiteSearchTask searchTask_m;
	private LocationMiniListFragment frag_m;
	private SearchView searchView_m;
	
	private int pageSize_m = 3;
	private int currentPage_m = 0;
	private String lastQuery_m = "";
	private SiteSearchResult searchResult_m;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The raw display height is read before the layout is set, because it is the only input to
		// the default page-size calculation below.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		Log.d("mdosearch", "Screen height is " + height);

		setContentView(R.layout.site_search_activity);
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		// A stored value of 0, which is also the default when the key is absent, means no page
		// size has been saved yet.
		pageSize_m = settings.getInt("assdfkjgbwer", 0);		
		
		// No stored page size: derive one from the screen height, using the action bar height as row height
		if (pageSize_m == 0) {
			int itemHeight = 100;
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
				itemHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			}
			// Two row heights are reserved for the bars, and integer division rounds down; for
			// example, height 1920 and row height 168 give (1920 - 336) / 168 = 9 rows.
			pageSize_m = (height - itemHeight * 2) / itemHeight;
		}
		
		View pageCountContainer = findViewById(R.id.pagecountContainer);
		pageCountContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.task_list_selector));
		pageCountContainer.setClickable(true);
		pageCountContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPageSizeInputDialog();
			}
		});
		
		frag_m = (LocationMiniListFragment) getFragmentManager().findFragmentById(R.id.list);	
		
		Intent callingIntent = getIntent();
		String action = callingIntent.getAction();
		// A launch via a search intent runs that query at once; any other launch lists page 0 with
		// an empty query.
		if (action != null && action.equals(Intent.ACTION_SEARCH)) {
			handleIntent(callingIntent);
		} else {
			searchTask_m = new SiteSearchTask(this, frag_m);
			searchTask_m.execute(new String[] {"", "" + pageSize_m, "" + currentPage_m});
		}
		
		final Activity a = this;
		Button prevPageButton = (Button) findViewById(R.id.prevPageButton);
		prevPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				searchTask_m = new SiteSearchTask(a, frag_m);
				// The index is decremented before it is converted, so the request uses the new
				// page, and the query is the last one submitted.
				searchTask_m.execute(new String[] {lastQuery_m, "" + pageSize_m, "" + --currentPage_m});	
			}
		});
		
		Button nextPageButton = (Button) findViewById(R.id.nextPageButton);
		nextPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				searchTask_m = new SiteSearchTask(a, frag_m);
				searchTask_m.execute(new String[] {lastQuery_m, "" + pageSize_m, "" + ++currentPage_m});	
			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // The new intent is handled directly without replacing getIntent(), so later reads of
	    // getIntent() still return the launching intent.
	    handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The query is trimmed before it is stored, saved as a suggestion and sent, so all
			// three use the same text.
			String query = intent.getStringExtra(SearchManager.QUERY).trim();
		    lastQuery_m = query;
		    SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
		            "eu.valtavik.mdo.data.SiteSearchSuggestionProvider", SiteSearchSuggestionProvider.MODE);
		    suggestions.saveRecentQuery(query, null);
		    
			searchTask_m = new SiteSearchTask(this, frag_m);
			// A new query always restarts at page 0, whatever page was shown before.
			currentPage_m = 0;
			searchTask_m.execute(new String[] {query, "" + pageSize_m, "0"});	
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_activity_options, menu);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView_m = (SearchView) menu.findItem(R.id.search).getActionView();
		searchView_m.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView_m.setIconified(false);
		// Passing false fills the field with the last query without submitting it again.
		searchView_m.setQuery(lastQuery_m, false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        result = true;
	        break;
	    default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}	
	
	protected void onPause() {
		super.onPause();
		// Only the most recent task is held, because each search overwrites searchTask_m; earlier
		// tasks are never detached here.
		if (searchTask_m != null) searchTask_m.detach(); 
	}
	
	private void showPageSizeInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.how_many_results);

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText("" + pageSize_m);
		builder.setView(input);

		final Activity a = this;
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Input that does not parse, such as an empty field, throws
					// NumberFormatException, which is caught below; the page size, the stored
					// preference and the displayed results then stay unchanged.
					pageSize_m = Integer.parseInt(input.getText().toString());
					SharedPreferences sharedPref = a.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt("assdfkjgbwer", pageSize_m);
					// The value is written under the same key that onCreate reads, so the next
					// launch uses it instead of the screen-derived size.
					editor.commit();
					// Changing the page size resets to page 0, since the old page index would
					// point at different rows.
					currentPage_m = 0;
					searchTask_m = new SiteSearchTask(a, frag_m);
					searchTask_m.execute(new String[] {lastQuery_m, "" + pageSize_m, "" + currentPage_m});
				} catch (NumberFormatException e) {
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
}
