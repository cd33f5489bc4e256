/*
 * Shows one ticket loaded from the local SQLite database, with its header details, one fragment
 * per task and a row of attachment buttons grouped by MIME type. onCreate reads the ticket by the
 * "ticketId" extra, wires the click handlers, then calls initAttachments and updateUI, which both
 * read ticket_m. A status change writes the ticket and a sync-queue entry in one database
 * transaction. The bookmark methods each build a Bookmark from the ticket and open the shared
 * database helper just for one query, and the options menu is re-prepared after each bookmark
 * change so that only the matching menu item shows.
 */
package eu.valtavik.mdo.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Bookmark;
import eu.valtavik.mdo.data.BookmarkListAdapter;
import eu.valtavik.mdo.data.Bookmarkable;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
import eu.valtavik.mdo.data.TaskComparator;
import eu.valtavik.mdo.data.Ticket;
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
import eu.valtavik.mdo.data.task.VideoTask;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.fragment.AnalyzerTaskFragment;
import eu.valtavik.mdo.ui.fragment.AttachmentTaskFragment;
import eu.valtavik.mdo.ui.fragment.BooleanTaskFragment;
import eu.valtavik.mdo.ui.fragment.DateTaskFragment;
import eu.valtavik.mdo.ui.fragment.InputTaskFragment;
import eu.valtavik.mdo.ui.fragment.LocationTaskFragment;
import eu.valtavik.mdo.ui.fragment.PictureTaskFragment;
import eu.valtavik.mdo.ui.fragment.QrCodeTaskFragment;
import eu.valtavik.mdo.ui.fragment.SelectionFragment;
import eu.valtavik.mdo.ui.fragment.SignatureTaskFragment;
import eu.valtavik.mdo.ui.fragment.VideoTaskFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Editor screen for one ticket; it also serves as its own Bookmarkable, so the bookmark is keyed
 * on the ticket id and reopens this activity through its launch intent.
 */
