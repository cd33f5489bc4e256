/*
 * Uploads a list of attachments one after another on a low-priority daemon thread, posting each
 * one with the API key to the backend URL as a multipart request. run drives the loop: before each
 * file, notifyUploading updates the ongoing notification with the file's position. uploadFile then
 * sends the file and, on success, stores the server's file id and renames the cached file, and run
 * saves the attachment as remote. After the last file, notifyFinished shows a success or failure
 * message. All notifications share NOTIFICATION_ID, so each one replaces the previous.
 */
package eu.valtavik.mdo.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploaderThread extends Thread {

    /** Unique Identification Number for the Notification. */
    static final int NOTIFICATION_ID = 1;

    /** The context of the component that instantiated this. */
    private Context context_m;
    /**
     * Sent as the "key" part of every upload request.
     */
    private String apiKey_m = null;
    /**
     * Every attachment is posted to this single URL.
     */
    private String backendUrl_m = null; 

    private List<Attachment> attachments_m;

    /** 
     * Constructor
     * 
     * @param context - android context of the calling component.
     * @param attachments - the attachments to be uploaded.
     * @param apiKey - the key sent with each upload request.
     * @param backendUrl - the URL the attachments are posted to.
     */
    public UploaderThread (
            Context context,
            List<Attachment> attachments,
            String apiKey,
            String backendUrl) {
        
        // setDaemon has to be called before the thread starts, so it is done here; as a daemon the
        // thread does not keep the process alive.
        this.setDaemon(true);
        this.setPriority(Thread.MIN_PRIORITY);
        
        apiKey_m = apiKey;
        attachments_m = attachments;                
        context_m = context;
        backendUrl_m = backendUrl;
    }


    public void run ()
    {
        // One failed file switches the final notification to the failure texts, but the loop still
        // tries the remaining files.
        boolean allSuccessful = true;
        for (int i = 0; i < attachments_m.size(); i++) {
            
            Attachment att = attachments_m.get(i);
            // Position is 1-based: the second of three files shows "2/3".
            notifyUploading( (i + 1), attachments_m.size());
            
            // Try to upload
            if( ! uploadFile(att)) {
                allSuccessful = false;
            } else {
                // Writes the attachment again with isRemote_m set, using replace-on-conflict
                // inside its own transaction, then closes the helper.
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                att.isRemote_m = true;
                MdoDatabaseQueryHelper.writeAttachment(att, db, SQLiteDatabase.CONFLICT_REPLACE);
                db.setTransactionSuccessful();
                db.endTransaction();
                dbHelper.close();
            }
        }
        // Notify that the background thread is finished
        notifyFinished(allSuccessful);
    }

    /**
     * Uploads a single attachment; returns true if the server accepted it.
     */
    private boolean uploadFile (Attachment att)
    {
        // A null attachment is logged and counts as a failed upload.
        if (att != null) {
            // The cached file is found by joining the attachment's directory path and file name
            // with a slash.
            String filePath = att.getFilePath() + "/" + att.getFileName();
            File file = new File(filePath);
            
            AbstractHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(backendUrl_m);
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Guesses the MIME type from the file name's extension using the platform's file name
            // map.
            String mimetype = URLConnection.getFileNameMap().getContentTypeFor(filePath);

            /* If that fails to determine the mime type, set it to unknown */
            if (mimetype == null) {
                mimetype = "unknown";
            }

            String fileName = file.getName();
            StringBuilder builder = new StringBuilder();

            try {
                /* Add in parameters to the post request. */
                entity.addPart("action", new StringBody("uploadFile", Charset.defaultCharset()));
                entity.addPart("key", new StringBody(apiKey_m, Charset.defaultCharset()));
                // A positive task id takes precedence; the item id is sent only when there is no
                // positive task id and it is non-zero; with neither, no owner part is sent.
                if (att.taskId_m > 0) {
                    entity.addPart("task", new StringBody(att.taskId_m + "", Charset.defaultCharset()));
                } else if (att.itemId_m != 0) {
                    entity.addPart("item", new StringBody(att.itemId_m + "", Charset.defaultCharset()));
                }

                entity.addPart("name", new StringBody(fileName, Charset.defaultCharset()));
                entity.addPart("mimetype", new StringBody(mimetype, Charset.defaultCharset()));
                entity.addPart("description", new StringBody(att.getDescription(), Charset.defaultCharset()));
                entity.addPart("file", new FileBody(new File(filePath)));
                // A non-zero remoteId_m, which a successful upload sets from the server's reply,
                // is sent along as file_id.
                if( att.remoteId_m != 0 ) {
                    entity.addPart("file_id", new StringBody(att.remoteId_m + "", Charset.defaultCharset()));                    
                }

                /* Execute the request. */
                httppost.setEntity(entity);
                // Runs synchronously on this thread; a network failure surfaces as an IOException
                // and ends as a failed upload.
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity responseEntity = response.getEntity();

                /*
                 * Transform the response into a string that we can process with
                 * JSON.
                 */
                InputStream in = responseEntity.getContent();
                // Lines are joined without their line breaks before parsing, so the reply is
                // expected to be a single JSON object.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String responseStr = reader.readLine();
                while (responseStr != null) {
                    builder.append(responseStr);
                    responseStr = reader.readLine();
                }
                in.close();

                /*
                 * Transform the response into a JSON object and process its
                 * content if possible.
                 */

                JSONObject json = new JSONObject(builder.toString());
                // Only ServerQueryHelper.SUCCESS returns true; ERROR logs the server's message,
                // and any other status falls through to false.
                switch (json.getInt("status")) {
                    case ServerQueryHelper.SUCCESS: {
                        /* Upload successful. */
                        JSONArray files =  json.getJSONArray("files");
                        
                        /* Retrieve the file id and store it into the local database. */
                        att.remoteId_m = files.getInt(0);

                        // The first entry of the reply's files array has become remoteId_m, and
                        // the attachment row is replaced with it in one transaction.
                        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();

                        att.isRemote_m = true;
                        db.beginTransaction();
                        MdoDatabaseQueryHelper.writeAttachment(att, db, SQLiteDatabase.CONFLICT_REPLACE);
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        dbHelper.close();

                        // Rename the file in the cache.
                        CacheManager cacheManager = new CacheManager(context_m);
                        // The extension is the text after the last dot: "photo.jpg" with remote id
                        // 42 becomes "42.jpg" in the cache; a name without a dot is kept whole, so
                        // "scan" becomes "42.scan".
                        String[] tokens = file.getName().split("\\.");
                        File newFile = cacheManager.getFile(att.remoteId_m + "." + tokens[tokens.length - 1]);
                        file.renameTo(newFile);

                        return true;
                    }
                    case ServerQueryHelper.ERROR:
                        Log.e("MDO", json.getString("message"));
                        break;
                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("MDO", "Error building the multipart request post."); 
                e.printStackTrace();
            } catch (JSONException e) {
                // The raw reply text is logged so an answer that fails to parse can be inspected.
                Log.e("MDO", "This is not JSON: " + builder.toString());
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.e("MDO", "Null file name."); 
            return false;
        }
        return false;
    }


    /*
     * Displays notification on the top bar.
     */
    private void notifyUploading (int currentFile, int totalFiles)
    {
        // A fresh notification is built for each file; because it reuses NOTIFICATION_ID, the
        // status bar shows only the latest count.
        int icon = R.drawable.ic_stat_upload;
        CharSequence tickerText = context_m.getText(R.string.nofity_uploading_ticker);
        CharSequence contentTitle = context_m.getText(R.string.nofity_uploading_title);
        CharSequence contentText = context_m.getText(R.string.nofity_uploading_message) + " " + currentFile + "/" + totalFiles;
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context_m, 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(context_m)
            .setContentIntent(contentIntent)
            .setTicker(tickerText)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(icon)
            .getNotification();
        // The ongoing flag keeps the progress notification from being dismissed by the user while
        // uploads run.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager mNotificationManager = (NotificationManager) context_m
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /*
     * Displays notification on the top bar.
     */
    private void notifyFinished (boolean successful)
    {
        int icon = R.drawable.ic_stat_upload;
        CharSequence tickerText;
        CharSequence contentTitle;
        CharSequence contentText;
        
        // successful is run's allSuccessful, so a single failed file selects the failure texts.
        if (successful) {
            tickerText = context_m.getText(R.string.nofity_uploading_finished_ticker);
            contentTitle = context_m.getText(R.string.nofity_uploading_finished_title);
            contentText = context_m.getText(R.string.nofity_uploading_finished_message);
        } else {
            tickerText = context_m.getText(R.string.nofity_uploading_failed_ticker);
            contentTitle = context_m.getText(R.string.nofity_uploading_failed_title);
            contentText = context_m.getText(R.string.nofity_uploading_failed_message);
        }
        
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context_m, 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(context_m)
            .setContentIntent(contentIntent)
            .setTicker(tickerText)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(icon)
            .getNotification();
        // Auto-cancel removes this final notification when tapped; posting it under
        // NOTIFICATION_ID replaces the ongoing progress notification.
        notification.flags |=  Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager = (NotificationManager) context_m
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

}
