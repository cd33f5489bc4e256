/*
 * Builds a form for a new ticket out of seven locally made tasks (title, description, pictures,
 * priority, start time, deadline, start time requirement), shows each task in its own fragment,
 * and saves the result to the local database. onCreate builds the tasks with createDummyTasks,
 * puts back their saved responses if a bundle exists, then gives each task a FrameLayout and a
 * matching fragment. The save button runs saveTicket, which turns the responses into a Ticket
 * through createTicket and writes it in one transaction, then asks the user what to do next.
 * onSaveInstanceState writes the same bundle keys that onCreate reads back.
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
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Item;
import eu.valtavik.mdo.data.Option;
import eu.valtavik.mdo.data.Stateful;
import eu.valtavik.mdo.data.SyncQueueItem;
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

import java.util.ArrayList;
import java.util.List;

public class TicketCreatorActivity extends AttachmentActivity {
	private volatile InputTask titleTask_m;
	private InputTask descriptionTask_m;
	private PictureTask pictureTask_m;
	/**
	 * Set while the fragments are created in onCreate, and used at the end of onCreate to pass the
	 * restored attachments to the picture fragment.
	 */
	private PictureTaskFragment pictureTaskFragment_m;
	private SelectionTask priorityTask_m;
	private DateTask deadlineTask_m;
	private DateTask startTimeTask_m;
	private DateTask startTimeRequirementTask_m;
	/**
	 * Arena id from the launching intent, or 0 if the extra is missing; it is copied into the
	 * ticket and handed to the next creator when the user chooses to create another ticket.
	 */
	private long arenaId_m;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ticket_creator);
		
		arenaId_m = getIntent().getLongExtra("arenaId",0);
		
		LinearLayout fragmentContainer = (LinearLayout)
				findViewById(R.id.ticketCreatorFragmentContainer);
			
		FragmentManager fragMan = getFragmentManager();
		
		//TODO: Receive ticket template as an argument to choose 
		//which task items to show
		List<Task> tasks = new ArrayList<Task>();
		
		//TODO: Replace with fully fledged ticket&task creation
		createDummyTasks();
		// The task fields must be built before this point, or the calls below would hit null
		// fields; the keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			titleTask_m.setResponse(savedInstanceState.getString("title"));
			descriptionTask_m.setResponse(savedInstanceState.getString("desc"));
			List<Attachment> atts;
			atts = savedInstanceState.getParcelableArrayList("atts");
			pictureTask_m.setLocalAttachments(atts);
			priorityTask_m.setResponse(savedInstanceState.getString("priority"));
			deadlineTask_m.setResponse(savedInstanceState.getString("deadline"));
			startTimeTask_m.setResponse(savedInstanceState.getString("startTime"));
			startTimeRequirementTask_m.setResponse(savedInstanceState.getString("startTimeRequirement"));
		}
		// The order of these adds sets the display order and the layout ids: title 1, description
		// 2, pictures 3, priority 4, start time 5, deadline 6, start time requirement 7.
		tasks.add(titleTask_m);
		tasks.add(descriptionTask_m);
		tasks.add(pictureTask_m);
		tasks.add(priorityTask_m);
		tasks.add(startTimeTask_m);
		tasks.add(deadlineTask_m);
		tasks.add(startTimeRequirementTask_m);
		


		for (int i = 0; i < tasks.size(); i++) {
			Task t = tasks.get(i);
			FrameLayout layout = new FrameLayout(this);
			// Ids start at 1 so each container has a non-zero id that the replace call below can
			// use as its target.
			layout.setId(i + 1);
			
			//TODO: Launch appropriate type of task view fragment with data.
			//(Currently launches all of the types, switch to a more
			//flexible layout later.)
			Fragment frag = null;
			switch (t.getType()) {
			case PICTURE: 
				frag = PictureTaskFragment.newInstance((PictureTask) t);
				// Keeps the fragment so that its images can be set after the loop ends.
				pictureTaskFragment_m = (PictureTaskFragment) frag;
				break;
			case SELECT: frag = SelectionFragment.newInstance((SelectionTask) t); break;
			case INPUT: frag = InputTaskFragment.newInstance((InputTask) t); break;
			case MEASUREMENT: frag = AnalyzerTaskFragment.newInstance((AnalyzerTask) t); break;
			case QR_CODE: frag = QrCodeTaskFragment.newInstance((QrCodeTask) t); break;
			case DATE: frag = DateTaskFragment.newInstance((DateTask) t); break;
			case LOCATION: frag = LocationTaskFragment.newInstance((LocationTask) t); break;
			case VIDEO: frag = VideoTaskFragment.newInstance((VideoTask) t); break;
			case ATTACHMENT: frag = AttachmentTaskFragment.newInstance((AttachmentTask) t); break;
			case BOOLEAN: frag = BooleanTaskFragment.newInstance((BooleanTask) t); break;
			case SIGNATURE: frag = SignatureTaskFragment.newInstance((SignatureTask) t); break;
			default: break;
			}
			// A type with no case gets neither a fragment nor a container, but its index still
			// uses up id i + 1. The commit only schedules the transaction, so adding the container
			// after the commit still gives the fragment its view in time.
			if (frag != null) {
				fragMan.beginTransaction().replace(i + 1, frag).commit();
				fragmentContainer.addView(layout);
			}
		}
		Button saveButton = (Button) findViewById(R.id.ticketCreatorSaveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveTicket();
			}
		});
		// Needs the PICTURE case to have run. After a restore, this hands the attachments read
		// from the bundle to the fragment.
		pictureTaskFragment_m.setLocalImages(pictureTask_m.getLocalAttachments());
	}
	
	/**
	 * Builds the ticket, stores it with a placeholder item and a sync queue entry, then shows a
	 * dialog with three choices: create another ticket, view this one, or close.
	 */
	private void saveTicket() {
		final Ticket t = createTicket();
		
		Context appContext = this.getApplicationContext();
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		//TODO: handle to be created tickets differently? Now we are
		//creating a corresponding dummy item so that saving the
		//tickets' attachments is straightforward. 
		Item dummyItem = new Item();
		dummyItem.setState(Stateful.State.UNKNOWN);
		dummyItem.setItemId(t.itemId_m);
		List<Attachment> ticketAttachments = t.getAttachments();
		for (Attachment a : ticketAttachments) {
			a.itemId_m = dummyItem.getItemId();
		}
		
		// The ticket, item and queue writes are committed together, because
		// setTransactionSuccessful is called before endTransaction.
		db.beginTransaction();
		MdoDatabaseQueryHelper.writeTicket(t, db, SQLiteDatabase.CONFLICT_REPLACE);
		MdoDatabaseQueryHelper.writeItem(dummyItem, auth_m.getWorkerId(), db, SQLiteDatabase.CONFLICT_REPLACE, false);
		// Queues the creation under the ticket's local id so that it can be synced later.
		MdoDatabaseQueryHelper.writeToSyncQueue(auth_m.getWorkerId(), t.id_m, 0, SyncQueueItem.OPERATION_CREATE_TICKET, null, false, db);
		db.setTransactionSuccessful();
		db.endTransaction();
		
		dbHelper.close();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(this.getString(R.string.ticket_created_header));
	    builder.setMessage(this.getString(R.string.what_next));
	    final Activity activity = this;
	    // Starts a fresh creator for the same arena and finishes this one.
	    builder.setPositiveButton(this.getString(R.string.create_new), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Intent ticketIntent = new Intent(activity, TicketCreatorActivity.class);
	            	   ticketIntent.putExtra("arenaId", arenaId_m);
	            	   startActivity(ticketIntent);
				   	   finish();
	               }
			});
	    
	    // Opens the editor on the ticket just saved, using its local id.
	    builder.setNegativeButton(this.getString(R.string.view_created), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   Intent ticketIntent = new Intent(activity, TicketEditorActivity.class);
            	   ticketIntent.putExtra("ticketId", t.id_m);
            	   startActivity(ticketIntent);
                   finish();
               }
		});
	   
	    builder.setNeutralButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		}).show();
	}
	
	/**
	 * Turns the form responses into a new Ticket that the current worker creates and is assigned.
	 * It also reserves local ids and attaches four follow-up tasks for the ticket's item.
	 */
	private Ticket createTicket() {
		Ticket t = new Ticket();
		t.state_m = Stateful.State.NOT_STARTED;
		String titleText = titleTask_m.getResponse();
		// A blank or whitespace-only title is left unset, and so is a blank description below.
		if (!titleText.trim().equals("")) 
			t.setTitle(titleText);
		String descText = descriptionTask_m.getResponse();
		if (!descText.trim().equals("")) 
			t.setContent(descText);
		t.creatorId_m = auth_m.getWorkerId();
		//TODO: check that these are seconds and not milliseconds:
		t.created_m = System.currentTimeMillis()/1000;
		
		
		//Get value of priority field and update ticket priority
		if (priorityTask_m.getResponses().size() > 0) {
			String response = priorityTask_m.getResponses().get(0);
			List<Option> ops = priorityTask_m.getOptions();
			for (int i = 0; i < ops.size(); i++) {
				Option op = ops.get(i);
				if (op.value.equals(response)) {
					t.priority_m = i;
					break;
				}
			}
		} else t.priority_m = 2;
		
		// Seconds since the epoch, like created_m above.
		long timeNow = System.currentTimeMillis()/1000;
		String startTimeResponse = startTimeTask_m.getResponse();
		long startTime = -1;
		// Long.parseLong throws NumberFormatException for null or non-numeric text, so startTime
		// stays -1 in that case and is stored as 0; every negative value is stored as 0 as well.
		try {
			startTime = Long.parseLong(startTimeResponse,10);
		} catch (NumberFormatException e) {
			//TODO: add here some error handling
		} 
		if (startTime < 0) {
			t.startTime_m = 0;
		} else {
			t.startTime_m = startTime;
		}
		
		
		String deadlineResponse = deadlineTask_m.getResponse();
		long deadline = -1;
		try {
			deadline = Long.parseLong(deadlineResponse,10);
		} catch (NumberFormatException e) {
		} 
		// As with the start time, an unparsable or negative deadline is stored as 0, and any value
		// of 0 or more is stored unchanged.
		if (deadline < 0) {
			t.deadline_m = 0;
		} else if (deadline < timeNow) {
			t.deadline_m = deadline;
		} else {
			t.deadline_m = deadline;
		}
		
		String startTimeRequirementResponse = startTimeRequirementTask_m.getResponse();
		long startTimeRequirement = -1;
		try {
			startTimeRequirement = Long.parseLong(startTimeRequirementResponse,10);
		} catch (NumberFormatException e) {
			//TODO: add here some error handling
		} 
		if (startTimeRequirement < 0) {
			t.startTimeRequirement_m = 0;
		} else {
			t.startTimeRequirement_m = startTimeRequirement;
		}
		
		// Attachments are set only when there is at least one picture; otherwise the ticket keeps
		// its default.
		List<Attachment> attachments = pictureTask_m.getLocalAttachments();
		if (attachments.size() >= 1) {
			t.setAttachments(attachments);
		}
		
		t.arenaId_m = arenaId_m;
		
		t.assignee_m = auth_m.getWorkerId();
		
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(
				this.getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Each new id is one below the smallest id in its table, so it cannot equal an existing
		// row. For example, a smallest ticket id of -3 gives the new ticket -4.
		long taskMinId = MdoDatabaseQueryHelper.readMinValue("tasks", "task_id", db);
		long minTicketId = MdoDatabaseQueryHelper.readMinValue("tickets", "ticket_id", db);
		long minItemId = MdoDatabaseQueryHelper.readMinValue("items", "item_id", db);
		
		t.id_m = minTicketId - 1;
		t.itemId_m = minItemId - 1;
		dbHelper.close();
		
		// Four tasks are tied to the ticket's item. Their ids run from taskMinId - 1 down to
		// taskMinId - 4, and their orderNum values count down from 4 to 1, so they are numbered in
		// reverse of the order in which they are added.
		List<Task> responses = new ArrayList<Task>();
		DateTask receivedTimeTask = new DateTask();
		receivedTimeTask.taskId_m = taskMinId - 1;
		receivedTimeTask.itemId_m = t.itemId_m;
		receivedTimeTask.setDescription(getString(R.string.received_time));
		receivedTimeTask.state_m = Stateful.State.NOT_STARTED;
		receivedTimeTask.orderNum_m = 4;
		
		DateTask completionTimeTask = new DateTask();
		completionTimeTask.taskId_m = taskMinId - 2;
		completionTimeTask.itemId_m = t.itemId_m;
		completionTimeTask.setDescription(getString(R.string.completion_time));
		completionTimeTask.state_m = Stateful.State.NOT_STARTED;
		completionTimeTask.orderNum_m = 3;
		
		PictureTask pictureTask = new PictureTask();
		pictureTask.taskId_m = taskMinId - 3;
		pictureTask.itemId_m = t.itemId_m;
		pictureTask.setDescription(getString(R.string.completion_picture));
		pictureTask.state_m = Stateful.State.NOT_STARTED;
		pictureTask.orderNum_m = 2;
		
		InputTask inputTask = new InputTask();
		inputTask.taskId_m = taskMinId - 4;
		inputTask.itemId_m = t.itemId_m;
		inputTask.setDescription(getString(R.string.completion_message));
		inputTask.state_m = Stateful.State.NOT_STARTED;
		inputTask.orderNum_m = 1;
		
		responses.add(receivedTimeTask);
		responses.add(completionTimeTask);
		responses.add(pictureTask);
		responses.add(inputTask);
		t.setTasks(responses);
		return t;
	}
	
	/**
	 * Saves every form response under the keys that onCreate reads when it restores the activity.
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", titleTask_m.getResponse());
		outState.putString("desc", descriptionTask_m.getResponse());
		outState.putParcelableArrayList("atts", (ArrayList<Attachment>)pictureTask_m.getLocalAttachments());
		// Priority is saved as a single string and restored with setResponse.
		outState.putString("priority", priorityTask_m.getResponseString());
		outState.putString("deadline", deadlineTask_m.getResponse());
		outState.putString("startTime", startTimeTask_m.getResponse());
		outState.putString("startTimeRequirement", startTimeRequirementTask_m.getResponse());
	}
	
	
	/**
	 * Builds the seven form tasks. Each one has taskId Long.MIN_VALUE and starts as NOT_STARTED,
	 * with its name and description taken from string resources.
	 */
	private void createDummyTasks() {
		titleTask_m = new InputTask();
		titleTask_m.taskId_m = Long.MIN_VALUE;
		titleTask_m.setName(getString(R.string.title));
		titleTask_m.setDescription(getString(R.string.title_description));
		titleTask_m.state_m = Stateful.State.NOT_STARTED;
		descriptionTask_m = new InputTask();
		descriptionTask_m.setName(getString(R.string.description));
		descriptionTask_m.setDescription(getString(R.string.description_description));
		descriptionTask_m.taskId_m = Long.MIN_VALUE;
		descriptionTask_m.state_m = Stateful.State.NOT_STARTED;
		pictureTask_m = new PictureTask();
		pictureTask_m.taskId_m = Long.MIN_VALUE;
		pictureTask_m.setName(getString(R.string.pictures));
		pictureTask_m.setDescription(getString(R.string.pictures_description));
		pictureTask_m.state_m = Stateful.State.NOT_STARTED;
		priorityTask_m = new SelectionTask();
		priorityTask_m.taskId_m = Long.MIN_VALUE;
		priorityTask_m.setName(getString(R.string.priority_header));
		priorityTask_m.setDescription(getString(R.string.priority_description));
		priorityTask_m.state_m = Stateful.State.NOT_STARTED;
		// Single selection, so the first entry of getResponses in createTicket is the only choice.
		priorityTask_m.setMultiselect(false);

		// Each option's id and list position equal its index in the priorities array, and
		// createTicket's priority lookup depends on that index.
		CharSequence[] priorities = getResources().getStringArray(R.array.priorities);
		List<Option> ops = new ArrayList<Option>(priorities.length);
		for (int i = 0; i < priorities.length; i++) {
			Option newOption = new Option();
			newOption.id = i;
			newOption.value = (String) priorities[i];
			ops.add(i, newOption);
		}
		priorityTask_m.setOptions(ops);
		startTimeTask_m = new DateTask();
		startTimeTask_m.taskId_m =  Long.MIN_VALUE;
		startTimeTask_m.setName(getString(R.string.start_time_label));
		startTimeTask_m.setDescription(getString(R.string.start_time_description));
		startTimeTask_m.state_m = Stateful.State.NOT_STARTED;
		deadlineTask_m = new DateTask();
		deadlineTask_m.taskId_m = Long.MIN_VALUE;
		deadlineTask_m.setName(getString(R.string.deadline_header));
		deadlineTask_m.setDescription(getString(R.string.deadline_description));
		deadlineTask_m.state_m = Stateful.State.NOT_STARTED;
		startTimeRequirementTask_m = new DateTask();
		startTimeRequirementTask_m.taskId_m = Long.MIN_VALUE;
		startTimeRequirementTask_m.setName(getString(R.string.start_time_requirement));
		startTimeRequirementTask_m.setDescription(getString(R.string.start_time_requirement_description));
		startTimeRequirementTask_m.state_m = Stateful.State.NOT_STARTED;
	}
	
}