public class TicketEditorActivity extends AttachmentActivity
                                  implements Bookmarkable {
	/**
	 * Precondition: the launch intent should carry a long "ticketId"; a missing extra falls back
	 * to 0 and that id is passed to readTicket as is. The ticket must be read before
	 * initAttachments and updateUI run, since both read ticket_m.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_ticket_editor_fragment);
		Intent i = getIntent();
		long id = i.getLongExtra("ticketId", 0);
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ticket_m = MdoDatabaseQueryHelper.readTicket(id, db);
		dbHelper.close();
		
		// Both the collapsible container and the title label toggle the same details area, so
		// either tap flips isDetailsExpanded_m.
		LinearLayout collapsableContainer = (LinearLayout)findViewById(R.id.ticketEditorCollapsableContainer);
		collapsableContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleExpandableView();
				
			}
		});
		TextView titleLabel = (TextView) findViewById(R.id.ticketEditorTitleLabel);
		titleLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleExpandableView();
				
			}
		});
		

		
		// The chosen list position is passed straight to changeStatus, so the order of
		// R.array.package_statuses must match what Stateful.intToState expects for each index.
		Button statusButton = (Button)findViewById(R.id.ticketEditorStatusButton);
		// Captured because inside the anonymous listener "this" is the listener, while the dialog
		// builder needs the activity as its context.
		final TicketEditorActivity activity = this;
		statusButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CharSequence[] statuses = getResources().
						getStringArray(R.array.package_statuses);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setItems(statuses, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeStatus(which);
					}
					
				});
				builder.show();
			}
		});

		initAttachments(ticket_m.getAttachments());
		updateUI();
	}
	/**
	 * Fills the header labels from ticket_m and then adds the task fragments; it appends to
	 * taskContainer without clearing it first.
	 */
	private void updateUI() {
		Context appContext = this.getApplicationContext();
		
		// general ticket info title etc
		TextView titleLabel = (TextView) findViewById(R.id.ticketEditorTitleLabel);
		TextView descriptionLabel = (TextView) findViewById(R.id.ticketEditorContentTitle);
		TextView createdLabel = (TextView) findViewById(R.id.ticketEditorCreatedLabel);
		TextView startTimeLabel = (TextView) findViewById(R.id.ticketEditorStartTimeLabel);
		TextView startTimeRequirementLabel = (TextView) findViewById(R.id.ticketEditorStartTimeRequirementLabel);
		TextView deadlineLabel = (TextView) findViewById(R.id.ticketEditorDeadlineLabel);
		TextView priorityLabel = (TextView) findViewById(R.id.ticketEditorPriorityLabel);
		Button statusButton = (Button)findViewById(R.id.ticketEditorStatusButton);
		// The status is shown by mapping the ticket state to an index into
		// R.array.package_statuses, the same array the status dialog offers.
		String [] statStrs = getResources().getStringArray(R.array.package_statuses);
		statusButton.setText(statStrs[Stateful.toInt(ticket_m.state_m)]);
		titleLabel.setText(ticket_m.getTitle());
		descriptionLabel.setText(ticket_m.getContent());
		createdLabel.setText(Utils.unixTimeToLocalizedString(appContext,ticket_m.created_m));
		startTimeLabel.setText(Utils.unixTimeToLocalizedString(appContext,ticket_m.startTime_m));
		startTimeRequirementLabel.setText(Utils.unixTimeToLocalizedString(appContext,ticket_m.startTimeRequirement_m));
		deadlineLabel.setText(Utils.unixTimeToLocalizedString(appContext,ticket_m.deadline_m));
		// priority_m is used as an array index, so it must lie within R.array.priorities; only
		// values 0 to 4 get a colour, 0 low, 1 medium, and 2 to 4 all share the high colour, while
		// any other in-range value keeps the label's default colour.
		String[] priorities = getResources().getStringArray(R.array.priorities);
		priorityLabel.setText(priorities[ticket_m.priority_m]);
		switch(ticket_m.priority_m) {
		case 0:
			priorityLabel.setTextColor(getResources().getColor(R.color.priority_low));
			break;
		case 1:
			priorityLabel.setTextColor(getResources().getColor(R.color.priority_medium));
			break;
		case 2:
			priorityLabel.setTextColor(getResources().getColor(R.color.priority_high));
			break;
		case 3:
			priorityLabel.setTextColor(getResources().getColor(R.color.priority_high));
			break;
		case 4:
			priorityLabel.setTextColor(getResources().getColor(R.color.priority_high));
			break;
		}
		
		// tasks
		fragMan_m = getFragmentManager();
		LinearLayout taskContainer = (LinearLayout)findViewById(R.id.ticketEditorTaskContainer);
		// Tasks are sorted with TaskComparator before the loop, so the container ids assigned
		// below follow the sorted order, not the order stored on the ticket.
		tasks_m = ticket_m.getTasks();
		Collections.sort(tasks_m, new TaskComparator());
		for(int i = 0; i < tasks_m.size(); i++) {
			Task t = tasks_m.get(i);
			// Each task gets its own FrameLayout whose id is its index plus one, so the task at
			// index 0 lives in a frame with id 1; the fragment transaction finds its container by
			// that id.
			FrameLayout layout = new FrameLayout(this);
			layout.setId(i+1);
			Fragment frag = null;
			
			// Any task type without a case here leaves frag null, and such a task gets neither a
			// frame nor a fragment.
			switch(t.getType()) {
			case PICTURE:
				frag = PictureTaskFragment.newInstance((PictureTask) t);
				break;
			case SELECT:
				frag = SelectionFragment.newInstance((SelectionTask) t);
				break;
			case INPUT:
				frag = InputTaskFragment.newInstance((InputTask) t);
				break;
			case MEASUREMENT:
				frag = AnalyzerTaskFragment.newInstance((AnalyzerTask) t);
				break;
			case QR_CODE:
				frag = QrCodeTaskFragment.newInstance((QrCodeTask) t);
				break;
			case DATE:
				frag = DateTaskFragment.newInstance((DateTask) t);
				break;
			case LOCATION:
				frag = LocationTaskFragment.newInstance((LocationTask) t);
				break;
			case VIDEO:
				frag = VideoTaskFragment.newInstance((VideoTask) t);
				break;
			case ATTACHMENT:
				frag = AttachmentTaskFragment.newInstance((AttachmentTask)t);
				break;
			case BOOLEAN:
				frag = BooleanTaskFragment.newInstance((BooleanTask) t);
				break;
			case SIGNATURE:
				frag = SignatureTaskFragment.newInstance((SignatureTask) t);
				break;
			default:
				break;
			}
			
			if(frag != null) {
				// commit only schedules the transaction to run later on the main thread, so adding
				// the frame to the container right after it still puts the frame in the view tree
				// before the fragment is attached.
				fragMan_m.beginTransaction().replace(i+1, frag).commit();
				taskContainer.addView(layout);
			}

		}
		// Adding fragments can leave the scroll position lower down, so the view is moved back to
		// the top once all tasks are in place.
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.fullScroll(ScrollView.FOCUS_UP);// Top;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ticket_editor_menu, menu);
		return true;
	}
	
	/**
	 * isDetailsExpanded_m starts false, so the first tap makes the container VISIBLE and the next
	 * one hides it again with GONE.
	 */
	private void toggleExpandableView() {
		LinearLayout collapsableContainer = (LinearLayout)findViewById(R.id.ticketEditorCollapsableContainer);
		if(isDetailsExpanded_m) collapsableContainer.setVisibility(View.GONE);
		else collapsableContainer.setVisibility(View.VISIBLE);
		isDetailsExpanded_m = !isDetailsExpanded_m;
	}
	
	/**
	 * which is the position picked in the status dialog. The new state is set on ticket_m in
	 * memory first, so the same object is both stored and shown on the button afterwards.
	 */
	private void changeStatus(int which) {
		ticket_m.state_m = Stateful.intToState(which);
		
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The ticket row and the sync-queue entry for OPERATION_EDIT_TICKET are written in one
		// transaction, so either both are stored or neither is.
		db.beginTransaction();
		
		// update ticket & queue
		MdoDatabaseQueryHelper.writeTicket(ticket_m, db, SQLiteDatabase.CONFLICT_REPLACE);
		MdoDatabaseQueryHelper.writeToSyncQueue(auth_m.getWorkerId(), ticket_m.id_m, 0, SyncQueueItem.OPERATION_EDIT_TICKET, null, true, db);
		
		// Without setTransactionSuccessful, endTransaction would roll back both writes.
		db.setTransactionSuccessful();
		db.endTransaction();
		
		
		dbHelper.close();
		
		Button statusButton = (Button)findViewById(R.id.ticketEditorStatusButton);
		String [] statStrs = getResources().getStringArray(R.array.package_statuses);
		statusButton.setText(statStrs[Stateful.toInt(ticket_m.state_m)]);
	}

    /**
     * Stores the list for later clicks and sorts each attachment by MIME type; the first matching
     * branch wins, in the order audio or video, image, Word, PDF, PowerPoint, Excel, then text.
     * Types matching none of these get no button. Each attachment needs a non-null content type,
     * since matches is called on it.
     */
    public void initAttachments(List<Attachment> atts) {
    	attachments_m = atts;
    	int excelCount = 0;
		int txtCount = 0;
		int pptCount = 0;
		int pdfCount = 0;
		int wordCount = 0;
		int imageCount = 0;
		int audioCount = 0;
		
    	// String.matches has to match the whole string, hence the trailing ".*". Each category's
    	// counter only rises, so after the loop its label shows the total. For example image/png,
    	// image/jpeg and application/pdf end with the image label at 2 and the PDF label at 1.
    	for (final Attachment att : attachments_m) {
    		String mime = att.getContentType();
    		View rootView = getWindow().getDecorView();
    		if(mime.matches("audio/.*") || mime.matches("video/.*")) {
    			if(rootView != null) {
    				View ib = rootView.findViewById(R.id.mimeButtonAudio);
    				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
    				audioCount++;
    				countLabel.setText(Integer.toString(audioCount, 10));
    				ib.setVisibility(View.VISIBLE);
    				// The listener is replaced for each attachment of the category, but every
    				// version does the same thing: it rescans attachments_m when tapped and opens
    				// all audio and video attachments together.
    				ib.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Attachment> attList = new ArrayList<Attachment>();
    						for(Attachment a : attachments_m) {
    							if(a.getContentType().matches("audio/.*") ||
    									a.getContentType().matches("video/.*")) {
    								attList.add(a);
    							}
    						}
    						openAttachments(attList);
    					}
    				});
    			}
    		} else if(mime.matches("image/.*")) {
    			if(rootView != null) {
    				View ib = rootView.findViewById(R.id.mimeButtonImage);
    				// Every image attachment gets the same placeholder icon, not a thumbnail of
    				// the picture.
    				ImageView icon = (ImageView) ib.findViewById(R.id.attachmentIconImage);
    				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_thumbnail_placeholder));
    				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
    				imageCount++;
    				countLabel.setText(Integer.toString(imageCount, 10));
    				ib.setVisibility(View.VISIBLE);
    				ib.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Attachment> attList = new ArrayList<Attachment>();
    						for(Attachment a : attachments_m) {
    							if(a.getContentType().matches("image/.*")) {
    								attList.add(a);
    							}
    						}
    						// images are shown one by one once their files are available
							Handler handler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									String[] fileNames = msg.getData().getStringArray("files");
									for(int i = 0; i < fileNames.length; i++) {
										viewFile(new File(fileNames[i]));
									}
								}
							};
    						// Unlike the other categories, images are opened through the variant
    						// that takes a handler, so viewing starts only when the message with
    						// the file paths arrives.
    						openAttachments(attList, handler);
    					}
    				});
    			}
    		} else if(mime.matches("application/(vnd\\.)?ms-?word.*") ||
    				mime.matches("application/vnd\\.openxmlformats-officedocument.wordprocessingml.*")) {
    			if(rootView != null) {
    				
    				View ib = rootView.findViewById(R.id.mimeButtonDoc);
    				ImageView icon = (ImageView) ib.findViewById(R.id.attachmentIconImage);
    				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mime_doc));
    				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
    				wordCount++;
    				countLabel.setText(Integer.toString(wordCount, 10));
    				ib.setVisibility(View.VISIBLE);
    				ib.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Attachment> attList = new ArrayList<Attachment>();
    						for(Attachment a : attachments_m) {
    							if(a.getContentType().matches("application/(vnd\\.)?ms-?word.*") ||
    			    				a.getContentType().matches("application/vnd\\.openxmlformats-officedocument.wordprocessingml.*")) {
    								attList.add(a);
    							}
    						}
    						openAttachments(attList);
    					}
    				});
    			}
    		} else if(mime.matches("application/pdf")) {
    			if(rootView != null) {
    				
    				View ib = rootView.findViewById(R.id.mimeButtonPdf);
    				ImageView icon = (ImageView) ib.findViewById(R.id.attachmentIconImage);
    				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mime_pdf));
    				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
    				pdfCount++;
    				countLabel.setText(Integer.toString(pdfCount, 10));
    				ib.setVisibility(View.VISIBLE);
    				ib.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Attachment> attList = new ArrayList<Attachment>();
    						for(Attachment a : attachments_m) {
    							if(a.getContentType().matches("application/pdf")) {
    								attList.add(a);
    							}
    						}
    						openAttachments(attList);
    					}
    				});
    			}
    		} else if(mime.matches("application/vnd\\.ms-?powerpoint.*") ||
    				mime.matches("application/vnd\\.openxmlformats-officedocument\\.presentationml.*")) {
    			if(rootView != null) {
    				View ib = rootView.findViewById(R.id.mimeButtonPpt);
    				ImageView icon = (ImageView) ib.findViewById(R.id.attachmentIconImage);
    				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mime_ppt));
    				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
    				pptCount++;
    				countLabel.setText(Integer.toString(pptCount, 10));
    				ib.setVisibility(View.VISIBLE);
    				ib.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Attachment> attList = new ArrayList<Attachment>();
    						for(Attachment a : attachments_m) {
    							if(a.getContentType().matches("application/vnd\\.ms-?powerpoint.*") ||
    					    		a.getContentType().matches("application/vnd\\.openxmlformats-officedocument\\.presentationml.*")) {
    								attList.add(a);
    							}
    						}
    						openAttachments(attList);
    					}
    				});
    			}
    		} else if(mime.matches("application/vnd\\.ms-?excel.*") ||
    				mime.matches("application/vnd\\.openxmlformats-officedocument\\.spreadsheetml.*")) {
    			if(rootView != null) {
    				View ib = rootView.findViewById(R.id.mimeButtonXls);
    				ImageView icon = (ImageView) ib.findViewById(R.id.attachmentIconImage);
    				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mime_xls));
    				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
    				excelCount++;
    				countLabel.setText(Integer.toString(excelCount, 10));
    				ib.setVisibility(View.VISIBLE);
    				ib.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						List<Attachment> attList = new ArrayList<Attachment>();
    						for(Attachment a : attachments_m) {
    							if(a.getContentType().matches("application/vnd\\.ms-?excel.*") ||
    									a.getContentType().matches("application/vnd\\.openxmlformats-officedocument\\.spreadsheetml.*")) {
    								attList.add(a);
    							}
    						}
    						openAttachments(attList);
    					}
    				});
    			}
    		} else if(mime.matches("text/.*")) {
    			// This branch looks up the text button on the activity directly rather than
    			// through the decor view used by the other branches.
    			View ib = findViewById(R.id.mimeButtonText);
				ImageView icon = (ImageView) ib.findViewById(R.id.attachmentIconImage);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mime_text));
				TextView countLabel = (TextView) ib.findViewById(R.id.attachmentIconNumberLabel);
				txtCount++;
				countLabel.setText(Integer.toString(txtCount, 10));
				ib.setVisibility(View.VISIBLE);
				ib.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<Attachment> attList = new ArrayList<Attachment>();
						for(Attachment a : attachments_m) {
							if(a.getContentType().matches("text/.*")) {
								attList.add(a);
							}
						}
						openAttachments(attList);
					}
				});
    		}
    	}
    }

	/**
	 * Called each time the menu is prepared. Exactly one of the bookmark and unbookmark items is
	 * visible, decided by a database lookup, and bookmark and unBookmark call
	 * invalidateOptionsMenu so this runs again after each change.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem bookmark = menu.findItem(R.id.menu_bookmark_view);
		MenuItem unbookmark = menu.findItem(R.id.menu_unbookmark_view);
		
		if(isBookmarked()) {
			unbookmark.setVisible(true);
			bookmark.setVisible(false);
		}	else {
			unbookmark.setVisible(false);
			bookmark.setVisible(true);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button opens the location screen for this ticket's arena with the
				// tickets view selected; -1 is passed as "parent_item_id".
				Intent intent = new Intent(this, LocationDetailsActivity.class);
				intent.putExtra("parent_item_id", -1L);
				intent.putExtra("arena_id", ticket_m.arenaId_m);
				intent.putExtra("isTickets", true);
				intent.setFlags(intent.getFlags() + Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.menu_bookmarks:
				MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
				
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// The list is read once, when the menu item is tapped; the dialog's click handler
				// keeps the same final list, so "which" is a position in it and the stored intent
				// of that bookmark is started.
				final List<Bookmark> bookmarks = MdoDatabaseQueryHelper.readUserBookmarks(auth_m.getWorkerId(), db);
				dbHelper.close();
				BookmarkListAdapter adapter =  new BookmarkListAdapter(this.getApplicationContext(), bookmarks);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(bookmarks.get(which).getIntent());
					}
				});

				AlertDialog dialog = builder.create();
				// getListView is only valid after create, which is why the dialog is built first,
				// stripped of its divider, and then shown.
				dialog.getListView().setDivider(null);
				dialog.show();
				break;
			case R.id.menu_bookmark_view:
				bookmark();
				
				break;
			case R.id.menu_unbookmark_view:
				unBookmark();
				break;
			// Items not handled here go to the superclass, and its result is returned instead of
			// true.
			default:
				ret = super.onOptionsItemSelected(item);
			}
		return ret;
	}

	/**
	 * Stores this ticket's bookmark for the current worker, then refreshes the menu so the
	 * unbookmark item replaces the bookmark item.
	 */
	@Override
	public void bookmark() {
		Bookmark bm = toBookmark();
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MdoDatabaseQueryHelper.writeBookmark(bm, auth_m.getWorkerId(), db);
		dbHelper.close();
		invalidateOptionsMenu();
	}

	/**
	 * Removes the bookmark built from this ticket for the current worker and refreshes the menu so
	 * the bookmark item shows again.
	 */
	@Override
	public void unBookmark() {
		Bookmark bm = toBookmark();
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MdoDatabaseQueryHelper.unBookmark(bm, auth_m.getWorkerId(), db);
		dbHelper.close();
		invalidateOptionsMenu();
	}

	/**
	 * Builds a fresh Bookmark for this ticket and asks the database whether the current worker
	 * already holds it. Each call opens the database, so it runs once per menu preparation.
	 */
	@Override
	public boolean isBookmarked() {
		Bookmark bm = toBookmark();
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(this);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean isBookmarked = MdoDatabaseQueryHelper.isBookmarked(bm, auth_m.getWorkerId(), db);
		dbHelper.close();
		return isBookmarked;
	}

	/**
	 * Returns the intent that launched this activity, which holds the "ticketId" extra, so
	 * starting it again reopens the same ticket.
	 */
	@Override
	public Intent toIntent() {
		return this.getIntent();
	}

	/**
	 * The bookmark is owned by the ticket (owner type ticket, owner id) and also carries its
	 * title, arena id and launch intent; bookmark, unBookmark and isBookmarked all use this same
	 * object to find the stored row.
	 */
	@Override
	public Bookmark toBookmark() {
		Bookmark bm = new Bookmark();
		bm.type_m = Bookmark.TYPE_BOOKMARK;
		bm.setName(ticket_m.getTitle());
		bm.ownerType_m = Bookmark.OWNER_TYPE_TICKET;
		bm.owner_m = ticket_m.id_m;
		bm.setIntent(toIntent());
		bm.arenaId_m = ticket_m.arenaId_m;
		return bm;
	}
	/**
	 * Loaded in onCreate and read by every other method; changeStatus also changes its state in
	 * place.
	 */
	private Ticket ticket_m;
	/**
	 * Defaults to false, meaning collapsed; only toggleExpandableView flips it.
	 */
	private volatile boolean isDetailsExpanded_m;
	
	/**
	 * Set in updateUI and used there to attach one fragment per task.
	 */
	FragmentManager fragMan_m;
	
	/**
	 * The ticket's tasks sorted by TaskComparator; their index plus one is the id of each task's
	 * frame.
	 */
	private List<Task> tasks_m;
	/**
	 * Set by initAttachments and read again by every attachment button click, so each click sees
	 * the list as it is when tapped.
	 */
	private List<Attachment> attachments_m;
}
