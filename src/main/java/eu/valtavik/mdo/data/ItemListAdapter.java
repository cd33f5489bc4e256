/*
 * Backs a ListView of Item rows with two layouts: one for quote entries and one shared by every
 * other item type. Each row gets a status icon, progress bars, and click, long-press and dialog
 * actions. The constructor sizes per-row state and counter arrays to the list and starts
 * ReadDatabaseTask, which fills those arrays on a worker thread and publishes each finished index.
 * getView shows counts only for indexes up to the last published one. Clicks open other activities
 * depending on item type. Long presses open status or context dialogs whose handlers write the
 * item through MdoDatabaseQueryHelper, queue a sync entry and mostly recreate or restart the
 * parent activity so the list is rebuilt.
 */
package eu.valtavik.mdo.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.activity.EditItemActivity;
import eu.valtavik.mdo.ui.activity.LocationDetailsActivity;
import eu.valtavik.mdo.ui.activity.QuoteListActivity;
import eu.valtavik.mdo.ui.activity.TrActivity;
import eu.valtavik.mdo.ui.components.TextProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * List view adapter for items.
 */
public class ItemListAdapter extends ArrayAdapter<Item> {

    /**
     * Holds the row widgets looked up in getView. A new holder is built on each bind and stored as
     * the row view's tag.
     */
    static class ViewHolder {
        TextView itemName;
        TextView siteName;
        TextView itemDeadline;
        ImageView statusIcon;
        ImageView moreIcon;
        ProgressBar progressBar;
        TextProgressBar requiredProgressBar;
        TextProgressBar optProgressBar;
    }

    /*
    Variable list_m references the passed list.
    States are filled in by the database task
     */
    private ArrayList<Item> list_m;
    /**
     * One state per list index, all UNKNOWN at construction. ReadDatabaseTask copies each item's
     * state here before publishing that index. For non-package rows, getView uses it only to
     * decide whether the status icon and spinner are visible.
     */
    private Stateful.State[] states_m;

    /*
    Progress tracking
     */
    private int[][] counterData_m;
    /**
     * Per-index new-task count, taken from element 3 of the all-tasks status the background task
     * reads. Ticket rows leave their slot at 0.
     */
    private int[] newTasks_m;
    /**
     * Index of the last row the task published, or -1 before the first one. Rows at or below it
     * show real counts. It is volatile because the UI thread reads it while the task runs.
     */
    private volatile int dbTaskProgress_m = -1;

    /**
     * parent_m and context_m both hold the passed activity. parent_m builds dialogs and restarts
     * or recreates the screen. context_m supplies strings, resources and database helpers, and
     * starts activities.
     */
    private Activity parent_m;
    private Activity context_m;
    /**
     * Compared with -2 and with the clicked item's id in the row click handler to decide where a
     * click goes.
     */
    private long parentItemId_m;
    /**
     * Sent in intents as is, except for quote rows, which receive only its decimal digits after
     * the first three.
     */
    private long packageId_m;
    private long workerId_m;
    private long companyId_m;

    /**
     * Created for every adapter but executed only for a non-empty list. stop() on an unstarted
     * task just sets its flag.
     */
    private ReadDatabaseTask dbTask_m;
    /**
     * Creates an adapter for the passed list of items
     * @param parent Parent activity reference
     * @param parentItemId Parent item id
     * @param packageId Package id
     * @param textViewResourceId Item's layout
     * @param objects List of objects to convert to Views
     */
    public ItemListAdapter(Activity parent,
                           long parentItemId,
                           long packageId,
                           int textViewResourceId,
                           List<Item> objects) {
        // The base adapter gets the application context, while views, dialogs and activity starts
        // use the activity itself. The passed list must be an ArrayList, or the cast on the next
        // line throws ClassCastException.
        super(parent.getApplicationContext(), textViewResourceId, objects);
        list_m = (ArrayList<Item>)objects;
        context_m = parent;

        // Worker and company ids are read once here and reused by every query and sync entry
        // below, except the rename write, which reads them again.
        AuthenticationManager am = new AuthenticationManager(context_m);
        workerId_m = am.getWorkerId();
        companyId_m = am.getCompanyId();

        // Every per-row array below is sized from this count. The list must keep this length while
        // the adapter is used, or getView and the task would index past the arrays.
        int listSize = list_m.size();
        states_m = new Stateful.State[list_m.size()];
        for (int i=0; i < listSize; i++) {
            states_m[i] = Stateful.State.UNKNOWN;
        }
        for (Stateful.State state : states_m) {
            state = Stateful.State.UNKNOWN;
        }

        parent_m = parent;
        parentItemId_m = parentItemId;
        packageId_m = packageId;

        // Allocate memory for required and optional
        // total and finished counts
        counterData_m = new int[4][listSize];
        // Allocate memory for new tasks
        newTasks_m = new int[listSize];

        // Counting starts as soon as the adapter exists. With an empty list the task never runs
        // and dbTaskProgress_m stays -1, which is harmless since there are no rows to bind.
        dbTask_m = new ReadDatabaseTask();
        if (listSize > 0) {
            dbTask_m.execute();
        }
    }

