/*
 * Lets the user write or edit plain-text notes attached to one item. onCreate gets the item id
 * from saved state or else from the launching intent, loads the item, and keeps its "text/plain"
 * attachments in textAtts_m; updateUI reloads that list. The write-note action opens an empty
 * NoteEditorDialogFragment when there are no text attachments; otherwise it asks whether to create
 * a new file or edit one, and editing lists the attachments. A remote attachment is downloaded on
 * an AttachmentDownloaderThread, and handler_m opens the editor when the thread's message arrives,
 * using selectedAttachmentIndex_m to find the chosen entry.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.network.AttachmentDownloaderThread;
import eu.valtavik.mdo.ui.fragment.NoteEditorDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class TextEditorActivity extends AttachmentActivity {
	static final int DIALOG_CHOOSE_FILE = 234;
	static final int DIALOG_EDIT_OR_NEW = 123;
	protected Item item_m;
	List<Attachment> textAtts_m = new ArrayList<Attachment>();
	int selectedAttachmentIndex_m;
	
	@Override
	protected void onCreate(Bundle savedState) {		
		super.onCreate(savedState);
		// A saved-state id takes precedence; with neither source present the id stays -1.
		long itemId = -1;
		
		if (savedState != null) {
			itemId = savedState.getLong("item_id");
		} else {
			itemId = getIntent().getLongExtra("item_id", -1);
		}
		
		AuthenticationManager authManager = new AuthenticationManager(getApplicationContext());
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase readableDb = dbHelper.getReadableDatabase();				
		
		item_m = MdoDatabaseQueryHelper.readItem(itemId, authManager.getWorkerId(), readableDb);		
		List<Attachment> atts = MdoDatabaseQueryHelper.readItemAttachments(item_m.getItemId(), readableDb);
		
		for (Attachment a : atts) {
			// The content type must match exactly, so other types or differing case are left out
			// of the list.
			if (a.getContentType().equals("text/plain")) {			
				textAtts_m.add(a);
			}
		}
		
		dbHelper.close();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {	    
	    switch (id) {
	    	case DIALOG_CHOOSE_FILE:
	    		// The built dialog is also stored in dialog_m, a field this class uses but does
	    		// not declare, and unknown ids go to the superclass.
	    		dialog_m = getTextFileSelectionDialog();
	    		break;
	    	case DIALOG_EDIT_OR_NEW:
	    		dialog_m = getNewTextFilePromptDialog();
	    		break;
	    	default:
	    		return super.onCreateDialog(id);
	    }
	    
	    return dialog_m;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
	    switch (item.getItemId()) {
	        case R.id.action_write_note:
        		if (textAtts_m.size() == 0) {
        			DialogFragment editor = new NoteEditorDialogFragment(null, item_m);
        			editor.show(getFragmentManager(), "editor");	        				
        		} else {
        			showDialog(DIALOG_EDIT_OR_NEW);	        				
        		}
	        	result = true;
	            break;
        default:
            result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}
	
	protected Dialog getTextFileSelectionDialog() {	
		String[] titles = new String[textAtts_m.size()];
		
		for (int i = 0; i < titles.length; i++) {
			Attachment a = textAtts_m.get(i);
			
			// The description is used as the title unless it is blank after trimming; a
			// description of "  " falls back to the file name.
			if (a.getDescription().trim().equals("")) {
				titles[i] = a.getFileName();
			} else {
				titles[i] = a.getDescription();
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose);
		builder.setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	   
				Attachment selectedAttachment = textAtts_m.get(which);
			
				// Remote attachments are downloaded first; the handler opens the editor afterwards
				if (!selectedAttachment.isLocal()) {
					List<Attachment> singleAttachment = new ArrayList<Attachment>();
					singleAttachment.add(selectedAttachment);
					Thread downloader = new AttachmentDownloaderThread(auth_m.getAuthKey(), auth_m.getBackendUrl(), getApplicationContext(), singleAttachment, handler_m);
					downloader.start();
					// The index is recorded so the handler can find this attachment again once the
					// download reports back.
					selectedAttachmentIndex_m = which;
				} else {
					DialogFragment editor = new NoteEditorDialogFragment(selectedAttachment, item_m);
					editor.show(getFragmentManager(), "editor");
				}
				
				// Removing the managed dialog makes the next showDialog build it anew from the
				// current textAtts_m instead of reusing a cached list.
				removeDialog(DIALOG_CHOOSE_FILE);
			}			
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				removeDialog(DIALOG_CHOOSE_FILE);
			}
		});
		
		return builder.create();
	}	
	
	protected Dialog getNewTextFilePromptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prompt_new_text_file));
		
		builder.setPositiveButton(getString(R.string.new_file), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	        				
				DialogFragment editor = new NoteEditorDialogFragment(null, item_m);
				editor.show(getFragmentManager(), "editor");
			}
			
		});
		
		// The negative button is the Edit choice; it opens the file chooser instead of dismissing.
		builder.setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	        				
				showDialog(DIALOG_CHOOSE_FILE);	
			}
		});
		
		return builder.create();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The id is saved so onCreate can reload the same item when the activity is recreated.
		outState.putLong("item_id", item_m.getItemId());
	}
	
	public void updateUI() {
		// The list is cleared first so reloading does not duplicate entries, and the same
		// "text/plain" filter as onCreate is applied.
		textAtts_m.clear();
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase readableDb = dbHelper.getReadableDatabase();				
		
		List<Attachment> atts = MdoDatabaseQueryHelper.readItemAttachments(item_m.getItemId(), readableDb);
		
		for (Attachment a : atts) {
			if (a.getContentType().equals("text/plain")) {			
				textAtts_m.add(a);
			}
		}
		
		dbHelper.close();
	}
	
	private final Handler handler_m = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {    		
    		// The downloader's message carries the file names under "files"; each name opens an
    		// editor on the attachment chosen earlier and marks it local.
    		String[] fileNames = msg.getData().getStringArray("files");
    		
    		for (int i = 0; i < fileNames.length; i++) {	    			
    			Attachment selected = textAtts_m.get(selectedAttachmentIndex_m);
    			selected.setIsLocal(true);				
    			DialogFragment editor = new NoteEditorDialogFragment(selected, item_m);
    			editor.show(getFragmentManager(), "editor"); 			
    		}
    	}
	};
}
