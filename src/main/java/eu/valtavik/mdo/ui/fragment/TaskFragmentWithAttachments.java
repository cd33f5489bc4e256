/*
 * Builds the shared behaviour of a task card in an editing screen. It loads the task by id from
 * the local SQLite database, or takes a parcelled Task when no id is given, and fills in the name,
 * description, checkmark and image thumbnails. A long press opens a menu to copy, delete, rename,
 * comment on or attach a photo to the task. Nearly every change follows one pattern: open the
 * database helper, write the task or attachment and a matching sync-queue item inside one
 * transaction, commit, close, then usually recreate the host activity so the fragments are rebuilt
 * from the database. The id Long.MIN_VALUE marks a task with no database row; the code skips
 * database reads for such a task and keeps its images only in memory.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.AnalyzerTask;
import eu.valtavik.mdo.data.task.AttachmentTask;
import eu.valtavik.mdo.data.task.BooleanTask;
import eu.valtavik.mdo.data.task.DateTask;
import eu.valtavik.mdo.data.task.InputTask;
import eu.valtavik.mdo.data.task.LocationTask;
import eu.valtavik.mdo.data.task.PictureTask;
import eu.valtavik.mdo.data.task.QrCodeTask;
import eu.valtavik.mdo.data.task.SelectionTask;
import eu.valtavik.mdo.data.task.SignatureTask;
import eu.valtavik.mdo.data.task.Task;
import eu.valtavik.mdo.data.task.TrTask;
import eu.valtavik.mdo.data.task.VideoTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.MakeThumbnailTask;
import eu.valtavik.mdo.network.ServerQueryHelper;
import eu.valtavik.mdo.ui.activity.AttachmentActivity;
import eu.valtavik.mdo.ui.activity.EditItemActivity;
import eu.valtavik.mdo.ui.activity.PhotoActivity;
import eu.valtavik.mdo.ui.components.SizeChangeNotifyingTextView;

import java.io.File;
import java.util.List;

/**
 * Abstract class for a Fragment in the editing Activity, with
 * support of attachments to the task.
 */
public abstract class TaskFragmentWithAttachments extends AttachmentFragment {

    /** The task edited by this fragment. */
    protected Task task_m;

    /** The LinearLayout of the topbar that will show thumbnails. */
    protected LinearLayout imagesLayout_m;

    /** The local image attachments associated with this task. */
    protected List<Attachment> localImages_m;

    /** The checkmark image on the task fragment that indicates if a task is completed. */
    protected ImageView checkmark_m;

    /** A flag to indicate whether a task description is expanded or not. */
    private volatile boolean isDescExpanded_m = false;

    /**
     * A handler that defines what happens when callback method is invoked from
     * an Activity that took a photo.
     */
    protected Handler photoReadyHandler_m = new Handler() {
        // Called through the handler that was given to the host's chooseImageMedium or
        // startFeather. The message contents are ignored. It wraps the photo file in a local
        // Attachment and stores the task, now holding that attachment, together with an EDIT sync
        // entry in one transaction. It then shows the finished checkmark, adds a thumbnail and
        // keeps localImages_m in step, so that later lookups by file name can find the new image.
        @Override
        public void handleMessage(Message msg) {

            // Throws ClassCastException if the host is not a PhotoActivity.
            final PhotoActivity parent = (PhotoActivity) getActivity();

            // The file is taken from the activity, not from the message, so the handler relies on
            // the activity having set it before the message arrives.
            File photoFile = parent.getPhotoFile();

            // Create Attachment instance
            Attachment att = new Attachment(task_m.taskId_m, 0L, 0L, photoFile);
            // The new attachment is flagged as local and not remote. Its size is taken from the
            // file and its timestamp is the current wall-clock time in milliseconds.
            att.setIsLocal(true);
            att.isRemote_m = false;
            att.length_m = photoFile.length();
            att.timestamp_m = System.currentTimeMillis();

            // Determine content type
            String contentType = null;
            // getFileExtensionFromUrl parses the path as a URL. For example, /cache/IMG_1.jpg
            // yields jpg, which the singleton map turns into image/jpeg. An extension the map does
            // not know leaves contentType null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(
                    photoFile.getAbsolutePath());
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                contentType = mime.getMimeTypeFromExtension(extension);
            }
            att.setContentType(contentType);

