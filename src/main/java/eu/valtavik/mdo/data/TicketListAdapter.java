/*
 * Binds Ticket objects to rows of the new_ticket_list_item layout, showing title, site, address, a
 * combined site code and deadline line, and a priority icon. Tapping a row opens the ticket in
 * TicketEditorActivity and clears its new flag in the database. A long press opens a status dialog
 * fragment on the hosting activity. The list is held by reference, and row listeners look tickets
 * up by position when they fire.
 */
package eu.valtavik.mdo.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;
import eu.valtavik.mdo.ui.activity.TicketEditorActivity;
import eu.valtavik.mdo.ui.fragment.TicketEditorDialogFragment;

import java.util.List;

public class TicketListAdapter extends ArrayAdapter<Ticket> {
	private List<Ticket> list_m;
	private Context context_m;
	private long previousSyncTimestamp_m;

	static class ViewHolder {
		TextView ticketTitle;
		TextView ticketSite;
		TextView ticketSiteAddress;
		TextView ticketDeadline;
		ImageView priorityIcon;
		int position;
	}

	public TicketListAdapter(Context context, int textViewResourceId,
			List<Ticket> objects) {
		super(context, textViewResourceId, objects);
		list_m = objects;
		context_m = context;

		// Read once from CacheManager when the adapter is built; later syncs do not update it.
		previousSyncTimestamp_m = new CacheManager(context_m)
				.getPreviousSyncTimestamp();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder on every call; views are looked up again even in a recycled row, and the
		// holder is stored as the tag only at the end.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context_m
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.new_ticket_list_item, parent, false);
		}

		final Ticket ticket = list_m.get(position);
		holder.ticketTitle = (TextView) convertView
				.findViewById(R.id.ticket_list_item_ticket_name_text);
		holder.ticketSite = (TextView) convertView
				.findViewById(R.id.ticket_list_item_ticket_site_name_text);
		holder.ticketSiteAddress = (TextView) convertView
				.findViewById(R.id.ticket_list_item_ticket_address_text);
		holder.ticketDeadline = (TextView) convertView
				.findViewById(R.id.ticket_list_item_ticket_deadline_text);
		
		String deadlineText = Utils.unixTimeToLocalizedString(context_m,
				ticket.deadline_m);
		String siteCode = ticket.getSiteCode();
		// Four cases: an empty site code and an empty formatted deadline give --; both present
		// give two lines, e.g. A001 then the deadline; otherwise whichever one is non-empty is
		// shown alone.
		if (deadlineText.equals("") && siteCode.equals("")) {
			holder.ticketDeadline.setText("--");
		} else if (!deadlineText.equals("") && !siteCode.equals("")){
			holder.ticketDeadline.setText(siteCode + "\n" + deadlineText);
		} else if (deadlineText.equals("") && !siteCode.equals("")){
			holder.ticketDeadline.setText(siteCode);
		} else if (!deadlineText.equals("") && siteCode.equals("")){
			holder.ticketDeadline.setText(deadlineText);
		}
		holder.ticketTitle.setText(ticket.getTitle());
		
		// New tickets are bold, others normal, also in a recycled view.
		if(ticket.isNew_m){
			holder.ticketTitle.setTypeface(null, Typeface.BOLD);
		} else {
			holder.ticketTitle.setTypeface(null, Typeface.NORMAL);
		}
		

		String ticketSiteName = ticket.getSiteName();
		// Visibility is set in both branches because a recycled row may carry GONE or VISIBLE from
		// the ticket it showed before.
		if (ticketSiteName.equals("")) {
			holder.ticketSite.setVisibility(View.GONE);
		} else {
			holder.ticketSite.setText(ticketSiteName);
			holder.ticketSite.setVisibility(View.VISIBLE);
		}

		String ticketSiteAddress = ticket.getSiteAddress();
		if (ticketSiteAddress.equals("")) {
			holder.ticketSiteAddress.setVisibility(View.GONE);
		} else {
			holder.ticketSiteAddress.setText(ticketSiteAddress);
			holder.ticketSiteAddress.setVisibility(View.VISIBLE);
		}

		// Priority
		holder.priorityIcon = (ImageView) convertView
				.findViewById(R.id.ticket_list_item_ticket_priority_icon);

		// Priorities 0 to 4 map to icon levels 1 to 5; any other value sets no drawable here.
		switch (ticket.priority_m) {
		case 0:
			holder.priorityIcon.setImageDrawable(context_m.getResources()
					.getDrawable(R.drawable.ic_priority_lvl_1));
			break;
		case 1:
			holder.priorityIcon.setImageDrawable(context_m.getResources()
					.getDrawable(R.drawable.ic_priority_lvl_2));
			break;
		case 2:
			holder.priorityIcon.setImageDrawable(context_m.getResources()
					.getDrawable(R.drawable.ic_priority_lvl_3));
			break;
		case 3:
			holder.priorityIcon.setImageDrawable(context_m.getResources()
					.getDrawable(R.drawable.ic_priority_lvl_4));
			break;
		case 4:
			holder.priorityIcon.setImageDrawable(context_m.getResources()
					.getDrawable(R.drawable.ic_priority_lvl_5));
			break;
		}

		convertView.setTag(holder);
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Looks up the ticket by the position captured at binding, read at click time, so
				// it gets whatever the list holds at that index then.
				Ticket ticket = list_m.get(position);

				Intent intent = new Intent(context_m,TicketEditorActivity.class);
				intent.putExtra("ticketId", ticket.id_m);
				context_m.startActivity(intent);

				//Update ticket as not new
				MdoDatabaseHelper helper = MdoDatabaseHelper.getInstance(getContext());
				SQLiteDatabase db = helper.getWritableDatabase();

				// Reads the stored copy rather than the list entry, clears isNew_m and writes it
				// back with CONFLICT_REPLACE, so the database row is overwritten; the in-memory
				// list entry keeps its flag until the list is rebuilt.
				Ticket tempTicket = MdoDatabaseQueryHelper.readTicket(ticket.id_m, db);
				tempTicket.isNew_m = false;
				MdoDatabaseQueryHelper.writeTicket(tempTicket, db, SQLiteDatabase.CONFLICT_REPLACE);
				helper.close();
			}
		});

		// A long press (TicketListFragment registers the list for one) opens the ticket's status
		// dialog.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The context must be an Activity for this cast; returning true consumes the press
				// so the click listener does not also fire.
				TicketEditorDialogFragment.newInstance(list_m.get(position).id_m)
						.show(((Activity) context_m).getFragmentManager(), "ticketEditor");
				return true;
			}
		});
		

		return convertView;
	}
}
