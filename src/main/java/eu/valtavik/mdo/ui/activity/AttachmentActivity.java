package eu.valtavik.mdo.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.network.AttachmentDownloaderThread;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens attachments in a viewer app, downloading remote ones on a background thread first and
 * sharing each file through a FileProvider content URI.
 */
public class AttachmentActivity extends AuthActivity {

	/*
	 * Opens the files reported by the download thread
	 */
	 private final Handler handler = new Handler() {
			// Created with the activity, so messages arrive on the main thread, where viewFile may
			// start activities.
			@Override
			public void handleMessage(Message msg) {
				// The download thread must put the paths under "files"; each one is opened in
				// turn.
				String fileNames[] = msg.getData().getStringArray("files");
				File f;
				for (int x = 0; x < fileNames.length; x++) {
					
						f = new File(fileNames[x]);
						viewFile(f);
				}
				
			}
		};
			
		/*
		 * Opens the given attachments, downloading them first if they are not local
		 */	
	 public void openAttachments(final List<Attachment> atts) {
			
			// More than one attachment needs a choice dialog. Otherwise atts must not be empty,
			// since get(0) throws on an empty list.
			if (atts.size() > 1) {
				// Show a dialog in which a selection can be made
				CharSequence[] items = new CharSequence[atts.size()];
				int size = atts.size();
				for(int x=0; x<size; x++) {
					Attachment a = atts.get(x);
					// A whitespace-only description counts as blank and falls back to the file
					// name.
					if(a.getDescription().trim().equals("")) {
						// If no description is set, just use the filename
						items[x] = a.getFileName();
					} else {						
						items[x] = a.getDescription();
					}
				}
				// The following dialoges steps are needed:
				/*
				 * 1. Create builder
				 * 2. Set title
				 * 3. Set items
				 * 4. Show
				 * 
				 * Also important to use "new DialogInterface.OnClickListener() {" in order to set the on click listner
				 */
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.open_file));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes items, built in atts order, so it picks the matching
						// attachment.
						final Attachment selectedAttachment = atts.get(which);
						if(!selectedAttachment.isLocal()) {
							// Only the chosen attachment is passed on, so only it is downloaded.
							List<Attachment> singleAttachment = new ArrayList<Attachment>();
							singleAttachment.add(selectedAttachment);
							AttachmentDownloaderThread adt = new AttachmentDownloaderThread(auth_m.getAuthKey(), auth_m.getBackendUrl(), getApplicationContext(), singleAttachment, handler);
							adt.start();
						}  else {
							File f = new File(selectedAttachment.getFilePath() + "/"
									+ selectedAttachment.getFileName());
							viewFile(f);
						}
					}
				});
				builder.show();
			} else {
				// Only show the first one
				Attachment att = atts.get(0);
				if (att.isLocal()) {
					// Try to locate the file in the filesystem
					File file = new File(
							att.getFilePath() + "/" + att.getFileName());
					viewFile(file);
				} else {
					AttachmentDownloaderThread adt = new AttachmentDownloaderThread(auth_m.getAuthKey(), auth_m.getBackendUrl(), getApplicationContext(), atts, handler);
					adt.start();
				}
			}
		
			
		}


	/*
	 * Opens the given attachments, downloading them first if they are not local
	 */	
	public void openAttachments(final List<Attachment> atts, final Handler callbackHandler) {		
		if (atts.size() > 1) {
			// Show a dialog in which a selection can be made
			CharSequence[] items = new CharSequence[atts.size()];
			int size = atts.size();
			for(int x=0; x<size; x++) {
				Attachment a = atts.get(x);
				items[x] = a.getFilePath() + "/" + a.getUIFilename();
			}
			// The following dialoges steps are needed:
			/*
			 * 1. Create builder
			 * 2. Set title
			 * 3. Set items
			 * 4. Show
			 * 
			 * Also important to use "new DialogInterface.OnClickListener() {" in order to set the on click listner
			 */
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.open_file));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final Attachment selectedAttachment = atts.get(which);
					if(!selectedAttachment.isLocal()) {
						List<Attachment> singleAttachment = new ArrayList<Attachment>();
						singleAttachment.add(selectedAttachment);
						// The chosen download reports to callbackHandler instead of the class
						// handler.
						AttachmentDownloaderThread adt = new AttachmentDownloaderThread(auth_m.getAuthKey(), auth_m.getBackendUrl(), getApplicationContext(), singleAttachment, callbackHandler);
						adt.start();
					}  else {
						File f = new File(selectedAttachment.getFilePath() + "/"
								+ selectedAttachment.getFileName());
						viewFile(f);
					}
				}
			});
			builder.show();
		} else {
			// Only show the first one
			Attachment att = atts.get(0);
			if (att.isLocal()) {
				// Try to locate the file in the filesystem
				CacheManager cM = new CacheManager(getApplicationContext());
				// Here a local file is found through CacheManager by name alone, not by its stored
				// path.
				File file = cM.getFile(att.getFileName());				
				viewFile(file);
			} else {
				AttachmentDownloaderThread adt = new AttachmentDownloaderThread(auth_m.getAuthKey(), auth_m.getBackendUrl(), getApplicationContext(), atts, callbackHandler);
				adt.start();
			}
		}
	}


public void viewFile(File f){
	
	 Intent intent = new Intent();
	 intent.setAction(android.content.Intent.ACTION_VIEW);
	 FileNameMap fileNameMap = URLConnection.getFileNameMap();
	 // The type is guessed from the file extension and is null for unknown extensions.
	 String mimeType = fileNameMap.getContentTypeFor(f.getAbsolutePath());
	 
	 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 	 // The authority is the package name and must match the declared provider. Files outside its
 	 // shared paths make this throw IllegalArgumentException.
 	 Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), f);
	 intent.setDataAndType(photoURI, mimeType);
	
	 try {
		 startActivity(intent);
	 } catch (ActivityNotFoundException e) {
		 Toast.makeText(this, getString(R.string.no_viewer), Toast.LENGTH_LONG).show();
	 }
	
	 recreate();   

}
}
