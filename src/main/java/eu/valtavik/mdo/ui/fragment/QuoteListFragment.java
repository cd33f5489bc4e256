/*
 * Lists the quotes of one package and opens the quote editor for a tapped row. Every onResume
 * reads the package id from the arguments and starts a background task that loads the package's
 * quotes from the database. On the UI thread the task sums amount times price, appends a synthetic
 * total row and installs a new adapter. A tap maps the row position into the same list and passes
 * the quote id and the package id to the editor.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.data.QuoteListAdapter;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.QuoteEditorActivity;

import java.util.ArrayList;
import java.util.List;

public class QuoteListFragment extends ListFragment {

	private ArrayAdapter listAdapter_m;
	private long packageId_m;

	/**
	 * Static, so it is shared by every instance of this fragment; each load replaces it, and the
	 * UI thread then appends the total row to it.
	 */
	private static volatile List<Quote> list_m = new ArrayList();

	public static QuoteListFragment newInstance(long packageId) {

		QuoteListFragment qlf = new QuoteListFragment();
		Bundle args = new Bundle();
		args.putLong("package_id", packageId);
		qlf.setArguments(args);
		return qlf;
	}

	@Override
	public void onResume() {
		super.onResume();
		packageId_m = getArguments().getLong("package_id");
		// The list is reloaded on every resume, so changes made in the editor show up when the
		// user returns.
		new GetPackageQuotesTask(getActivity().getApplicationContext()).execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// Positions map straight into list_m because the adapter was built on that same list, so
		// the last position is the synthetic total row.
		Quote q = list_m.get(position);
		
		Intent intent = new Intent(getActivity(), QuoteEditorActivity.class);
		intent.putExtra("quoteId", q.quoteId_m);
		intent.putExtra("package_id", packageId_m);
		startActivity(intent);
	}
	
	private class GetPackageQuotesTask extends AsyncTask<Void, Void, Void> {

		private Context appContext_m;

		public GetPackageQuotesTask(Context appContext) {
			this.appContext_m = appContext;
		}

		@Override
		protected Void doInBackground(Void... params) {
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper
					.getInstance(appContext_m);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Runs on a background thread, so the query does not block the UI.
			list_m = MdoDatabaseQueryHelper.readQuotesForPackage(packageId_m, db);

			dbHelper.close();
			
			return null;
		}
		
		protected void onPostExecute(Void result) {

			// For quotes with amount 2 and price 1.5 and with amount 1 and price 3, sumTotal is
			// 2*1.5 + 1*3 = 6.0, and the row reads as the "total" string followed by " 6.0".
			double sumTotal = 0;
			for (Quote q : list_m) {
				sumTotal += q.amount_m * q.price_m;
			}
			
			// Add a total row.
			Quote totalQuote = new Quote();
			totalQuote.setName(appContext_m.getString(R.string.total) + " "+sumTotal);
			// The total row is a new, unsaved Quote added at the end, so it is always the last row
			// and is not part of the sum.
			list_m.add(totalQuote);
			
			listAdapter_m = new QuoteListAdapter(appContext_m,
					android.R.layout.simple_list_item_2, list_m);

			setListAdapter(listAdapter_m);
			
		}

	}
}
