/*
 * Lets the user write or edit a text note stored as an attachment file of an item, in a dialog
 * with Save and Cancel buttons. When the fragment is recreated, onCreate re-reads the item and
 * attachment by the ids that onSaveInstanceState stored, and onActivityCreated fills the two text
 * boxes from the saved text or from the attachment file. saveNote is the only writer: it creates a
 * new file and attachment the first time, and afterwards rewrites the file and replaces the
 * database row. onDestroy asks a TextEditorActivity parent to refresh.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.CacheManager;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.activity.TextEditorActivity;

import java.io.File;
import java.io.FileNotFoundException;

public class NoteEditorDialogFragment extends DialogFragment {

    /**
     * Null until a note is first saved; saveNote then keeps the returned attachment here, so later
     * saves update it instead of creating another file.
     */
    private Attachment attachment_m;
	private Item item_m;
	private View root_m;
	/**
	 * Text as it was when the dialog opened, or as it was restored after recreation; saveNote
	 * compares against these to detect edits.
	 */
	private String originalMessage_m;
	private String originalTitle_m;

	/**
	 * The no-argument constructor lets the framework recreate the dialog, with item and attachment
	 * then re-read in onCreate.
	 */
	public NoteEditorDialogFragment(){
	}
	
	public NoteEditorDialogFragment(Attachment att, Item owner){
		this.attachment_m = att;
		this.item_m = owner;
	}

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Holo_Light_ButtonBar);
        
        // Only the ids survive recreation, so both objects are re-read from the database for the
        // current worker.
        if (savedInstanceState != null) {
        	long itemId = savedInstanceState.getLong("item");
	        AuthenticationManager auth = new AuthenticationManager(getActivity());
	        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity());
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        
	        item_m = MdoDatabaseQueryHelper.readItem(itemId, auth.getWorkerId(), db);
	        
	        // Id 0 is the default when no attachment key was stored, meaning the note had not been
	        // saved yet.
	        long attId = savedInstanceState.getLong("attachment", 0l);
	        if (attId != 0) {
	        	attachment_m = MdoDatabaseQueryHelper.readAttachment(auth.getWorkerId(), attId, db);
	        }
	        dbHelper.close();
	        
	        originalTitle_m = savedInstanceState.getString("title");
	        originalMessage_m = savedInstanceState.getString("msg");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_m = inflater.inflate(R.layout.note_editor_fragment, container, false);
        
        Button cancelButton = (Button)root_m.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
		Button saveButton = (Button)root_m.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
                dismiss();
            }
        });
		return root_m;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
		EditText titleBox = (EditText)root_m.findViewById(R.id.note_title_box);
		EditText msgBox = (EditText)root_m.findViewById(R.id.note_message_box);
		
		// Saved text wins over the file, so edits made before recreation are shown rather than the
		// file contents.
		if (savedInstanceState != null) {			
	        originalTitle_m = savedInstanceState.getString("title");
	        originalMessage_m = savedInstanceState.getString("msg");
        } else if (attachment_m != null){
        	originalTitle_m = attachment_m.getDescription();
        	CacheManager caMa = new CacheManager(getActivity().getApplicationContext());
    		File file = caMa.getFile(attachment_m.getFileName());
    		try {
				originalMessage_m = Utils.readTextFromFile(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				originalMessage_m = "";
			}
        }
		titleBox.setText(originalTitle_m);
		msgBox.setText(originalMessage_m);      
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState){
    	super.onSaveInstanceState(outState);
    	// Writes the note to disk before the state is saved, so a change is kept even if the
    	// dialog is not shown again.
    	saveNote();
    	EditText titleBox = (EditText)root_m.findViewById(R.id.note_title_box);
		EditText msgBox = (EditText)root_m.findViewById(R.id.note_message_box);
		outState.putString("title", titleBox.getText().toString());
		outState.putString("msg", msgBox.getText().toString());
		outState.putLong("item", item_m.getItemId());
		if (this.attachment_m != null) {
			// Stored so that onCreate can re-read the attachment; after a first save this is the
			// attachment just created.
			outState.putLong("attachment", attachment_m.fileId_m);
		}
    }
    
    private void saveNote() {
		EditText titleBox = (EditText)root_m.findViewById(R.id.note_title_box);
		EditText msgBox = (EditText)root_m.findViewById(R.id.note_message_box);
		
		String title = titleBox.getText().toString();
		String message = msgBox.getText().toString();
		
		// Null originals count as empty text, so a new note whose boxes are left blank is never
		// written.
		if (originalMessage_m == null){
			originalMessage_m = "";
		}

		if (originalTitle_m == null) {
			originalTitle_m  = "";
		}
		if (title.trim().equals(originalTitle_m.trim())
				&& message.trim().equals(originalMessage_m.trim())) {
			// Nothing is changed -> abort
			return;
		}
		
		if (this.attachment_m == null) {
			Context appContext = getActivity().getApplicationContext();
			CacheManager cacheManager = new CacheManager(appContext);
			// The current time in milliseconds names the new cache file, e.g. 1700000000000.txt.
			File newTextFile = cacheManager.getFile(System.currentTimeMillis() + ".txt");
			this.attachment_m = Utils.writeNewNoteToFile(getActivity(), item_m, newTextFile, title, message);
		} else {
			attachment_m.setDescription(title);
			attachment_m.timestamp_m = System.currentTimeMillis();
			Utils.writeTextAttachmentToFile(getActivity(). getApplicationContext(), item_m, attachment_m, message);
			
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The attachment row is written in its own transaction, replacing any row it conflicts
			// with.
			db.beginTransaction();
			MdoDatabaseQueryHelper.writeAttachment(attachment_m, db, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			db.endTransaction();
			dbHelper.close();
		}
	}
    
    @Override
    public void onDestroy(){
		Activity parent = this.getActivity();
		
		// Lets the editor screen reload after the dialog closes, whether by Save or Cancel.
		if (parent != null && parent instanceof TextEditorActivity) {
			((TextEditorActivity)parent).updateUI();
		}
		super.onDestroy();
	}
}
