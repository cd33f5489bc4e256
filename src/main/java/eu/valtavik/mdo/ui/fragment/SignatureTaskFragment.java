package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.task.SignatureTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.MakeThumbnailTask;
import eu.valtavik.mdo.ui.activity.AttachmentActivity;
import eu.valtavik.mdo.ui.activity.SignatureCaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for signature tasks. Signatures captured on the device are shown as thumbnails in
 * imagesLayout_m, not in the generic attachment list.
 */
public class SignatureTaskFragment extends TaskFragmentWithAttachments
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		long taskId;
		
		// A task id in the saved state takes precedence over the one in the arguments.
		if( savedInstanceState != null )
			taskId = savedInstanceState.getLong( "task_id" );
		else
			taskId = getArguments().getLong( "task_id" );
		
		// getLong returns 0 when the key is absent, so 0 means the fragment was built from a
		// parcelled task, not from an id.
		if( taskId != 0 ) 
		{
			MdoDatabaseHelper dbHelper = 
				MdoDatabaseHelper.getInstance( getActivity().getApplicationContext() );
			SQLiteDatabase db = dbHelper.getWritableDatabase();
		
			task_m = MdoDatabaseQueryHelper.readTask( taskId, db );
			
			dbHelper.close();
		}
		
		else task_m = getArguments().getParcelable( "task" );
	}

	/**
	 * Adds one column, a thumbnail above a caption, per image attachment and skips the others.
	 * Does nothing if the list is null or the fragment has no activity.
	 */
	@Override 
	public void setLocalImages( final List<Attachment> atts )
	{
		localImages_m = atts;
		
		Activity activity = getActivity();
		
		if( localImages_m != null && activity != null )
		{
			for( final Attachment att : localImages_m )
			{
				// matches tests the whole string, so "image/.*" accepts any image subtype, e.g.
				// "image/png". A null content type would throw here.
				if( att.getContentType().matches( "image/.*" ) )
				{	
					LinearLayout.LayoutParams imgLayPar = 
						new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, 
												       LinearLayout.LayoutParams.WRAP_CONTENT );
					
					LinearLayout.LayoutParams txtLayPar = 
						new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 
												       LinearLayout.LayoutParams.WRAP_CONTENT );
					
					//setup the layout parameters for the imageview, contains right margin
					imgLayPar.setMargins( 8, 0, 16, 0 );
					txtLayPar.setMargins( 8, 0, 16, 0 );
					
					LinearLayout container = new LinearLayout( activity );
					container.setOrientation( LinearLayout.VERTICAL );
					
					//initialize the imageview object
					ImageView iv = new ImageView( activity );
					TextView caption = new TextView( activity );
					
					// A marquee only scrolls while the view is selected and single-line, which is
					// why the next calls are needed.
					caption.setEllipsize( TextUtils.TruncateAt.MARQUEE );
					caption.setText( att.getDescription() );
					caption.setSelected( true );
					caption.setSingleLine();
					
					caption.setLayoutParams( txtLayPar );
					
					//set imageview layout params
					iv.setLayoutParams( imgLayPar );
					// The placeholder stays until MakeThumbnailTask replaces it.
					iv.setImageDrawable( getResources().getDrawable( 
											R.drawable.ic_thumbnail_placeholder ) );
					
					//set onclickhandler to open the image
					iv.setOnClickListener( new View.OnClickListener()
					{
						// The host must be an AttachmentActivity, or the cast throws on click.
						public void onClick( View v )
						{
							// Get the hosting AttachmentActivity
							AttachmentActivity act = (AttachmentActivity)getActivity();
							// Call viewFile to open the image
							act.viewFile( new File( 
									att.getFilePath() + "/" + att.getFileName() ) );
						}
					} );
					
					
					//load thumbnail in the background and set the imageview
					new MakeThumbnailTask( getActivity().getApplicationContext(), 
										   iv ).execute( att.getFilePath() + "/" + 
															att.getFileName() );
					
					//add views to the container, add the container to the activity
					container.addView( iv );
					container.addView( caption );
					imagesLayout_m.addView( container );
				}
			}
		}
	}
	
	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, 
			  				  Bundle savedInstanceState )
	{
	    // Reuses the picture task layout and swaps in the signature icon.
	    setRootView( inflater.inflate( R.layout.picture_task_fragment, container, false ) );
	    
	    ImageView taskTypeIcon = (ImageView)rootView_m.findViewById( 
	    								R.id.taskFragmentTaskTypeIcon );
	    taskTypeIcon.setImageDrawable( 
	    		getResources().getDrawable( R.drawable.ic_task_signature_48 ) );
	    
	    //calls sign() to generate an intent for the signature capture activity
	    View clickable = rootView_m.findViewById( R.id.taskFragmentClickableContainer );
	    
	    clickable.setOnClickListener( new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick( View v )
	    	{
	    		sign();
	    	}   		  		
	    } );
	    
	    return rootView_m;
    }
	
	//generates a new intent for the signature capture activity
	private void sign()
	{
		Intent signatureCaptureIntent = new Intent( getActivity(), SignatureCaptureActivity.class );
		
		signatureCaptureIntent.putExtra( "task_id", task_m.taskId_m );
		
		// The result comes back in onActivityResult, with the image path in the "fileName" extra.
		startActivityForResult( signatureCaptureIntent, 34097 );
	}
    
    /**
     * Passes the whole task as a parcelable. onCreate falls back to it because no "task_id" is
     * set.
     */
    public static SignatureTaskFragment newInstance( SignatureTask st )
    {
    	SignatureTaskFragment tf = new SignatureTaskFragment();
    	
    	Bundle b = new Bundle();
    	b.putParcelable( "task", st );
    	
    	tf.setArguments( b );
    	
    	return tf;
    }
    
    /**
     * onCreate loads the task from the database by this id. An id of 0 makes it look for a "task"
     * parcelable instead.
     */
    public static SignatureTaskFragment newInstance( long taskId )
    {
    	SignatureTaskFragment tf = new SignatureTaskFragment();
    	
    	Bundle b = new Bundle();
    	b.putLong( "task_id", taskId );
    	
    	tf.setArguments( b );
    	
    	return tf;
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	// Only RESULT_OK is handled, and then data must carry "fileName". A cancelled capture
    	// leaves the view unchanged.
    	if( resultCode == Activity.RESULT_OK )
    	{
    		//change checkbox
    		checkmark_m.setImageDrawable( getResources().getDrawable( R.drawable.ic_status_finished ) );
    		
    		//adds the bitmap file whose filename is given in the extras of the incoming intent to
    		//the image layout
    		File sigFile = new File( data.getStringExtra( "fileName" ) );
    		
    		newThumbnail( sigFile );
    	}
    }
    
    /**
     * Unlike setLocalImages, adds the bare ImageView with no caption or container, and uses the
     * given file as is.
     */
    @Override
    protected void newThumbnail( final File image )
    {
    	Activity activity = getActivity();
    	
		LinearLayout.LayoutParams imgLayPar = 
			new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, 
										   LinearLayout.LayoutParams.WRAP_CONTENT );
			
		LinearLayout.LayoutParams txtLayPar = 
			new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 
										   LinearLayout.LayoutParams.WRAP_CONTENT );
		
		//setup the layout parameters for the imageview, contains right margin
		imgLayPar.setMargins( 8, 0, 16, 0 );
		txtLayPar.setMargins( 8, 0, 16, 0 );
		
		LinearLayout container = new LinearLayout( activity );
		container.setOrientation( LinearLayout.VERTICAL );
		
		//initialize the imageview object
		ImageView iv = new ImageView( activity );
		TextView caption = new TextView( activity );
		
		caption.setEllipsize( TextUtils.TruncateAt.MARQUEE );
		caption.setSelected( true );
		caption.setSingleLine();
		
		caption.setLayoutParams( txtLayPar );
		
		//set imageview layout params
		iv.setLayoutParams( imgLayPar );
		iv.setImageDrawable( getResources().getDrawable( 
								R.drawable.ic_thumbnail_placeholder ) );
		
		//set onclickhandler to open the image
		iv.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Get the hosting AttachmentActivity
				AttachmentActivity act = (AttachmentActivity)getActivity();
				// Call viewFile to open the image
				act.viewFile( image );
			}
		} );
		
		
		//load thumbnail in the background and set the imageview
		new MakeThumbnailTask( getActivity().getApplicationContext(), 
							   iv ).execute( image.getAbsolutePath() );
		
		//add the imageview to the image layout
		imagesLayout_m.addView( iv );
    }
    
    /**
     * atts is changed in place, so the caller's list also loses these entries. atts must not be
     * null.
     */
    @Override
    public void initAttachments( List<Attachment> atts )
    {
    	//Local image attachments (signatures) are removed from the list here; the rest
    	//is passed on to the superclass's method.
    	List<Attachment> removeList = new ArrayList<Attachment>();
    	
    	for( Attachment a : atts )
    		if( a.isLocal() && a.getContentType().matches( "image/.*" ) )
    			removeList.add( a );
    	
    	// Matches are collected first because removing inside the for-each loop would throw
    	// ConcurrentModificationException.
    	atts.removeAll( removeList );
    	
    	super.initAttachments( atts );
    }
}