            // The worker id from this manager tags the sync-queue entry written below.
            AuthenticationManager auth = new AuthenticationManager(
                    getActivity().getApplicationContext());
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                    .getInstance(getActivity().getApplicationContext());
            // A writable handle is needed because the task row and its sync entry are both
            // written. They share one transaction, so a single commit stores both.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Read attachments off DB, update task list and write task
            // again
            if (task_m.taskId_m != Long.MIN_VALUE) {
                // Refreshes both attachment lists from the stored rows before the photo is
                // appended. The task written next then carries the stored attachments plus the new
                // one, not whatever the in-memory task last held. A task without a row keeps its
                // in-memory lists.
                task_m.setLocalAttachments(MdoDatabaseQueryHelper
                        .readLocalTaskAttachments(task_m.taskId_m, db));
                task_m.setRemoteAttachments(MdoDatabaseQueryHelper
                        .readRemoteTaskAttachments(task_m.taskId_m, db,
                                false));
            }
            task_m.addLocalAttachment(att);
            // CONFLICT_REPLACE replaces an existing row with the same key instead of failing. The
            // EDIT entry queued after it uses 0L as its second id.
            MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
            /* Write to sync queue */
            MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                    task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT, null, false, db);
            // endTransaction commits only when this flag has been set; otherwise it rolls the
            // transaction back.
            db.setTransactionSuccessful();
            db.endTransaction();
            dbHelper.close();

            // Attaching a photo is treated as finishing the task, so the icon switches to finished
            // without rereading the task's state. removeLocalImage switches it back once no local
            // images remain.
            checkmark_m.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_status_finished));

            // At this point everything is good to go - create a new
            // thumbnail.
            newThumbnail(photoFile);
            // The attachment is added after the thumbnail so that later lookups by file name, for
            // description edits and removal, can find it. A task with no row keeps its images in
            // its own list, which addLocalAttachment has already added it to.
            if (task_m.taskId_m != Long.MIN_VALUE)
                localImages_m.add(att);
            else
                localImages_m = task_m.getLocalAttachments();
        }
    };

    /**
     * Resolves task_m before any view exists. Saved state wins over the arguments, a non-zero id
     * loads the task from the database, and id 0 falls back to the Task parcelled under "task".
     * Example: a first launch with task_id=42 reads row 42, and after rotation the saved 42 is
     * read again. A task without a row was saved as 0, so it is taken from the argument every
     * time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         * Only the task id is kept across instances; the rest of the task is
         * read freshly from the database.
         */
        long taskId = 0;
        // savedInstanceState is non-null only when the fragment is being recreated, for example
        // after a configuration change.
        if (savedInstanceState != null) {
            taskId = savedInstanceState.getLong("task_id");
        } else {
            taskId = getArguments().getLong("task_id");
        }
        if (taskId != 0) {
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                    .getInstance(getActivity().getApplicationContext());

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            task_m = MdoDatabaseQueryHelper.readTask(taskId, db);
            dbHelper.close();
        } else
            task_m = (Task) getArguments().getParcelable("task");
    }

    /**
     * Set the visibility of the comment icon based on input type and comment contents.
     */
    private void setCommentIconVisibility() {
        // The icon shows only when the input type is neither smart-field kind and the comment text
        // is non-empty. INVISIBLE keeps the icon's space in the layout, unlike GONE.
        ImageView commentIcon = (ImageView) rootView_m
                .findViewById(R.id.taskFragmentCommentIcon);
        if (task_m.inputType_m != Task.INPUT_TYPE_SMARTFIELD && task_m.inputType_m != Task.INPUT_TYPE_SMARTFIELD_DURATION && !task_m.getComment().equals("")) {
            commentIcon.setVisibility(View.VISIBLE);
        } else {
            commentIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the root view and initializes the checkmark, thumbnails, name and
     * description, the collapse/expand control and the long click callback.
     */
    public void setRootView(View rootView) {
        // Must run after onCreate has set task_m and while the fragment is attached, since it
        // reads the task and calls getActivity and getResources.
        rootView_m = rootView;

        // Restore the thumbnails from saved local attachments
        imagesLayout_m = (LinearLayout) rootView_m
                .findViewById(R.id.thumbnailFragmentImagesLayout);
        checkmark_m = (ImageView) rootView_m
                .findViewById(R.id.taskFragmentCheckmarkIcon);

        setCommentIconVisibility();

        // Only the COMPLETED state switches the icon here; any other state leaves the drawable
        // declared by the layout.
        if (task_m.getState(0L, null) == Stateful.State.COMPLETED) {
            checkmark_m.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_status_finished));
        }

        // A task with a row reloads its local images from the database. A task without a row keeps
        // the localImages_m it already holds; if that is null, setLocalImages draws nothing.
        if (task_m.taskId_m != Long.MIN_VALUE) {
            Context appContext = getActivity()
                    .getApplicationContext();
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                    .getInstance(appContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            localImages_m = MdoDatabaseQueryHelper.readLocalTaskAttachments(
                    task_m.taskId_m, db);
            dbHelper.close();
        }
        // There may be more than one image -- show thumbnails
        setLocalImages(localImages_m);

        // Set the texts of description and label;
        final SizeChangeNotifyingTextView description = (SizeChangeNotifyingTextView) rootView_m
                .findViewById(R.id.taskFragmentDescriptionLabel);
        // The description starts collapsed at two lines. The size listener below decides whether
        // the expand control is needed.
        description.setMaxLines(2);
        final String descText = task_m.getDescription();
        final TextView name = (TextView) rootView_m
                .findViewById(R.id.taskFragmentNameLabel);
        final String nameText = task_m.getName();
        final ImageView expand = (ImageView) rootView_m
                .findViewById(R.id.taskFragmentCollapseIcon);
        final LinearLayout expandCont = (LinearLayout) rootView_m
                .findViewById(R.id.taskFragmentCollapseIconContainer);
        name.setText(nameText);
        // The description of an AnalyzerTask is not shown
        if (!(task_m instanceof AnalyzerTask))
            description.setText(descText);
        // Show the expand/collapse control whenever the description's size
        // changes and it no longer fits into two lines.
        description.setOnSizeChangedListener(new SizeChangeNotifyingTextView.OnSizeChangedListener() {
            // Runs on every size change of the description view. More than two lines turns on end
            // ellipsis and wires one shared toggle listener to both the control and the text. The
            // else branch hides the control only while no ellipsis has been set. Once a long
            // description has been seen, this listener does not hide the control again.
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                if (description.getLineCount() > 2) {
                    description.setEllipsize(TextUtils.TruncateAt.END);
                    // Provide a tool to expand and collapse long descriptions,
                    // applies to the whole field
                    View.OnClickListener onExpandDescClickedListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isDescExpanded_m starts false and flips after each click, so the
                            // first click expands. In the expanded state the icon offers collapse,
                            // and in the collapsed state it offers expand.
                            if (isDescExpanded_m) {
                                description.setMaxLines(2);
                                expand.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_navigation_expand));
                            } else {
                                description
                                        .setMaxLines(Integer.MAX_VALUE);
                                expand.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_navigation_collapse));
                            }
                            isDescExpanded_m = !isDescExpanded_m;
                        }
                    };
                    // A new listener is created on each qualifying size change; setting it again
                    // replaces the previous one on both views.
                    expandCont.setClickable(true);
                    expand.setVisibility(View.VISIBLE);
                    expandCont.setOnClickListener(onExpandDescClickedListener);
                    description.setOnClickListener(onExpandDescClickedListener);
                } else if (description.getEllipsize() != TextUtils.TruncateAt.END) {
                    expand.setVisibility(View.GONE);
                    expandCont.setClickable(false);
                }
            }
        });

        View clickable = rootView_m
                .findViewById(R.id.taskFragmentClickableContainer);
        // A long press anywhere on the clickable container opens the task menu. Returning true
        // marks the long press as handled.
        clickable.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTaskContextMenu();
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved, which matches what onCreate reads back. A task kept out of the
        // database (id Long.MIN_VALUE) saves 0, so it is taken from the "task" argument again.
        outState.putLong("task_id", task_m.taskId_m == Long.MIN_VALUE ? 0 : task_m.taskId_m);
    }

    /**
     * Runs once the host activity exists and hands the stored attachments to initAttachments of
     * the parent class. A PictureTaskFragment gets only the remote attachments; its local images
     * are the ones setLocalImages draws as thumbnails. Every other fragment gets the full list
     * from readTaskAttachments. For a task without a row, initAttachments is not called here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get & set relevant attachments if there are any
        List<Attachment> atts = null;
        if (task_m.taskId_m != Long.MIN_VALUE) {
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                    .getInstance(getActivity().getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (this instanceof PictureTaskFragment) {
                atts = MdoDatabaseQueryHelper.readRemoteTaskAttachments(
                        task_m.taskId_m, db, false);
            } else {
                atts = MdoDatabaseQueryHelper.readTaskAttachments(
                        task_m.taskId_m, db);
            }
            dbHelper.close();

            initAttachments(atts);
        }
    }

    /**
     * Calls the right Task's copy() method depending on the Task type.
     *
     * @param copyValue
     *            a boolean indicating whether the current value of the task
     *            is copied as well
     */
    private void copyTask(boolean copyValue) {
        // Dispatches on getType to the concrete copy method, so the copy keeps its own subclass.
        // The copy is stored and two sync items are queued in one transaction. The first is a COPY
        // entry for the source task and its item, which carries copyValue. The second is an
        // ORDER_NUM_CHANGE entry for the id the copy received.
        Task copy = null;
        switch (task_m.getType()) {
            case INPUT:
                copy = ((InputTask) task_m).copy(copyValue);
                break;
            case MEASUREMENT:
                copy = ((AnalyzerTask) task_m).copy(copyValue);
                break;
            case PICTURE:
                copy = ((PictureTask) task_m).copy(copyValue);
                break;
            case SELECT:
                copy = ((SelectionTask) task_m).copy(copyValue);
                break;
            case QR_CODE:
                copy = ((QrCodeTask) task_m).copy(copyValue);
                break;
            case DATE:
                copy = ((DateTask) task_m).copy(copyValue);
                break;
            case TR:
                copy = ((TrTask) task_m).copy(copyValue);
                break;
            case LOCATION:
                copy = ((LocationTask) task_m).copy(copyValue);
                break;
            case VIDEO:
                copy = ((VideoTask) task_m).copy(copyValue);
                break;
            case ATTACHMENT:
                copy = ((AttachmentTask) task_m).copy(copyValue);
                break;
            case BOOLEAN:
                copy = ((BooleanTask) task_m).copy(copyValue);
                break;
            case SIGNATURE:
                copy = ((SignatureTask) task_m).copy(copyValue);
                break;
            default:
                break;
        }
        AuthenticationManager auth = new AuthenticationManager(
                getActivity());
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                .getInstance(getActivity());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // writeCopiedTask returns the id the copy got locally. The second queue entry refers to
        // that id, so it can only be written after this insert.
        long tempId = MdoDatabaseQueryHelper.writeCopiedTask(copy, db);

        MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                task_m.taskId_m, task_m.itemId_m,
                SyncQueueItem.OPERATION_COPY,
                null, copyValue, db);
        /* Queue the copied task under its temporary id as well */
        MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                tempId, 0L, SyncQueueItem.OPERATION_ORDER_NUM_CHANGE, null, false, db);

        db.setTransactionSuccessful();
        db.endTransaction();

        dbHelper.close();

        /* Let the edit item activity update the order numbers */
        if (getActivity() instanceof EditItemActivity)
            ((EditItemActivity) getActivity())
                    .updateOrderNumbers(task_m.taskId_m);

        // Only an EditItemActivity host renumbers; the ticket screens host these cards too.
        // Recreating after the commit rebuilds the fragments from the database, so the copy shows
        // up.
        getActivity().recreate();
    }

    /**
     * Provides a dialog for InputTasks, SelectionTasks or LocationTasks that
     * asks if the user wants the current value of the task to be copied or not.
     *
     * @return the dialog
     */
    private Dialog getCopyValuesPromptDialog() {
        // Yes copies the task with its current value, and No copies it without. Either answer
        // commits and recreates the activity through copyTask. Dismissing the dialog without an
        // answer copies nothing.
        AlertDialog.Builder copyValuesDialogBuilder = new AlertDialog.Builder(
                getActivity());
        copyValuesDialogBuilder.setMessage(getActivity().getString(
                R.string.dialog_prompt_copy_value));
        copyValuesDialogBuilder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyTask(true);
                    }
                });
        copyValuesDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        copyTask(false);
                    }
                });
        return copyValuesDialogBuilder.create();
    }

    /**
     * Provides a generic "Are you sure?" dialog for copy task.
     *
     * @return the dialog
     */
    protected Dialog getAreYouSureYouWantToCopyDialog() {
        // A yes answer opens a second prompt about the value only for input, selection and
        // location tasks. BooleanTask is excluded explicitly, so a BooleanTask is copied without
        // its value even if it is also one of those types.
        AlertDialog.Builder areYouSureDialogBuilder = new AlertDialog.Builder(
                getActivity());
        areYouSureDialogBuilder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((task_m instanceof InputTask || task_m instanceof SelectionTask || task_m instanceof LocationTask) && !(task_m instanceof BooleanTask)) {
                            getCopyValuesPromptDialog().show();
                        } else { // If not input, selection or location, just copy
                            copyTask(false);
                        }
                    }
                });
        areYouSureDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
        areYouSureDialogBuilder.setMessage(getActivity().getString(
                R.string.dialog_prompt_copy_task));
        return areYouSureDialogBuilder.create();
    }

    /**
     * Returns a dialog for renaming the task.
     *
     * @return the dialog
     */
    protected Dialog getRenameTaskDialog() {
        // The field starts with the current name. OK trims the text and stores it as the name,
        // even when the result is empty. It then writes the task with refreshed attachment lists
        // and a RENAME sync entry in one transaction. Cancel or dismissal changes nothing.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.rename);
        final EditText input = new EditText(getActivity());
        input.setText(task_m.getName());
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String newName = input.getText().toString().trim();
                task_m.setName(newName);

                /* Write task to local database */
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                        .getInstance(getActivity().getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // Attachment lists are reread inside the transaction before writeTask, as in the
                // photo handler, so the stored attachments go back with the renamed task.
                task_m.setLocalAttachments(MdoDatabaseQueryHelper
                        .readLocalTaskAttachments(task_m.taskId_m, db));
                task_m.setRemoteAttachments(MdoDatabaseQueryHelper
                        .readRemoteTaskAttachments(task_m.taskId_m, db,
                                false));
                MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);

                /* Write to sync queue */
                AuthenticationManager auth = new AuthenticationManager(
                        getActivity());
                MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                        task_m.taskId_m, 0L, SyncQueueItem.OPERATION_RENAME,
                        null, false, db);
                db.setTransactionSuccessful();
                db.endTransaction();
                dbHelper.close();

                // Recreating rebuilds the fragments. onCreate then reads the task again by id, so
                // the card shows what was just stored.
                getActivity().recreate();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled, do nothing
            }
        });

        return alert.create();
    }

    /**
     * Returns a dialog for editing the task's comment.
     *
     * @return the dialog
     */
    protected Dialog getCommentTaskDialog() {
        // Follows the same flow as renaming but sets the comment and queues an EDIT entry. After
        // recreation an empty trimmed comment hides the comment icon, because
        // setCommentIconVisibility shows it only for non-empty text.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.edit);
        final EditText input = new EditText(getActivity());
        input.setText(task_m.getComment());
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String comment = input.getText().toString().trim();
                task_m.setComment(comment);

                /* Write task to local database */
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                        .getInstance(getActivity().getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                task_m.setLocalAttachments(MdoDatabaseQueryHelper
                        .readLocalTaskAttachments(task_m.taskId_m, db));
                task_m.setRemoteAttachments(MdoDatabaseQueryHelper
                        .readRemoteTaskAttachments(task_m.taskId_m, db,
                                false));
                MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
                AuthenticationManager auth = new AuthenticationManager(
                        getActivity());
                MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                        task_m.taskId_m, 0L, SyncQueueItem.OPERATION_EDIT,
                        null, false, db);
                db.setTransactionSuccessful();
                db.endTransaction();
                dbHelper.close();

                getActivity().recreate();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled, do nothing
            }
        });

        return alert.create();
    }

    /**
     * Menu positions map to the entries of the task_context_options array resource, so reordering
     * that array changes which action each entry runs. Adding an image needs a PhotoActivity host
     * and returns the chosen photo through photoReadyHandler_m.
     */
    protected void showTaskContextMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.task_context_options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // Copy
                                getAreYouSureYouWantToCopyDialog().show();
                                break;
                            case 1: // Delete
                                getAreYouSureYouWantToDeleteDialog().show();
                                break;
                            case 2: // Rename
                                getRenameTaskDialog().show();
                                break;
                            case 3: //Add comment
                                getCommentTaskDialog().show();
                                break;
                            case 4: // Add an attachment image to the task
                                final PhotoActivity parent = (PhotoActivity) getActivity();
                                parent.chooseImageMedium(photoReadyHandler_m);
                                break;
                            default:
                                break;
                        }
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks whether you are sure you want to delete a task and, if so, marks
     * it as deleted in the database and queues the deletion for sync.
     *
     * @return the dialog
     */
    protected Dialog getAreYouSureYouWantToDeleteDialog() {

        // Yes rereads the task by id instead of using task_m and sets its state to DELETED. It
        // writes the task back together with a DELETE sync entry, so the row is kept with the
        // DELETED state rather than removed. The read happens before the transaction begins;
        // afterwards the activity is recreated.
        AlertDialog.Builder areYouSureDialogBuilder = new AlertDialog.Builder(
                getActivity());
        areYouSureDialogBuilder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Context appContext = getActivity()
                                .getApplicationContext();
                        AuthenticationManager auth = new AuthenticationManager(
                                appContext);
                        /* Read up the task before actually deleting */
                        MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                                .getInstance(appContext);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        final Task t = MdoDatabaseQueryHelper.readTask(
                                task_m.taskId_m, db);
                        t.state_m = Stateful.State.DELETED;
                        db.beginTransaction();
                        MdoDatabaseQueryHelper.writeTask(t, db, SQLiteDatabase.CONFLICT_REPLACE);
                        /* Add task to sync queue */
                        MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                                t.taskId_m, 0L, SyncQueueItem.OPERATION_DELETE,
                                null, false, db);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        dbHelper.close();

                        getActivity().recreate();
                    }
                });
        areYouSureDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Does nothing
                        return;
                    }
                });
        areYouSureDialogBuilder.setMessage(getActivity().getString(
                R.string.dialog_prompt_delete_task));
        return areYouSureDialogBuilder.create();
    }

    /**
     * Removes one of the local images after asking for confirmation.
     *
     * @param fileName
     *            the name of the image file
     * @param thumbnail
     *            the thumbnail view of the image
     */
    protected void removeLocalImage(final String fileName, final View thumbnail) {
        // After confirmation, the attachment row is deleted by file name and committed first. The
        // remaining local attachments are then reread. If none are left, the task returns to
        // NOT_STARTED, is rewritten, is removed from the sync queue, and shows the waiting icon.
        // The image's own record is settled next. The activity is then recreated, the thumbnail
        // view removed, and the cached file and thumbnail file of that name deleted, with each
        // outcome only logged.
        final Context appContext = getActivity().getApplicationContext();
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Delete from database, also check if it is the last attachment
                        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.beginTransaction();
                        MdoDatabaseQueryHelper.deleteAttachment(fileName, db);
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        dbHelper.close();

                        // A fresh read handle is taken after the first commit, so the count below
                        // already reflects the deletion.
                        dbHelper = MdoDatabaseHelper.getInstance(appContext);
                        db = dbHelper.getReadableDatabase();
                        List<Attachment> locAtt = MdoDatabaseQueryHelper.readLocalTaskAttachments(task_m.taskId_m, db);
                        // Example: removing the only image leaves locAtt empty and resets the
                        // task. Removing one of two images leaves one, and the state is untouched.
                        if (locAtt.size() == 0) {
                            task_m.setState(Stateful.State.NOT_STARTED);
                            db.beginTransaction();
                            task_m.setLocalAttachments(MdoDatabaseQueryHelper
                                    .readLocalTaskAttachments(task_m.taskId_m, db));
                            task_m.setRemoteAttachments(MdoDatabaseQueryHelper
                                    .readRemoteTaskAttachments(task_m.taskId_m, db,
                                            false));
                            MdoDatabaseQueryHelper.writeTask(task_m, db, SQLiteDatabase.CONFLICT_REPLACE);
                            MdoDatabaseQueryHelper.removeTaskFromSyncQueue(
                                    task_m, db);
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            checkmark_m.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_status_waiting));
                        }

                        Attachment deleteCandidate = null;
                        // The match is by file name against the in-memory list, which is why the
                        // photo handler appends each new attachment to localImages_m.
                        for (Attachment attachment : localImages_m) {
                            String attachmentName = attachment.getFileName();
                            if (attachmentName.equals(fileName)) {
                                deleteCandidate = attachment;
                                break;
                            }
                        }

                        db.beginTransaction();
                        // A remote attachment keeps its row, rewritten with the local flag
                        // cleared. Any other attachment's row is deleted by its name.
                        if (deleteCandidate != null && deleteCandidate.isRemote_m) {
                            deleteCandidate.setIsLocal(false);
                            MdoDatabaseQueryHelper.writeAttachment(deleteCandidate, db, SQLiteDatabase.CONFLICT_REPLACE);
                        } else {
                            MdoDatabaseQueryHelper.deleteAttachment(deleteCandidate.getFileName(), db);
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        // Recreate the activity
                        Activity parent = getActivity();
                        // getActivity returns null once the fragment is detached, so recreation is
                        // skipped in that case.
                        if (parent != null)
                            parent.recreate();

                        dbHelper.close();

                        // Remove view
                        if (imagesLayout_m != null) {
                            imagesLayout_m.removeView(thumbnail);
                        }

                        // Delete from system
                        CacheManager cacheManager = new CacheManager(appContext);
                        File file = cacheManager.getFile(fileName);
                        File thumbFile = new File(appContext
                                .getExternalCacheDir() + "/" + fileName);
                        if (file.delete()) {
                            Log.d("MDO", "File " + fileName + " deleted.");
                        } else {
                            Log.d("MDO", "Deleting file " + fileName
                                    + " failed.");
                        }
                        if (thumbFile.delete()) {
                            Log.d("MDO", "Thumbnail for file " + fileName
                                    + " deleted.");
                        } else {
                            Log.d("MDO", "Deleting thumbnail for file "
                                    + fileName + " failed.");
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(appContext.getString(R.string.prompt_delete_image));
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();

    }

    /**
     * Returns a dialog that allows a user to edit the image description of a
     * file.
     *
     * @param selectedFile
     *            the image
     * @param caption
     *            the view showing the current description of the image
     * @return the dialog
     */
    protected Dialog getEditDescriptionDialog(File selectedFile, TextView caption) {
        // Finds the attachment in localImages_m whose file name equals the selected file's name
        // and pre-fills a four-line field with its description. On OK it stores the new text with
        // CONFLICT_REPLACE. Only a remote attachment also gets an UPDATE_ATTACHMENT sync entry,
        // which carries the text and the remote id.
        Attachment temp = null;
        for (Attachment attachment : localImages_m) {
            if (selectedFile.getName().equals(attachment.getFileName())) {
                temp = attachment;
                break;
            }
        }
        final Attachment att = temp;
        final Activity parent = getActivity();
        final AuthenticationManager auth = new AuthenticationManager(
                parent.getApplicationContext());

        AlertDialog.Builder alert = new AlertDialog.Builder(parent);
        alert.setTitle(getString(R.string.add_comment));
        final EditText et = new EditText(parent);
        et.setLines(4);
        et.setGravity(Gravity.TOP);
        et.setText(att.getDescription());
        alert.setView(et);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = et.getText().toString();
                // When a caption view is given, it shows the new text at once and the activity is
                // asked to recreate. The database write below still runs in this same click
                // handler.
                if (caption != null) {
                    caption.setText(value);
                    parent.recreate();
                }
                att.setDescription(value);
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(parent.getApplicationContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                MdoDatabaseQueryHelper.writeAttachment(att, db, SQLiteDatabase.CONFLICT_REPLACE);
                if (att.isRemote_m == true) {
                    MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(),
                            0L, att.remoteId_m,
                            SyncQueueItem.OPERATION_UPDATE_ATTACHMENT, value, false, db);
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                dbHelper.close();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled, do nothing
            }
        });

        return alert.create();
    }

    /**
     * Adds a thumbnail with a caption for every local image attachment.
     * Subclasses may override.
     *
     * @param localImages
     *            the individual image attachments.
     */
    public void setLocalImages(List<Attachment> localImages) {
        // Stores the given list in localImages_m even when it is null or the fragment is detached,
        // then returns early in those cases without drawing. Each attachment whose content type
        // matches image/.* gets a vertical container with a placeholder image and a one-line
        // caption. Attachments of other types stay in the list but get no view.
        localImages_m = localImages;
        final Activity activity = getActivity();
        if (localImages_m == null || activity == null) return;
        for (Attachment att: localImages_m) {
            // String.matches must match the whole string, so image/png passes while text/plain
            // does not.
            if (att.getContentType().matches("image/.*")) {
                LinearLayout.LayoutParams imgLayPar = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams txtLayPar = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, not density-independent units.
                imgLayPar.setMargins(8, 0, 16, 0);
                txtLayPar.setMargins(8, 0, 16, 0);

                LinearLayout container = new LinearLayout(activity);
                container.setOrientation(LinearLayout.VERTICAL);
                final ImageView iv = new ImageView(activity);
                final TextView caption = new TextView(activity);
                // Marquee scrolling only runs while the view is selected, so setSelected(true)
                // starts it for a caption too long for one line.
                caption.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                caption.setText(att.getDescription());
                caption.setSelected(true);
                caption.setSingleLine();
                caption.setLayoutParams(txtLayPar);
                iv.setLayoutParams(imgLayPar);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumbnail_placeholder));
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The full path is rebuilt as the file path plus "/" plus the file name,
                        // the same string MakeThumbnailTask receives. Clicking the image opens the
                        // image action menu.
                        showSelectionDialog(new File(att.getFilePath() + "/" + att.getFileName()), v, caption);
                    }
                });
                // The placeholder stays until this asynchronous task sets the generated thumbnail
                // on iv.
                new MakeThumbnailTask(getActivity()
                        .getApplicationContext(), iv)
                        .execute(att.getFilePath() + "/" + att.getFileName());
                container.addView(iv);
                container.addView(caption);
                imagesLayout_m.addView(container);
            }
        }
    }

    /**
     * Adds a thumbnail for the given File to the images layout.
     *
     * @param image
     *            the image file
     */
    protected void newThumbnail(final File image) {
        // Builds the same placeholder image view as setLocalImages, for one newly added file. Only
        // the image view is added to imagesLayout_m, without a container. The caption is created
        // and handed to the click handler but is not placed in the layout.
        final Activity activity = getActivity();
        LinearLayout.LayoutParams imgLayPar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams txtLayPar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        imgLayPar.setMargins(8, 0, 16, 0);
        txtLayPar.setMargins(8, 0, 16, 0);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        final ImageView iv = new ImageView(activity);
        final TextView caption = new TextView(activity);
        caption.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        caption.setSelected(true);
        caption.setSingleLine();
        caption.setLayoutParams(txtLayPar);
        iv.setLayoutParams(imgLayPar);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumbnail_placeholder));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionDialog(image, v, caption);
            }
        });
        /* Make an asynchronous task that will create a thumbnail */
        new MakeThumbnailTask(getActivity().getApplicationContext(), iv).execute(image.getAbsolutePath());
        imagesLayout_m.addView(iv);
    }

    /**
     * This method is executed when a thumbnail is clicked.
     *
     * @param selectedImage
     *            the image file
     * @param thumbnail
     *            the clicked thumbnail
     * @param caption
     *            the caption of the image
     */
    protected void showSelectionDialog(final File selectedImage,
            final View thumbnail, final TextView caption) {
        // Positions map to the image_actions array resource. View needs an AttachmentActivity
        // host. Comment opens getEditDescriptionDialog with the caption. Remove asks for
        // confirmation through removeLocalImage by file name. Edit hands the image URI and
        // photoReadyHandler_m to a PhotoActivity host, so its result goes through the same handler
        // that adds a new attachment.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose);
        builder.setItems(R.array.image_actions,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: // View
                                ((AttachmentActivity) getActivity()).viewFile(selectedImage);
                                break;
                            case 1: // Comment
                                Dialog editDesc = getEditDescriptionDialog(selectedImage, caption);
                                editDesc.show();
                                break;
                            case 2: // Remove
                                removeLocalImage(selectedImage.getName(), thumbnail);
                                break;
                            case 3: // Edit
                                ((PhotoActivity) getActivity()).startFeather(Uri.fromFile(selectedImage), photoReadyHandler_m);
                                break;
                            default:
                                break;
                        }
                    }
                });

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Invalidating makes the framework call onPrepareOptionsMenu again before the options menu is
     * next shown, so input-dependent items are refreshed.
     */
    protected void onInputValueChanged() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * A class to delete a task from the server asynchronously.
     */
    private class DeleteTaskTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Created in onPreExecute on the main thread rather than in the constructor;
         * doInBackground relies on it being set by then.
         */
        ServerQueryHelper sqh_m;
        Context appContext_m;
        String authKey_m;
        String backendUrl_m;
        long taskId_m;

        /**
         * Keeps the application context, key, backend URL and task id for use off the main thread.
         */
        public DeleteTaskTask(Context appContext, String authKey, String backendUrl, long taskId) {
            appContext_m = appContext;
            authKey_m = authKey;
            backendUrl_m = backendUrl;
            taskId_m = taskId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            sqh_m = new ServerQueryHelper(appContext_m);
        }

        /**
         * Only a positive id is sent to the server. Zero or a negative id, such as Long.MIN_VALUE
         * for a task with no row, counts as success without any request.
         * AuthenticationFailedException is caught and turned into false.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean b;
            if (taskId_m > 0) {
                try {
                    b = sqh_m.deleteTask(authKey_m, backendUrl_m, taskId_m);
                } catch (ServerQueryHelper.AuthenticationFailedException e) {
                    e.printStackTrace();
                    b = false;
                }
            } else {
                b = true;
            }
            return b;
        }

        /**
         * Runs on the main thread. On success the task row is deleted outright from the local
         * database and the activity recreated. On failure a long toast reports the failure and the
         * local row is left unchanged.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // If successful, delete from local database
            if (success) {
                MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext_m);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                MdoDatabaseQueryHelper.deleteTask(taskId_m, db);
                dbHelper.close();

                getActivity().recreate();
            } else {
                Toast.makeText(
                        appContext_m,
                        appContext_m
                                .getString(R.string.task_delete_failed_toast),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
