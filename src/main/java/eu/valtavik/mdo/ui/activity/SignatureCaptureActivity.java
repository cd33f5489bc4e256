package eu.valtavik.mdo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.task.SignatureTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.components.SignatureView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures a signature and adds it to the local task list as attachment.
 */
public class SignatureCaptureActivity extends AuthActivity {
	private SignatureView sigView_m;
	private long taskId_m;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature_view);
		final LinearLayout container = (LinearLayout) findViewById(R.id.signatureViewContainer);
		sigView_m = new SignatureView(this);
		container.addView(sigView_m, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Long.MIN_VALUE marks a missing task_id.
		taskId_m = getIntent().getLongExtra("task_id", Long.MIN_VALUE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.signature_capture, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Home behaves like Back and returns RESULT_CANCELED.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		case R.id.confirm_signature:
			saveAndExit();
			handled = true;
			break;
		}

		// Unknown items return false without going to super.
		return handled;
	}

	/**
	 * Saves the bitmap to file and adds the file to the task
	 */
	private void saveAndExit() {
		final Context appContext = getApplicationContext();
		final Intent resultIntent = new Intent();
		final Bitmap bitmap = sigView_m.getBitmap();
		final File sigFile = bitmapToFile(bitmap);
		// A signature that could not be stored is not attached, and the caller gets
		// RESULT_CANCELED.
		if (sigFile == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The caller gets the file path even when no task is updated below.
		resultIntent.putExtra("fileName", sigFile.getAbsolutePath());
		final Attachment att = fileToAttachment(sigFile);

		final AuthenticationManager auth = new AuthenticationManager(appContext);
		final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The task read must be a SignatureTask; any other type throws ClassCastException here.
		SignatureTask task = (SignatureTask) MdoDatabaseQueryHelper.readTask(taskId_m, db);
		if (task != null) {
			db.beginTransaction();
			// Existing local and remote attachments are loaded so the task written below keeps
			// them alongside the new one.
			if (taskId_m != Long.MIN_VALUE) {
				// If the task was already known, then read the remote
				// attachments and add it
				// with the new attachment.

				task.setLocalAttachments(MdoDatabaseQueryHelper.readLocalTaskAttachments(
						task.taskId_m, db));
				task.setRemoteAttachments(MdoDatabaseQueryHelper.readRemoteTaskAttachments(
						task.taskId_m, db, false));
			}
			task.addLocalAttachment(att);

			MdoDatabaseQueryHelper.writeTask(task, db, SQLiteDatabase.CONFLICT_REPLACE);
			// 1: add task attachment
			MdoDatabaseQueryHelper.writeToSyncQueue(auth.getWorkerId(), task.taskId_m, 0,
					SyncQueueItem.OPERATION_EDIT, null, false, db);

			db.setTransactionSuccessful();
			db.endTransaction();
		}
		dbHelper.close();

		// RESULT_OK is returned whether or not a task was found.
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Return RESULT_CANCELED
		setResult(RESULT_CANCELED);
		finish();
	}

	private File bitmapToFile(Bitmap bitmap) {
		final CacheManager caMa = new CacheManager(this);
		final File sigFile = caMa.getFile(System.currentTimeMillis() + ".png");

		FileOutputStream out;
		try {
			out = new FileOutputStream(sigFile);
			// PNG is lossless, so the quality value 90 is ignored. A failed write makes
			// compress return false rather than throw.
			final boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			if (!written) {
				return null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// On an I/O error the stack trace is printed and null is returned.
		return sigFile;
	}

	private Attachment fileToAttachment(File file) {
		final Attachment att = new Attachment(taskId_m, 0l, 0l, file);
		att.setIsLocal(true);
		att.isRemote_m = false;
		// The length is read after the bitmap was written, so it is the stored PNG size.
		att.length_m = file.length();
		att.timestamp_m = System.currentTimeMillis();
		String mimeType = null;
		// The extension comes from the name, e.g. "png" for a signature file.
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(extension);
		}
		att.setContentType(mimeType);
		return att;
	}
}
