/*
 * Binds a list of TicketLocation entries to rows of an Android list. getView reuses the recycled
 * row if there is one, and otherwise inflates ticket_sites_list_item. It then fills the name,
 * deadline, address and ticket count for the entry at that position and picks a priority icon.
 * Rows are read by position from the list passed to the constructor, and the same Context serves
 * for inflating, drawables and date formatting.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.misc.Utils;

import java.util.List;

public class TicketLocationListAdapter extends ArrayAdapter<TicketLocation>
{
    /**
     * Same list object that was handed to the superclass; getView indexes it directly, so position
     * must be within its size.
     */
    private List<TicketLocation> list_m;
    private Context context_m;
    
    public TicketLocationListAdapter(Context context, int textViewResourceId,
            List<TicketLocation> objects)
    {
        super(context, textViewResourceId, objects);
        context_m = context;
        list_m = objects;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // A recycled row still shows an earlier entry's values, which is why every text field
        // below is set on each call.
        if (v == null)
        {
            LayoutInflater vi;
            vi = (LayoutInflater)context_m.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the row gets no layout parameters from the parent
            // here.
            v = vi.inflate(R.layout.ticket_sites_list_item, null);
        }
        
        TextView locationName = (TextView)v.findViewById(
            R.id.ticket_location_name_text);
        TextView locationDeadline = (TextView)v.findViewById(
            R.id.ticket_list_item_ticket_deadline_text);
        TextView locationAddress = (TextView)v.findViewById(
            R.id.ticket_list_item_ticket_address_text);
        TextView locationTicketCount = (TextView)v.findViewById(
            R.id.ticket_location_ticket_count_text);
        
        TicketLocation ticLoc = list_m.get(position);
        locationName.setText(ticLoc.name_m);
        
        // When the trimmed code is non-empty it goes on its own line above the date; for example
        // code " A12 " gives "A12\n" followed by the date. A whitespace-only code adds nothing.
        String deadlineStr = Utils.unixTimeToLocalizedString(context_m,
            ticLoc.deadline_m);
        String code = ticLoc.code_m.trim();
        if (!code.equals(""))
            deadlineStr = code + "\n" + deadlineStr;
        locationDeadline.setText(deadlineStr);
        locationAddress.setText(ticLoc.address_m);
        locationTicketCount.setText(Integer.toString(ticLoc.ticketCount_m));
        
        ImageView priorityIcon = (ImageView)v.findViewById(
            R.id.ticket_location_priority_icon);
        // Priority 0 to 4 maps to icons lvl_1 to lvl_5; for example highestPriority_m 2 shows
        // ic_priority_lvl_3. Other values set no image here.
        switch (ticLoc.highestPriority_m)
        {
            case 0:
                priorityIcon.setImageDrawable(
                    context_m.getResources().getDrawable(
                    R.drawable.ic_priority_lvl_1));
                break;
            case 1:
                priorityIcon.setImageDrawable(
                    context_m.getResources().getDrawable(
                    R.drawable.ic_priority_lvl_2));
                break;
            case 2:
                priorityIcon.setImageDrawable(
                    context_m.getResources().getDrawable(
                    R.drawable.ic_priority_lvl_3));
                break;
            case 3:
                priorityIcon.setImageDrawable(
                    context_m.getResources().getDrawable(
                    R.drawable.ic_priority_lvl_4));
                break;
            case 4:
                priorityIcon.setImageDrawable(
                    context_m.getResources().getDrawable(
                    R.drawable.ic_priority_lvl_5));
                break;
            default:
                break;
        }
        
        return v;
    }
}
