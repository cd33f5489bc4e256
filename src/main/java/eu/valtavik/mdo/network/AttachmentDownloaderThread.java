/*
 * Runs as a low-priority daemon thread that downloads each given attachment in list order through
 * ServerQueryHelper, updating a progress notification per file. Only when the device is online and
 * every download returned a file does it write all attachments to the database in one transaction
 * and post their absolute paths under the "files" key to the optional handler. Every run ends by
 * replacing the progress notification with a finished or failed one.
 */
package eu.valtavik.mdo.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AttachmentDownloaderThread downloads all attachments from the server that are given in
 * the constructor. If all downloads succeed, the file paths are registered to database
 * and passed to the optional callback handler.
 */
public class AttachmentDownloaderThread extends Thread {
    /**
     * Every notification uses this one id, so each call replaces the previous notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 0;

    private final Context context_m;
    private Handler callbackHandler_m;
    private final String apiKey_m;
    private final String backendUrl_m;

    private final List<Attachment> attachments_m;

    public AttachmentDownloaderThread(String apiKey, String backendUrl, Context context,
                                      List<Attachment> attachments, Handler callbackHandler) {
        // As a daemon thread it does not keep the process alive on its own.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        callbackHandler_m = callbackHandler;
        attachments_m = attachments;
        context_m = context;
        apiKey_m = apiKey;
        backendUrl_m = backendUrl;
    }

    public void run() {
        ServerQueryHelper sqh = new ServerQueryHelper(context_m);

        // Download the files
        boolean success = true;
        List<File> downloadedFiles = new ArrayList<>();

        if(sqh.isOnline()) {
            for(int i = 0; i < attachments_m.size(); i++) {
                // The counter is shown one-based, so the first of three files reads "1/3".
                notifyDownloading(i+1, attachments_m.size());

                File incoming = sqh.downloadAttachmentPost(
                        apiKey_m, backendUrl_m, attachments_m.get(i));
                // A failed download does not stop the loop; the remaining files are still fetched,
                // but nothing is registered or reported afterwards.
                if(incoming == null) {
                    success = false;
                } else {
                    // Download successful
                    downloadedFiles.add(incoming);
                }
            }
        } else {
            success = false;
        }

        // Register the filePaths to the database (if all files were successfully downloaded)
        if(success) {
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // Index i lines up with downloadedFiles here only because success means every download
            // added exactly one file, in attachment order.
            int attSize = attachments_m.size();
            for(int i = 0; i < attSize; i++) {
                Attachment att = attachments_m.get(i);
                // Stores the directory that holds the file, not the file's own path.
                att.setFilePath(downloadedFiles.get(i).getParent());
                att.setIsLocal(true);
                // CONFLICT_REPLACE overwrites any existing row for the attachment instead of
                // failing.
                MdoDatabaseQueryHelper.writeAttachment(att, db, SQLiteDatabase.CONFLICT_REPLACE);
            }

            // The writes are committed only because this is called before endTransaction; without
            // it they would be rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();

            // Call the callback functionality (if defined by constructor)
            if(callbackHandler_m != null) {
                String[] filePaths = new String[downloadedFiles.size()];
                for(int i = 0; i < downloadedFiles.size(); i++) {
                    filePaths[i] = downloadedFiles.get(i).getAbsolutePath();
                }

                // The message carries the absolute file paths under "files", the same key
                // DownloadAttachmentsTask uses.
                Message msg = callbackHandler_m.obtainMessage();
                Bundle data = new Bundle();
                data.putStringArray("files", filePaths);
                msg.setData(data);
                callbackHandler_m.sendMessage(msg);
            }
        }

        // Runs after a failure too, so the progress notification is always replaced.
        notifyFinished(success);
    }

    private void notifyDownloading(int currentFile, int totalFiles) {
        CharSequence tickerText = context_m.getText(R.string.nofity_downloading_ticker);
        CharSequence contentTitle = context_m.getText(R.string.nofity_downloading_title);
        CharSequence contentText = context_m.getText(R.string.nofity_downloading_message)
                + " " + currentFile + "/" + totalFiles;
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(
                context_m, 0, notificationIntent, 0);

        // The ongoing flag set just below keeps the user from swiping away the progress
        // notification while downloads run.
        Notification notification =
                new Notification.Builder(context_m)
                        .setContentIntent(contentIntent)
                        .setTicker(tickerText)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setSmallIcon(R.drawable.ic_stat_download)
                        .getNotification();

        // Mark as ongoing
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager manager = (NotificationManager) context_m.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    private void notifyFinished(boolean successful) {
        CharSequence tickerText;
        CharSequence contentTitle;
        CharSequence contentText;
        int icon = R.drawable.ic_stat_download;

        if(successful) {
            tickerText = context_m.getText(R.string.nofity_downloading_finished_ticker);
            contentTitle = context_m.getText(R.string.nofity_downloading_finished_title);
            contentText = context_m.getText(R.string.nofity_downloading_finished_message);
        } else {
            tickerText = context_m.getText(R.string.nofity_downloading_failed_ticker);
            contentTitle = context_m.getText(R.string.nofity_downloading_failed_title);
            contentText = context_m.getText(R.string.nofity_downloading_failed_message);
        }

        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(
                context_m, 0, notificationIntent, 0);

        // The auto-cancel flag set below removes this final notification once the user taps it.
        Notification notification =
                new Notification.Builder(context_m)
                    .setContentIntent(contentIntent)
                    .setTicker(tickerText)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(icon)
                    .getNotification();

        // Add auto cancel flag
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager) context_m.getSystemService(
                Context.NOTIFICATION_SERVICE);

        manager.notify(NOTIFICATION_ID, notification);
    }
}
