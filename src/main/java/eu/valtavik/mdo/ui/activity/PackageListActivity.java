/*
 * Shows the package list screen with an options menu whose first icon tells whether the signed-in
 * worker still has entries waiting in the sync queue. The map and site-list menu items each open
 * their own screen and close this one.
 */
package eu.valtavik.mdo.ui.activity;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class PackageListActivity extends AuthActivity {

	/**
	 * Creates a new instance of PackageListActivity
	 */
	public PackageListActivity() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.package_list_activity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.package_list_menu, menu);
		final MdoDatabaseHelper dbHelper = MdoDatabaseHelper
				.getInstance(getApplicationContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The count is read each time the menu is built; any count above zero selects the
		// sync-required icon. The helper is closed as soon as the count is read.
		boolean isSyncRequired = MdoDatabaseQueryHelper
				.getSyncQueueItemCount(auth_m.getWorkerId(), db) > 0;
		dbHelper.close();

		if (isSyncRequired) {
			// Index 0 is the first item inflated from package_list_menu, and only its icon
			// changes.
			menu.getItem(0).setIcon(
					getResources().getDrawable(
							R.drawable.ic_action_sync_required));

		} else {
			menu.getItem(0).setIcon(
					getResources().getDrawable(R.drawable.ic_action_sync_new));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_show_map: {
			Intent mapIntent = new Intent(getApplicationContext(),
					LocationMap.class);
			startActivity(mapIntent);
			// Finishing here means Back from the map does not return to this list.
			finish();
			break;
		}

		case R.id.menu_site_view: {
			Intent i = new Intent(getApplicationContext(),
					LocationListActivity.class);
			startActivity(i);
			finish();
			break;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
		return true;
	}
}
