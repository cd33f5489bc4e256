/*
 * Shows one item for editing: an info fragment at the top, then one fragment per task of the item,
 * built from the database in order-number order. The action bar offers up-navigation to the
 * location details, a breadcrumb-style bookmark dialog, a bookmark toggle and start/stop of audio
 * recording. item_m and auth_m come from the superclass; onCreate fills tasks_m and infoFrag_m,
 * which updateOrderNumbers, updateUI and the recording toggle rely on afterwards. Bookmark state
 * is read from and written to the database for the current worker.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Bookmark;
import eu.valtavik.mdo.data.BookmarkListAdapter;
import eu.valtavik.mdo.data.Bookmarkable;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.TaskComparator;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.service.AudioCaptureService;
import eu.valtavik.mdo.ui.fragment.AnalyzerTaskFragment;
import eu.valtavik.mdo.ui.fragment.AttachmentTaskFragment;
import eu.valtavik.mdo.ui.fragment.BooleanTaskFragment;
import eu.valtavik.mdo.ui.fragment.DateTaskFragment;
import eu.valtavik.mdo.ui.fragment.EditItemInfoFragment;
import eu.valtavik.mdo.ui.fragment.InputTaskFragment;
import eu.valtavik.mdo.ui.fragment.LocationTaskFragment;
import eu.valtavik.mdo.ui.fragment.PictureTaskFragment;
import eu.valtavik.mdo.ui.fragment.QrCodeTaskFragment;
import eu.valtavik.mdo.ui.fragment.SelectionFragment;
import eu.valtavik.mdo.ui.fragment.SignatureTaskFragment;
import eu.valtavik.mdo.ui.fragment.VideoTaskFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All task on item are editable
 * 
 *
 */
public class EditItemActivity extends TextEditorActivity implements Bookmarkable{

    /**
     * Taken from saved state or the launch intent, and -1 when neither has it. It is forwarded to
     * the parent screens so they keep the same package.
     */
    private long packageId_m;

    /**
     * Kept sorted by TaskComparator after onCreate; updateOrderNumbers relies on that order.
     */
    List<Task> tasks_m;

    FragmentManager fragMan_m;

