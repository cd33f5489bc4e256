/*
 * Shows one location (arena) and its item hierarchy. The location is read from the local database,
 * and three panes are filled: a details pane (package or location), an attachment pane and a list
 * pane (tickets or items). Options-menu actions start other screens or run background work: up
 * navigation, bookmarks, map picking, check-in, navigation, attachment download, site details and
 * ticket creation. Background results come back through two Handlers on the main thread, which
 * show toasts, start activities or refresh the menu. The arena, package, parent item and ticket
 * mode are set in onCreate and read by every later action.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Bookmark;
import eu.valtavik.mdo.data.BookmarkListAdapter;
import eu.valtavik.mdo.data.Bookmarkable;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.NaviSpinnerAdapter;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.network.AttachmentDownloaderThread;
import eu.valtavik.mdo.network.DownloadSiteDetailsTask;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.ui.fragment.ItemAttachmentFragment;
import eu.valtavik.mdo.ui.fragment.ItemListFragment;
import eu.valtavik.mdo.ui.fragment.LocationDetailsFragment;
import eu.valtavik.mdo.ui.fragment.PackageDetailsFragment;
import eu.valtavik.mdo.ui.fragment.TicketListFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class LocationDetailsActivity extends AttachmentActivity implements Bookmarkable {
    /**
     * Request code given to startActivityForResult when opening the location picker;
     * onActivityResult acts only on a result carrying this code together with RESULT_OK.
     */
    static final int REQUEST_CODE_PICK_LOCATION = 5150;
    
	/**
	 * True when the list pane shows tickets instead of items. It also changes up navigation and
	 * the kind of bookmark built, and it survives recreation through the saved state.
	 */
	private boolean isTickets_m;
	/**
	 * Package id from the intent or saved state, -1 when absent; together with a nonzero parent
	 * item it selects the package details fragment.
	 */
	private long packageId_m;
	/**
	 * Ancestor chain filled by InitActionBarSpinnerTask in the background and then read by the
	 * navigation spinner adapter and its listener.
	 */
	private List<Item> items_m;
	/**
	 * Item whose contents this screen shows, with 0 meaning the site level; it is always read from
	 * the intent, even after recreation.
	 */
	private long parentItemId_m;
	/**
	 * Location row read in onCreate; nearly every menu action reads its arena id, coordinates,
	 * address or name, so it must be set before the menu is used.
	 */
	Location location_m;
	
	/**
	 * Starts true, so the first call to onNavigationItemSelected only clears it and navigates
	 * nowhere; later selections start activities.
	 */
	volatile boolean phantomClick = true;
	/**
	 * Set by checkInTaskCallbackHandler when a check-in or check-out succeeds.
	 */
	volatile boolean isCheckedIn_m = false;
	
	/**
	 * Reference to this activity for the anonymous handlers, where this would name the handler
	 * itself.
	 */
	final Activity activity_m = this;
	
	/**
	 * Receives DownloadSiteDetailsTask results on the main thread through the int "result" in the
	 * message data. On success it opens a new instance of this screen at the downloaded details
	 * item; a timeout or no connection shows a toast, and any other code is ignored.
	 */
	private Handler downloadHandler_m = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int result = data.getInt("result");
            switch(result) {
                case DownloadSiteDetailsTask.DOWNLOAD_OK:
                    Intent viewDetailsIntent = new Intent(activity_m, LocationDetailsActivity.class);
                    viewDetailsIntent.putExtra("arena_id", location_m.arenaId_m);
                    // The details item id from the task becomes the parent item, so the new screen
                    // lists that item's contents.
                    viewDetailsIntent.putExtra("parent_item_id", data.getLong("detailsItemId"));
                    activity_m.startActivity(viewDetailsIntent);
                    break;
                case DownloadSiteDetailsTask.ERROR_TIMEOUT:
                    Toast.makeText(activity_m, getString(R.string.download_failed_timeout), Toast.LENGTH_LONG).show();
                    break;
                case DownloadSiteDetailsTask.ERROR_NO_CONNECTION:
                    Toast.makeText(activity_m, getString(R.string.download_failed_no_connectivity), Toast.LENGTH_LONG).show();
                    break;
            }
        }
	    
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get params (arena id & package id) from intent
		long arenaId;
		// Saved state takes precedence over the intent. Without it, the defaults are arena -1,
		// package -1 and tickets false.
		if(savedInstanceState != null) {
		    arenaId = savedInstanceState.getLong("arena_id");
	        packageId_m = savedInstanceState.getLong("package_id");
	        isTickets_m = savedInstanceState.getBoolean("isTickets");
		}
		else {
    		Intent activityIntent = getIntent();
    		arenaId = activityIntent.getLongExtra("arena_id", -1);
    		packageId_m = activityIntent.getLongExtra("package_id", -1);
    		isTickets_m = activityIntent.getBooleanExtra("isTickets", false);
    		
    		Log.d("UrlReceiver", "LocationDetailsActivity: onCreate() package: " + packageId_m);
            Log.d("UrlReceiver", "LocationDetailsActivity: onCreate() arenaId: " + arenaId);
		}
		
		// The location is read synchronously for the current worker and the database is closed
		// before any fragment is created, because the fragments and menu use location_m.
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
        auth_m = new AuthenticationManager(getApplicationContext());
        location_m = MdoDatabaseQueryHelper.readLocation(
		        arenaId, auth_m.getWorkerId(), db);
		dbHelper.close();
 
	    setContentView(R.layout.location_details_activity);

	    // A missing extra gives 0, which makes this a site-level screen.
	    parentItemId_m = getIntent().getLongExtra("parent_item_id", 0);
	    // Fragments are only added on a fresh start; after recreation the FragmentManager restores
	    // them, and adding them again would stack duplicates.
	    if(savedInstanceState == null) {
	        
	        FragmentManager fragMan = this.getFragmentManager();
	        
	        Fragment detailsFrag;
	        ListFragment listFrag;
	        
	        // Both conditions are needed: for example, package 42 with parent item 0 still shows
	        // the location details.
	        if(packageId_m != -1 && parentItemId_m != 0) // We have a package
	            detailsFrag = PackageDetailsFragment.newInstance(packageId_m);
	        else {
	            detailsFrag = new LocationDetailsFragment(location_m);
	        }
	        
	        // The ticket list is keyed by arena id only, while the item list gets the arena,
	        // parent 0 and the package id.
	        if(isTickets_m) {
	            listFrag = TicketListFragment.newInstance(arenaId);
	        } else {
	            listFrag = new ItemListFragment(
	                    location_m.arenaId_m, 0, packageId_m);
	        }
	             
	        // Each pane is placed in its own transaction replacing whatever its container held.
	        fragMan.beginTransaction().replace(
	                R.id.details_container, detailsFrag).commit(); 
	        
	        // Attachment fragment
	        ItemAttachmentFragment attFrag =
                    ItemAttachmentFragment.newInstance(parentItemId_m);
            // At site level the attachment fragment receives item id 0.
            fragMan.beginTransaction().replace(
                    R.id.attachment_container, attFrag).commit();
	        
	        // List fragment
	        fragMan.beginTransaction().replace(
	                R.id.list_container, listFrag).commit();
	        
	        // A "search" extra also downloads the site details; when that finishes,
	        // downloadHandler_m opens the details screen on top of this one.
	        if(getIntent().getBooleanExtra("search", false)) {
	            new DownloadSiteDetailsTask(getApplicationContext(), 
                        auth_m.getAuthKey(), 
                        auth_m.getBackendUrl(), 
                        location_m.arenaId_m, 
                        auth_m.getWorkerId(), 
                        downloadHandler_m).execute();
	        }

       }
		
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location_details, menu);
		
		// Called after inflation so that it can work on the inflated menu items.
		checkSyncIconState(menu);
		
		return true;
	}

    /**
     * Returns true for every id handled here; unknown ids fall through to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        boolean handled = false;
        
        switch(id) {
            
        // Home  
        case android.R.id.home:
            // Up navigation has three cases. From tickets it goes to the same location at site
            // level; inside an item it goes one level up; at site level it goes to the location
            // grid on tablets or the list on phones.
            Intent intent;
            if(isTickets_m) {
                intent = new Intent(this, LocationDetailsActivity.class);
                intent.putExtra("parent_item_id", 0);
                intent.putExtra("arena_id", location_m.arenaId_m);
                intent.setFlags(intent.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
            
                if(parentItemId_m != 0) {

                    // Navigate up to the parent of the current item
                    MdoDatabaseHelper dbHelper = 
                            MdoDatabaseHelper.getInstance(getApplicationContext());
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    // The current item is read only to learn its parent. For example, if the
                    // screen shows item 7 and item 7's parent is 3, the new screen opens with
                    // parent_item_id 3.
                    Item parentItem = MdoDatabaseQueryHelper.readItem(
                            parentItemId_m, auth_m.getWorkerId(), db);
                    dbHelper.close();

                    intent = new Intent(this, LocationDetailsActivity.class);
                    intent.putExtra("parent_item_id", parentItem.parentItemId_m);
                    intent.putExtra("arena_id", location_m.arenaId_m);
                    intent.putExtra("package_id", packageId_m);
                    intent.setFlags(intent.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    if(Utils.isTablet(getApplicationContext()))
                        intent = new Intent(getApplicationContext(), LocationGridActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), LocationListActivity.class);
                }
            }
            startActivity(intent);
         
            handled = true;
            
            break;
        case R.id.menu_bookmarks:
            // The list is rebuilt every time the dialog opens, and tapping row n starts the intent
            // of bookmark n.
            final List<Bookmark> bookmarks = createBookmarkMenuList();
            BookmarkListAdapter adapter = new BookmarkListAdapter(
                    getApplicationContext(), bookmarks);
                
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(bookmarks.get(which).getIntent());
                }
               
            });
            AlertDialog dialog = builder.create();
            // The list view is reached after create() and before show(), so the divider is gone
            // before the dialog appears.
            dialog.getListView().setDivider(null);
            dialog.show();
            
            handled = true;
            
            break;
            
        case R.id.menu_bookmark_view:
            
            bookmark();
            
             handled = true;
            
            break;
            
        case R.id.menu_unbookmark_view:
            
            unBookmark();
            
            handled = true;
            
            break;
            
        case R.id.action_update_location:
            // The picker gets a one-element "locations" list. Stored coordinates are used when
            // both are numbers; otherwise the address is geocoded when it is not blank; otherwise
            // no extras are sent.
            Intent pickerIntent = new Intent(this, LocationPickerV2.class);
            Bundle extras = new Bundle();
            
            // Set the existing position on map
            if(!Double.isNaN(location_m.latitude_m) && !Double.isNaN(location_m.longitude_m)) {
                
                ArrayList<LatLng> locations = new ArrayList<LatLng>();
                locations.add(new LatLng(location_m.latitude_m, location_m.longitude_m));
                extras.putParcelableArrayList("locations", locations);
                pickerIntent.putExtras(extras);
                
            } else if(!location_m.getAddress().trim().equals("")) {
                // Geocoding runs synchronously on the main thread through Utils.
                LatLng coordinates = Utils.addressToCoordinates(getApplicationContext(), location_m.getAddress());
                ArrayList<LatLng> locations = new ArrayList<LatLng>();
                locations.add(coordinates);
                extras.putParcelableArrayList("locations", locations);
                pickerIntent.putExtras(extras);
            }
            
            // The chosen point is handled in onActivityResult.
            startActivityForResult(pickerIntent, REQUEST_CODE_PICK_LOCATION);
            
            handled = true;
            
            break;
        
        case R.id.menu_enter_location:
            
            // Check-in and check-out both go through AuthenticationManager, and the outcome
            // arrives in checkInTaskCallbackHandler.
            auth_m.enterLocation(location_m, checkInTaskCallbackHandler);
            
            handled = true;
            
            break;
            
        case R.id.menu_navigate:
            // The navigation URI ends with the destination. Coordinates 60.17 and 24.94 give
            // q=60.17,24.94; otherwise the raw address text is appended; with neither, the user is
            // asked to type an address.
            StringBuilder uriStrBuilder = new StringBuilder("google.navigation:q=");
            if(!Double.isNaN(location_m.latitude_m) && !Double.isNaN(location_m.longitude_m)) {
                uriStrBuilder.append(location_m.latitude_m);
                uriStrBuilder.append(',');
                uriStrBuilder.append(location_m.longitude_m);
                Uri uri = Uri.parse(uriStrBuilder.toString());
                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent2);
            } else if(!location_m.getAddress().trim().equals("")) {
                uriStrBuilder.append(location_m.getAddress());
                
                try {
                    Uri uri = Uri.parse(uriStrBuilder.toString());
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent2);
                } catch(NullPointerException e) {
                    // A NullPointerException while building or starting the address URI falls back
                    // to the same typed-address prompt.
                    getPromptAddressDialog().show();
                }
                
            } else { // no coordinates or address
                getPromptAddressDialog().show();
            }
            
            handled = true;
           
            break;
            
        case R.id.menu_download:
            
            // Remote attachments of this location for the current worker are read first, then
            // downloaded on a separate thread, so the menu returns at once.
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            List<Attachment> remoteAttachments =
                    MdoDatabaseQueryHelper.readLocationRemoteAttachments(
                            auth_m.getWorkerId(), location_m.arenaId_m, db);
            dbHelper.close();
            
            new AttachmentDownloaderThread(auth_m.getAuthKey(),
                    auth_m.getBackendUrl(),
                    getApplicationContext(),
                    remoteAttachments,
                    null).start();
            
            handled = true;
            
            break;
        case R.id.menu_site_details:    
            openSiteDetails();
            
            handled = true;
            
            break;
        case R.id.menu_create_ticket:
            
            // The ticket creator reads the arena id under the key "arenaId", not "arena_id".
            Intent ticketIntent = new Intent(this, TicketCreatorActivity.class);
            ticketIntent.putExtra("arenaId", location_m.arenaId_m);
            startActivity(ticketIntent);
            
            handled = true;
            
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        
        return handled;
    }

    
    /**
     * Returns the ancestors of the item named by the "parent_item_id" extra, root first, without
     * that item itself. If C's parent is B, B's parent is A and A's parent is 0, the result for C
     * is [A, B]. The list is empty when the extra is absent or not above 0 (the site level 0, the
     * tickets view -1, the site's details item, none of which has ancestors).
     */
    private List<Item> getParentItems() {
        List<Item> items = new ArrayList<Item>();
        
        // Default -1, unlike the 0 used by onCreate, so a missing extra also counts as no
        // ancestors.
        long myParentItemId = getIntent().getLongExtra("parent_item_id", -1);
        
        if(myParentItemId > 0) {
            // Open DB
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            
            // Read the current item
            Item myItem = MdoDatabaseQueryHelper.readItem(myParentItemId, auth_m.getWorkerId(), db);
            
            long parentItemId = myItem.parentItemId_m;
            
            // Read and add defined hierarchy of parent items
            while(parentItemId > 0) {
                Item parent = MdoDatabaseQueryHelper.readItem(parentItemId, auth_m.getWorkerId(), db);
                
                if(parent != null) {
                    items.add(0, parent);
                    
                    parentItemId = parent.parentItemId_m;
                } else {
                    // A missing row ends the walk, so the result then holds only the ancestors
                    // below the missing one.
                    parentItemId = -1;
                }
            }
            
            dbHelper.close();
        }
        
        return items;
    }
    
    /**
     * Each call builds a new dialog with a text field. OK appends the typed text unchanged as the
     * navigation query, and Cancel just closes the dialog.
     */
    private Dialog getPromptAddressDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getString(R.string.prompt_address_title));
        alert.setMessage(getString(R.string.prompt_address_message));

        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              String value = input.getText().toString();
              startActivity(new Intent(Intent.ACTION_VIEW, 
                      Uri.parse("google.navigation:q=" + value)));
          }
        });

        alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });

        return alert.create();
    }
    
    /**
     * Back is always consumed here and routed to exitCheck; every other key keeps its default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        boolean handled = false;
        
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            exitCheck();
            
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    
    /**
     * Only the first coordinate in the picker's "latlong" list is used; it is sent to the server
     * by UpdateLocationCoordinatesTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(requestCode == REQUEST_CODE_PICK_LOCATION && resultCode == RESULT_OK) {
            List<LatLng> locations = data.getParcelableArrayListExtra("latlong");
            LatLng latLng = locations.get(0);

            // Send task to the server
            new UpdateLocationCoordinatesTask(getApplicationContext(), 
                    auth_m.getAuthKey(), 
                    auth_m.getBackendUrl(),
                    location_m.arenaId_m, 
                    latLng.latitude, 
                    latLng.longitude).execute();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // The stored long holds the arena id of the location the worker has entered, with -1
        // meaning none.
        long enteredLocation = getSharedPreferences("prefs", MODE_PRIVATE).
                getLong("adfflkvn", -1);
        
        MenuItem checkInAction = menu.findItem(R.id.menu_enter_location);
        
        // Three cases: with none entered, check-in is offered; if preference 12 matches this arena
        // 12, check-out is offered; if it names another arena, the item is disabled.
        if(enteredLocation == -1) {
            checkInAction.setIcon(R.drawable.ic_action_enter_location);
            checkInAction.setTitle(R.string.enter_location);
            checkInAction.setEnabled(true);
        } else if(enteredLocation == location_m.arenaId_m) {
            checkInAction.setIcon(R.drawable.ic_action_exit_location);
            checkInAction.setTitle(R.string.exit_location);
            checkInAction.setEnabled(true);
        } else {
            checkInAction.setEnabled(false);
        }
        
        MenuItem details = menu.findItem(R.id.menu_site_details);
        
        // Hide site details menuitem from dna workers
        if(auth_m.getCompanyName().trim().equalsIgnoreCase("dna")) {
            details.setVisible(false);
        }
        
        MenuItem bookmark = menu.findItem(R.id.menu_bookmark_view);
        MenuItem unbookmark = menu.findItem(R.id.menu_unbookmark_view);
        
        // Exactly one of bookmark or unbookmark is visible, and the database is queried each time
        // the menu is prepared.
        if(isBookmarked()) {
            unbookmark.setVisible(true);
            bookmark.setVisible(false);
        } else {
            unbookmark.setVisible(false);
            bookmark.setVisible(true);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Builds the list in this order: dashboard, location list or grid, the current location (only
     * inside an item), ancestor items root first, then the user's stored bookmarks.
     */
    private List<Bookmark> createBookmarkMenuList() {
        List<Bookmark> list = new ArrayList<Bookmark>();
        
        String[] rootItems = getResources().getStringArray(R.array.navi_root_items);
        
        // Add dashboard as root item        
        Bookmark dashItem = new Bookmark();
        // The first two entries of navi_root_items supply the names of the two root rows.
        dashItem.setName(rootItems[0]);
        dashItem.setIntent(new Intent(this, 
                DashboardActivity.class));
        dashItem.type_m = Bookmark.TYPE_ROOT;
        list.add(dashItem);
        
        // Add locations as root item
        Bookmark locListItem = new Bookmark();
        locListItem.setName(rootItems[1]);
        locListItem.setIntent(new Intent(this, 
                DashboardActivity.class));
        locListItem.type_m = Bookmark.TYPE_ROOT;
        Intent locListIntent;
        if(Utils.isTablet(getApplicationContext())) {
            locListIntent = new Intent(getApplicationContext(), 
                    LocationGridActivity.class);
        } else {
            locListIntent = new Intent(getApplicationContext(), 
                    LocationListActivity.class);
        }
        // This replaces the dashboard intent set just above, so the row opens the grid on tablets
        // or the list on phones.
        locListItem.setIntent(locListIntent);
        list.add(locListItem);
        
        // Add current location
        if(parentItemId_m != 0) {
            Bookmark locItem = new Bookmark();
            locItem.setName(location_m.getSiteName());
            Intent locIntent = new Intent(this, 
                    LocationDetailsActivity.class);
            locIntent.putExtra("arena_id", location_m.arenaId_m);
            locItem.setIntent(locIntent);
            locItem.type_m = Bookmark.TYPE_ITEM;
            list.add(locItem);
        }
        
        List<Item> parentItems = getParentItems();
        
        // Add current hierarchy of parent items
        for(Item pi : parentItems) {
                Bookmark tempItem = new Bookmark();
                tempItem.setName(pi.getName());
                Intent tempIntent = new Intent(getApplicationContext(), 
                        LocationDetailsActivity.class);
                // Each ancestor row reopens this screen with that ancestor as the parent item, in
                // the same arena and package.
                tempIntent.putExtra("parent_item_id", pi.getItemId());
                tempIntent.putExtra("arena_id", location_m.arenaId_m);
                tempIntent.putExtra("package_id", packageId_m);
                tempItem.setIntent(tempIntent);
                tempItem.type_m = Bookmark.TYPE_ITEM;
                list.add(tempItem);
        }
        
        
        MdoDatabaseHelper dbHelper = 
                MdoDatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        List<Bookmark> bookmarks = MdoDatabaseQueryHelper.readUserBookmarks(
                auth_m.getWorkerId(), db);
        
        dbHelper.close();
        
        // Stored bookmarks come last, after the navigation rows.
        list.addAll(bookmarks);
        
        return list;
    }
    
    /**
     * Posts new coordinates to the server and, only if the post returns without an exception,
     * writes them into location_m and replaces the local row. Failures are only printed, so the
     * stored location stays as it was.
     */
    private class UpdateLocationCoordinatesTask 
        extends AsyncTask<Void, Void, Void> {

        ServerQueryHelper sqh_m;
        
        Context appContext_m;
        
        String authKey_m;
        String backendUrl_m;
        long locationId_m;
        double latitude_m;
        double longitude_m;
        
        public UpdateLocationCoordinatesTask(Context appContext,
                String authKey,
                String backendUrl,
                long locationId,
                double latitude,
                double longitude) {
            
            appContext_m = appContext;
            authKey_m = authKey;
            backendUrl_m = backendUrl;
            locationId_m = locationId;
            latitude_m = latitude;
            longitude_m = longitude;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // The helper is created on the main thread before doInBackground uses it.
            sqh_m = new ServerQueryHelper(appContext_m);
        }
        
        @Override
        protected Void doInBackground(Void... arg0) {
            MdoDatabaseHelper dbHelper = null;
            
            try {
                sqh_m.updateLocationCoordinatesPost(authKey_m, 
                        backendUrl_m,
                        locationId_m,
                        latitude_m,
                        longitude_m);
                
                // Update local database
                location_m.latitude_m = latitude_m;
                location_m.longitude_m = longitude_m;
                
                dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                
                MdoDatabaseQueryHelper.writeLocation(location_m, 
                        auth_m.getWorkerId(), db,
                        SQLiteDatabase.CONFLICT_REPLACE);
                
            } catch (ServerQueryHelper.AuthenticationFailedException e) {
                e.printStackTrace();
            } catch (ServerQueryHelper.NoNetworkConnectionException e) {
                e.printStackTrace();
            } catch (ServerQueryHelper.ServerErrorException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                
                // Null when the post failed before the database was opened, so there is nothing to
                // close.
                if(dbHelper != null)
                    dbHelper.close();
                
            }
            
            return null;
        }
       
    }
    
    /**
     * Loads the ancestors off the main thread, then onPostExecute builds the list-mode action bar
     * spinner from location_m and items_m. items_m must be filled before the adapter is created.
     */
    private class InitActionBarSpinnerTask extends AsyncTask<Void, Void, 
    	Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			items_m = getParentItems();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void dummy) {
			ActionBar actBar = getActionBar();
			
	        // List navigation is set up only when an action bar exists and the API level is Ice
	        // Cream Sandwich or later.
	        if(actBar != null &&
	                Build.VERSION.SDK_INT >= 
	                Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	            
	            final NaviSpinnerAdapter adapter = 
	                    new NaviSpinnerAdapter(
	                            actBar.getThemedContext(),
	                            location_m,
	                            items_m);
	            getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	            
	            ActionBar.OnNavigationListener navigationListener = 
	                    new ActionBar.OnNavigationListener() {
	                
	                @Override
	                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
	                    if(phantomClick)
	                        phantomClick = false;
	                    else {
	                        Intent activityIntent;
	                        // Position 0 is the dashboard and 1 is the location list or grid;
	                        // later positions are ancestors offset by the adapter's root entries.
	                        // With three root entries, position 4 maps to items_m[1].
	                        if(itemPosition == 0) { // Dashboard
	                            activityIntent = new Intent(
	                                    getApplicationContext(), DashboardActivity.class);
	                        } else if(itemPosition == 1) { // Location list/grid
	                            if(Utils.isTablet(getApplicationContext())) {
	                                activityIntent = new Intent(getApplicationContext(), LocationGridActivity.class);
	                            } else {
	                                activityIntent = new Intent(getApplicationContext(), LocationListActivity.class);
	                            }
	                        } else if(items_m.size() > 0) { // Parent item hierarchy
	                            int selection = itemPosition - adapter.rootItems_m.length;
	                            
	                            // Positions past the last ancestor return without navigating.
	                            if(selection > items_m.size()-1) {
	                                return false;
	                            }
	                            Item i = items_m.get(selection);
	                            
	                            activityIntent = new Intent(
	                                    getApplicationContext(), LocationDetailsActivity.class);
	                            activityIntent.putExtra("parent_item_id", i.parentItemId_m);
	                            activityIntent.putExtra("arena_id", location_m.arenaId_m);
	                        } else {
	                            return false;
	                        }
	                        
	                        // CLEAR_TOP brings an existing instance of the target forward and
	                        // removes the screens above it.
	                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                        startActivity(activityIntent);
	                    }
	                    
	                    // The listener reports false on every path.
	                    return false;
	                }
	            };
	            
	            getActionBar().setListNavigationCallbacks(adapter, 
	                    navigationListener);
	            
	            // Selects the entry after the last ancestor. For example, three root entries and
	            // two ancestors give position 5.
	            getActionBar().setSelectedNavigationItem(
	                    items_m.size() + adapter.rootItems_m.length);
	            
	            invalidateOptionsMenu();
	        }
		}
    }
    
    /**
     * Maps "result" codes from the enter-location task to toasts. Success codes also update
     * isCheckedIn_m, offline and timeout share one message, and unknown codes show a generic
     * error. The menu is refreshed every time so onPrepareOptionsMenu re-reads the stored
     * preference.
     */
    final Handler checkInTaskCallbackHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            
            int result = msg.getData().getInt("result");
            
            switch(result) {
                case AuthenticationManager.EnterLocationTask.LOGIN_OK:
                    isCheckedIn_m = true;
                    Toast.makeText(activity_m, 
                            getString(R.string.checkin_successful), Toast.LENGTH_LONG).show();
                    break;
                    
                case AuthenticationManager.EnterLocationTask.LOGOUT_OK:
                    isCheckedIn_m = false;
                    Toast.makeText(activity_m, 
                            getString(R.string.checkout_successful), Toast.LENGTH_LONG).show();
                    break;
                    
                case AuthenticationManager.EnterLocationTask.ERROR_OFFLINE:
                    Toast.makeText(activity_m, 
                            getString(R.string.checkin_failed_no_connectivity), Toast.LENGTH_LONG).show();
                    break;
                    
                case AuthenticationManager.EnterLocationTask.ERROR_TIMEOUT:
                    Toast.makeText(activity_m, 
                            getString(R.string.checkin_failed_no_connectivity), Toast.LENGTH_LONG).show();
                    break;
                    
                case AuthenticationManager.EnterLocationTask.ERROR_AUTH_FAILED:
                    Toast.makeText(activity_m, 
                            getString(R.string.checkin_failed_auth_failure), Toast.LENGTH_LONG).show();
                    break;
                    
                case AuthenticationManager.EnterLocationTask.ERROR_ALREADY_LOGGED_IN:
                    Toast.makeText(activity_m, 
                            getString(R.string.checkin_failed_already_checked_in), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(activity_m, "Error", Toast.LENGTH_LONG).show();
            }
            
            invalidateOptionsMenu();
        }
    };

    @Override
    public void bookmark() {
        // The same toBookmark key is used by unBookmark and isBookmarked, so all three refer to
        // one row per view.
        Bookmark bm = toBookmark();
        
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        MdoDatabaseQueryHelper.writeBookmark(bm, auth_m.getWorkerId(), db);
        dbHelper.close();
        
        // The refresh swaps bookmark for unbookmark in the menu.
        invalidateOptionsMenu();
    }

    @Override
    public void unBookmark() {
        Bookmark bm = toBookmark();
        
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        MdoDatabaseQueryHelper.unBookmark(bm, auth_m.getWorkerId(), db);
        dbHelper.close();
        
        invalidateOptionsMenu();
    }

    @Override
    public boolean isBookmarked() {
        Bookmark bm = toBookmark();
        
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Runs on every menu preparation, reading the database synchronously.
        boolean isBookmarked = MdoDatabaseQueryHelper.isBookmarked(bm, auth_m.getWorkerId(), db);
        dbHelper.close();
        
        return isBookmarked;
    }

    @Override
    public Intent toIntent() {
        // The launching intent, with all its extras, is stored in the bookmark so that opening it
        // reopens this exact view.
        return getIntent();
    }

    @Override
    public Bookmark toBookmark() {
        Bookmark bm = new Bookmark();
        bm.type_m = Bookmark.TYPE_BOOKMARK;
        
        if(isTickets_m) {
            bm.setName(location_m.getSiteName() + ": tickets");
            bm.ownerType_m = Bookmark.OWNER_TYPE_LOCATION_TICKETS;
            bm.owner_m = location_m.arenaId_m;
        } else if(parentItemId_m == 0) {
            bm.ownerType_m = Bookmark.OWNER_TYPE_LOCATION;
            bm.setName(location_m.getSiteName());
            bm.owner_m = location_m.arenaId_m;
        } else {
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Item parentItem = MdoDatabaseQueryHelper.readItem(parentItemId_m, 
                    auth_m.getWorkerId(), db);
            dbHelper.close();
            bm.setName(parentItem.getName());
            bm.ownerType_m = Bookmark.OWNER_TYPE_ITEM;
            bm.owner_m = parentItemId_m;
        }
        
        bm.arenaId_m = location_m.arenaId_m;
        bm.setIntent(toIntent());
        return bm;
    }
    
    /**
     * Looks up the site's details item locally; when it is absent, the download task fetches it
     * and downloadHandler_m opens it; otherwise it opens right away.
     */
    private void openSiteDetails() {
        MdoDatabaseHelper dbHelper = 
                MdoDatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        Item dummy = MdoDatabaseQueryHelper.readDetailsItem(auth_m.getWorkerId(), 
                location_m.arenaId_m, db);
        
        dbHelper.close();
        
        if(dummy == null) { // Download details if not present and start loc det activity afterwards
            new DownloadSiteDetailsTask(getApplicationContext(), 
                    auth_m.getAuthKey(), 
                    auth_m.getBackendUrl(), 
                    location_m.arenaId_m, 
                    auth_m.getWorkerId(), 
                    downloadHandler_m).execute();
            
        } else { // Details present so just start loc det activity
            
            Intent viewDetailsIntent = new Intent(activity_m, LocationDetailsActivity.class);
            viewDetailsIntent.putExtra("arena_id", location_m.arenaId_m);
            // The details item becomes the parent, so the new screen lists its contents.
            viewDetailsIntent.putExtra("parent_item_id", dummy.getItemId());
            activity_m.startActivity(viewDetailsIntent);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three values are read back at the start of onCreate; the parent item is not saved
        // because onCreate always takes it from the intent.
        super.onSaveInstanceState(outState);
        
        outState.putLong("arena_id", location_m.arenaId_m);
        outState.putLong("package_id", packageId_m);
        outState.putBoolean("isTickets", isTickets_m);
    }
}
