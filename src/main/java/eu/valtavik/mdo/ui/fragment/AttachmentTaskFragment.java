/*
 * Shows an attachment task card; tapping it lets the user pick any file, which is added to the
 * task as a local attachment. onCreate loads the task either from the database by id or from a
 * parcel. onCreateView wires the picker and reads the task's stored local attachments.
 * onActivityResult turns the chosen file into an Attachment, then rewrites the task and queues an
 * edit for sync in one transaction. onResume rebuilds the file list label from the task's local
 * attachments, and tapping that label opens them through the host AttachmentActivity.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.AttachmentTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.activity.AttachmentActivity;

import java.io.File;
import java.util.List;

public class AttachmentTaskFragment extends PictureTaskFragment
{

    /**
     * Identifies the picker result in onActivityResult; any other request code is passed on to the
     * parent class.
     */
    private static final int PICK_FILE_REQUEST_CODE = 7087908;

    /**
     * After onCreate this holds the same object as the parent's task_m, so changes made here and
     * by the parent reach one task.
     */
    private AttachmentTask task_m;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // A saved id takes precedence over the arguments. An instance made by
        // newInstance(AttachmentTask) stores no "task_id", so getLong returns 0 and the parcelled
        // task is used.
        long taskId;
        if ( savedInstanceState != null ) { // Restore task from cached state
            taskId = savedInstanceState.getLong( "task_id" );
        }
        else {
            taskId = getArguments().getLong( "task_id" );
        }

        if ( taskId != 0 ) {
            MdoDatabaseHelper dbHelper =
                    MdoDatabaseHelper.getInstance( getActivity().getApplicationContext() );
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The cast assumes the stored task with this id is an AttachmentTask.
            task_m = (AttachmentTask) MdoDatabaseQueryHelper.readTask( taskId, db );

            dbHelper.close();
        }
        else {
            task_m = (AttachmentTask) getArguments().getParcelable( "task" );
        }
        super.task_m = task_m; // the card menu (rename, comment, copy, photo) writes the base field
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateUI();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        setRootView( inflater.inflate(
                R.layout.attachment_task_fragment, container, false ) );

        View clickable = rootView_m.findViewById( R.id.taskFragmentClickableContainer );
        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById( R.id.taskFragmentTaskTypeIcon );
        taskTypeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_task_attachment_48 ) );

        // Tapping the card opens the system content picker for any MIME type; the chosen file
        // comes back through onActivityResult with PICK_FILE_REQUEST_CODE.
        clickable.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                Toast.makeText( getActivity(), "Valitse tiedosto", Toast.LENGTH_LONG ).show();
                Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
                intent.setType( "*/*" );
                startActivityForResult( intent, PICK_FILE_REQUEST_CODE );
            }
        } );

        // Long.MIN_VALUE is treated as having no stored id. In that case no attachment rows are
        // read and the task keeps the attachments it already holds.
        if ( task_m.taskId_m != Long.MIN_VALUE ) {

            Context appContext = getActivity().getApplicationContext();

            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( appContext );
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            task_m.setLocalAttachments(
                    MdoDatabaseQueryHelper.readLocalTaskAttachments( task_m.taskId_m, db ) );
            dbHelper.close();
        }

        return rootView_m;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if ( requestCode == PICK_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK ) {
            // Utils.getPath turns the returned content URI into a file-system path; the File's
            // name, length and extension below all come from it.
            Uri dataUri = data.getData();
            String filePath = Utils.getPath( getActivity(), dataUri );

            File f = new File( filePath );

            TextView filenames = ((TextView) rootView_m.findViewById( R.id.attachmentTaskFileListLabel ));

            // Appends at once so the pick shows before the next onResume, when updateUI rebuilds
            // the whole label from the task.
            filenames.setText( filenames.getText() + f.getName() + "\n" );

            Attachment att = new Attachment( task_m.taskId_m, 0L, 0, f );
            att.setIsLocal( true );
            att.isRemote_m = false;
            att.length_m = f.length();
            att.timestamp_m = System.currentTimeMillis();

            String mime = null;
            // The MIME type comes from the file extension: /sdcard/report.pdf gives pdf and then
            // application/pdf. An unknown or missing extension leaves mime null.
            String extension = MimeTypeMap.getFileExtensionFromUrl( f.getAbsolutePath() );
            if ( extension != null ) {
                MimeTypeMap mimes = MimeTypeMap.getSingleton();
                mime = mimes.getMimeTypeFromExtension( extension );
            }
            att.setContentType( mime );

            AuthenticationManager auth =
                    new AuthenticationManager( getActivity().getApplicationContext() );
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(
                    getActivity().getApplicationContext() );
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // The task rewrite and its sync queue entry are committed together by
            // setTransactionSuccessful followed by endTransaction.
            db.beginTransaction();
            // Update task object with all known current attachments so no information will be lost
            if ( task_m.taskId_m != Long.MIN_VALUE ) {
                task_m.setLocalAttachments(
                        MdoDatabaseQueryHelper.readLocalTaskAttachments( task_m.taskId_m, db ) );
                task_m.setRemoteAttachments(
                        MdoDatabaseQueryHelper.readRemoteTaskAttachments( task_m.taskId_m, db, false ) );
            }
            task_m.addLocalAttachment( att );
            MdoDatabaseQueryHelper.writeTask( task_m, db, SQLiteDatabase.CONFLICT_REPLACE );
            // Records an edit operation for this task id in the sync queue under the current
            // worker's id.
            MdoDatabaseQueryHelper.writeToSyncQueue( auth.getWorkerId(), task_m.taskId_m, 0l,
                    SyncQueueItem.OPERATION_EDIT, null, false, db );
            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();

            // Only after the commit is the parent told the input changed and the card marked
            // finished.
            onInputValueChanged();
            checkmark_m.setImageDrawable(
                    getResources().getDrawable( R.drawable.ic_status_finished ) );
        }
        else { // Not our request, let the parent handle it
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Passes the whole task as a parcel; onCreate uses it only when no non-zero task id is
     * present.
     */
    public static AttachmentTaskFragment newInstance( AttachmentTask at )
    {
        AttachmentTaskFragment tf = new AttachmentTaskFragment();

        Bundle b = new Bundle();
        b.putParcelable( "task", at );
        tf.setArguments( b );

        return tf;
    }

    /**
     * Passes only the id. onCreate then reads the task from the database, so the id must be
     * non-zero.
     */
    public static AttachmentTaskFragment newInstance( long taskId )
    {
        AttachmentTaskFragment tf = new AttachmentTaskFragment();

        Bundle b = new Bundle();
        b.putLong( "task_id", taskId );
        tf.setArguments( b );

        return tf;
    }

    /**
     * Replaces the label with one line per local attachment; a.pdf and b.png give two lines, each
     * ending in a newline. A tap opens the list captured here, not one fetched at tap time.
     */
    private void updateUI()
    {
        final TextView filenames = ((TextView) rootView_m.findViewById( R.id.attachmentTaskFileListLabel ));

        final List<Attachment> files = task_m.getLocalAttachments();

        StringBuilder sb = new StringBuilder();

        for ( Attachment a : files ) {
            sb.append( a.getFileName() );
            sb.append( '\n' );
        }

        filenames.setText( sb.toString() );
        filenames.setClickable( true );

        filenames.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                ((AttachmentActivity) getActivity()).openAttachments( files );
            }
        } );
    }
}
