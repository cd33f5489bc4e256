/*
 * Lets the user attach videos to a video task and shows a placeholder thumbnail for each one.
 * onCreate loads the task from the database by ID or from a parceled copy in the arguments.
 * onCreateView reads the task's local attachments and adds a clickable thumbnail for each video. A
 * tap on the container starts chooseVideoMedium, whose result reaches onActivityResult; that
 * method turns the file into an attachment, rewrites the task and queues a sync edit in one
 * transaction, then recreates the activity. videoReadyHandler_m repeats the same saving steps for
 * a file taken from a hosting PhotoActivity.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.VideoTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.activity.AttachmentActivity;
import eu.valtavik.mdo.ui.activity.PhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoTaskFragment extends PictureTaskFragment {
    /**
     * Request code that onActivityResult checks, so results from other requests are ignored.
     */
    static final int REQUEST_VIDEO_CAPTURE = 66423;

    /**
     * Saves the hosting activity's current photo file as a new local attachment; the cast means
     * the host must be a PhotoActivity.
     */
    protected Handler videoReadyHandler_m = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PhotoActivity parent = (PhotoActivity) getActivity();
            File photoFile = parent.getPhotoFile();
            // The attachment is built with the task ID, so the task must already be loaded.
            Attachment att = new Attachment(task_m.taskId_m, 0, 0, photoFile);
            att.setIsLocal(true);
            att.isRemote_m = false;
            att.length_m = photoFile.length();
            att.timestamp_m = System.currentTimeMillis();
            String mime = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(photoFile.getAbsolutePath());
            if (extension != null) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                mime = mimeMap.getMimeTypeFromExtension(extension);
            }
            att.setContentType(mime);

            AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());

            // Adding the new attachment and local image to their lists is done
            // after the synchronous app data writing.
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
            // All reads and writes below share one transaction, so the task rewrite and the sync
            // queue entry commit together.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // We need to update the local and remote attachments of the task
            // before writing.
            if (task_m.taskId_m != Long.MIN_VALUE) {
                task_m.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));
                task_m.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));
            }
            task_m.addLocalAttachment(att);
            // CONFLICT_REPLACE replaces a stored row for the same task with this copy, including
            // the attachment just added.
            MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);

            // Queue the new item for synchronisation.
            MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L,
                    SyncQueueItem.OPERATION_EDIT, null, false, db);

            db.setTransactionSuccessful();
            // Because setTransactionSuccessful was called, endTransaction commits here instead of
            // rolling back.
            db.endTransaction();

            dbHelper.close();

            onInputValueChanged();

            checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));

            newVideoThumbnail(photoFile);

            // The attachment is added to the inherited list only after the database commit, as the
            // earlier comment requires.
            localImages_m.add(att);
        }
    };

    private VideoTask task_m;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long taskId;
        // If it is an instance save, read the task ID from there.
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong("task_id");
        } else {
            // If it is not a state save, it should be the startup call of the
            // fragment.
            taskId = getArguments().getLong("task_id");
        }
        // Bundle.getLong gives 0 when "task_id" is missing, so a fragment made by
        // newInstance(VideoTask) ends up here with 0 and takes the parceled task instead.
        if (taskId != 0) {
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            task_m = (VideoTask) MdoDatabaseQueryHelper.readTask(taskId, db);
            dbHelper.close();
        } else {
            // Only reached when no ID is known, so the task comes from the copy stored by
            // newInstance(VideoTask).
            task_m = (VideoTask) getArguments().getParcelable("task");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootView(inflater.inflate(R.layout.video_task_fragment, container, false));

        imagesLayout_m = (LinearLayout) rootView_m.findViewById(R.id.thumbnailFragmentImagesLayout);

        // Choose a video source on click on the "clickable container".
        View clickable = rootView_m.findViewById(R.id.taskFragmentClickableContainer);
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseVideoMedium();
            }
        });

        Context appContext = getActivity().getApplicationContext();
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads the attachments from the database each time the view is built, so files saved
        // before a recreate show up again.
        localImages_m = MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db);
        dbHelper.close();

        for (Attachment att : localImages_m) {
            // Only attachments with a video content type get a thumbnail; for example "video/mp4"
            // matches and "image/jpeg" is skipped.
            if (att.getContentType().matches("video/.*")) {
                ImageView iv = new ImageView(getActivity());
                LinearLayout.LayoutParams layPar = new android.widget.LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layPar.setMargins(8, 0, 16, 0);
                iv.setLayoutParams(layPar);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_placeholder));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file is rebuilt from the stored directory and file name joined with
                        // "/".
                        showSelectionDialog(new File(att.getFilePath() + "/" + att.getFileName()), v, null);
                    }
                });
                imagesLayout_m.addView(iv);
            }
        }

        // Set the icon accordingly to the type of the task.
        ImageView taskTypeIcon = (ImageView) rootView_m.findViewById(R.id.taskFragmentTaskTypeIcon);
        taskTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_task_video_48));

        return rootView_m;
    }

    public static VideoTaskFragment newInstance(VideoTask vt) {
        VideoTaskFragment tf = new VideoTaskFragment();
        Bundle b = new Bundle();
        b.putParcelable("task", vt);
        tf.setArguments(b);
        return tf;
    }

    public static VideoTaskFragment newInstance(long taskId) {
        VideoTaskFragment tf = new VideoTaskFragment();
        Bundle b = new Bundle();
        b.putLong("task_id", taskId);
        tf.setArguments(b);
        return tf;
    }

    /**
     * Every camera option writes to the same fixed cache file name, which onActivityResult later
     * looks for and renames.
     */
    public void chooseVideoMedium() {
        CacheManager caMa = new CacheManager(getActivity().getApplicationContext());
        File file = caMa.getFile("fslkhsglksdhflakfjghaldfkghasdioghrukvudrcuksrvsafkl.mp4");
        Uri outputFile = Uri.fromFile(file);

        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        // Builds one explicit capture intent for each installed camera activity, so each one
        // appears as its own entry in the chooser.
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
            cameraIntents.add(intent);
        }
        // The gallery pick is the chooser's main intent, and the camera intents are added beside
        // it as extra initial entries.
        final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // EXTRA_INITIAL_INTENTS expects a Parcelable array, which is why the list is converted
        // this way.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
        startActivityForResult(chooserIntent, REQUEST_VIDEO_CAPTURE);
    }

    /**
     * Starts the default capture activity only if one resolves; otherwise it does nothing. No
     * output file is set here.
     */
    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or foreign results are ignored, and nothing is written.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {

            boolean isCamera;
            // A null result intent is taken to mean a camera capture, with the video written to
            // the output file given in chooseVideoMedium.
            if (data == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                // A returned intent with no action is treated as a gallery pick, and one whose
                // action is ACTION_VIDEO_CAPTURE as a camera result.
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_VIDEO_CAPTURE);
                }
            }

            File tempFile;
            Context appContext = getActivity().getApplicationContext();
            CacheManager caMa = new CacheManager(appContext);
            if (isCamera) {
                tempFile = caMa.getFile("fslkhsglksdhflakfjghaldfkghasdioghrukvudrcuksrvsafkl.mp4");
            } else {
                // For a gallery pick the content URI is resolved to a file path, and the chosen
                // file is used where it is, without copying.
                Uri dataUri = data.getData();
                String filePath = Utils.getRealPathFromURI(getActivity(), dataUri);
                tempFile = new File(filePath);
            }

            File video;
            // Only the fixed capture file gets a new name, so the next capture does not overwrite
            // it; picked gallery files keep their names.
            if (tempFile.getName().equals("fslkhsglksdhflakfjghaldfkghasdioghrukvudrcuksrvsafkl.mp4")) {
                // The new name is the current time in milliseconds; a time of 1500 gives
                // "1500.mp4" in the cache.
                File newFile = caMa.getFile(System.currentTimeMillis() + ".mp4");
                if (tempFile.renameTo(newFile)) {
                    Log.d("MDO", "Renamed video file to " + newFile.getName());
                } else {
                    Log.d("MDO", "***** Renaming " + tempFile.getName() + " failed! *****");
                }
                // The new file is used whether or not the rename succeeded; a failed rename is
                // only logged.
                video = newFile;
            } else {
                video = tempFile;
            }

            Attachment att = new Attachment(task_m.taskId_m, 0, 0, video);
            att.setIsLocal(true);
            att.isRemote_m = false;
            att.length_m = video.length();
            att.timestamp_m = System.currentTimeMillis();
            String mime = null;
            // The extension comes from the path, so "…/1500.mp4" gives "mp4", which the singleton
            // maps to "video/mp4". That value lets onCreateView's video filter match later; with
            // no mapping, the type stays null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(video.getAbsolutePath());
            if (extension != null) {
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                mime = mimeMap.getMimeTypeFromExtension(extension);
            }
            att.setContentType(mime);

            AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());

            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // We need to update the local and remote attachments of the task
            // before writing.
            task_m.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db));
            task_m.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(task_m.taskId_m, db, false));
            task_m.addLocalAttachment(att);
            // Replaces the stored task row with this copy, including the new attachment.
            MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);

            // Queue the new item for synchronisation.
            MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task_m.taskId_m, 0L,
                    SyncQueueItem.OPERATION_EDIT, null, false, db);

            db.setTransactionSuccessful();
            db.endTransaction();

            dbHelper.close();

            // The order matters here: notify input change, mark the task finished, add the
            // thumbnail, then recreate the activity so every view is rebuilt from the stored data.
            onInputValueChanged();

            checkmark_m.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_finished));

            newVideoThumbnail(video);

            // Recreating rebuilds the fragment, so onCreateView reads the attachments again,
            // including the one just committed.
            getActivity().recreate();
        }
    }

    /**
     * Adds a placeholder icon with the same margins as those built in onCreateView; a tap opens
     * the file, and the cast means the host must be an AttachmentActivity.
     */
    protected void newVideoThumbnail(File video) {
        // Add a placeholder thumbnail for the video.
        ImageView iv = new ImageView(getActivity());
        LinearLayout.LayoutParams layPar = new android.widget.LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layPar.setMargins(8, 0, 16, 0);
        iv.setLayoutParams(layPar);

        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_placeholder));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AttachmentActivity) getActivity()).viewFile(video);
            }
        });
        imagesLayout_m.addView(iv);
    }

}
