/*
 * Lists the locations that have tickets for the signed-in worker, reloaded from the database on
 * every resume and sorted in memory. Tapping a row opens that location's details. updateList
 * refills one static list in place, so the adapter created on the first call keeps wrapping it and
 * later calls only need notifyDataSetChanged.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.TicketLocation;
import eu.valtavik.mdo.data.TicketLocationListAdapter;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TicketLocationListFragment extends ListFragment
{
    ArrayAdapter listAdapter_m;
	/**
	 * Static, so every instance shares this one list; it is cleared and refilled rather than
	 * replaced because the adapter holds a reference to it.
	 */
	private static volatile List<TicketLocation> list_m = new ArrayList<TicketLocation>();
	
	//numeric values for sort preferences
	private static final int ORDER_BY_DEADLINE_ASC = 0;
	private static final int ORDER_BY_PRIORITY_DESC = 1;
	private static final int ORDER_BY_NAME = 2;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Each resume reloads in deadline order, dropping any other order chosen earlier.
		updateList( ORDER_BY_DEADLINE_ASC );
	}
	
	public void updateList( int orderBy )
	{
		Context context = getActivity();
		AuthenticationManager auth = new AuthenticationManager( context );
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( context );
    	SQLiteDatabase db = dbHelper.getReadableDatabase();

    	list_m.clear();
    	list_m.addAll( MdoDatabaseQueryHelper.readLocationsWithTickets( auth.getWorkerId(), db ) );
    	
    	dbHelper.close();
    	
    	// Sorting uses TicketLocation's comparators after loading; an unknown value such as 7
    	// falls back to deadline order.
    	switch( orderBy )
    	{
    	case ORDER_BY_DEADLINE_ASC:
    		Collections.sort( list_m, TicketLocation.deadlineComparator );
    		break;
    	case ORDER_BY_PRIORITY_DESC:
    		Collections.sort( list_m, TicketLocation.priorityComparator );
    		break;
    	case ORDER_BY_NAME:
    		Collections.sort( list_m, TicketLocation.nameComparator );
    		break;
    	default:
    		Collections.sort( list_m, TicketLocation.deadlineComparator );
    		break;
    	}
    	
    	if( listAdapter_m == null )
    	{
    		listAdapter_m = new TicketLocationListAdapter( context, R.layout.ticket_sites_list_item,
    													list_m );
        	// The divider is removed only here, when the adapter is first set.
        	getListView().setDivider( null );
    		setListAdapter( listAdapter_m );
    	}
    	else listAdapter_m.notifyDataSetChanged();
	}
	
	@Override
    public void onListItemClick( ListView l, View v, int position, long id )
	{
		super.onListItemClick( l, v, position, id );
		
		// position indexes list_m directly, which matches the rows because the adapter wraps this
		// same sorted list.
		TicketLocation ticLoc = list_m.get( position );
		
		Context appContext = getActivity().getApplicationContext();
    	
    	//Open a detail view
    	Intent i = new Intent( appContext, LocationDetailsActivity.class );
    	
    	//pass the arena id of the clicked location
    	i.putExtra( "arena_id", ticLoc.arenaId_m );
    	// The flag is passed as true for every location opened from this list.
    	i.putExtra( "isTickets", true );
    	
    	startActivity( i );
	}
}