    EditItemInfoFragment infoFrag_m;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.item_actions, menu);
	checkSyncIconState(menu);
	return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
	boolean result;
	// The menu can be null here, in which case the recording title is left alone and the
	// superclass handles the call.
	if (menu == null) {
	    result = super.onMenuOpened(featureId, menu);
	} else {
	    if (isRecorderRunning()) {
		menu.findItem(R.id.action_record_audio).setTitle(
			R.string.stop_recording);
	    } else {
		menu.findItem(R.id.action_record_audio).setTitle(
			R.string.start_recording);
	    }
	    result = super.onMenuOpened(featureId, menu);
	}
	return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean returnvalue = true;
	switch (item.getItemId()) {
//	Back navigation from taskeditactivity/itemeditactivity
	    case android.R.id.home:
		Intent parentActivityIntent = new Intent(this,LocationDetailsActivity.class);

//	Handle resetting item id's for intent; tasks don't have item id parents per se
//	Also task list has parent item id but it's not a parent item
		if (item_m.type_m == Item.Type.ROOT_TASKS) {
		    parentActivityIntent.putExtra("parent_item_id", item_m.getItemId());
		} else {
		    parentActivityIntent.putExtra("parent_item_id", item_m.parentItemId_m);
		}
		parentActivityIntent.putExtra("package_id", packageId_m);
		parentActivityIntent.putExtra("arena_id", item_m.arenaId_m);
		// The new intent has no flags yet, so adding the value sets the new-task bit.
		parentActivityIntent.setFlags(parentActivityIntent.getFlags()
			+ Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(parentActivityIntent);
		break;
	    case R.id.menu_bookmarks:
		final List<Bookmark> bookmarks = createBookmarkMenuList();
		BookmarkListAdapter adapter = new BookmarkListAdapter(
			getApplicationContext(), bookmarks);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setAdapter(adapter,
			new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				// which is the clicked position, so it indexes the same list the adapter displays.
				startActivity(bookmarks.get(which).getIntent());
			    }
			});
		AlertDialog dialog = builder.create();
		dialog.getListView().setDivider(null);
		dialog.show();
		break;
	    case R.id.menu_bookmark_view:
			bookmark();
		break;
	    case R.id.menu_unbookmark_view:
			unBookmark();
		break;
	    case R.id.action_record_audio:
		Intent recIntent = new Intent(this,
			AudioCaptureService.class).putExtra("item_id",
			item_m.getItemId());
		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the icon switches between
		// record and stop. After stopping, the info fragment is refreshed so it re-reads its data.
		if (isRecorderRunning()) {
		    stopService(recIntent);
		    invalidateOptionsMenu();
		    infoFrag_m.refresh();
		} else {
		    startService(recIntent);
		    invalidateOptionsMenu();
		}
		break;
	    default:
		returnvalue = super.onOptionsItemSelected(item);
	}
	return returnvalue;
    }

    /**
     * Checks the visibility of the bookmark related menu items upon user
     * pressing menu icon
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem recAction = menu.findItem(R.id.action_record_audio);
	// The icon and bookmark visibility are recomputed each time the menu is prepared, so they
	// follow the service state and the database rather than stored flags.
	if (isRecorderRunning()) {
	    recAction.setIcon(R.drawable.ic_action_stop_recording);
	} else {
	    recAction.setIcon(R.drawable.ic_action_record_audio);
	}

	MenuItem bookmark = menu.findItem(R.id.menu_bookmark_view);
	MenuItem unbookmark = menu.findItem(R.id.menu_unbookmark_view);
	if (isBookmarked()) {
	    unbookmark.setVisible(true);
	    bookmark.setVisible(false);
	} else {
	    unbookmark.setVisible(false);
	    bookmark.setVisible(true);
	}

	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the activity when the back key is pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	boolean returnvalue = false;
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    this.finish();
	    returnvalue = true;
	} else {
	    returnvalue = super.onKeyDown(keyCode, event);
	}
	return returnvalue;
    }

    @Override
    public void updateUI() {
	// The info fragment is refreshed before the superclass update, so infoFrag_m must already have
	// been created in onCreate.
	infoFrag_m.refresh();
	super.updateUI();
    }

    /**
     * Renumbers the tasks that follow the copied task and queues the changes
     * for synchronization.
     */
    public void updateOrderNumbers(long copiedTaskId) {
	// i and nextOrderNum are shared by both loops: the first leaves i just past the copied task.
	// Example: order numbers 0,1,2,3 with the copied task at index 1 (order 1) give nextOrderNum 3
	// and i 2, so indexes 2 and 3 become 3 and 4, leaving order 2 free. If the id is not found, i
	// ends at the list size and nothing is renumbered.
	int i = 0;
	int nextOrderNum = 0;
	// Count order number where we left off
	for (; i < tasks_m.size(); i++) {
	    Task temp = tasks_m.get(i);
	    if (temp.taskId_m == copiedTaskId) {
		nextOrderNum = temp.orderNum_m + 2;
		i++;
		break;
	    }
	}
	MdoDatabaseHelper dbHelper = MdoDatabaseHelper
		.getInstance(getApplicationContext());
	SQLiteDatabase db = dbHelper.getWritableDatabase();
	db.beginTransaction();

	for (; i < tasks_m.size(); i++) {
	    Task temp = tasks_m.get(i);
	    temp.orderNum_m = nextOrderNum;
	    nextOrderNum++;
	    // Modify database
	    MdoDatabaseQueryHelper.writeTask(temp, db, SQLiteDatabase.CONFLICT_REPLACE);
	    MdoDatabaseQueryHelper.writeToSyncQueue(auth_m.getWorkerId(),
		    temp.taskId_m, 0L, SyncQueueItem.OPERATION_ORDER_NUM_CHANGE,
		    null, false, db);
	}
	db.setTransactionSuccessful();
	db.endTransaction();
	dbHelper.close();
    }

    @Override
    public void bookmark() {
	Bookmark bm = toBookmark();
	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	MdoDatabaseQueryHelper
		.writeBookmark(bm, auth_m.getWorkerId(), db);
	dbHelper.close();
	// Refresh the action bar to show the new bookmark state
	invalidateOptionsMenu();
    }

    @Override
    public void unBookmark() {
	Bookmark bm = toBookmark();
	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	MdoDatabaseQueryHelper
		.unBookmark(bm, auth_m.getWorkerId(), db);
	dbHelper.close();
	// Refresh the action bar to show the new bookmark state
	invalidateOptionsMenu();
    }

    @Override
    public boolean isBookmarked() {
	Bookmark bm = toBookmark();
	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	// Create a new AuthenticationManager instance if it is missing
	if (auth_m == null) { 
		auth_m = new AuthenticationManager(this);
	}
	boolean isBookmarked = MdoDatabaseQueryHelper.
			isBookmarked(bm, auth_m.getWorkerId(), db);
	dbHelper.close();
	return isBookmarked;
    }

    @Override
    public Intent toIntent() {
	// Returns the launching intent, so a saved bookmark reopens this screen with the same item and
	// package extras.
	return getIntent();
    }

    @Override
    public Bookmark toBookmark() {
	Bookmark bm = new Bookmark();
	bm.type_m = Bookmark.TYPE_BOOKMARK;
	bm.setName(item_m.getName());
	bm.ownerType_m = Bookmark.OWNER_TYPE_ITEM;
	bm.owner_m = item_m.getItemId();
	bm.arenaId_m = item_m.arenaId_m;
	bm.setIntent(toIntent());
	return bm;
    }

    /**
     * Saves the package id so it can be restored when the activity is
     * recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Stored under the same key as the intent extra, so onCreate reads it back the same way after
	// recreation.
	outState.putLong("package_id", packageId_m);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	if (savedInstanceState != null) {
	    packageId_m = savedInstanceState.getLong("package_id");
	} else {
	    packageId_m = this.getIntent().getLongExtra("package_id", -1);
	}

	setContentView(R.layout.edit_item_activity);

	// Create new ItemInfoFragment and give touch focus away
	fragMan_m = getFragmentManager();

	// Add fragment related to item
	infoFrag_m = EditItemInfoFragment.newInstance(item_m.getItemId());
	LinearLayout mainContainer = (LinearLayout) findViewById(R.id.edit_item_main_container);

	FrameLayout infoLayout = new FrameLayout(this);
	// Task containers use ids 1 to the task count, so this fixed id stays distinct only while
	// there are fewer than 666 tasks.
	infoLayout.setId(666);
	fragMan_m.beginTransaction().replace(666, infoFrag_m).commit();
	// commit() runs later, so the container only has to be in the layout before the transaction
	// executes, not before commit is called.
	mainContainer.addView(infoLayout);
	infoLayout.setFocusableInTouchMode(true);
	infoLayout.requestFocus();
	MdoDatabaseHelper dbHelper = MdoDatabaseHelper
		.getInstance(getApplicationContext());
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	// Read tasks from database
	tasks_m = MdoDatabaseQueryHelper.readItemTasks(
		item_m.getItemId(), db, false);

	// An item that has child items is treated as a root task item
	List<Item> childItems = MdoDatabaseQueryHelper.readChildItems(item_m.getItemId(),item_m.arenaId_m, auth_m.getWorkerId(), db);

	// Having any child item marks this item as a root-task item, which changes the up-navigation
	// target.
	if (childItems.size() > 0) {
	    item_m.type_m = Item.Type.ROOT_TASKS;
	}

	dbHelper.close();
	// sort tasks by order number
	Collections.sort(tasks_m, new TaskComparator());

	// For every task create new fragment and add them under the infofragment
	for (int i = 0; i < tasks_m.size(); i++) {
	    Task t = tasks_m.get(i);

	    // Store this fragment to container
	    FrameLayout layout = new FrameLayout(this);
	    // use running index +1 so that task container ids start from 1
	    layout.setId(i + 1);
	    
	    Fragment frag = null;

	    // Create new task view based on type
		switch (t.getType()) {
//		Normaali kuva    JPG
			case PICTURE:
				frag = PictureTaskFragment.newInstance(t.taskId_m);
				break;
//		valintatehtävä
			case SELECT:
				frag = SelectionFragment.newInstance(t.taskId_m);
				break;
//		Tekstitehtävä
			case INPUT:
				frag = InputTaskFragment.newInstance(t.taskId_m);
				break;
//		ANALYSER
			case MEASUREMENT:
				frag = AnalyzerTaskFragment.newInstance(t.taskId_m);
				break;
//		QR-koodi
			case QR_CODE:
			frag = QrCodeTaskFragment.newInstance(t.taskId_m);
				break;

//		Päiväysmerkintä
			case DATE:
			frag = DateTaskFragment.newInstance(t.taskId_m);
				break;
//		Kartta sijainti
			case LOCATION:
			frag = LocationTaskFragment.newInstance(t.taskId_m);
				break;
//		VIDEO
			case VIDEO:
			frag =	VideoTaskFragment.newInstance(t.taskId_m);
				break;
//			AttachmentTaskFragment
			case ATTACHMENT:
				frag = AttachmentTaskFragment.newInstance(t.taskId_m);
				break;
//		BOOLEAN
			case BOOLEAN:
			frag = BooleanTaskFragment.newInstance(t.taskId_m);
				break;
//		SIGNATURE
			case SIGNATURE:
				frag = SignatureTaskFragment.newInstance(t.taskId_m);
				break;
			// Task types with no matching fragment get no container, which leaves a gap in the id
			// sequence.
			default:
				break;
		}
		if(frag != null){
			fragMan_m.beginTransaction()
					.replace(i + 1, frag)
							.commit();

			mainContainer.addView(layout);
		}
	}
	((ScrollView) findViewById(R.id.editItemScrollView)).fullScroll(View.FOCUS_UP);
    }

	/**
     * Determines whether the audio recording service is running
     * 
     * @return Returns true if service is running, false otherwise
     */
    private boolean isRecorderRunning() {
	ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	for (ActivityManager.RunningServiceInfo service : manager
		.getRunningServices(Integer.MAX_VALUE)) {
	    // The recorder counts as running when any running service's class name equals that of
	    // AudioCaptureService.
	    if (AudioCaptureService.class.getName().equals(
		    service.service.getClassName())) {
		return true;
	    }
	}
	return false;
    }

    private List<Bookmark> createBookmarkMenuList() {
	List<Bookmark> list = new ArrayList<>();
	// The resource array needs at least two entries: index 0 names the dashboard and index 1 the
	// location list.
	String[] rootItems = getResources().getStringArray(
		R.array.navi_root_items);
	Bookmark dashItem = new Bookmark();
	dashItem.setName(rootItems[0]);
	dashItem.setIntent(new Intent(this, DashboardActivity.class));
	dashItem.type_m = Bookmark.TYPE_ROOT;
	list.add(dashItem);
	Bookmark locListItem = new Bookmark();
	locListItem.setName(rootItems[1]);
	// This intent is replaced below by the tablet grid or phone list intent.
	locListItem.setIntent(new Intent(this, DashboardActivity.class));
	locListItem.type_m = Bookmark.TYPE_ROOT;

	Intent locListIntent;
	if (Utils.isTablet(getApplicationContext())){
		locListIntent = new Intent(getApplicationContext(), LocationGridActivity.class);
	} else {
    	locListIntent = new Intent(getApplicationContext(), LocationListActivity.class);
	}

	locListItem.setIntent(locListIntent);
	list.add(locListItem);

	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
	SQLiteDatabase db = dbHelper.getWritableDatabase();
	Location location = MdoDatabaseQueryHelper.readLocation(item_m.arenaId_m, 
			auth_m.getWorkerId(), db);
	List<Bookmark> bookmarks = MdoDatabaseQueryHelper
	    .readUserBookmarks(auth_m.getWorkerId(), db);
	dbHelper.close();

	Bookmark locItem = new Bookmark();
	locItem.setName(location.getSiteName());
	Intent locIntent = new Intent(this, LocationDetailsActivity.class);
	locIntent.putExtra("arena_id", location.arenaId_m);
	locItem.setIntent(locIntent);
	locItem.type_m = Bookmark.TYPE_ITEM;
	list.add(locItem);

	// Ancestors come from the top level down, so the dialog reads as a path: dashboard, location
	// list, location, parent items, then the user's saved bookmarks.
	for (Item pi : getParentItems()) {
	    Bookmark tempItem = new Bookmark();
	    tempItem.setName(pi.getName());
	    Intent tempIntent = new Intent(getApplicationContext(),
		    LocationDetailsActivity.class);
	    tempIntent.putExtra("parent_item_id", pi.getItemId());
	    tempIntent.putExtra("arena_id", location.arenaId_m);
	    tempIntent.putExtra("package_id", packageId_m);
	    tempItem.setIntent(tempIntent);
	    tempItem.type_m = Bookmark.TYPE_ITEM;
	    list.add(tempItem);
	}
	list.addAll(bookmarks);
	return list;
    }

    private List<Item> getParentItems() {
	List<Item> items = new ArrayList<>();
	MdoDatabaseHelper dbHelper = MdoDatabaseHelper
		.getInstance(getApplicationContext());
	SQLiteDatabase db = dbHelper.getReadableDatabase();
	long parentItemId = item_m.parentItemId_m;
	// Walks up through parentItemId until it reaches 0 or an item that cannot be read. Inserting
	// at index 0 puts the top ancestor first: for parent 7 whose parent is 3 (parent 0), the
	// result is [3, 7].
	while (parentItemId != 0) {
	    Item parent = MdoDatabaseQueryHelper
		    .readItem(parentItemId, auth_m.getWorkerId(), db);
	    if (parent != null) {
		items.add(0, parent);
		parentItemId = parent.parentItemId_m;
	    } else {
		parentItemId = 0;
	    }
	}
	dbHelper.close();
	return items;
    }
}
