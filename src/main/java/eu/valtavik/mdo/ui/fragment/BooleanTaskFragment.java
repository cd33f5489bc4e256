/*
 * Shows a yes/no task card and stores the user's answer. onCreate loads the task from the database
 * by id or from a parcel before onCreateView runs. onCreateView wires the yes and no buttons and,
 * for a completed task, highlights the stored answer. Each tap first updates the highlight and
 * checkmark. It then saves the answer on the task, rewrites the task and queues an edit for sync
 * in one transaction.
 */
package eu.valtavik.mdo.ui.fragment;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.BooleanTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class BooleanTaskFragment extends TaskFragmentWithAttachments
{

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        rootView_m = inflater.inflate( R.layout.boolean_task_fragment, container, false );
        setRootView( rootView_m );
        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById( R.id.taskFragmentTaskTypeIcon );
        taskTypeIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_task_boolean_48 ) );

        Button yesButton = (Button) rootView_m.findViewById( R.id.yes_button );
        Button noButton = (Button) rootView_m.findViewById( R.id.no_button );

        // Display is updated before saving, so the highlight changes even while the database write
        // is in progress on the same thread.
        yesButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                setResponse( true );
                saveResponse( true );
            }
        } );

        noButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                setResponse( false );
                saveResponse( false );
            }
        } );

        // onCreateView runs after onCreate in the fragment lifecycle, so task_m is loaded by now.
        // A stored response of "1" highlights yes; any other value highlights no.
        if ( task_m.state_m == Stateful.State.COMPLETED ) {
            setResponse( ((BooleanTask) task_m).getResponse().equals( "1" ) );
        }

        return rootView_m;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        long taskId;
        if ( savedInstanceState != null ) { // Restore task from cached state
            taskId = savedInstanceState.getLong( "task_id" );
        }
        else {
            taskId = getArguments().getLong( "task_id" );
        }

        // Zero means no id was given, as with newInstance(BooleanTask), so the parcelled task is
        // used instead.
        if ( taskId != 0 ) {
            MdoDatabaseHelper dbHelper =
                    MdoDatabaseHelper.getInstance( getActivity().getApplicationContext() );
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            task_m = MdoDatabaseQueryHelper.readTask( taskId, db );

            dbHelper.close();
        }
        else {
            task_m = (Task) getArguments().getParcelable( "task" );
        }
    }

    /**
     * Passes the whole task as a parcel; with no "task_id" argument, onCreate reads 0 and takes
     * this task.
     */
    public static BooleanTaskFragment newInstance( BooleanTask bt )
    {
        BooleanTaskFragment tf = new BooleanTaskFragment();

        Bundle b = new Bundle();
        b.putParcelable( "task", bt );
        tf.setArguments( b );

        return tf;
    }

    /**
     * Passes only the id, which must be non-zero for onCreate to load the task from the database.
     */
    public static BooleanTaskFragment newInstance( long taskId )
    {
        BooleanTaskFragment tf = new BooleanTaskFragment();

        Bundle b = new Bundle();
        b.putLong( "task_id", taskId );
        tf.setArguments( b );

        return tf;
    }

    /**
     * Marks the card finished and colours the chosen button. The other button is reset to the
     * platform default background, so switching answers leaves only one button coloured.
     */
    private void setResponse( boolean response )
    {
        checkmark_m.setImageDrawable( getResources().getDrawable( R.drawable.ic_status_finished ) );
        Button yesButton = (Button) rootView_m.findViewById( R.id.yes_button );
        Button noButton = (Button) rootView_m.findViewById( R.id.no_button );

        if ( response ) {
            yesButton.setBackgroundColor( getResources().getColor( R.color.mdo_hilight_green ) );
            noButton.setBackgroundResource( android.R.drawable.btn_default );
        }
        else {
            noButton.setBackgroundColor( getResources().getColor( R.color.mdo_hilight_red ) );
            yesButton.setBackgroundResource( android.R.drawable.btn_default );
        }
    }

    /**
     * Stores the answer on the task, then commits the task row and its sync queue entry together.
     * onInputValueChanged is called only after the transaction has ended. Needs an attached
     * fragment, since getActivity() is the context here.
     */
    private void saveResponse( boolean response )
    {
        ((BooleanTask) task_m).setResponse( response );

        AuthenticationManager auth = new AuthenticationManager( getActivity() );
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( getActivity() );
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        MdoDatabaseQueryHelper.writeTask( task_m, db, SQLiteDatabase.CONFLICT_REPLACE );
        MdoDatabaseQueryHelper.writeToSyncQueue( auth.getWorkerId(), task_m.taskId_m, 0l,
                SyncQueueItem.OPERATION_EDIT, "1", false, db );
        db.setTransactionSuccessful();
        db.endTransaction();

        dbHelper.close();

        onInputValueChanged();
    }
}
