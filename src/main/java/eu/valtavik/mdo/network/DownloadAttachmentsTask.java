/*
 * Downloads a list of attachments on a background thread for AttachmentActivity while a dialog is
 * shown. Each download uses the stored auth key and backend URL, and the absolute paths are
 * collected in list order. On completion the path array is posted to the given handler under the
 * "files" key, and then the dialog is removed. onProgressUpdate turns a zero-based file index into
 * a "current/total" dialog message. attach and detach let a recreated activity take over the task.
 */
package eu.valtavik.mdo.network;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.ui.activity.AttachmentActivity;

import java.io.File;
import java.util.List;

public class DownloadAttachmentsTask extends AsyncTask<List<Attachment>, Integer, String[]> {

    /**
     * This dialog id must match the one AttachmentActivity handles in its dialog creation.
     */
    private static final int DIALOG_DOWNLOADING_WAIT = 4;

    AttachmentActivity activity_m;
    Context appContext_m;
    Handler handler_m;

    int fileCount_m;

    boolean finished_m = false;

    public DownloadAttachmentsTask(AttachmentActivity activity, Handler handler) {
        activity_m = activity;
        appContext_m = activity_m.getApplicationContext();
        handler_m = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity_m.showDialog(DIALOG_DOWNLOADING_WAIT);
    }

    @Override
    protected String[] doInBackground(List<Attachment>... params) {

        AuthenticationManager auth = new AuthenticationManager(appContext_m);
        // fileCount_m is set here on the background thread and read by onProgressUpdate to show
        // the total.
        fileCount_m = params[0].size();
        String[] files = new String[fileCount_m];

        ServerQueryHelper sqh = new ServerQueryHelper(appContext_m);

        for (int i = 0; i < fileCount_m; i++) {
            File file = sqh.downloadAttachmentPost(
                    auth.getAuthKey(), auth.getBackendUrl(), params[0].get(i));
            // The result array keeps the same order as the attachment list.
            files[i] = file.getAbsolutePath();
        }
        return files;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        Dialog dialog = activity_m.getDialog();
        // The message is updated only when the activity's current dialog is a ProgressDialog;
        // other dialogs are left alone.
        if(dialog instanceof ProgressDialog) {
            ProgressDialog progressDialog = (ProgressDialog) dialog;
            // The progress value is a zero-based file index shown one-based, so 0 with three files
            // reads "1/3".
            int fileNumber = values[0];
            fileNumber++;
            String message = appContext_m.getText(R.string.downloadingAttachment) +
                    " " + fileNumber + "/" + fileCount_m;
            progressDialog.setMessage(message);
        }
    }

    @Override
    protected void onPostExecute(String... files) {
        super.onPostExecute(files);
        finished_m = true;

        // Message to the parent activity's Handler
        Message msg = handler_m.obtainMessage();
        Bundle data = new Bundle();
        // "files" is the key the receiving handler reads, the same one AttachmentDownloaderThread
        // uses.
        data.putStringArray("files", files);
        msg.setData(data);
        handler_m.sendMessage(msg);

        // The dialog is removed only after the message has been queued, so the handler is notified
        // before the wait dialog goes away.
        activity_m.removeDialog(DIALOG_DOWNLOADING_WAIT);
    }

    public void attach(AttachmentActivity activity) {
        activity_m = activity;
    }

    public void detach() {
        activity_m = null;
    }

    public boolean isFinished() {
        return finished_m;
    }
}
