package eu.valtavik.mdo.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Bookmark;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.CancellationReason;
import eu.valtavik.mdo.data.CustomStatus;
import eu.valtavik.mdo.data.CustomStatusResponse;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.Quote;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.Ticket;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.AuthActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// The first type parameter indicates input type while second
// type parameter indicates progress parameters type
public class ServerSyncTask extends AsyncTask<Void, Integer, Integer>
{
	/**
	 * Replaced by attach() and set to null by detach() while the activity is rebuilt.
	 */
	AuthActivity activity_m;
	
	// Auth manager for interacting with auth database
	AuthenticationManager auth_m;
	
	ServerQueryHelper serverHelper_m;
	
	// Handler used to notify of successful comm round
	Handler successHandler_m;
	
	// Handler used for notifying of failures in comm round
	Handler failHandler_m;
	
	// Application context which has larger scope than
	// activity context
	Context appContext_m;
	
	// Id of the progress dialog
	final int DOWNLOADING = 0;
	
	// Prevent removing dialog on fast Activity rebuilds
	boolean finished_m = false;
	
	final int 
		RESULT_OK               = 0,
		NO_NETWORK_CONNECTION   = 1,
		AUTH_FAILURE            = 2,
		NETWORK_TIMEOUT         = 3,
		CANCELED                = 4,
		UNKNOWN_EXCEPTION       = 5;
	
	public ServerSyncTask
		(AuthActivity activity, Handler successHandler, Handler failHandler)
	{
		activity_m = activity;
		successHandler_m = successHandler;
		failHandler_m = failHandler;
		
		appContext_m = activity_m.getApplicationContext();
		// Create auth manager
		auth_m = new AuthenticationManager(appContext_m);
		serverHelper_m = new ServerQueryHelper(appContext_m);
	}

	public ServerSyncTask(AuthActivity activity, Handler successHandler)
	{
		this(activity, successHandler, null);
	}
	
	/**
	 * Once finished, the new activity is not stored, and the dialog is removed through it.
	 */
	public void attach(AuthActivity activity)
	{
		if(finished_m)
			activity.removeDialog(DOWNLOADING);
		else
			activity_m = activity;
	}
	
	public void detach()
	{
		activity_m = null;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		activity_m.showDialog(DOWNLOADING);
	}
	
	@Override
	protected Integer doInBackground(Void... voids) 
	{
		CacheManager cacheManager = new CacheManager(appContext_m);
		// Read before syncing and used as the cut-off for changed tickets, location changes and
		// the new flags on tickets and packages.
		long lastSyncTime = cacheManager.getSyncTimestamp();

		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext_m);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long workerId = auth_m.getWorkerId();
		long companyId = auth_m.getCompanyId();
		String authKey = auth_m.getAuthKey();
		String backendUrl = auth_m.getBackendUrl();

		// Return value
		int returnValue;

		List<SyncQueueItem> syncQueue = MdoDatabaseQueryHelper.readSyncQueue(workerId, db);

