/*
 * Records microphone audio in a foreground service and attaches the recording to a stored item.
 * onStartCommand loads the item named by the "item_id" extra and, if found, starts a recording
 * into a new cache file under an ongoing notification that reopens the item's edit screen.
 * onDestroy stops the recorder and, when one was running, adds the file to the item and writes the
 * item plus a local attachment row. The recorder, item and file fields carry this state from start
 * to destroy.
 */
package eu.valtavik.mdo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.IBinder;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.EditItemActivity;

import java.io.File;
import java.io.IOException;

public class AudioCaptureService extends Service {

    private MediaRecorder recorder_m;
    private Item item_m;
    private File soundFile_m;

    public AudioCaptureService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, and so no item id.
        long itemId = intent != null ? intent.getLongExtra("item_id", -1) : -1;

        // Reading the DB to get the item which we are editing.
        AuthenticationManager authMgr = new AuthenticationManager(getApplicationContext());
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        item_m = MdoDatabaseQueryHelper.readItem(itemId, authMgr.getWorkerId(), db);
        // The item is read once here and kept in item_m, which stopRecording later updates and
        // writes back.
        dbHelper.close();

        // Without a stored item there is nothing to attach a recording to.
        if (item_m == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        startRecording();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopRecording does nothing when no recorder exists, so destroying after a failed or
        // skipped start writes no attachment.
        stopRecording();
        stopForeground(true);
    }

    private void startRecording() {
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_stat_recording);
        Notification notification = notificationBuilder.getNotification();

        Intent notificationIntent = new Intent(getApplicationContext(), EditItemActivity.class);
        notificationIntent.putExtra("item_id", item_m.getItemId());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Tapping the notification opens the edit screen for this item; the flags reuse an
        // existing top instance rather than stacking a new one.
        notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // MediaRecorder needs this order: audio source, then output format, then file and encoder,
        // then prepare before start.
        recorder_m = new MediaRecorder();
        recorder_m.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder_m.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        CacheManager cacheManager = new CacheManager(getApplicationContext());

        // The name is the current time in milliseconds plus ".3gp", so a clock reading of 123456
        // gives the file 123456.3gp from CacheManager.
        File output = cacheManager.getFile(System.currentTimeMillis() + ".3gp");
        soundFile_m = output;

        recorder_m.setOutputFile(output.getAbsolutePath());
        recorder_m.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder_m.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // An unprepared recorder cannot start; the service ends without a recording.
            recorder_m.release();
            recorder_m = null;
            stopSelf();
            return;
        }
        recorder_m.start();

        // Foreground status and the notification begin only after start succeeds; the prepare
        // failure path returns before reaching here.
        startForeground(666, notification);
    }

    private void stopRecording() {
        // Nothing was recorded when the service stopped itself before or at prepare.
        if (recorder_m == null)
            return;
        // Stopping finalizes the file before it is attached and written below.
        recorder_m.stop();
        recorder_m.release();
        recorder_m = null;

        item_m.addLocalAttachment(soundFile_m);

        AuthenticationManager authManager = new AuthenticationManager(getApplicationContext());
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        MdoDatabaseQueryHelper.writeItem(item_m, authManager.getWorkerId(), db, SQLiteDatabase.CONFLICT_REPLACE, false);
        // The attachment row is built for this item's id and the recorded file, flagged local and
        // not remote, and written with replace-on-conflict.
        Attachment att = new Attachment(0, item_m.getItemId(), 0, soundFile_m);
        att.setIsLocal(true);
        att.isRemote_m = false;
        MdoDatabaseQueryHelper.writeAttachment(att, db, SQLiteDatabase.CONFLICT_REPLACE);
        dbHelper.close();
    }

    /**
     * Plays the file of the latest recording held in soundFile_m; any failure is printed rather
     * than thrown.
     */
    public void playAudio() {
        MediaPlayer player = new MediaPlayer();

        try {
            player.setDataSource(soundFile_m.getAbsolutePath());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
