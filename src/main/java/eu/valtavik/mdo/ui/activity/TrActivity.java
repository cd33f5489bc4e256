/*
 * Shows one item's tasks as rows of OK and NOK counters, keeps running totals and a rounded
 * success percentage in the score views and action bar, and manages the item's image attachments.
 * onCreate loads the item and its tasks, then builds one row per task whose buttons change that
 * task's counts and the shared totals. onResume rebuilds the thumbnail strip from stored local
 * attachments, and images returned through the camera or gallery chooser are stored as
 * attachments, shown and then offered a caption. Task counts are written back on state save and on
 * back press, where a prompt can mark the item completed and queue sync entries. The dialogs share
 * selectedAttachment_m, thumbnail_m and dialogTextBox_m, which must be set before showDialog is
 * called.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.data.task.TrTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.MakeThumbnailTask;
import eu.valtavik.mdo.ui.components.SizeChangeNotifyingTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrActivity extends TextEditorActivity
{
    // outer variables
    private static List<Task> tasks_m;
    /**
     * Item loaded in onCreate; its id is saved in the state bundle and keys the attachment lookups
     * in onResume and onActivityResult.
     */
    private Item item_m;
    /**
     * Sum of every task's OK count, seeded in the onCreate loop and then moved by one on each
     * click or long click so updateScore never has to re-read the tasks.
     */
    private int okTotal_m;
    /**
     * Sum of every task's NOK count, kept in step with the row labels the same way as okTotal_m.
     */
    private int nokTotal_m;
    private TextView okText_m;
    private TextView totalText_m;
    private TextView scoreText_m;

    // image attachment fields
    private EditText dialogTextBox_m;
    /**
     * Attachment the open dialog acts on; click handlers set it before showDialog, and the caption
     * dialog clears it whenever it closes.
     */
    private Attachment selectedAttachment_m;
    /**
     * Thumbnail view that was clicked, kept so the remove action can take it out of
     * imagesLayout_m.
     */
    private View thumbnail_m;
    private LinearLayout imagesLayout_m;

    // dialog variables
    private final int EDIT_DESC_DIALOG = 12354;
    private final int SELECT_ACTION_DIALOG = 23445;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.tr_mittari );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            getActionBar().setHomeButtonEnabled( true );

        imagesLayout_m = ( LinearLayout )findViewById( R.id.thumbnailFragmentImagesLayout );

        // set initially item_m's database id
        long itemId;
        // A saved bundle takes precedence over the launching intent; with neither present the id
        // falls back to -1.
        if ( savedInstanceState != null )
            itemId = savedInstanceState.getLong( "item_id" );
        else
        {
            itemId = getIntent().getLongExtra( "item_id", -1 );
        }

        // get authentication manager
        final AuthenticationManager auth = new AuthenticationManager( getApplicationContext() );

        // get read/write access to database
        final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
        // Only read here: the item and its tasks are loaded into objects, so the helper can be
        // closed before the rows are built.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // give the global score TextViews to reference variables
        okText_m = ( TextView )findViewById( R.id.tr_ok_count );
        totalText_m = ( TextView )findViewById( R.id.tr_total_count );
        scoreText_m = ( TextView )findViewById( R.id.tr_score );

        // retrieve item and corresponding tasks
        item_m = MdoDatabaseQueryHelper.readItem( itemId, auth.getWorkerId(), db );
        tasks_m = MdoDatabaseQueryHelper.readItemTasks( itemId, db, false );

        // close the database
        dbHelper.close();

        // populate measurement slides
        final LinearLayout container = ( LinearLayout )findViewById( R.id.tr_container );
        final LayoutInflater layoutInflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        final Vibrator vibrator = ( Vibrator )getSystemService( VIBRATOR_SERVICE );
        // One row per task, in list order; each task is cast to TrTask, so any other Task subclass
        // in the list would throw a ClassCastException here.
        for ( int i = 0; i < tasks_m.size(); i++ )
        {
            final TrTask task = ( TrTask )tasks_m.get( i );
            // Adding the stored counts seeds the totals, e.g. tasks with 3/1 and 4/1 give
            // okTotal_m 7 and nokTotal_m 2 before any click.
            okTotal_m += task.getOkCount();
            nokTotal_m += task.getNokCount();
            final View row = layoutInflater.inflate( R.layout.tr_measurement_row_2, null );
            final SizeChangeNotifyingTextView description = ( SizeChangeNotifyingTextView )row.findViewById( R.id.taskFragmentDescriptionLabel );
            // Rows start collapsed at two lines; the size listener below decides whether the
            // expand icon is needed.
            description.setMaxLines( 2 );
            final ImageView expand = ( ImageView )row.findViewById( R.id.taskFragmentCollapseIcon );
            final LinearLayout expandCont = ( LinearLayout )row.findViewById( R.id.taskFragmentCollapseIconContainer );
            description.setText( task.getDescription() );
            description.setOnSizeChangedListener( new SizeChangeNotifyingTextView.OnSizeChangedListener()
            {
                @Override
                public void onSizeChanged( int newWidth, int newHeight, int oldWidth, int oldHeight )
                {
                    // More than two lines means the text is cut off, so an ellipsis is set and
                    // both the icon container and the text itself become toggles.
                    if ( description.getLineCount() > 2 )
                    {
                        description.setEllipsize( TextUtils.TruncateAt.END );
                        expandCont.setClickable( true );
                        expand.setVisibility( View.VISIBLE );
                        final View.OnClickListener onExpandDescClickedListener = new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                // Integer.MAX_VALUE marks the expanded state, so a click here
                                // collapses back to two lines and swaps the icon; any other value
                                // expands.
                                if ( description.getMaxLines() == Integer.MAX_VALUE )
                                {
                                    description.setMaxLines( 2 );
                                    expand.setImageDrawable( getResources().getDrawable( R.drawable.ic_navigation_expand ) );
                                }
                                else
                                {
                                    description.setMaxLines( Integer.MAX_VALUE );
                                    expand.setImageDrawable( getResources().getDrawable( R.drawable.ic_navigation_collapse ) );
                                }
                            }
                        };
                        expandCont.setOnClickListener( onExpandDescClickedListener );
                        description.setOnClickListener( onExpandDescClickedListener );
                    }
                    else if ( description.getEllipsize() != TextUtils.TruncateAt.END )
                    {
                        expand.setVisibility( View.GONE );
                        expandCont.setClickable( false );
                    }
                }
            } );

            final TextView title = ( TextView )row.findViewById( R.id.tr_title );
            title.setText( task.getName() );
            final View okButton = row.findViewById( R.id.tr_plus_button );
            final View nokButton = row.findViewById( R.id.tr_minus_button );
            final TextView okCountLabel = ( TextView )row.findViewById( R.id.tr_ok_count_label );
            final TextView nokCountLabel = ( TextView )row.findViewById( R.id.tr_nok_count_label );
            // The labels show the stored counts at start; the click handlers below replace them
            // with the value each task method returns.
            okCountLabel.setText( "" + task.getOkCount() );
            nokCountLabel.setText( "" + task.getNokCount() );
            okButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // A 50 ms vibration confirms the tap; the label then shows the count returned
                    // by task.ok() and the total moves by one to stay equal to the sum of all
                    // labels.
                    vibrator.vibrate( 50 );
                    okCountLabel.setText( "" + task.ok() );
                    okTotal_m++;
                    updateScore();
                }
            } );
            nokButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    vibrator.vibrate( 50 );
                    nokCountLabel.setText( "" + task.nok() );
                    nokTotal_m++;
                    updateScore();
                }
            } );
            // Long click undoes one OK; returning true consumes the event, so the ordinary click
            // handler does not also fire and add it back.
            okButton.setOnLongClickListener( new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick( View v )
                {
                    // The guard stops counts and okTotal_m from going below zero, e.g. a long
                    // click on a row showing 0 does nothing.
                    if ( task.getOkCount() > 0 )
                    {
                        okCountLabel.setText( "" + task.unOk() );
                        okTotal_m--;
                        updateScore();
                    }
                    return true;
                }
            } );
            // Same undo as above for NOK, with the same zero guard keeping nokTotal_m equal to the
            // sum of the NOK labels.
            nokButton.setOnLongClickListener( new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick( View v )
                {
                    if ( task.getNokCount() > 0 )
                    {
                        nokCountLabel.setText( "" + task.unNok() );
                        nokTotal_m--;
                        updateScore();
                    }
                    return true;
                }
            } );
            okButton.performHapticFeedback( android.view.HapticFeedbackConstants.VIRTUAL_KEY );
            nokButton.performHapticFeedback( android.view.HapticFeedbackConstants.VIRTUAL_KEY );

            // Inserting at index i keeps rows in task order ahead of any views the layout already
            // holds.
            container.addView( row, i );
        }
        // Called once after the loop so the totals read from the database are shown, or dashes
        // when every task starts at zero.
        updateScore();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        final Context appContext = getApplicationContext();

        // get read/write access to database
        final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( appContext );
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Attachments are re-read on every resume, so changes made elsewhere or through the
        // dialogs here show up when the activity returns.
        List<Attachment> locAtt = MdoDatabaseQueryHelper.readLocalItemAttachments( item_m.getItemId(), db );

        // close the database
        dbHelper.close();

        // Clearing first keeps repeated resumes from stacking duplicate thumbnails.
        imagesLayout_m.removeAllViews();

        for ( final Attachment att : locAtt )
        {
            // Only content types matching image/.* get a thumbnail; the regex must match the whole
            // string, so other types are skipped.
            if ( att.getContentType().matches( "image/.*" ) )
            {
                ImageView iv = new ImageView( this );
                LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT );
                layPar.setMargins( 8, 0, 16, 0 );
                iv.setLayoutParams( layPar );
                // A placeholder is set first; the view is then handed to MakeThumbnailTask
                // together with the file path built from directory and name.
                iv.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_thumbnail_placeholder ) );
                iv.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // Each thumbnail's listener captures its own attachment, so the dialog
                        // opens for the image that was tapped.
                        showSelectionDialog( att, v );
                    }
                } );
                MakeThumbnailTask task = new MakeThumbnailTask( appContext, iv );
                task.execute( att.getFilePath() + "/" + att.getFileName() );
                imagesLayout_m.addView( iv );
            }
        }
    }

    /**
     * The dialog's item listener only receives the dialog, so the attachment and the clicked view
     * are parked in fields for it to read.
     */
    private void showSelectionDialog( final Attachment att, View v )
    {
        selectedAttachment_m = att;
        thumbnail_m = v;
        showDialog( SELECT_ACTION_DIALOG );
    }

    /**
     * Stores the attachment because getAttachmentDescEditDialog reloads it by
     * selectedAttachment_m.fileId_m when building the dialog.
     */
    private void showAddCaptionDialog( final Attachment att )
    {
        selectedAttachment_m = att;
        showDialog( EDIT_DESC_DIALOG );
    }

    /**
     * Writes OK count, total and rounded percentage to the score views and the action bar title,
     * or dashes when nothing has been counted.
     */
    private void updateScore()
    {
        // The guard avoids dividing by a zero total; with no counts all fields show "--".
        if ( okTotal_m + nokTotal_m > 0 )
        {
            okText_m.setText( Integer.toString( okTotal_m, 10 ) );
            totalText_m.setText( Integer.toString( okTotal_m + nokTotal_m, 10 ) );

            // round score percentage to the nearest integer
            int roundedPercentage = ( int )( ( ( float )okTotal_m / ( float )( okTotal_m + nokTotal_m ) ) * 100.0f + 0.5f );
            scoreText_m.setText( " = " + roundedPercentage + " %" );
        
            getActionBar().setTitle( roundedPercentage + " %" );
        }
        else
        {
            okText_m.setText( "--" );
            totalText_m.setText( "--" );
            scoreText_m.setText( " = -- %" );
            getActionBar().setTitle( "-- %" );
        }
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // showDialog calls this only the first time an id is shown and caches the result until
        // removeDialog, which is why the caption dialog removes itself on close so it is rebuilt
        // for the next attachment.
        Dialog dialog = null;
        switch ( id )
        {
            case EDIT_DESC_DIALOG:
                dialog = getAttachmentDescEditDialog();
                break;
            case SELECT_ACTION_DIALOG:
                // The cached selection dialog can be reused because its listener reads
                // selectedAttachment_m and thumbnail_m at click time.
                dialog = getSelectionDialog();
                break;
            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        // Saving the id lets onCreate reload the same item after the activity is recreated.
        outState.putLong( "item_id", item_m.getItemId() );

        // append a space to the item's comment
        item_m.setComment( item_m.getComment() + " " );

        // get read/write access to database
        final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A non-null text box means the caption dialog is open; its unsaved text is written now
        // and the attachment's id goes into the bundle so onRestoreInstanceState can reload it.
        if ( dialogTextBox_m != null && selectedAttachment_m != null )
        {
            selectedAttachment_m.setDescription( dialogTextBox_m.getText().toString() );
            db.beginTransaction();
            // The write's return value becomes fileId_m, which is the id stored in the bundle just
            // below.
            selectedAttachment_m.fileId_m = MdoDatabaseQueryHelper.writeAttachment( selectedAttachment_m, db, SQLiteDatabase.CONFLICT_REPLACE );
            db.setTransactionSuccessful();
            db.endTransaction();

            outState.putLong( "attachment", selectedAttachment_m.fileId_m );
        }

        // Every task is written with CONFLICT_REPLACE so the counts survive recreation; onCreate
        // reads them back.
        for ( Task t : tasks_m )
            MdoDatabaseQueryHelper.writeTask( t, db, SQLiteDatabase.CONFLICT_REPLACE );
        // close the database
        dbHelper.close();

        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );

        if ( savedInstanceState != null )
        {
            // A missing key defaults to 0, meaning no caption edit was in progress.
            long attId = savedInstanceState.getLong( "attachment", 0 );
            if ( attId != 0 )
            {
                // get read/write access to database
                final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The reloaded attachment is what the rebuilt caption dialog reads when the system
                // restores it.
                selectedAttachment_m = MdoDatabaseQueryHelper.readAttachment( auth_m.getWorkerId(), attId, db );

                // close the database
                dbHelper.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.tr_activity, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;

        // The camera item opens the image source chooser; any other item is passed to the
        // superclass and its result returned.
        switch ( item.getItemId() )
        {
            case R.id.menu_camera:
                openImageIntent();
                break;
            default:
                handled = super.onOptionsItemSelected( item );
                break;
        }

        return handled;
    }

    /**
     * Adds a thumbnail for a newly stored image with the same layout and click behaviour as in
     * onResume, then opens the caption dialog for it at once.
     */
    private void newThumbnail( final Attachment att )
    {
        ImageView iv = new ImageView( this );
        LinearLayout.LayoutParams layPar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layPar.setMargins( 8, 0, 16, 0 );
        iv.setLayoutParams( layPar );
        iv.setImageDrawable( this.getResources().getDrawable( R.drawable.ic_thumbnail_placeholder ) );
        iv.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                selectedAttachment_m = att;
                thumbnail_m = v;
                showDialog( SELECT_ACTION_DIALOG );
            }
        } );
        MakeThumbnailTask task = new MakeThumbnailTask( getApplicationContext(), iv );
        task.execute( att.getFileName() );
        imagesLayout_m.addView( iv );

        // Runs after the thumbnail is added, so the new image is visible behind the caption
        // prompt.
        showAddCaptionDialog( att );
    }

    /**
     * Builds the list dialog of image actions; the positions 0 to 3 handled below must match the
     * order of entries in R.array.image_actions.
     */
    private Dialog getSelectionDialog()
    {
        // set dialog title and view
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.choose );
        builder.setItems( R.array.image_actions, new DialogInterface.OnClickListener()
        {
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {
                    case 0: // view
                        // View opens the full file built from the attachment's directory and file
                        // name.
                        viewFile( new File( selectedAttachment_m.getFilePath() + "/" + selectedAttachment_m.getFileName() ) );
                        break;

                    case 1: // add caption
                        showAddCaptionDialog( selectedAttachment_m );
                        break;

                    case 2: // remove
                        // get the filename of the removed attachment
                        String fileName = selectedAttachment_m.getFileName();

                        // Removal is not immediate; removeLocalImage first asks for confirmation.
                        removeLocalImage( fileName, thumbnail_m );
                        break;
                    case 3:
                        // Passes the image file's URI to startFeather, and its result comes back
                        // to onActivityResult under ACTION_REQUEST_FEATHER.
                        startFeather( Uri.fromFile( new File( selectedAttachment_m.getFilePath() + "/" + selectedAttachment_m.getFileName() ) ), null );
                        break;
                    default:
                        break;
                }
            }
        } );
        return builder.create();
    }

    /**
     * Asks for confirmation and, on yes, deletes the attachment row, its thumbnail view, the
     * cached file and the same-named file in the external cache directory.
     */
    private void removeLocalImage( final String fileName,
                                   final View thumbnail )
    {
        final Context appContext = getApplicationContext();
        // open a RemoveImage dialog;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                switch ( which )
                {

                    case DialogInterface.BUTTON_POSITIVE:
                        // get read/write access to database
                        final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( appContext );
                        final SQLiteDatabase db = dbHelper.getWritableDatabase();

                        // The delete runs in its own transaction, committed before the view and
                        // files are touched.
                        db.beginTransaction();
                        MdoDatabaseQueryHelper.deleteAttachment( fileName, db );
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        // close the database
                        dbHelper.close();

                        if ( imagesLayout_m != null )
                        {
                            imagesLayout_m.removeView( thumbnail );
                        }

                        // The thumbnail file is looked up by the cached file's name directly under
                        // the external cache directory.
                        File file = new CacheManager( appContext ).getFile( fileName );
                        final File thumbFile = new File( appContext.getExternalCacheDir() + "/" + file.getName() );
                        // A failed file deletion is only logged; the database row and view are
                        // already gone at this point.
                        if ( file.delete() )
                        {
                            Log.d( "MDO", "File " + fileName + " deleted." );
                        }
                        else
                        {
                            Log.d( "MDO", "Deleting file " + fileName + " failed." );
                        }

                        if ( thumbFile.delete() )
                        {
                            Log.d( "MDO", "File " + fileName + " deleted." );
                        }
                        else
                        {
                            Log.d( "MDO", "Deleting file " + fileName + " failed." );
                        }

                        break;
                    // No only closes the dialog, leaving row, view and files as they were.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // negative button: do nothing
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder( TrActivity.this );
        builder.setMessage( appContext.getString( R.string.prompt_delete_image ) );
        builder.setPositiveButton( R.string.yes, dialogClickListener );
        builder.setNegativeButton( R.string.no, dialogClickListener );
        builder.show();
    }

    /**
     * Shows a chooser whose main entry is a gallery pick, with one explicit capture intent added
     * for each activity that handles ACTION_IMAGE_CAPTURE; request code 0 is the one
     * onActivityResult accepts.
     */
    private void openImageIntent()
    {
        // Every capture intent is pointed at this single file in the cache directory, so a new
        // capture overwrites the previous one.
        File file = new CacheManager( getApplicationContext() ).getFile( "qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg" );
        Uri outputFile = Uri.fromFile( file );

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities( captureIntent, 0 );
        for ( final ResolveInfo res : listCam )
        {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent( captureIntent );
            // Setting both component and package makes each intent go to exactly that camera
            // activity instead of opening another chooser.
            intent.setComponent( new ComponentName( res.activityInfo.packageName, res.activityInfo.name ) );
            intent.setPackage( packageName );
            // EXTRA_OUTPUT asks the camera app to write the full image to the cache file.
            intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFile );
            cameraIntents.add( intent );
        }

        // Filesystem.
        final Intent galleryIntent = new Intent( Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser( galleryIntent, "Select Source" );

        // Add the camera options.
        chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray( new Parcelable[] {} ) );

        startActivityForResult( chooserIntent, 0 );
    }

    /**
     * Builds the caption dialog for selectedAttachment_m, which must be non-null with fileId_m
     * set; the attachment is re-read first so the box starts with the stored description.
     */
    private Dialog getAttachmentDescEditDialog()
    {
        final AlertDialog.Builder alert = new AlertDialog.Builder( this );
        alert.setTitle( getString( R.string.add_comment ) );

        // get read/write access to database
        final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        selectedAttachment_m = MdoDatabaseQueryHelper.readAttachment( auth_m.getWorkerId(), selectedAttachment_m.fileId_m, db );

        // close the database
        dbHelper.close();

        final EditText et = new EditText( this );
        // Kept in a field so onSaveInstanceState can save text typed but not yet confirmed.
        dialogTextBox_m = et;
        et.setLines( 4 );
        et.setGravity( Gravity.TOP );
        et.setText( selectedAttachment_m.getDescription() );

        alert.setView( et );

        // OK saves the typed text as the description, in one transaction with the sync entry
        // below.
        alert.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int whichButton )
            {
                String value = et.getText().toString();
                selectedAttachment_m.setDescription( value );

                // get read/write access to database
                final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                db.beginTransaction();
                MdoDatabaseQueryHelper.writeAttachment( selectedAttachment_m, db, SQLiteDatabase.CONFLICT_REPLACE );
                // Remote attachments also get a sync queue entry carrying the new text; local ones
                // are only written to the attachment table.
                if ( selectedAttachment_m.isRemote_m )
                    MdoDatabaseQueryHelper.writeToSyncQueue( auth_m.getWorkerId(), 0, selectedAttachment_m.remoteId_m, SyncQueueItem.OPERATION_UPDATE_ATTACHMENT, value, false, db );
                db.setTransactionSuccessful();
                db.endTransaction();

                // close the database
                dbHelper.close();

                // Clearing the fields tells onSaveInstanceState no edit is open, and removeDialog
                // forces the next showDialog to build a fresh dialog.
                dialogTextBox_m = null;
                selectedAttachment_m = null;
                removeDialog( EDIT_DESC_DIALOG );
            }
        } );

        alert.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int whichButton )
            {
                dialogTextBox_m = null;
                selectedAttachment_m = null;
                removeDialog( EDIT_DESC_DIALOG );
            }
        } );

        alert.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                // Back dismisses without saving, so the fields are cleared as on cancel. Removing
                // the dialog makes the next showDialog rebuild it.
                dialogTextBox_m = null;
                selectedAttachment_m = null;
                removeDialog( EDIT_DESC_DIALOG );
            }
        } );

        return alert.create();
    }

    /**
     * Task counts are written before the prompt, so they are kept whatever is answered; the
     * superclass is not called, so the activity ends only through finish in either button.
     */
    @Override
    public void onBackPressed()
    {
        // get read/write access to database
        final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final AuthenticationManager auth = new AuthenticationManager( getApplicationContext() );
        final long workerId = auth.getWorkerId();

        for ( Task task : tasks_m )
            MdoDatabaseQueryHelper.writeTask( task, db, SQLiteDatabase.CONFLICT_REPLACE );

        // close the database
        dbHelper.close();

        // open prompt dialog and handle the decision
        AlertDialog.Builder alert = new AlertDialog.Builder( this );
        alert.setTitle( getString( R.string.session_finished_prompt ) );
        alert.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int whichButton )
            {
                // get read/write access to database
                final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Stop time is stored in whole seconds since the epoch, e.g. 1700000000123 ms
                // becomes 1700000000.
                item_m.realStopTime_m = System.currentTimeMillis() / 1000; // local
                // device time

                db.beginTransaction();
                item_m.setState( Stateful.State.COMPLETED );
                MdoDatabaseQueryHelper.writeItem( item_m, workerId, db, SQLiteDatabase.CONFLICT_REPLACE, false );

                // add an sync queue entries
                MdoDatabaseQueryHelper.writeToSyncQueue( workerId, 0, item_m.getItemId(),
                        SyncQueueItem.OPERATION_EDIT,
                        "",
                        false, db );
                MdoDatabaseQueryHelper.writeToSyncQueue( workerId, 0, item_m.getItemId(),
                        SyncQueueItem.OPERATION_MARK_FINISHED,
                        null,
                        false, db );
                for ( Task t : tasks_m )
                {
                    MdoDatabaseQueryHelper.writeToSyncQueue( workerId, t.taskId_m, 0,
                            SyncQueueItem.OPERATION_EDIT,
                            "",
                            false, db );
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                // close the database
                dbHelper.close();

                // navigate to main activity
                finish();
            }
        } );
        alert.setNegativeButton( R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int whichButton )
            {
                // No leaves the item's state unchanged but still finishes; the counts were already
                // written above.
                finish();
            }
        } );
        alert.show();
    }

    @Override
    public void onActivityResult( int requestCode,
                                  int resultCode,
                                  Intent data )
    {
        // Handles results from the chooser (request 0) and from startFeather; any result code
        // other than RESULT_OK is ignored.
        super.onActivityResult( requestCode, resultCode, data );

        if ( requestCode == 0 || requestCode == ACTION_REQUEST_FEATHER )
        {
            switch ( resultCode )
            {
                case android.app.Activity.RESULT_OK:
                {
                    // PhotoActivity leaves photoFile_m null when it found no photo.
                    if ( photoFile_m == null )
                        break;
                    // Builds a local-only attachment for this item from photoFile_m, with its byte
                    // length and the current time in milliseconds.
                    Attachment att = new Attachment( 0, item_m.getItemId(), 0, photoFile_m );
                    att.setIsLocal( true );
                    att.isRemote_m = false;
                    att.length_m = photoFile_m.length();
                    att.timestamp_m = System.currentTimeMillis();
                    String mime = null;
                    // The MIME type comes from the path's extension, e.g. photo.jpg gives jpg and
                    // then image/jpeg; an unknown extension leaves it null.
                    String extension = MimeTypeMap.getFileExtensionFromUrl( photoFile_m.getAbsolutePath() );
                    if ( extension != null )
                    {
                        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                        mime = mimeTypes.getMimeTypeFromExtension( extension );
                    }

                    att.setContentType( mime );

                    item_m.addLocalAttachment( att );

                    // save changes to database
                    // open a database access
                    MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getApplicationContext() );
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.beginTransaction();

                    // The item and the new attachment are written in one transaction; the
                    // attachment's returned id becomes fileId_m.
                    MdoDatabaseQueryHelper.writeItem( item_m, auth_m.getWorkerId(), db, SQLiteDatabase.CONFLICT_REPLACE, false );
                    att.fileId_m = MdoDatabaseQueryHelper.writeAttachment( att, db, SQLiteDatabase.CONFLICT_REPLACE );

                    // commit and close the database
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    dbHelper.close();

                    // Called after the commit because the caption dialog it opens reloads the
                    // attachment by fileId_m.
                    newThumbnail( att );
                    break;
                }
            }
        }
    }
}
