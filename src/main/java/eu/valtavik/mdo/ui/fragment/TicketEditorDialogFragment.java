/*
 * Shows one ticket, read from the database by the id in the arguments, in a full-screen dialog
 * where the worker can pick a new status and then save. onCreate loads the ticket, and
 * onCreateView wires the cancel, status and save buttons and fills the labels through initUI.
 * After recreation, onCreateView reapplies the saved message and status on top. The chosen status
 * lives only in the in-memory ticket until the save button writes the whole ticket back in one
 * transaction; cancel dismisses without writing.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.components.SizeChangeNotifyingTextView;

public class TicketEditorDialogFragment extends DialogFragment
{
    /**
     * Loaded in onCreate and changed by changeState and saveTicket; this object is what gets
     * written back on save.
     */
    private Ticket ticket_m;
    
    private View root_m;
  
    /**
     * Assigned by initUI; changeState writes to it, so initUI must run before any status change.
     */
    private TextView statusLabel_m;
    
    /**
     * Toggled by the description's expand listener; false means the description is capped at 5
     * lines.
     */
    private volatile boolean isDescExpanded_m = false;
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
    	super.onCreate( savedInstanceState );
    	
        setStyle( DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light );
        
    	// The id comes from the arguments set by newInstance, which the fragment keeps across
    	// recreation.
    	long ticketId = getArguments().getLong( "ticketId" );
    	
    	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getActivity() );
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
    	ticket_m = MdoDatabaseQueryHelper.readTicket( ticketId, db );
    	
    	dbHelper.close();
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                          	  Bundle savedInstanceState )
    {
    	//setting up the content 
    	root_m = inflater.inflate( R.layout.ticket_editor_fragment, container, false );
    	//setting up the cancel button
    	Button cancelButton = (Button)root_m.findViewById( R.id.cancel_button );
    	cancelButton.setOnClickListener( new View.OnClickListener()
    	{
    	  	@Override
    	  	public void onClick( View v )
    	  	{
    	  		dismiss();
    	  	}
    	} );
    	//setting up the status text button
    	Button statusButton = (Button)root_m.findViewById( R.id.ticketEditorStatusButton );
    	statusButton.setOnClickListener( new View.OnClickListener()
    	{	  	
    		@Override
    		public void onClick( View v )
    		{
    			CharSequence[] statuses = getResources().getStringArray( R.array.package_statuses );
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
    			builder.setItems( statuses, new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick( DialogInterface dialog, int which )
    		        {
    					// The tapped row index is the status number: it indexes package_statuses
    					// and is turned into a state by Stateful.intToState, so the array order
    					// must match that mapping.
    					changeState( which );
    		        }			
    			} );			
        		builder.show();
    		}
    	} );
    	//setting up the save button
    	Button saveButton = (Button)root_m.findViewById( R.id.save_button );
    	saveButton.setOnClickListener( new View.OnClickListener()
    	{
    	  	@Override
    	  	public void onClick( View v )
    	  	{
    	  		// Saving runs before dismiss, while the fragment still has its activity for the
    	  		// database helper.
    	  		saveTicket();
    	  		dismiss();
    	  	}
    	} );
    	
    	initUI();
    	
    	// initUI has already filled everything from the stored ticket; the saved message and
    	// status then overwrite it, and changeState relies on statusLabel_m that initUI assigned.
    	if( savedInstanceState != null )
    	{
    		//here we should init the UI and then override parts modified before UI recreation
    		
    		int newStatus = savedInstanceState.getInt( "status" );
    		String completedMessage = savedInstanceState.getString( "msg" );

    		EditText msgBox = (EditText)root_m.findViewById( R.id.ticketEditorMessageBox );
    		msgBox.setText( completedMessage );
        	changeState( newStatus );
    	}
    	
    	return root_m;
    }

    private void changeState( int newState )
    {
    	CharSequence[] statuses = getResources().getStringArray( R.array.package_statuses );
    	// Only the in-memory ticket changes here; nothing is stored until saveTicket runs.
    	ticket_m.state_m = Stateful.intToState( newState );
    	
    	// newState indexes the array directly, e.g. picking row 2 shows statuses[2]; here the
    	// label gets the status text alone, without the status_label prefix initUI adds.
    	statusLabel_m.setText( statuses[newState] );
    	
    	TextView view = (TextView)root_m.findViewById( R.id.ticketEditorMessageTitleLabel );
    	EditText text = (EditText)root_m.findViewById( R.id.ticketEditorMessageBox );
    }
    
    /**
     * Stamps modified_m in whole seconds since the epoch, e.g. 12,345,678 ms becomes 12,345, then
     * writes the ticket inside a transaction, passing CONFLICT_REPLACE to writeTicket.
     */
    private void saveTicket()
    {
    	//first update modified timestamp in the object
    	ticket_m.modified_m = System.currentTimeMillis() / 1000L;
    	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getActivity() );
    	EditText text = (EditText)root_m.findViewById( R.id.ticketEditorMessageBox );
    	
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	db.beginTransaction();
    	
    	MdoDatabaseQueryHelper.writeTicket( ticket_m, db, SQLiteDatabase.CONFLICT_REPLACE );
    	
    	// Marking success before endTransaction is what commits the write; without it
    	// endTransaction rolls the write back.
    	db.setTransactionSuccessful();
    	db.endTransaction();
    	
    	dbHelper.close();
    }
    
	public static TicketEditorDialogFragment newInstance( long ticketId ) 
	{
		TicketEditorDialogFragment frag = new TicketEditorDialogFragment();
		Bundle args = new Bundle();
		args.putLong( "ticketId", ticketId );
		frag.setArguments( args );
		return frag;
	}
	
	private void initUI()
	{	
		TextView view;
		SizeChangeNotifyingTextView longText;
		
		//locate fields
    	TextView titleLabel = 
    		(TextView)root_m.findViewById( R.id.ticketEditorTitleLabel );
    	TextView createdLabel = 
    		(TextView)root_m.findViewById( R.id.ticketEditorCreatedLabel );
    	TextView startTimeLabel = 
    		(TextView)root_m.findViewById( R.id.ticketEditorStartTimeLabel );
    	TextView startTimeRequirementLabel = 
    		(TextView)root_m.findViewById( R.id.ticketEditorStartTimeRequirementLabel );
    	TextView deadlineLabel = 
    		(TextView)root_m.findViewById( R.id.ticketEditorDeadlineLabel );
    	TextView priorityLabel = 
    		(TextView)root_m.findViewById( R.id.ticketEditorPriorityLabel );
    	statusLabel_m =
    		(TextView)root_m.findViewById( R.id.ticketEditorStatusLabel );
    	
    	//ui init
    	Context activity = getActivity();
    	
    	// Without an attached activity the labels keep their inflated content; statusLabel_m is
    	// still assigned above, so changeState can use it.
    	if( activity != null )
    	{
    		titleLabel.setText( "#" + ticket_m.id_m + ": " + ticket_m.getTitle() );
    		createdLabel.setText( activity.getString( R.string.created_label ) + 
    				Utils.unixTimeToLocalizedString( activity.getApplicationContext(), 
    						ticket_m.created_m ) );
    		startTimeLabel.setText( activity.getString( R.string.start_time_label ) + 
    				Utils.unixTimeToLocalizedString( activity.getApplicationContext(), 
    						ticket_m.startTime_m ) );
    		startTimeRequirementLabel.setText( activity.getString( R.string.start_time_requirement ) +
    				Utils.unixTimeToLocalizedString( activity.getApplicationContext(), 
    						ticket_m.startTimeRequirement_m ) );
    		deadlineLabel.setText( activity.getString( R.string.deadline_label ) + 
    				Utils.unixTimeToLocalizedString( activity.getApplicationContext(), 
    						ticket_m.deadline_m ) );
    		priorityLabel.setText( activity.getString( R.string.priority_label ) + 
    						ticket_m.priority_m );
    		String[] statuses = getResources().getStringArray( R.array.package_statuses );
    		// Stateful.toInt gives the index into package_statuses, the same numbering changeState
    		// and the status picker use.
    		statusLabel_m.setText( activity.getString( R.string.status_label ) + 
    				statuses[Stateful.toInt( ticket_m.state_m )] );
    		
    		view = (TextView)root_m.findViewById( R.id.ticketEditorMessageTitleLabel );
    		EditText text = (EditText)root_m.findViewById( R.id.ticketEditorMessageBox );
    		
    		longText = (SizeChangeNotifyingTextView)
    			root_m.findViewById( R.id.ticketEditorContentLabel );
    		ImageView expand = 
    			(ImageView)root_m.findViewById( R.id.ticketEditorCollapseIcon );
    		LinearLayout expandCont = 
    			(LinearLayout)root_m.findViewById( R.id.ticketEditorCollapseIconContainer );
    		
    		//we defaultly don't want to extend the text the full display, only 5 rows
    		//this contains the default number of lines
    		longText.setMaxLines( 5 );
    		
    		String descText = ticket_m.getContent();
    		longText.setText( descText );
    		
   			// The check runs on each size change of the description, when its laid-out line count
   			// is available.
   			longText.setOnSizeChangedListener( new SizeChangeNotifyingTextView.OnSizeChangedListener()
    		{
    			@Override
    			public void onSizeChanged( int newWidth, int newHeight, int oldWidth, int oldHeight )
    			{
    				//if there's more than 2 rows of text, we want to ellipsize the rest and present
    				//an icon to expand the text view
    				if( longText.getLineCount() > 2 )
    				{
    					// More than 2 laid-out lines count as long, regardless of the 5-line cap;
    					// setting end ellipsizing also marks the text as collapsible for the else
    					// branch on later size changes.
    					longText.setEllipsize( TextUtils.TruncateAt.END );
    					
    					expandCont.setClickable( true );
    					expand.setVisibility( View.VISIBLE );
    					
    					// One listener serves both the icon container and the text, so tapping
    					// either toggles between 5 lines and unlimited lines and swaps the icon.
    					View.OnClickListener onExpandDescClickedListener = new View.OnClickListener()
    						{
    							@Override
    							public void onClick( View v )
    							{
    								//change the maximum number of lines for the editor and adjust the icon
    								if( isDescExpanded_m )
    								{
    									longText.setMaxLines( 5 );
    									expand.setImageDrawable( getResources().getDrawable( 
    																R.drawable.ic_navigation_expand ) );
    								}
    								else
    								{
    									longText.setMaxLines( Integer.MAX_VALUE );
    									expand.setImageDrawable( getResources().getDrawable( 
    																R.drawable.ic_navigation_collapse ) );
    								}	
    					    		isDescExpanded_m = !isDescExpanded_m;
    							}
    						};
    						
    					expandCont.setOnClickListener( onExpandDescClickedListener );
    					longText.setOnClickListener( onExpandDescClickedListener );
    				}	
    				else if( longText.getEllipsize() != TextUtils.TruncateAt.END )
    				{
    					// Reached only while end ellipsizing has never been set, so once the icon
    					// has been shown, a later size change down to 2 lines or fewer leaves it
    					// visible.
    					expand.setVisibility( View.GONE );
    					expandCont.setClickable( false );
    				}
    			}
    		} );
    	}
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		
		EditText msgBox = (EditText)root_m.findViewById( R.id.ticketEditorMessageBox );
		
		String message = msgBox.getText().toString();
		
		outState.putString( "msg", message );
		// Stored as the same int changeState takes, so onCreateView can pass it straight back in
		// on recreation.
		outState.putInt( "status", Stateful.toInt( ticket_m.state_m ) );
		outState.putLong( "ticketId", ticket_m.id_m );
	}
}
