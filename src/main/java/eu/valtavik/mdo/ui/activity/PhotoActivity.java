package eu.valtavik.mdo.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.misc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that gets a photo from the camera, the gallery or the image editor. The photo is
 * left in photoFile_m, and the handler passed with the request then gets message 0. When no photo
 * is found, photoFile_m is null and the handler gets no message.
 */
public class PhotoActivity extends Activity {

	/** ActivityResult actionId's */
	public static final int ACTION_REQUEST_FEATHER = 100;

	/** Name of the generated File */
	public File photoFile_m;

	/** Handler notified once a photo is available */
	private Handler callbackHandler_m;

	public File getPhotoFile() {
		return photoFile_m;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Invoked after CAMERA or FEATHER
		if (requestCode == 0
				|| requestCode == PhotoActivity.ACTION_REQUEST_FEATHER) {
			switch (resultCode) {
			case RESULT_OK: {

				File photo = null;
				boolean isCamera;
				// A result without an intent counts as a camera capture, which went to the fixed
				// cache file given as EXTRA_OUTPUT. An intent without an action counts as a picked
				// or edited image carrying a URI.
				if (data == null) {
					isCamera = true;
				} else {
					final String action = data.getAction();
					if (action == null) {
						isCamera = false;
					} else {
						isCamera = action
								.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					}
				}
				if (isCamera) {
					final Context appContext = getApplicationContext();
					final CacheManager caMa = new CacheManager(appContext);
					final File tempFile = caMa
							.getFile("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg");
					// The capture is renamed to the current time in milliseconds, so the next
					// capture into the fixed name does not overwrite it.
					File newFile = caMa.getFile(System.currentTimeMillis()
							+ ".jpg");
					tempFile.renameTo(newFile);
					Log.d("MDO", "Photo file " + tempFile + " " + newFile);
					photo = newFile;
				} else {
					Uri dataUri = data.getData();
					String filePath = Utils.getRealPathFromURI(this, dataUri);
					photo = new File(filePath);
				}

				if (photo == null || !photo.exists()) {
					// Fall back to the newest image in the media store
					long imageId = 0l;
					String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.DATA };

					String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
					
					// Not a managed query: the cursor is closed here, so the activity must not
					// requery it on restart.
					Cursor myCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							largeFileProjection, null, null, largeFileSort);
					try {
						// With no image in the store there is no photo to hand on.
						if (!myCursor.moveToFirst()) {
							photoFile_m = null;
							break;
						}
						imageId = myCursor.getLong(myCursor
								.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
					} finally {
						myCursor.close();
					}
					final Uri uriLargeImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							String.valueOf(imageId));
					photo = new File(Utils.getRealPathFromURI(this, uriLargeImage));
				}

				// startFeather hands the editor the fixed cache name as output. That file is
				// renamed the same way so a later request cannot overwrite it.
				if (photo.getName().equals(
						"qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg")) {
					final Context appContext = getApplicationContext();
					final CacheManager caMa = new CacheManager(appContext);
					File newFile = caMa.getFile(System.currentTimeMillis()
							+ ".jpg");
					photo.renameTo(newFile);
					photo = newFile;
				}

				photoFile_m = photo;
				// The handler is optional; without one, callers have to read getPhotoFile
				// themselves.
				if (callbackHandler_m != null) {
					callbackHandler_m.sendEmptyMessage(0);
				}
				break;
			}
			default: {
				break;
			}
			}
		}
	}

	/**
	 * Initiates the gallery/camera intent via ActivityResult. After the request
	 * returned, onActivityResult is called.
	 * */
	public void chooseImageMedium(Handler callbackHandler) {

		// The handler is stored before launching because onActivityResult runs later on this
		// instance and notifies it.
		callbackHandler_m = callbackHandler;
		final CacheManager caMa = new CacheManager(getApplicationContext());
		final File file = caMa
				.getFile("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg");

		Uri outputFile = Uri.fromFile(file);

		// Camera
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(
				captureIntent, 0);
		// Each camera app gets its own explicit intent that writes to the fixed cache file. These
		// intents are offered as extra choices beside the gallery pick.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName,
					res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFile);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent,
				"Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[] {}));

		// Request code 0 is the value onActivityResult checks for this chooser.
		startActivityForResult(chooserIntent, 0);
	}

	/**
	 * Starts the image editor for the given image
	 */
	public void startFeather(Uri uri, Handler callbackHandler) {
		callbackHandler_m = callbackHandler;
		final CacheManager caMa = new CacheManager(getApplicationContext());
		// photoFile_m points at the fixed cache file before the editor runs. Its path is passed as
		// "imagePath".
		photoFile_m = caMa
				.getFile("qkergqerkhvbqekjrhfgqekrhfgqekrjhfgqerkhgqejkrhgqerf.jpg");
		if (photoFile_m == null) {
			new AlertDialog.Builder(this).setTitle(android.R.string.dialog_alert_title)
				.setMessage("Failed to create a new File").show();
			return;
		}
		String path = photoFile_m.getAbsolutePath();
		Intent newIntent = new Intent(this, EditImageActivity.class);
		newIntent.putExtra("imagePath", path);
		newIntent.setData(uri);
		startActivityForResult(newIntent, PhotoActivity.ACTION_REQUEST_FEATHER);
	}

}