    /**
     * Lets the owning screen end the background counting. The task finishes the item it is on,
     * leaves its loop and closes its helper.
     */
    public void cancelDBTask() {
        Log.d("MDO", "ListAdapter received cancel request");
        dbTask_m.stop(true);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, one per layout inflated in getView, so the list hands quote views only
        // to quote rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Quote rows are type 1 and all other item types share type 0, matching the layout choice
        // in getView.
        return list_m.get(position).type_m == Item.Type.QUOTES ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder on each call, so the findViewById lookups below run on every bind. The
        // holder is attached as the tag at the end.
        ViewHolder view = new ViewHolder();
        final Item item = list_m.get(position);

        LayoutInflater inflater = null;
        // The layout is chosen only when inflating. getItemViewType keeps quote rows apart, so a
        // recycled convertView already has this row's layout.
        if (convertView == null) {
            inflater = (LayoutInflater) context_m
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            /*
            Choose what layout are we going to use based on item's type
             */
            if (item.type_m == Item.Type.QUOTES) {
                convertView = inflater.inflate(R.layout.package_list_quote, parent,
                        false);
            } else {
                convertView = inflater.inflate(R.layout.package_list_item, parent,
                        false);
            }
        }

        if (item != null) {
            /*
            This is a common part - prepare Item
             */
            view.itemName = (TextView) convertView
                    .findViewById(R.id.itemNameLabel);
            view.siteName = (TextView) convertView
                    .findViewById(R.id.itemSiteNameLabel);
            view.itemDeadline = (TextView) convertView
                    .findViewById(R.id.itemDeadlineLabel);
            view.statusIcon = (ImageView) convertView
                    .findViewById(R.id.itemStatusIcon);
            view.moreIcon = (ImageView) convertView
                    .findViewById(R.id.itemIconMore);
            view.progressBar = (ProgressBar) convertView
                    .findViewById(R.id.itemIndeterminateProgressBar);
            view.requiredProgressBar = (TextProgressBar) convertView
                    .findViewById(R.id.requiredTasksBar);
            // Both bars get the loading text on every bind, so a recycled row does not show
            // another item's counts before the task reaches this position. Max and progress are
            // only set once counts exist.
            view.requiredProgressBar.setText(context_m.getString(R.string.loading));
            view.optProgressBar = (TextProgressBar) convertView
                    .findViewById(R.id.optionalTasksBar);
            view.optProgressBar.setText(context_m.getString(R.string.loading));

            /*
            Set visuals
             */
            view.itemName.setText(item.getName());

            /*
            Set progress bars
             */
            boolean haveDbReadTask = position <= dbTaskProgress_m;
            // Until the task publishes this position, the bars keep the loading text. Example:
            // after index 4 is published, rows 0 to 4 show counts and row 5 still reads loading.
            if (haveDbReadTask) {
                // Ticket rows use only rows 0 and 1 of counterData_m, which hold the ticket total
                // and completed count. With 3 of 8 tickets completed, the bar reads 3/8.
                if (item.type_m == Item.Type.TICKET) {
                    int total = counterData_m[0][position];
                    int fin = counterData_m[1][position];
                    view.requiredProgressBar.setMax(total);
                    view.requiredProgressBar.setProgress(fin);
                    view.requiredProgressBar.setText(fin + "/" + total);
                    // INVISIBLE rather than GONE keeps the optional bar's space, so ticket rows
                    // keep the same height as task rows.
                    view.optProgressBar.setVisibility(View.INVISIBLE);
                } else if (item.type_m == Item.Type.QUOTES) {
                    // Quote rows show no progress at all, including the indeterminate spinner.
                    view.requiredProgressBar.setVisibility(View.GONE);
                    view.optProgressBar.setVisibility(View.GONE);
                    view.progressBar.setVisibility(View.GONE);
                } else {
                    // Rows 0 to 3 of counterData_m hold mandatory total, mandatory finished,
                    // optional total and optional finished, in the order doInBackground writes
                    // them.
                    int mandTotal = counterData_m[0][position];
                    int mandFin = counterData_m[1][position];
                    int optTotal = counterData_m[2][position];
                    int optFin = counterData_m[3][position];

                    /* Mandatory/required tasks */
                    view.requiredProgressBar.setMax(mandTotal);
                    view.requiredProgressBar.setProgress(mandFin);
                    view.requiredProgressBar.setText(context_m.getString(R.string.mandatory)
                            + ": " + mandFin + "/" + mandTotal);
                    view.requiredProgressBar.setVisibility(View.VISIBLE);

                    /* Optional tasks */
                    view.optProgressBar.setMax(optTotal);
                    view.optProgressBar.setProgress(optFin);
                    view.optProgressBar.setText(context_m.getString(R.string.optional)
                            + ": " + optFin + "/" + optTotal);
                    // Ticket rows set this bar INVISIBLE and share this view type, so a recycled
                    // ticket view needs the bar made visible again here.
                    view.optProgressBar.setVisibility(View.VISIBLE);
                }
            }

            /*
            More... icon
             */
            if (item.getTasks().size() == 0) {
                // The more icon shows only for items whose task list is empty.
                view.moreIcon.setVisibility(View.VISIBLE);
            } else {
                view.moreIcon.setVisibility(View.INVISIBLE);
            }

            // Set click and long click listeners
            convertView.setOnClickListener(new View.OnClickListener() {
                // Stopping the task first keeps the counting loop from reading on while the next
                // screen opens. It exits after its current item.
                public void onClick(View v) {
                    // Stop any active DB reads
                    dbTask_m.stop(true);

                    // Ticket rows open location details with parent id -1, the item's arena id and
                    // the isTickets flag set.
                    if (item.type_m == Item.Type.TICKET) {
                        Intent intent = new Intent(context_m,
                                LocationDetailsActivity.class);
                        intent.putExtra("parent_item_id",
                                (long) -1);
                        intent.putExtra("arena_id",
                                item.arenaId_m);
                        intent.putExtra("isTickets", true);
                        intent.setFlags(
                                intent.getFlags()
                                        + Intent.FLAG_ACTIVITY_NEW_TASK
                        );
                        context_m.startActivity(intent);
                    } else if (item.type_m == Item.Type.QUOTES) {
                        Intent intent = new Intent(context_m,
                                QuoteListActivity.class);
                        // Drops the first three decimal digits of the package id. For 1004567 the
                        // string becomes 4567, and 4567 is sent as package_id. An id of three
                        // digits or fewer makes substring or parseLong throw.
                        String realPackageStr = Long.toString(packageId_m, 10)
                                .substring(3);
                        long realPackageId = Long.parseLong(realPackageStr);
                        intent.putExtra("package_id",
                                realPackageId);
                        intent.setFlags(
                                intent.getFlags()
                                        + Intent.FLAG_ACTIVITY_NEW_TASK
                        );
                        context_m.startActivity(intent);
                    } else {

                        // The child lookup and the new-flag write run synchronously on the UI
                        // thread before any navigation happens.
                        MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                                .getInstance(context_m);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();

                        // Check if this item has at least one child item
                        // for creating and edit activity
                        List<Item> childItems = MdoDatabaseQueryHelper
                                .readChildItems(item.getItemId(), item.arenaId_m,
                                        workerId_m, db);

                        // Mark item as not new
                        if (item.isNew_m) {
                            // Clearing the flag and writing the item back means a package's name
                            // is drawn in normal weight on the next bind instead of bold.
                            item.isNew_m = false;
                            MdoDatabaseQueryHelper.writeItem(item, workerId_m, db, SQLiteDatabase.CONFLICT_REPLACE,
                                    false);
                        }
                        // Closed before navigating. childItems has already been read, so the steps
                        // below need no database.
                        dbHelper.close();

                        // In the package list (-2) PackageListFragment.onListItemClick opens the package.
                        if (parentItemId_m == -2) {
                            ((ListView) parent).performItemClick(v, position, getItemId(position));
                            return;
                        }

                        // An item with no children, or the item whose children this screen already
                        // lists, opens an editor. Any other item with children opens location
                        // details for those children.
                        if (childItems.size() == 0
                                || (item.getItemId() == parentItemId_m)) {
                            // Show edit activity if item has no child items or
                            // if are inside some item (not in the top/default items tree)

                            Intent intent = null;
                            // TR items get their own activity; every other type here opens
                            // EditItemActivity with the same extras.
                            if (item.type_m != Item.Type.TR) {
                                // Standard activity
                                intent = new Intent(context_m, EditItemActivity.class);
                            } else {
                                // Tr type specific activity
                                intent = new Intent(context_m, TrActivity.class);
                            }
                            intent.putExtra("item_id", item.getItemId());
                            intent.putExtra("package_id", packageId_m);
                            intent.setFlags(
                                    intent.getFlags()
                                            + Intent.FLAG_ACTIVITY_NEW_TASK
                            );
                            context_m.startActivity(intent);
                        } else {
                            // Show location details activity
                            Intent intent = new Intent(context_m,
                                            LocationDetailsActivity.class);
                            // The clicked item becomes the parent whose children the next screen
                            // lists. A package also passes its own id as package_id; other items
                            // pass this adapter's package id.
                            intent.putExtra("parent_item_id",
                                    item.getItemId());
                            intent.putExtra("arena_id",
                                    item.arenaId_m);

                            // Whose children are we editing
                            if (item.type_m == Item.Type.PACKAGE) {
                                // If this is a package
                                intent.putExtra("package_id", item.getItemId());
                            } else {
                                // If this is an item inside package
                                intent.putExtra("package_id", packageId_m);
                            }
                            context_m.startActivity(intent);
                        }
                    }
                }
            });

            // Set status icon
            if (item.getCustomState() > 100) {
                // Custom states above 100 are looked up in the database during the bind, on the UI
                // thread. The icon then follows that status's flags instead of the item's built-in
                // state.
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                        .getInstance(context_m.getApplicationContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                CustomStatus customStatus =
                        MdoDatabaseQueryHelper.readCustomStatus(item.getCustomState(), db,
                                workerId_m, companyId_m);
                dbHelper.close();

                setCustomStateIcon(customStatus.getFlags(), view);
            } else {
                // States of 100 or less use the built-in icons for the item's own state.
                setStateIcon(item.getState(), view);
            }

            // Packages show the deadline, site name, bold-when-new name and a long-press status
            // menu. The else branch hides or resets these for every other type.
            if (item.type_m == Item.Type.PACKAGE) {
                // Show package deadline
                view.itemDeadline
                        .setVisibility(View.VISIBLE);
                // plannedStopTime_m is passed as Unix time and shown in the user's locale format.
                view.itemDeadline.setText(Utils
                        .unixTimeToLocalizedString(context_m,
                                item.plannedStopTime_m));

                view.siteName.setText(item
                        .getSiteName());
                view.siteName.setVisibility(View.VISIBLE);

                if (item.isNew_m) {
                    /*
                    Set item name to bold if it's newly added
                    and have not been seen by the user yet
                     */
                    view.itemName.setTypeface(null, Typeface.BOLD);
                } else {
                    view.itemName.setTypeface(null, Typeface.NORMAL);
                }

                // Change status
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Built on parent_m because an AlertDialog needs an activity context.
                        AlertDialog.Builder alert = new AlertDialog.Builder(parent_m);

                        alert.setTitle(context_m.
                                getString(R.string.change_package_status));

                        // The tapped list index is used directly as the state code. The order of
                        // R.array.package_statuses must therefore match the codes read by
                        // setState(int) and Stateful.intToState.
                        alert.setItems(R.array.package_statuses, new
                                DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Update item state
                                        item.setState(which);
                                        // For an abort, the database write is left to the reason
                                        // dialog. If that dialog is dismissed without a choice,
                                        // only the in-memory item and the icon change.
                                        if (which == Stateful.STATE_ABORTED) {
                                            // Cancellation needs a reason selected by the user
                                            final Dialog dialogCancelReasonList =
                                                    getCancellationReasonSelectionDialog(item);

                                            dialogCancelReasonList.show();
                                        } else {
                                            // Make changes to db
                                            MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                                                    .getInstance(context_m);

                                            final SQLiteDatabase db = dbHelper.getWritableDatabase();

                                            // Replaces the item's row and queues a package status
                                            // change whose payload is the chosen code as decimal
                                            // text.
                                            MdoDatabaseQueryHelper.writeItem(item, workerId_m, db,
                                                    SQLiteDatabase.CONFLICT_REPLACE, false);
                                            MdoDatabaseQueryHelper.writeToSyncQueue(
                                                    workerId_m,
                                                    0L,
                                                    item.getItemId(),
                                                    SyncQueueItem.OPERATION_PACKAGE_STATUS_CHANGE,
                                                    Integer.toString(which, 10),
                                                    false,
                                                    db
                                            );

                                            dbHelper.close();
                                        }

                                        // Runs for every choice, abort included, so the icon
                                        // updates before a reason is picked. view is the holder
                                        // from the bind that installed this listener.
                                        setStateIcon(Stateful.intToState(which), view);
                                    }
                                });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();


                        // Returning true consumes the long press, so the row's click does not
                        // follow it.
                        return true;
                    }
                });

            } else {
                // Other rows show no deadline or site name and keep the layout's bold name, also
                // in a recycled view that last showed a package.
                view.itemDeadline.setVisibility(View.GONE);
                view.siteName.setVisibility(View.GONE);
                view.itemName.setTypeface(null, Typeface.BOLD);

                // Show context menu options
                if (item.copyable_m) {
                    // Only copyable items get the context menu on long press.
                    convertView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showItemContextMenu(item);
                            return true;
                        }
                    });
                } else {
                    // A recycled view drops the long press it had for another item.
                    convertView.setOnLongClickListener(null);
                }

                // setStateIcon or setCustomStateIcon has already run above, so this switch only
                // overrides visibility. UNKNOWN hides the icon until the task has read the item's
                // state.
                if (states_m.length > 0) {
                    switch (states_m[position]) {

                        case COMPLETED:
                            view.progressBar
                                    .setVisibility(View.INVISIBLE);
                            view.statusIcon
                                    .setVisibility(View.VISIBLE);

                            break;
                        case ONGOING:
                            view.progressBar
                                    .setVisibility(View.INVISIBLE);
                            view.statusIcon
                                    .setVisibility(View.VISIBLE);
                            break;
                        case NOT_STARTED:
                            view.progressBar
                                    .setVisibility(View.INVISIBLE);
                            view.statusIcon
                                    .setVisibility(View.VISIBLE);
                            break;
                        case UNKNOWN:
                            view.progressBar
                                    .setVisibility(View.INVISIBLE);
                            view.statusIcon
                                    .setVisibility(View.INVISIBLE);
                            break;
                        // ABORTED, WAITING_FOR_APPROVAL and other states keep the visibility the
                        // icon setter chose.
                        default:
                            break;
                    }
                }
            }
        }

        // The tag is replaced on every bind with the holder built in this call.
        convertView.setTag(view);
        return convertView;
    }

    /**
     * Maps a built-in state to its drawable, first showing the icon and hiding the spinner. A
     * state with no case here hides both views. WAITING_FOR_APPROVAL reuses the finished icon.
     */
    private void setStateIcon(Stateful.State state, ViewHolder view) {
        view.progressBar
                .setVisibility(View.INVISIBLE);
        view.statusIcon
                .setVisibility(View.VISIBLE);

        switch (state) {

            case COMPLETED:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_finished)
                );
                break;
            case ONGOING:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_unfinished)
                );
                break;
            case NOT_STARTED:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_waiting)
                );
                break;
            case ABORTED:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_aborted)
                );
                break;
            case WAITING_FOR_APPROVAL:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_finished)
                );
                break;
            default:
                view.progressBar
                        .setVisibility(View.GONE);
                view.statusIcon
                        .setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Same pattern for custom statuses, keyed by the status flags: 1 shows the waiting icon, 2
     * finished, 3 unfinished, and any other value hides both views.
     */
    private void setCustomStateIcon(int flag, ViewHolder view) {
        view.progressBar
                .setVisibility(View.INVISIBLE);
        view.statusIcon
                .setVisibility(View.VISIBLE);

        switch (flag) {

            case 1:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_waiting)
                );
                break;
            case 2:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_finished)
                );
                break;
            case 3:
                view.statusIcon.setImageDrawable(
                        context_m.getResources()
                                .getDrawable(R.drawable.ic_status_unfinished)
                );
                break;
            default:
                view.progressBar
                        .setVisibility(View.GONE);
                view.statusIcon
                        .setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Shows a one-line text box prefilled with the item's name. OK and Cancel both restart the
     * parent activity from its own intent and finish the old instance, so the list is rebuilt from
     * the database either way.
     */
    private void showRenameDialog(final Item item) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                parent_m);

        alert.setTitle(context_m.
                getString(R.string.rename));

        // Set an EditText view to get user input
        final EditText et = new EditText(parent_m);
        et.setLines(1);
        et.setGravity(Gravity.TOP);
        et.setText(item.getName());
        alert.setView(et);

        alert.setPositiveButton(R.string.ok, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The typed text is taken as is; an empty entry is saved as an empty name.
                        item.setName(et.getText().toString());

                        // Prepare connection to DB
                        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        // Store changes in DB
                        AuthenticationManager auth = new AuthenticationManager(context_m);
                        int workerId = auth.getWorkerId();
                        MdoDatabaseQueryHelper.writeItem(item,
                                workerId,
                                db,
                                SQLiteDatabase.CONFLICT_REPLACE,
                                false
                        );
                        // The rename is queued as an edit with an empty payload, after the item
                        // row itself has been replaced.
                        MdoDatabaseQueryHelper.writeToSyncQueue(
                                workerId,
                                0,
                                item.getItemId(),
                                SyncQueueItem.OPERATION_EDIT,
                                "",
                                false,
                                db);

                        // Update bookmarks
                        MdoDatabaseQueryHelper.updateBookmarkNames(Bookmark.OWNER_TYPE_ITEM,
                                item.getItemId(),
                                item.getName(),
                                workerId_m,
                                db);

                        // Close connection
                        dbHelper.close();

                        // Refresh
                        Intent intent = parent_m.getIntent();
                        // Starting the same intent and finishing the current instance rebuilds the
                        // screen, and with it a new adapter, from stored data.
                        parent_m.startActivity(intent);
                        parent_m.finish();
                    }
                });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Refresh
                Intent intent = parent_m.getIntent();
                parent_m.startActivity(intent);
                parent_m.finish();
            }
        });

        alert.show();
    }

    /**
     * ROOT_TASKS items get no menu. Every other copyable item gets the four default options.
     */
    private void showItemContextMenu(final Item item) {
        if (item.type_m != Item.Type.ROOT_TASKS) { // Root tasks get no context menu
            AlertDialog.Builder builder = new AlertDialog.Builder(parent_m);
            setDefaultItemContextMenuItems(item, builder);

            AlertDialog confirmCopyDialog = builder.create();
            confirmCopyDialog.show();
        }
    }

    private void setDefaultItemContextMenuItems(final Item item, AlertDialog.Builder builder) {
        builder.setItems(R.array.item_context_options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes follow R.array.item_context_options: 0 copies, 1 asks to delete,
                        // 2 renames, 3 marks the item's tree finished.
                        switch (which) {
                            case 0:
                                // One listener serves both buttons and reads which one was pressed
                                // to decide whether responses are copied too.
                                DialogInterface.OnClickListener dialogClickListener =
                                        getCopyItemDialogOnClickListener(item);

                                AlertDialog.Builder builder = new AlertDialog
                                        .Builder(parent_m);
                                builder.setMessage(R.string.copy_responses)
                                        .setPositiveButton(
                                                R.string.yes,
                                                dialogClickListener
                                        )
                                        .setNegativeButton(
                                                R.string.no,
                                                dialogClickListener
                                        ).show();
                                break;
                            case 1:
                                // Delete item
                                Dialog deleteDialog =  getAreYouSureYouWantToDeleteDialog(
                                        item.getItemId()
                                );
                                deleteDialog.show();
                                break;
                            case 2:
                                // Rename item
                                showRenameDialog(item);
                                break;
                            case 3:
                                // Mark item tree as completed
                                MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                                        .getInstance(context_m);
                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                // Marks the whole tree finished, closes the helper, then recreates
                                // the activity so the list shows the new states.
                                item.markItemTreeFinished(workerId_m, db);
                                dbHelper.close();
                                parent_m.recreate();
                                break;
                        }
                    }
                });
    }

    @NonNull
    private DialogInterface.OnClickListener getCopyItemDialogOnClickListener(final Item item) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                        .getInstance(context_m);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                boolean selection;
                // Yes copies responses along with the item; No, or any other button, copies
                // without them.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    selection = true;
                } else {
                    selection = false;
                }

                // The copy, both sync entries and all renumbering writes commit together once
                // setTransactionSuccessful has run.
                db.beginTransaction();

                long copyId = MdoDatabaseQueryHelper.copyItem(
                        item.getItemId(),
                        workerId_m,
                        selection,
                        db
                );

                // Copy added to sync queue
                MdoDatabaseQueryHelper.writeToSyncQueue(
                        workerId_m,
                        0L,
                        copyId,
                        SyncQueueItem.OPERATION_ORDER_NUM_CHANGE,
                        null,
                        false,
                        db
                );

                // Original item is also marked as edited
                MdoDatabaseQueryHelper.writeToSyncQueue(
                        workerId_m,
                        0L,
                        item.getItemId(),
                        SyncQueueItem.OPERATION_ORDER_NUM_CHANGE,
                        null,
                        false,
                        db
                );


                // Scans list_m for the original by id. Rows after it are renumbered starting at
                // the original's order number plus 2, skipping the number right after the
                // original. If the original is not found, i ends at the list size and nothing is
                // renumbered.
                int i = 0;
                int nextOrderNum = 0;
                for (; i < list_m.size(); i++) {
                    Item temp = list_m.get(i);
                    if (temp.getItemId() == item.getItemId()) {
                        nextOrderNum = item.orderNumber_m + 2;
                        i++;
                        break;
                    }
                }
                // Items after the copied item move, write changes to DB
                for (; i < list_m.size(); i++) {
                    // Example: the original has order 5 at index 2 of a five-row list. Rows 3 and
                    // 4 get orders 7 and 8, and each gets a row write and a sync entry.
                    Item temp = list_m.get(i);
                    temp.orderNumber_m = nextOrderNum;
                    nextOrderNum++;

                    MdoDatabaseQueryHelper.writeItem(temp,
                            workerId_m,
                            db,
                            SQLiteDatabase.CONFLICT_REPLACE,
                            false
                    );
                    // Item move also is marked as edit
                    MdoDatabaseQueryHelper.writeToSyncQueue(
                            workerId_m,
                            0,
                            temp.getItemId(),
                            SyncQueueItem.OPERATION_ORDER_NUM_CHANGE,
                            null,
                            false,
                            db
                    );
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                // The copy is read back after the transaction ends and before the helper closes.
                // Its rename dialog then restarts the activity.
                Item copiedItem = MdoDatabaseQueryHelper.readItem(copyId, workerId_m, db);
                dbHelper.close();
                showRenameDialog(copiedItem);
            }
        };
    }

    /**
     * Builds the confirmation without showing it. Yes marks the item DELETED rather than removing
     * its row, queues a delete sync entry in the same transaction and recreates the activity. No
     * does nothing.
     */
    private Dialog getAreYouSureYouWantToDeleteDialog(final long itemId) {
        // First we have to ask user is he really sure he
        // wants to delete this item
        AlertDialog.Builder areYouSureDialogBuilder =
                new AlertDialog.Builder(parent_m);
        areYouSureDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Mark as deleted
                Item item = MdoDatabaseQueryHelper.readItem(itemId, workerId_m, db);

                // The item is read fresh by id, so the instance held in list_m is left unchanged.
                item.setState(Stateful.State.DELETED);

                // Write item and mark item as edited
                db.beginTransaction();
                MdoDatabaseQueryHelper.writeItem(item, workerId_m, db, SQLiteDatabase.CONFLICT_REPLACE, false);
                MdoDatabaseQueryHelper.writeToSyncQueue(
                        workerId_m,
                        0,
                        itemId,
                        SyncQueueItem.OPERATION_DELETE,
                        null,
                        false,
                        db
                );
                db.setTransactionSuccessful();
                db.endTransaction();

                dbHelper.close();

                parent_m.recreate();
            }
        });
        areYouSureDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Don't delete
            }
        });
        areYouSureDialogBuilder.setMessage(
                context_m.getString(R.string.dialog_prompt_delete_item)
        );
        return areYouSureDialogBuilder.create();
    }

    /**
     * Reads the cancellation reasons once, when the dialog is built. The titles array keeps their
     * order, so a tapped index selects the matching reason. An empty reason list gives a dialog
     * with no choices.
     */
    public Dialog getCancellationReasonSelectionDialog(final Item item) {
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        final List<CancellationReason> reasons = MdoDatabaseQueryHelper.
                readCancellationReasons(
                        workerId_m,
                        db
                );
        dbHelper.close();

        // List of titles only
        String[] reasonStrs = new String[reasons.size()];
        for (int i = 0; i < reasonStrs.length; i++) {
            reasonStrs[i] = reasons.get(i).getReasonText();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                parent_m
        );
        builder.setTitle(context_m.
                getString(R.string.select_cancellation_reason));

        builder
                .setItems(reasonStrs, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        // Only the reason code is set here. The status menu has already set the
                        // aborted state on this same item before showing the dialog.
                        item.cancellationCode_m = reasons.get(which).id_m;

                        MdoDatabaseQueryHelper.writeItem(item, workerId_m, db, SQLiteDatabase.CONFLICT_REPLACE, false);
                        // Queues the aborted code as decimal text, in the same form the status
                        // menu uses for other states.
                        MdoDatabaseQueryHelper.writeToSyncQueue(
                                workerId_m,
                                0,
                                item.getItemId(),
                                SyncQueueItem.OPERATION_PACKAGE_STATUS_CHANGE,
                                Integer.toString(Stateful.STATE_ABORTED, 10),
                                false,
                                db
                        );

                        dbHelper.close();
                    }
                });

        // Returned unshown; the status menu shows it as soon as abort is picked.
        return builder.create();
    }


    /**
     * Package progress calculation
     */
    private class ReadDatabaseTask extends AsyncTask<Void, Integer, Void> {

        private long startTime_m;
        /**
         * Volatile because stop() sets it on the UI thread while doInBackground polls it on a
         * worker thread.
         */
        private volatile boolean aborted_m = false;
        private boolean isFinished_m;

        /**
         * True only once onPostExecute has run.
         */
        public boolean isFinished() {
            return isFinished_m;
        }

        @Override
        protected void onPreExecute() {
            startTime_m = System.currentTimeMillis();
            isFinished_m = false;
        }

        /**
         * A false argument first sleeps one second on the calling thread; the calls in this class
         * pass true. The flag is separate from AsyncTask.cancel, so onPostExecute still runs after
         * an abort.
         */
        public void stop(boolean please) {
            Log.d("MDO", "DB task received cancel request");
            if (!please) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            aborted_m = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            MdoDatabaseHelper dbHelper =
                    MdoDatabaseHelper.getInstance(
                            context_m
                    );

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The loop bound is read once. The per-row arrays were sized to the same count in the
            // constructor.
            int size = list_m.size();

            for (int i = 0; i < size; i++) {

                // Checked before each item, so a stop request takes effect only between items.
                if (aborted_m) {
                    Log.d("MDO", "DB task aborted as per request");
                    break;
                }

                Item item = list_m.get(i);

                // Update state
                states_m[i] = item.getState();

                // Prepare total/finished counters
                if (item.type_m == Item.Type.TICKET) {
                    // Site tickets have separate count from tasks
                    List<Ticket> tickets = MdoDatabaseQueryHelper.readSiteTickets(
                            item.arenaId_m,
                            workerId_m,
                            db
                    );
                    // Every ticket counts toward the total, and only COMPLETED tickets count as
                    // finished.
                    int total = tickets.size();
                    int fin = 0;
                    for (Ticket t : tickets) {
                        if (t.state_m == Stateful.State.COMPLETED) {
                            fin++;
                        }
                    }
                    counterData_m[0][i] = total;
                    counterData_m[1][i] = fin;
                } else {
                    // Common tasks

                    CacheManager cacheManager = new CacheManager(context_m);
                    // Passing the previous sync time lets readPackageStatus count tasks new since
                    // then. Root task rows skip that count.
                    long since = cacheManager.getPreviousSyncTimestamp();

                    boolean countNewTasks = item.type_m != Item.Type.ROOT_TASKS;

                    // All tasks
                    int[] allStatus = MdoDatabaseQueryHelper.readPackageStatus(item.getItemId(),
                            item.arenaId_m, workerId_m, db, false, countNewTasks,
                            since);

                    // Required tasks
                    int[] reqStatus = MdoDatabaseQueryHelper.readPackageStatus(item.getItemId(),
                            item.arenaId_m, workerId_m, db, true, countNewTasks,
                            since);

                    // Elements 0 to 2 are summed as the total and element 2 alone counts as
                    // finished. Optional values are the all-task figures minus the required ones.
                    // Example: all {3,2,5,1} and required {1,1,2,0} give 2 of 4 mandatory and 3 of
                    // 6 optional.
                    int mandTotal = reqStatus[0]
                            + reqStatus[1]
                            + reqStatus[2];
                    int mandFin = reqStatus[2];

                    int optTotal = (allStatus[0]
                            + allStatus[1]
                            + allStatus[2])
                            - (reqStatus[0]
                            + reqStatus[1]
                            + reqStatus[2]);
                    int optFin = allStatus[2] - reqStatus[2];

                    counterData_m[0][i] = mandTotal;
                    counterData_m[1][i] = mandFin;

                    counterData_m[2][i] = optTotal;
                    counterData_m[3][i] = optFin;

                    newTasks_m[i] = allStatus[3];
                }

                // Published only after every array slot for index i is written, so getView never
                // reads a half-filled row at or below the published index.
                publishProgress(i);
            }
            dbHelper.close();

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... id) {
            // Runs on the UI thread. Raising the published index and notifying makes the list
            // rebind, so rows up to it switch from loading text to counts.
            dbTaskProgress_m = id[0];
            notifyDataSetChanged();
        }


        @Override
        protected void onPostExecute(Void result) {
            // Also runs after an abort, logging the time since onPreExecute for however many rows
            // were done.
            isFinished_m = true;

            long endTime = System.currentTimeMillis();
            Log.d("MDO", "##### Database Task Finished in "
                    + (endTime - startTime_m) + " ms #####");
        }
    }
}
