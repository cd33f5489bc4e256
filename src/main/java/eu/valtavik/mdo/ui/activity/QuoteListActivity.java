package eu.valtavik.mdo.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.fragment.QuoteListFragment;

import java.util.List;

/** Displays a list of existing and/or available quotes */
public class QuoteListActivity extends AuthActivity {

	// The ListFragment instances managed by the activity
	private ListFragment listFragment_m;

	/** Id of the package parent for the quotes. */
	private long packageId_m;

	/** Creates a new instance of QuoteListActivity */
	public QuoteListActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize layout from XML
		setContentView(R.layout.ticket_list_activity);

		// Read id of the package for the quotes
		Bundle args = getIntent().getExtras();
		// The starting intent must carry extras with package_id. Without any extras, args is null.
		packageId_m = args.getLong("package_id");

		// Get FragmentManager and FragmentTransaction instances
		listFragment_m = QuoteListFragment.newInstance(packageId_m);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Put the list fragment into the container
		ft.replace(R.id.fragment_container, listFragment_m);

		// Commit the transaction
		ft.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.quote_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.add_quote: {
			// The dialog is rebuilt on each tap, so it lists the templates currently in the
			// database.
			getSelectTemplateDialog().show();
			result = true;
			break;
		}

		default: {
			result = super.onOptionsItemSelected(item);
			break;
		}
		}

		return result;
	}

	/** Start the QuoteEditorActivity to create a new quote */
	private void createQuote(long quoteId) {
		// quoteId 0 makes QuoteEditorActivity start a blank quote. Any other id is loaded and
		// copied into this package.
		Intent intent = new Intent(this, QuoteEditorActivity.class);
		intent.putExtra("quoteId", quoteId);
		intent.putExtra("package_id", packageId_m);
		startActivity(intent);
	}

	// Create the final dialog for the Create menu
	private Dialog getSelectTemplateDialog() {
		// Read quote templates from database
		final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<Quote> templates = MdoDatabaseQueryHelper.getQuoteTemplates(db);
		dbHelper.close();

		// Create array for dialog list and template data
		final int templateCount = templates.size();
		// Slot 0 holds "create new" and template i sits in slot i. Example: 2 templates give
		// arrays of length 3.
		final CharSequence[] titles = new String[templateCount + 1];
		final long[] templateIds = new long[templateCount + 1];

		// "Create new" menu item of dialog
		titles[0] = getString(R.string.create_new);
		// Id 0 is the "no template" value QuoteEditorActivity checks for.
		templateIds[0] = 0;

		// Fill array with templates data
		for (int i = 1; i <= templateCount; ++i) {
			Quote q = templates.get(i - 1);
			titles[i] = q.getName();
			templateIds[i] = q.quoteId_m;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose);
		builder.setItems(titles, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// 'pos' contains the position of the selected element in the
				// array
				QuoteListActivity.this.createQuote(templateIds[pos]);
			}
		});
		return builder.create();
	}

}
