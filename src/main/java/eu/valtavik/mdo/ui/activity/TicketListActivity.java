/*
 * Shows a ticket list screen that hosts one of two list fragments in a container, lets the user
 * toggle between them, and offers a sort dialog. The filter dialog forwards the chosen index to
 * whichever fragment is current. The first menu item's icon reflects whether the worker has queued
 * sync items when the menu is created.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.fragment.TicketListFragment;
import eu.valtavik.mdo.ui.fragment.TicketLocationListFragment;

public class TicketListActivity extends AuthActivity {

    /**
     * Holds the fragment currently shown. It is null until the first switchList call, so onCreate
     * always starts with TicketListFragment.
     */
    private ListFragment listFragment_m;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_list_activity);

        switchList();
    }

    private void switchList() {
        // Anything that is not a TicketListFragment, including null, leads to a
        // TicketListFragment, so calls alternate between ticket list and location list.
        if (listFragment_m instanceof TicketListFragment) {
            listFragment_m = new TicketLocationListFragment();

        }
        else {
            listFragment_m = new TicketListFragment();
        }

        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // replace removes whatever fragment is in the container, so only one list is attached at a
        // time.
        ft.replace(R.id.fragment_container, listFragment_m);

        ft.commit();
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ticket_list, menu);

        /* check sync status to adjust the sync icon */
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSyncRequired = false;
        
        // auth_m comes from AuthActivity, and any count above zero marks sync as required.
        if (MdoDatabaseQueryHelper.getSyncQueueItemCount(auth_m.getWorkerId(), db) > 0) {
            isSyncRequired = true;
        }
        
        dbHelper.close();

        if (isSyncRequired) {
            // This relies on the sync action being the first item in the inflated ticket_list
            // menu.
            menu.getItem(0).setIcon(
                    getResources().getDrawable(R.drawable.ic_action_sync_required));
        }
        else {
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_action_sync_new));
        }

        return true;

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.action_switch_view:
                switchList();
                break;
                
        	case R.id.action_select_filter:
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setTitle(R.string.sort_by);
        		builder.setItems(R.array.ticket_filtering_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the chosen ticket_filtering_options entry, passed
						// unchanged.
						if(listFragment_m instanceof TicketListFragment) {
        					((TicketListFragment) listFragment_m).updateList(which);
						}
						else {
							((TicketLocationListFragment) listFragment_m).updateList(which);
						}
					}
        		});
        		builder.create().show();
        		break;
        		
            default:
                // Unhandled items go to the superclass, whose result is returned.
                processed = super.onMenuItemSelected(featureId, item);
                break;
        }

        return processed;
    }

}
