package eu.valtavik.mdo.ui.fragment;

import android.app.ListFragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.data.TicketListAdapter;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current worker's tickets: all of them, or only those of one arena.
 */
public class TicketListFragment extends ListFragment
{
    ArrayAdapter listAdapter_m;
	/**
	 * Each instance has its own. The adapter wraps this same list, which is why updateList refills
	 * it in place.
	 */
	private volatile List<Ticket> list_m = new ArrayList<Ticket>();
	
	//numeric values for sort preferences
	private static final int ORDER_BY_DEADLINE_ASC = 0;
	private static final int ORDER_BY_PRIORITY_DESC = 1;
	private static final int ORDER_BY_NAME = 2;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Bundle arguments = getArguments();
		
		long arenaId = 0;
		
		// getArguments() is null when the fragment was made without newInstance. The exception is
		// swallowed and arenaId stays 0.
		try
		{
			arenaId = arguments.getLong( "arenaId" );
		}
		catch( NullPointerException e )
		{
			//this exception is thrown when nothing was sent as argument so it's ignored
		}
		
		//if no arena id, request all tickets
		if( arenaId == 0 )
			updateList( ORDER_BY_DEADLINE_ASC );
		//otherwise we only extract tickets for the arena with the given id
		else
		{
			Context context = getActivity();
			AuthenticationManager auth = new AuthenticationManager( context );
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( context );
	    	SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	
	    	// The list is replaced here, so a new adapter must be built over it instead of
	    	// notifying the old one.
	    	list_m = MdoDatabaseQueryHelper.readSiteTickets( arenaId, auth.getWorkerId(), db );
	    	
	    	dbHelper.close();
	    	
	    	listAdapter_m = new TicketListAdapter( context, R.layout.new_ticket_list_item,
    													list_m );
	    	setListAdapter( listAdapter_m );
		}
		
		ListView lv = getListView();
		int childCount = lv.getChildCount();
		//redraw every child view so that checked items appear checked again
		for( int i = 0; i < childCount; i++ )
			lv.getChildAt( i ).invalidate();
		lv.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );	
    	lv.setDivider( null );
    	
    	registerForContextMenu( lv );
	}
	
	/**
	 * Unknown orderBy values fall back to deadline ascending. Only the fixed strings below reach
	 * the query.
	 */
	public void updateList( int orderBy )
	{
		Context context = getActivity();
		AuthenticationManager auth = new AuthenticationManager( context );
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( context );
    	SQLiteDatabase db = dbHelper.getReadableDatabase();

    	String orderByStr;
    	
    	switch( orderBy )
    	{
    	case ORDER_BY_DEADLINE_ASC:
    		orderByStr = "tickets.deadline ASC ";
    		break;
    	case ORDER_BY_PRIORITY_DESC:
    		orderByStr = "tickets.priority DESC ";
    		break;
    	case ORDER_BY_NAME:
    		orderByStr = "tickets.title ASC ";
    		break;
    	default:
    		orderByStr = "tickets.deadline ASC ";
    		break;
    	}
    	
    	//the listadapter holds a reference to the list, so we can't simply overwrite it
    	//when updating
    	list_m.clear();
    	list_m.addAll( MdoDatabaseQueryHelper.readTicketListItems( 
    										auth.getWorkerId(), orderByStr, db ) );
    	
    	dbHelper.close();
    	
    	// The adapter is created on the first call. Later calls only notify it, since it already
    	// wraps list_m.
    	if( listAdapter_m == null )
    	{
    		listAdapter_m = new TicketListAdapter( context, R.layout.new_ticket_list_item,
    													list_m );
    		
    		setListAdapter( listAdapter_m );
    	}
    	else listAdapter_m.notifyDataSetChanged();
	}
	
	public static TicketListFragment newInstance( long arenaId )
    {
    	TicketListFragment tlf = new TicketListFragment();
    	
    	Bundle args = new Bundle();
    	args.putLong( "arenaId", arenaId );
    	
    	tlf.setArguments( args );
    	
    	return tlf;
    }
}
