/*
 * Stores a test result delivered by broadcast on the matching analyzer task and queues that task
 * for sync. The task is looked up by the "id" extra, given the "result" and "success" extras, then
 * rewritten and entered in the sync queue as an edit.
 */
package eu.valtavik.mdo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.AnalyzerTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class TestResultReceiver extends BroadcastReceiver  {

    public static final String ACTION_RETURN_RESULT = "eu.valtavik.networkanalyzer.action.RETURN_TEST_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_RETURN_RESULT))
        {
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // A missing "id" extra reads as 0; whenever readTask finds no task, nothing is written
            // and only the helper is closed.
            long taskId = intent.getLongExtra("id", 0);
            AnalyzerTask analyzerTask = (AnalyzerTask) MdoDatabaseQueryHelper.readTask(taskId, db);

            if (analyzerTask != null) {
                String result = intent.getStringExtra("result");
                boolean success = intent.getBooleanExtra("success", false);

                AuthenticationManager authManager = new AuthenticationManager(context);
                analyzerTask.setResponse(result, success);

                // One transaction covers the task update and its queue entry, so both are kept
                // together once marked successful.
                db.beginTransaction();
                MdoDatabaseQueryHelper.writeTask(analyzerTask, db, SQLiteDatabase.CONFLICT_REPLACE);
                MdoDatabaseQueryHelper.writeToSyncQueue(authManager.getWorkerId(), analyzerTask.taskId_m, 0, SyncQueueItem.OPERATION_EDIT,
                        "1", false, db);

                db.setTransactionSuccessful();
                db.endTransaction();
            }

            dbHelper.close();
        }
    }
}