		try
		{
			// NOTE: Remember to open transaction for every DB query chain
			// Otherwise the DB connection might be closed when writing the 
			// queries
			
			// Download Arena ID from the server and write it to cache
			long arenaId = serverHelper_m.getUserLocationPost(authKey,
				backendUrl);
			
			// Download group priority list and write it to Cache
			List<String> priorities =
				serverHelper_m.getPrioritiesPost(authKey,
					backendUrl);
			
			cacheManager.savePriorities(priorities);
			
			// Download cancellation reasons
			String language = "fi";
			List<CancellationReason> cancellationReasons =
					serverHelper_m.getCancellationReasons(authKey, backendUrl, language);
			
			// Write cancellation reasons
			db.beginTransaction();
			// The table is dropped and rebuilt, so each sync replaces the reasons in full. The
			// columns must match what writeCancellationReason writes.
			db.execSQL("DROP TABLE cancellation_reasons;");
			db.execSQL("CREATE TABLE cancellation_reasons ( cancellation_reason_id INTEGER PRIMARY KEY, user_id INTEGER, cancellation_reason_text TEXT, cancellation_reason_code TEXT );");
			for(CancellationReason cr : cancellationReasons)
			{
				MdoDatabaseQueryHelper.writeCancellationReason(workerId, cr, db);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			// Save location ID to sharedPreference
			SharedPreferences prefs = appContext_m.getSharedPreferences("prefs", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Read back from the "prefs" file under this same key.
			editor.putLong("adfflkvn", arenaId);
			editor.commit();
			
			// Reopen the connection
			dbHelper.close();
			db = dbHelper.getWritableDatabase();

			// 1. Modify all newest tickets that have been changed
			List<Ticket> modifiedTickets = MdoDatabaseQueryHelper.readTicketsSince(lastSyncTime, db);
			
			for(Ticket t : modifiedTickets)
			{
				// Changed tickets are pushed before the queue. Any failure here ends the whole
				// sync before the queue is touched.
				serverHelper_m.updateTicketPost(authKey, backendUrl, t);
			}
			
			List<Attachment> newTicketAttachments = new ArrayList<Attachment>();
			
			// 2. Go through synchronization queue
			// Continue until empty
			while(syncQueue.size() > 0)
			{
				// Check between every transmission whether the upload is canceled and stop if so
				if(isCancelled())
				{
					return CANCELED;
				}
				
				// Each entry is handled in its own transaction. If the server call throws, the
				// transaction is never marked successful, so the finally block rolls it back and
				// the entry stays queued for the next sync.
				db.beginTransaction();
				
				// Always take the head of the queue. The entry is removed once handled and the
				// queue is read again from the database, because creating tickets and quotes
				// rewrites the ids stored in later entries.
				SyncQueueItem queueItem = syncQueue.get(0);
				
				if(queueItem.operation_m == SyncQueueItem.OPERATION_COPY) // Copy
				{
					if(queueItem.taskId_m == 0)
					{
						serverHelper_m.copyItemPost(authKey, backendUrl,
								queueItem.itemId_m, queueItem.copyResponses_m, db);
					}
					else
					{
						serverHelper_m.copyTaskPost(authKey, backendUrl,
							queueItem.taskId_m, queueItem.copyResponses_m, db);
					}
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_EDIT // Update task
						&& queueItem.taskId_m != 0)
				{
					Task t = MdoDatabaseQueryHelper.readTask(queueItem.taskId_m, db);
					serverHelper_m.updateTaskNewPost(authKey, backendUrl, t);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_EDIT
						&& queueItem.taskId_m == 0)
				{
					Item i = MdoDatabaseQueryHelper.readItem(queueItem.itemId_m, auth_m.getWorkerId(), db);
					serverHelper_m.updateJobNamePost(authKey, backendUrl, 
						i.getItemId(), i.getName());
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_UPDATE_ATTACHMENT) // Attachment
				{
					serverHelper_m.updateAttachmentPost(authKey, backendUrl, 
						queueItem.itemId_m, queueItem.response_m);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_PACKAGE_STATUS_CHANGE) // Package status
				{
					int cancelCode = -1;
					
					// response_m must be a base-10 integer; anything else throws and ends the sync
					// as UNKNOWN_EXCEPTION. A value of 2 fetches the item's cancellation code, any
					// other value sends -1.
					int responseI = Integer.parseInt(queueItem.response_m, 10);
					
					if(responseI == Stateful.STATE_ABORTED) // Cancelled
					{
						Item i = MdoDatabaseQueryHelper.readItem(queueItem.itemId_m, workerId, db);
						cancelCode  =i.cancellationCode_m;
					}
						
					serverHelper_m.updatePackageStatus(authKey, backendUrl, 
						queueItem.itemId_m, queueItem.response_m, cancelCode);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_ORDER_NUM_CHANGE) // Order number
				{
					if(queueItem.itemId_m != 0)
					{
						Item i = MdoDatabaseQueryHelper.readItem(queueItem.itemId_m, workerId, db);
						serverHelper_m.updateItemPost(authKey, backendUrl, i);
					}
					else
					{
					Task t = MdoDatabaseQueryHelper.readTask(queueItem.taskId_m, db);
					serverHelper_m.updateTaskOrderNumPost(authKey, backendUrl, t);
					}
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_RENAME) // Task name
				{
					Task t = MdoDatabaseQueryHelper.readTask(queueItem.taskId_m, db);
					serverHelper_m.updateTaskNamePost(authKey, backendUrl, t);
				}
				
				// Section delete
				
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_DELETE)
				{
					if(queueItem.itemId_m != 0)
						serverHelper_m.deleteItem(authKey, backendUrl, queueItem.itemId_m);
					else
						serverHelper_m.deleteTask(authKey, backendUrl, queueItem.taskId_m);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_MARK_FINISHED) // Finish job
				{
					if(queueItem.itemId_m != 0)
					{
						Item i = MdoDatabaseQueryHelper.readItem(queueItem.itemId_m, workerId, db);

						serverHelper_m.finishJobPost(authKey, backendUrl,
								i.getItemId());
					}
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_EDIT_TICKET) // Modify ticket
				{
					// For ticket operations the ticket id is carried in taskId_m; quote operations
					// do the same.
					Ticket t = MdoDatabaseQueryHelper.readTicket(queueItem.taskId_m, db);
					serverHelper_m.updateTicketPost(authKey, backendUrl, t);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_CREATE_TICKET) // Create ticket
				{
					createTicket(db, workerId, authKey, backendUrl,
							newTicketAttachments, queueItem);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_EDIT_QUOTE) // Update quote
				{
					Quote q = MdoDatabaseQueryHelper.readQuote(queueItem.taskId_m, db);
					
					serverHelper_m.updateQuote(authKey, backendUrl, q);
				}
				else if(queueItem.operation_m == SyncQueueItem.OPERATION_CREATE_QUOTE) // Create quote
				{
					Quote q = MdoDatabaseQueryHelper.readQuote(queueItem.taskId_m, db);
					
					long oldId = q.quoteId_m;
					long newId = serverHelper_m.createQuote(authKey, backendUrl, q);
					
					// Change taskId/quoteId in SyncQueue!
					MdoDatabaseQueryHelper.changeQuoteInSyncQueue(oldId, newId, db);
					
					// Write the quote to DB using the new id
					q.quoteId_m = newId;
					MdoDatabaseQueryHelper.writeQuote(q, db);
					MdoDatabaseQueryHelper.deleteQuote(oldId, db);
				}
			
				 // Entries with an operation code not handled above, or an operation 8 with item
				 // id 0, are removed without any server call.
				 MdoDatabaseQueryHelper.removeFromSyncQueue(queueItem.id_m, db);
				 db.setTransactionSuccessful();
				 db.endTransaction();
				// Reopen the connection
				dbHelper.close();
				db = dbHelper.getWritableDatabase();
				// Read the remaining queue
				syncQueue = MdoDatabaseQueryHelper.readSyncQueue(workerId, db);
			} // End of sync loop

			// Let the UI continue and notify it
			publishProgress(0);

			// Read site ids so they can be given to server
			String ids = MdoDatabaseQueryHelper.readLocationIds(workerId, db); 
						
			// Download custom statuses
			CustomStatusResponse customStatusResponse =
				serverHelper_m.getJobPackageStatusList(authKey, backendUrl);

			// Get locations
			List<Location> locations = serverHelper_m.getLocationsPost(authKey, backendUrl, lastSyncTime, ids);
			
			List<Attachment> localAttachments = MdoDatabaseQueryHelper.
					readUploadAttachments(workerId, cacheManager.getSyncTimestamp(), db);
			
			// Writing sync response begins here. Start a transaction.
			db.beginTransaction();
			
			// Wipe the tables
			db.delete("locations", null, null);
			// These deletes and all writes below share one transaction. A failure or a
			// cancellation before it is committed rolls everything back, so the previous local
			// data stays.
			db.delete("items", null, null);
			db.delete("tasks", null, null);
			db.delete("options", null, null);
			db.delete("tickets", null, null);
			db.delete("quotes", null, null);
			
			// Add tickets to the database
			List<Ticket> tickets = serverHelper_m.getTickets(authKey, backendUrl);
			
			for(Ticket t : tickets)
			{
				// Tickets created after the previous sync are flagged as new.
				if(t.created_m > lastSyncTime)
					t.isNew_m = true;
				MdoDatabaseQueryHelper.writeTicket(t, db, SQLiteDatabase.CONFLICT_REPLACE);
			}

			// Add all custom statuses to the database
			for(CustomStatus customStatus : customStatusResponse.getCustomStatuses())
			{
				MdoDatabaseQueryHelper.writeCustomStatus(customStatus, db, 
					workerId, companyId);
			}
			
			// Add the non-deleted locations to database
			for(Location loc : locations)
			{
				// Check between every transmission whether the upload is canceled and stop if so
				if(isCancelled())
				{
					return CANCELED;
				}
				
				if(loc.deleted_m) 
				{
					MdoDatabaseQueryHelper.deleteLocation(loc.arenaId_m, workerId, db);
				}
				else 
				{
					MdoDatabaseQueryHelper.writeLocation(loc, workerId, db, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}

			// Remove orphaned bookmarks
			MdoDatabaseQueryHelper.cleanBookmarks(db);
			List<Item> packages = MdoDatabaseQueryHelper.readUserPackages(workerId, db);

			for(Item i:packages)
			{
				// Only packages created after the previous sync and not yet started are flagged
				// and rewritten.
				if(i.created_m > lastSyncTime)
				{
					if(i.getState() == Stateful.State.NOT_STARTED)
					{
						i.isNew_m = true;
						MdoDatabaseQueryHelper.writeItem(i, workerId, db, SQLiteDatabase.CONFLICT_REPLACE, false);
					}
				}
			}
			// Download missing ticket locations
			List<Long> missingTicketLocations = MdoDatabaseQueryHelper.readOrphanTicketSites(workerId, db);
			
			// Sites referenced by tickets but absent from the downloaded locations are fetched one
			// at a time.
			for(long locationId : missingTicketLocations)
			{
				Location tempLocation = serverHelper_m.getLocation(authKey, backendUrl, locationId);
				MdoDatabaseQueryHelper.writeLocation(tempLocation, workerId, db, SQLiteDatabase.CONFLICT_REPLACE);
			}
			
			// Download quotes for each package and write that to database
			downloadQuotes(packages, db, workerId, authKey, backendUrl);
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
			// Includes attachments moved to tickets created in this run. Uploading runs on its own
			// thread after the commit, and this task does not wait for it.
			localAttachments.addAll(newTicketAttachments);
			// Start thread for asynchronously uploading attachments so that
			// this can be finished
			if(localAttachments.size() > 0)
			{
				// One last chance to prevent attachment uploading
				if(isCancelled())
				{
					// Returning here skips the upload, which was the last step before the
					// timestamp update.
					return CANCELED;
				}
				
				UploaderThread uploadThread = new UploaderThread(appContext_m,
					localAttachments, authKey, backendUrl);
				// Run it
				uploadThread.start();
			}

			// Update sync timestamp at the end if success
			cacheManager.updateSyncTimestamp();
			
			returnValue = RESULT_OK;
			
		} 
	    catch (ServerQueryHelper.NoNetworkConnectionException e) 
	    {
	    	cacheManager.updateSyncTimestamp(1000);
	    	returnValue = NO_NETWORK_CONNECTION;
	    }
		catch (ServerQueryHelper.AuthenticationFailedException e) 
		{
			cacheManager.updateSyncTimestamp(1000);
			e.printStackTrace();
			returnValue =  AUTH_FAILURE;
		}
		catch (SocketTimeoutException e)
	    {
	    	cacheManager.updateSyncTimestamp(1000);
			returnValue =  NETWORK_TIMEOUT;
	    }
		catch (UnsupportedEncodingException e)
		{
			cacheManager.updateSyncTimestamp(1000);
			// Reported as AUTH_FAILURE, so it leads to the same session expiry and relaunch.
			returnValue =  AUTH_FAILURE;
			e.printStackTrace();
		}
		catch (ServerQueryHelper.ServerErrorException e)
		{
			cacheManager.updateSyncTimestamp(1000);
			// HTTP error may result from the same reason that auth fails
			if(e.getErrorCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
				returnValue = AUTH_FAILURE;
			else
			{
				e.printStackTrace();
				returnValue = UNKNOWN_EXCEPTION;
			}
		}
		catch(Exception e)
		{
			cacheManager.updateSyncTimestamp(1000);
			Log.e("ServerSyncTask", "doInBackground: ", e);
			returnValue = UNKNOWN_EXCEPTION;
		}
		finally
		{
			// Ensures that transaction is always closed
			if(db.inTransaction()) // just in case
				db.endTransaction();
			
			// And database
			dbHelper.close();
		}
		
		return returnValue;
	}


	/**
	 * Downloads quotes for each package and saves them to local database.
	 * @param packages
	 * @param db
	 * @param workerId
	 * @param authKey
	 * @param backendUrl
	 * @throws NoNetworkConnectionException
	 * @throws ServerErrorException
	 * @throws JSONException
	 * @throws IOException
	 * @throws AuthenticationFailedException
	 */
	private void downloadQuotes(List<Item> packages,
			SQLiteDatabase db, long workerId, 
			String authKey, String backendUrl) throws ServerQueryHelper.NoNetworkConnectionException,
			ServerQueryHelper.ServerErrorException, JSONException, IOException,
			ServerQueryHelper.AuthenticationFailedException
	{// Download quotes
		for(Item p : packages) // From all packages
		{
			// The first three digits of the local id are dropped to get the server id, e.g.
			// 1234567 becomes "4567", then 4567. Ids need more than three digits, or this throws.
			String realPackageStr = Long.toString(p.getItemId(), 10).substring(3);
			long realPackageId = Long.parseLong(realPackageStr);
			
			// Get list of all quotes of each package
			List<Quote> packageQuotes = 
					serverHelper_m.getPackageQuotes(authKey, backendUrl, realPackageId);
			// A null list means the package has no quotes to store.
			if (packageQuotes != null) 
			{
				for(Quote q : packageQuotes) 
				{
					// One quote must have one quote id as primary key
					MdoDatabaseQueryHelper.writeQuote(q, db);
				}
			}
		}// Get quotes that belongs to admin
        try
        {
        List<Quote> quoteTemplates = 
        		serverHelper_m.getQuoteTemplates(authKey, backendUrl);
        if (quoteTemplates != null) 
        {
			for(Quote q : quoteTemplates) 
			{
				// One quote must have one quote id as primary key
				MdoDatabaseQueryHelper.writeQuote(q, db);
			}
		}
        }
        catch (ServerQueryHelper.ServerErrorException see)
        {
        	// Only a server error whose message is "No admin" is ignored; every other one ends the
        	// sync.
        	if(see.getMessage().trim().equalsIgnoreCase("No admin")) {
        		Log.d("TAG", "ServerSyncTask: downloadQuotes(): No admin - no worries.");
        	}
        	else 
        	{
        		throw see;
        	}
        }
	}

	/**
	 * Sends new ticket query to server and transfers temporary attachments
	 * to "real ticket" (ticket with server id).
	 * @param db
	 * @param workerId
	 * @param authKey
	 * @param backendUrl
	 * @param newTicketAttachments
	 * @param queueItem
	 * @throws AuthenticationFailedException
	 * @throws ServerErrorException
	 * @throws NoNetworkConnectionException
	 * @throws IOException
	 */
	private void createTicket(SQLiteDatabase db, long workerId, String authKey,
			String backendUrl, List<Attachment> newTicketAttachments,
			SyncQueueItem queueItem) throws ServerQueryHelper.AuthenticationFailedException,
			ServerQueryHelper.ServerErrorException, ServerQueryHelper.NoNetworkConnectionException, IOException
	{
		Ticket oldTicket = MdoDatabaseQueryHelper.readTicket(queueItem.taskId_m, db);
		
		long ticketTempId = oldTicket.id_m;
		long itemTempId = oldTicket.itemId_m;
		
		// Send new ticket request and get id
		long newTicketId = serverHelper_m.createTicket(authKey, backendUrl, oldTicket);
		// Get the ticket back so it includes server-generated values
		Ticket newTicket = serverHelper_m.getTicket(authKey, backendUrl, newTicketId);
		
		// Transfer ticket attachments: change item id
		List<Attachment> ticketAttachments = oldTicket.getAttachments();

		for(Attachment a : ticketAttachments)
		{
			a.itemId_m = newTicket.itemId_m;
		}
		
		// Transfer task samples
		List<Task> newTicketTasks = newTicket.getTasks();
		List<Task> oldTicketTasks = oldTicket.getTasks();
		
		// There should be equal amounts of tasks but in case server did
		// something odd only iterate limited we know there are in capacity
		// of both ticket (samples to tasks, doesn't matter which way).
		// This means that if there is something wrong tasks might not result in
		// perfect results, but should prevent crash and data corruption.
		int oldTaskCount = oldTicketTasks.size();
		int newTaskCount = newTicketTasks.size();
		// Tasks are paired by position. With 3 old and 2 new tasks, only the first two are
		// transferred and the third old task is left in place.
		int iterationCount = Math.min(oldTaskCount, newTaskCount);
				
		for(int i = 0; i < iterationCount; i++)
		{
			Task oldTask = oldTicketTasks.get(i);
			Task newTask = newTicketTasks.get(i);
			// Change sync queue task id to conform with new record
			MdoDatabaseQueryHelper.changeTaskIdInSyncQueue(
					oldTask.taskId_m, newTask.taskId_m, db);
			// Transfer bookmark
			MdoDatabaseQueryHelper.updateBookmarkIds(Bookmark.OWNER_TYPE_TICKET,
					ticketTempId, newTicketId, workerId, db);
			// Transfer all local attachments
			List<Attachment> atts = 
					MdoDatabaseQueryHelper.readLocalTaskAttachments(
							oldTask.taskId_m, db);
			// Add attachments to new object
			// Change task id as well
			for(Attachment a : atts)
			{
				a.taskId_m = newTask.taskId_m;
				newTask.addLocalAttachment(a);
			}
			// Transfer answer, if it exists
			if(newTask instanceof InputTask)
			{
				((InputTask) newTask).setResponse(((InputTask) oldTask).getResponse());
			}
			// Remove old version of task
			MdoDatabaseQueryHelper.deleteTask(oldTask.taskId_m, db);
		}
		// Add attachments
		newTicketAttachments.addAll(ticketAttachments);
		newTicket.setAttachments(ticketAttachments);
		// Transfer state
		newTicket.state_m = oldTicket.state_m;
		// Write 
		MdoDatabaseQueryHelper.writeTicket(newTicket, db, SQLiteDatabase.CONFLICT_REPLACE);
		// Remove the temporary versions
		MdoDatabaseQueryHelper.deleteTicket(ticketTempId, db);
		MdoDatabaseQueryHelper.deleteItem(itemTempId, workerId, db);
		// Change ticket id in sync queue to the new one
		MdoDatabaseQueryHelper.changeTicketInSyncQueue(ticketTempId, newTicketId, db);
	}
	
	@Override
	// The parameter type matches the result type parameter
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		
		// Remove the dialog
		// While detached for a rebuild, attach() removes it from the new activity instead.
		if(activity_m != null)
			activity_m.removeDialog(DOWNLOADING);
		
		// Set after the dialog is removed; attach() checks it to avoid showing a stale dialog.
		finished_m = true;
		
		// With a fail handler, every non-OK result goes to it and none of the toasts or relaunches
		// below run. RESULT_OK goes to the default branch.
		if(result != RESULT_OK && failHandler_m != null)
		{
			// Use fail handler to do stuff
			Message msg = failHandler_m.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("result", result);
			msg.setData(b);
			failHandler_m.dispatchMessage(msg);
		}
		else 
		{
			switch(result)
			{
				case NO_NETWORK_CONNECTION:
				{
					// Display toast 
					Toast.makeText(appContext_m,
							appContext_m.getString
								(R.string.no_network_connection), Toast.LENGTH_LONG)
							.show();
					break;
				}
				case AUTH_FAILURE:
				{
					// Display toast 
					Toast.makeText(appContext_m,
							appContext_m.getString(R.string.auth_failed),
							Toast.LENGTH_LONG).show();
					
					// Invalidate authentication key
					auth_m.expireSession();
					// Relaunch the app; a rebuilt activity shows the login itself
					if(activity_m != null)
					{
						activity_m.startActivity(new Intent(activity_m, activity_m.getClass()));
						// Kill current activity
						activity_m.finish();
					}
					break;
				}
				case NETWORK_TIMEOUT:
				{
					// Display toast 
					Toast.makeText(appContext_m,
							appContext_m.getString(R.string.connection_timeout_message),
							Toast.LENGTH_LONG).show();
					break;
				}
				case CANCELED:
				{
					// Do nothing
					break;
				}
				// Without a fail handler, an unknown error takes the same path as success.
				case UNKNOWN_EXCEPTION:
				{
					// If there is a success handler
					if(successHandler_m != null)
					{
						// Use success handler to do stuff
						Message msg = successHandler_m.obtainMessage();
						Bundle b = new Bundle();
						b.putLong("timestamp", System.currentTimeMillis());
						msg.setData(b);
						successHandler_m.dispatchMessage(msg);
					}
					// A rebuilt activity reads the synced data itself
					else if(activity_m != null)
					{
						// Relaunch the activity
						// FIXME this looks like a quick and dirty fix for everything with
						// much potential for breaking
						Intent launchIntent = activity_m.getIntent();
						Context context = activity_m.getApplicationContext();
						// Needed because the activity is started from the application context, not
						// from an activity.
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity_m.finish();
						context.startActivity(launchIntent);
					}
					
					break;
				}
				default:
				{
					// If there is a success handler
					if(successHandler_m != null)
					{
						// Use success handler to do stuff
						Message msg = successHandler_m.obtainMessage();
						Bundle b = new Bundle();
						b.putLong("timestamp", System.currentTimeMillis());
						msg.setData(b);
						successHandler_m.dispatchMessage(msg);
					}
					// A rebuilt activity reads the synced data itself
					else if(activity_m != null)
					{
						// Relaunch the activity
						// FIXME this looks like a quick and dirty fix for everything with
						// much potential for breaking
						Intent launchIntent = activity_m.getIntent();
						Context context = activity_m.getApplicationContext();
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity_m.finish();
						context.startActivity(launchIntent);
					}
					
					break;
				}
			}
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	public boolean isFinished()
	{
		return finished_m;
	}
}
