/*
 * Fetches one site's details from the backend on a worker thread and writes the site, with all its
 * items and tasks flattened into lists, into the local database in one transaction. Items directly
 * under the site are hung under a "details" item, which is reused from the database or created
 * with an id one below the smallest stored item id. doInBackground returns one of the result
 * codes, and onPostExecute hands the result, site id and details item id to the optional handler.
 * Network failures return before the database is opened, so nothing is written then.
 */
package eu.valtavik.mdo.network;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads site details and parses it into database.
 */
public class DownloadSiteDetailsTask extends AsyncTask<Void, Void, Integer>
{
   /**
    * Returned by doInBackground and passed to the handler under the "result" key.
    */
   public static final int
      DOWNLOAD_OK = 0,
      ERROR_TIMEOUT = 1,
      ERROR_NO_CONNECTION = 2,
      ERROR_AUTH_FAILED = 3,
      ERROR_SERVER_ERROR = 4,
      ERROR_UNKNOWN_REASON = 5;
   
   /**
    * Filled by doInBackground and extractItems and never cleared, which holds because an AsyncTask
    * executes only once.
    */
   final List<Item> items_m= new ArrayList<Item>();
   final List<Task> tasks_m = new ArrayList<Task>();
   Context appContext_m;
   Handler callbackHandler_m;
   // Site id (Arena ID)
   long arenaId_m;
   // Worker id
   long userId_m;
   // Auth key
   String authKey_m;
   // Backend server url
   String backendUrl_m;
   // Dummy item id
   long dummyId_m;
   
   public DownloadSiteDetailsTask(
      Context appContext, String authKey, String backendUrl, 
      long arenaId, long userId, Handler callbackHandler)
   {
      appContext_m = appContext;
      authKey_m = authKey;
      backendUrl_m = backendUrl;
      arenaId_m = arenaId;
      userId_m = userId;
      callbackHandler_m = callbackHandler;
   }
   
   @Override
   protected Integer doInBackground(Void... params)
   {
      ServerQueryHelper serverHelper = new ServerQueryHelper(appContext_m);
      JsonReader jr;
      Location loc;
      try
      {   
         // The response must be a single JSON object whose fields Location.newLocation reads up to
         // its closing brace.
         jr = serverHelper.getSiteDetailsPost(authKey_m, backendUrl_m, arenaId_m);
         jr.beginObject();
         loc = Location.newLocation(jr);
         jr.endObject();
      }
      catch (ServerQueryHelper.AuthenticationFailedException e)
      {
         e.printStackTrace();
         return ERROR_AUTH_FAILED;
      }
      catch (ServerQueryHelper.NoNetworkConnectionException e)
      {
         e.printStackTrace();
         return ERROR_NO_CONNECTION;
      }
      catch (ServerQueryHelper.ServerErrorException e)
      {
         e.printStackTrace();
         return ERROR_SERVER_ERROR;
      }
      catch (IOException e)
      {
         // SocketTimeoutException will be also caught here 
         e.printStackTrace();
         return ERROR_UNKNOWN_REASON;
      }
      
      MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext_m);
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      
      // Read the dummy item
      Item dummy = MdoDatabaseQueryHelper.readDetailsItem(userId_m, arenaId_m, db);
      // If it does not exist, create new
      if(dummy == null)
      {
         // Use an id below the smallest existing item id
         dummyId_m = MdoDatabaseQueryHelper.readMinValue("items", "item_id", db) - 1;
         // Example: with a smallest stored item id of -3 the new details item gets -4, so it
         // cannot clash with any stored item.
         dummy = new Item();
         dummy.type_m = Item.Type.DETAILS;
         dummy.setItemId(dummyId_m);
         dummy.arenaId_m = arenaId_m;
         dummy.parentItemId_m = 0;
         dummy.setState(Stateful.State.NOT_STARTED);
         dummy.setName(appContext_m.getString(R.string.site_details));
      }
      else
         dummyId_m = dummy.getItemId(); 
      
      // Added first so it is written with the other items under CONFLICT_REPLACE, which rewrites
      // an existing details item as well.
      items_m.add(dummy);
      // Flatten and add all items and tasks
      extractItems(loc.getItems(), dummy.getItemId());
      
      // Location, items and tasks are committed together or not at all.
      db.beginTransaction();
      
      // Write (create or update) everything
      MdoDatabaseQueryHelper.writeLocation(loc, userId_m, db, SQLiteDatabase.CONFLICT_REPLACE);
      
      for(Item i : items_m)
      {
         // Any item whose parent id equals the site id is moved under the details item.
         if(i.parentItemId_m == arenaId_m)
            i.parentItemId_m = dummyId_m;
         
         MdoDatabaseQueryHelper.writeItem(i, userId_m, db, SQLiteDatabase.CONFLICT_REPLACE, false);
      }
      
      for(Task t : tasks_m)
      {
         MdoDatabaseQueryHelper.writeTask(t, db, SQLiteDatabase.CONFLICT_REPLACE);
      }
      
      // endTransaction commits only because this call comes first.
      db.setTransactionSuccessful();
      db.endTransaction();
      dbHelper.close();
      return DOWNLOAD_OK;
   }

   @Override
   protected void onPostExecute(Integer result)
   {
      if(callbackHandler_m != null)
      {
         Message msg = callbackHandler_m.obtainMessage();
         Bundle data = new Bundle();
         data.putInt("result", result);
         // Return details item parent id
         data.putLong("arenaId", arenaId_m);
         // Stays 0 when the download failed, because the details item is never read then.
         data.putLong("detailsItemId", dummyId_m);
         msg.setData(data);
         // dispatchMessage calls the handler directly on the UI thread instead of queueing the
         // message.
         callbackHandler_m.dispatchMessage(msg);
      }
   }
   
   /**
    * Flattens items-tasks structure so all items are in single list.
    * @param items
    */
   private void extractItems(List<Item> items, long parentId)
   {
      // Sub items are added before their parent, each with its parent's item id. Example: item A
      // holding B gives the list dummy, B (parent A), A (parent dummy).
      for(Item i : items)
      {
         // Go recursively to sub items
         extractItems(i.getSubItems(), i.getItemId());
         // Set parent id
         i.parentItemId_m = parentId;
         // Set site id
         i.arenaId_m = arenaId_m;
         // Add item
         items_m.add(i);
         // Add all tasks
         tasks_m.addAll(i.getTasks());
      }
   }
}
