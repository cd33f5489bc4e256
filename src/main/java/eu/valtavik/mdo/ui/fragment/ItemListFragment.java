/*
 * Lists the child items of one parent item in one arena, reloading on a background thread each
 * time the fragment resumes. onResume starts a ReadDatabaseTask whose doInBackground calls
 * updateList. updateList builds a row for the parent's own tasks, a tickets or quotes entry, and
 * the child items whose conditions hold, then sorts them with ItemComparator. onPostExecute runs
 * on the UI thread and installs a new ItemListAdapter over that result. The three ids come from
 * the constructor, the launching intent or saved state, and setRetainInstance keeps them on the
 * same instance when the configuration changes.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.ItemComparator;
import eu.valtavik.mdo.data.ItemListAdapter;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemListFragment extends ListFragment {

	private long arenaId_m;
	private long parentItemId_m;
	private long packageId_m;
	private ReadDatabaseTask readDatabaseTask_m;

	/**
	 * The list the adapter shows. Each read builds a new list, which onPostExecute sets here.
	 */
	private List<Item> list_m;

	/**
	 * If arenaId or parentItemId is 0, onActivityCreated fills it from the activity's intent on
	 * first creation.
	 */
	public ItemListFragment(long arenaId, long parentItemId, long packageId) {
		super();
		this.arenaId_m = arenaId;
		this.parentItemId_m = parentItemId;
		this.packageId_m =  packageId;
	}

	public ItemListFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task is started on every resume, so the list is read again whenever the fragment
		// comes back to the foreground.
		readDatabaseTask_m = new ReadDatabaseTask(this.getActivity());
		readDatabaseTask_m.execute();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the task's activity reference, so a result that arrives later skips the adapter
		// setup in onPostExecute.
		readDatabaseTask_m.detach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps arenaId_m, parentItemId_m and packageId_m across
		// configuration changes.
		this.setRetainInstance(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On first creation, only ids that are still 0 are taken from the intent. A missing
		// "arena_id" extra gives -1, and a missing "parent_item_id" gives 0, which is the top
		// level. packageId_m comes only from the constructor or saved state.
		if (savedInstanceState == null) {
			if (arenaId_m == 0) {
				arenaId_m = this.getActivity().getIntent()
						.getLongExtra("arena_id", -1);
			}
			if (parentItemId_m == 0) {
				parentItemId_m = this.getActivity().getIntent()
						.getLongExtra("parent_item_id", 0);
			}
		} else {
			arenaId_m = savedInstanceState.getLong("arena_id");
			parentItemId_m = savedInstanceState.getLong("parent_item_id");
			packageId_m = savedInstanceState.getLong("package_id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("arena_id", arenaId_m);
		outState.putLong("parent_item_id", parentItemId_m);
		outState.putLong("package_id", packageId_m);
	}

	/**
	 * Runs on the background thread. It opens a readable database through the shared helper and
	 * closes it before sorting.
	 */
	private List<Item> updateList(Context appContext, long arenaId) {
		List<Item> list = new ArrayList<Item>();

		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		int workerId = new AuthenticationManager(appContext).getWorkerId();
		List<Item> subItems = MdoDatabaseQueryHelper.readChildItems(parentItemId_m, arenaId, workerId, db, true);

		List<Task> parentTasks = MdoDatabaseQueryHelper.readItemTasks(
				parentItemId_m, db, false);
		Item parentItem = MdoDatabaseQueryHelper.readItem(parentItemId_m,
				workerId, db);
		// Evaluated before the parent may be rewritten below, because that rewrite sets type_m to
		// ROOT_TASKS.
		boolean parentIsPackage = parentItem != null && parentItem.type_m == Item.Type.PACKAGE;
		// When the parent has tasks, the parent becomes its own row holding those tasks. Its name
		// is bracketed, so "Roof" becomes "[ Roof ]", its type is set to ROOT_TASKS and its order
		// number to -1000000.
		if (parentItem != null && parentTasks.size() > 0) {
			parentItem.setName("[ " + parentItem.getName() + " ]");
			parentItem.type_m = Item.Type.ROOT_TASKS;
			parentItem.setTasks(parentTasks);
			parentItem.orderNumber_m = -1000000;
			list.add(parentItem);
		}

		// Tickets are only listed at the top level
		if (parentItemId_m == 0) {
			List<Ticket> tickets = MdoDatabaseQueryHelper.readSiteTickets(
					arenaId, workerId, db);
			if (tickets != null && tickets.size() > 0) {
				final Item ticketItem = new Item();
				ticketItem.type_m = Item.Type.TICKET;
				ticketItem.arenaId_m = arenaId_m;
				ticketItem.setName(appContext.getString(R.string.tickets));
				list.add(ticketItem);
				// The tickets entry starts as COMPLETED. It drops to NOT_STARTED at the first
				// ticket in any other state, so it reads COMPLETED only when every ticket is.
				ticketItem.setState(Stateful.State.COMPLETED);
				for (final Ticket t : tickets) {
					if (t.state_m != Stateful.State.COMPLETED) {
						ticketItem.setState(Stateful.State.NOT_STARTED);
						break;
					}
				}
			}
		} else if (parentIsPackage) {
			// Packages get a quotes entry
			final Item quoteItem = new Item();
			quoteItem.type_m = Item.Type.QUOTES;
			quoteItem.arenaId_m = arenaId_m;
			quoteItem.setName(appContext.getString(R.string.quotes));
			quoteItem.setState(Stateful.STATE_UNKNOWN);
			list.add(quoteItem);
		}

		// Conditional items are shown only when the parent task's selection matches
		for (Item i : subItems) {
			// A parentTaskId of 0 or less marks an item that is always listed.
			if (i.parentTaskId_m <= 0) {
				Log.d("DYN", "Category not conditional: " + i.getName());
				list.add(i);
			} else {
				// Conditional category
				Log.d("DYN", "Conditional category found: " + i.getName());
				SelectionTask t = (SelectionTask) MdoDatabaseQueryHelper
						.readTask(i.parentTaskId_m, db);
				String selections = t.getResponseString();
				// The item is added once, at the first condition value found as a substring of the
				// selection response. For example, response "A,B" with condition values ["C", "B"]
				// matches on "B". If no value matches, the item stays out.
				for (String s : i.getConditionValueList()) {
					if (selections.contains(s)) {
						list.add(i);
						Log.d("DYN", "Item condition met, adding to list!");
						break;
					} else {
						Log.d("DYN", "Item condition not met, keeping it hidden.");
					}
				}
			}
		}

		dbHelper.close();

		// Sort list before presentation
		Collections.sort(list, new ItemComparator());
		return list;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is the ItemListAdapter installed in onPostExecute, if a read has finished.
		// Here it is asked to cancel its own database work.
		ItemListAdapter adapter = (ItemListAdapter) getListAdapter();
		if (adapter != null) {
			adapter.cancelDBTask();
		}
	}

	/**
	 * Runs updateList off the UI thread and binds the result. The activity field is its only link
	 * to the UI, and detach sets it to null.
	 */
	private class ReadDatabaseTask extends AsyncTask<Void, Void, List<Item>> {
		private Activity activity;
		private Context appContext;
		boolean finished_m = false;

		public ReadDatabaseTask(Activity activity) {
			super();
			this.activity = activity;
			this.appContext = activity.getApplicationContext();
		}

		@Override
		protected List<Item> doInBackground(Void... params) {
			return updateList(this.appContext, arenaId_m);
		}

		@Override
		protected void onPostExecute(List<Item> list) {
			if(activity != null) {
				list_m = list;
				ListAdapter listAdapter = new ItemListAdapter(activity,
						parentItemId_m, packageId_m, R.layout.item_list_item, list_m);
				setListAdapter(listAdapter);
				final ListView lv = getListView();
				// Only the rows currently on screen exist as children, and each one is invalidated
				// so it redraws.
				for (int i = 0; i < lv.getChildCount(); i++) {
					lv.getChildAt(i).invalidate();
				}
				// The list allows multiple checked rows and gets a context menu; this setup is
				// repeated on each finished read.
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				registerForContextMenu(getListView());
			} else {
				Log.d("MDO", "Crash avoided!");
			}
		}
		public void attach(Activity activity) {
			this.activity = activity;
		}
		public void detach() {
			this.activity = null;
		}
		public boolean isFinished() {
			return finished_m;
		}
	}

}
