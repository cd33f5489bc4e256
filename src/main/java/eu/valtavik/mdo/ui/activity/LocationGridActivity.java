/*
 * Shows the signed-in worker's locations as a grid of clickable cards, with a last-sync card above
 * the grid. updateUI reads the locations from the local database and sizes the grid from the
 * screen's size in dp. It wraps each LocationCardFragment in a FrameLayout that opens
 * LocationDetailsActivity on tap and offers an attachment download on long press. The sync menu
 * item starts a ServerSyncTask that is handed syncTimeUpdateHandler, the path by which a new sync
 * time reaches the last-sync card. auth_m must be set before updateUI runs, because the query and
 * the listeners use its worker id.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.network.AttachmentDownloaderThread;
import eu.valtavik.mdo.network.ServerSyncTask;
import eu.valtavik.mdo.ui.fragment.LastSyncCardFragment;
import eu.valtavik.mdo.ui.fragment.LocationCardFragment;

import java.util.List;

public class LocationGridActivity extends AuthActivity
{

    
    /**
     * Card size and padding used in dp for the grid arithmetic, so each cell counts as 140 dp tall
     * and 260 dp wide; setPadding below takes the same PADDING number as pixels.
     */
    static final int FRAG_HEIGHT = 120;
    static final int FRAG_WIDTH = 240; 
    static final int PADDING = 10;
    
    private ServerSyncTask syncTask_m;
    private LastSyncCardFragment lastSyncFrag_m;
    
    /**
     * Built without a Looper argument, so it binds to the looper of the thread constructing the
     * activity and handleMessage runs on that thread.
     */
    final Handler syncTimeUpdateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Bundle.getLong gives 0 when the message has no "timestamp" key, so such a message
            // sets the card to time 0.
            long timestamp = msg.getData().getLong("timestamp");

            // lastSyncFrag_m is only assigned in updateUI; this guards a message that arrives
            // before that.
            if(lastSyncFrag_m != null)
            {
                lastSyncFrag_m.setTime(timestamp);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_card_layout);

        // Show data
        auth_m = new AuthenticationManager(getApplicationContext());
         
        updateUI();
        
        // Set action bar settings
        getActionBar().setDisplayShowTitleEnabled(false);
    }

    /* 
     * UI helper methods
     */
    
    private void updateUI()
    {
        // Query the database
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final List<Location> locations = MdoDatabaseQueryHelper.readLocations(auth_m.getWorkerId(), db);
        // The location list has already been read into memory, so the helper is closed before any
        // views are built.
        dbHelper.close();
        
        FragmentManager fragMan = getFragmentManager();
        // A new fragment replaces whatever the container holds, so calling updateUI again still
        // leaves a single last-sync card.
        lastSyncFrag_m = new LastSyncCardFragment();
        fragMan.beginTransaction().replace(R.id.last_sync_card_container,  lastSyncFrag_m).commit();
        
        // Generate fragments
        GridLayout mainContainer = (GridLayout) findViewById(R.id.location_grid);
        
        // Calculate final grid dimensions
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Raw pixel size of the default display; dividing by density below turns it into dp.
        display.getMetrics(outMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth  = outMetrics.widthPixels / density;

        // Calculate rows and columns
        int rowCount = (int) dpHeight / (FRAG_HEIGHT + 2*PADDING);
        // The cast applies to dpHeight and dpWidth before dividing, so both counts use integer
        // division: a 1280 x 800 px screen at density 2.0 is 640 x 400 dp, giving 400 / 140 = 2
        // rows and 640 / 260 = 2 columns.
        int columnCount = (int) dpWidth / (FRAG_WIDTH + 2*PADDING);
        
        // Set max row and column count for the layout
        mainContainer.setColumnCount(columnCount);
        mainContainer.setRowCount(rowCount);
        
        // Set dimensions for all the location display fragments
        int locCount = locations.size();

        // One card per location, in the order readLocations returns them.
        for (int i = 0; i < locCount; i++)
        {
            final Location loc = locations.get(i);
            LocationCardFragment frag = LocationCardFragment.newInstance(loc);
            
            final FrameLayout layout = new FrameLayout(this);
            layout.setClickable(true);
            layout.setBackgroundResource(R.drawable.dash_button_selector);
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Show location details activity
                    Intent i = new Intent(getApplicationContext(), LocationDetailsActivity.class);
                    // The details screen is keyed only by the location's arena id.
                    i.putExtra("arena_id", loc.arenaId_m);
                    startActivity(i);
                }
            });

            
            // Inside the listener `this` is the listener object, so the activity is captured for
            // the AlertDialog.Builder, which needs an activity context.
            final LocationGridActivity activity = this;
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v)
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only the positive button acts; "no" just lets the dialog close.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    
                                    MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    // Reads the attachments stored as remote for this worker and
                                    // this card's arena id, using the location captured when the
                                    // card was built.
                                    List<Attachment> remoteAttachments = MdoDatabaseQueryHelper.readLocationRemoteAttachments(auth_m.getWorkerId(), loc.arenaId_m, db);
                                    dbHelper.close();
                                    
                                    // The download runs on its own thread and is started without
                                    // waiting, so the UI thread returns right away.
                                    AttachmentDownloaderThread dlThread = new AttachmentDownloaderThread(auth_m.getAuthKey(), auth_m.getBackendUrl(), getApplicationContext(), remoteAttachments, null);
                                    dlThread.start();
                                    
                                    break;

                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.download_attachments).setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
                    
                    // Returning true consumes the long press, so releasing the touch does not also
                    // run the click listener above.
                    return true;
                }
            });
            
            layout.setPadding(PADDING, PADDING, PADDING, PADDING);

            // Ids run from 1 to n, so each frame has its own container id. commit() only schedules
            // the transaction, so the frame is added to the grid below before the fragment manager
            // looks up id i + 1.
            layout.setId(i + 1);
            fragMan.beginTransaction().replace(i + 1,  frag).commit();

            mainContainer.addView(layout);
        }

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every case handled here reports the item as consumed; only the default defers to the
        // superclass.
        boolean ret = true;
        
        switch(item.getItemId())
        {
            case android.R.id.home:
                
                // Show dashboard activity
                Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(intent);
                break;
                
            case R.id.menu_sync:
                // Without valid authentication the sync item does nothing but is still reported as
                // handled.
                if(auth_m.isAuthValid())
                {
                    syncTask_m = new ServerSyncTask(this, syncTimeUpdateHandler);
                    syncTask_m.execute();
                }
                break;
                
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        
        return ret;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // With valid authentication the login action shows the worker's name instead of its usual
        // title.
        if(auth_m.isAuthValid())
        {
            MenuItem loginAction = menu.findItem(R.id.menu_login);
            if(loginAction != null)
            {
                loginAction.setTitle(auth_m.getWorkerName());
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }
}
