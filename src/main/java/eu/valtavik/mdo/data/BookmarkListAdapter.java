/*
 * Shows bookmarks in a list with grouped headers. The constructor walks the list once, which it
 * expects in bookmarkComparator order, and writes header text and flags into the Bookmark objects
 * wherever a group starts. It sets the navigation or bookmarks header, an owner-type label, and
 * for job groups the site name of the arena's location read from the database. getView then shows
 * or hides the header rows, the indent and the icon from those flags. Headers are only ever added
 * to the Bookmark objects, never cleared.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

import java.util.List;

public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {
    
    private List<Bookmark> list_m;	    
    private Context context_m;

	public BookmarkListAdapter(Context context, List<Bookmark> objects) {
		super(context, 0, objects);
		
    	// With a null or empty list, the constructor returns before context_m and list_m are set.
    	if (objects == null || objects.size() == 0) {
    		return;
    	}
		
		this.context_m = context;
        this.list_m = objects;
        
		AuthenticationManager auth = new AuthenticationManager(context);
    	MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context);
    	// One readable handle serves every location lookup below and is closed only after the
    	// loop.
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
        // Set the subheader, sub-subheader and -subsubheader of the first item
        Bookmark firstItem = list_m.get(0);
        // A list that starts with root or item entries opens with the navigation header. Otherwise
        // it starts directly with bookmarks, which need both the bookmarks header and a group
        // label.
        if (firstItem.type_m == Bookmark.TYPE_ROOT || firstItem.type_m == Bookmark.TYPE_ITEM) {
         	firstItem.setSubheader(context.getString(R.string.navigation_header));
        } else {
        	firstItem.setSubheader(context.getString(R.string.bookmarks));
        	
    		switch(firstItem.ownerType_m) {
    			case Bookmark.OWNER_TYPE_LOCATION: firstItem.setSubsubheader("Locations"); break;
    			// Item and location-ticket bookmarks share the "Jobs" label. Their third header is
    			// the site name of the location with this arena id, read for the current worker.
    			case Bookmark.OWNER_TYPE_ITEM: 
    			case Bookmark.OWNER_TYPE_LOCATION_TICKETS: 
    				firstItem.setSubsubheader("Jobs");
    				Location loc = MdoDatabaseQueryHelper.readLocation(firstItem.arenaId_m, auth.getWorkerId(), db);
    				firstItem.setSubsubsubheader(loc.getSiteName());
    				break;
    			case Bookmark.OWNER_TYPE_TICKET: firstItem.setSubsubheader("Tickets"); break;
    			case Bookmark.OWNER_TYPE_ATTACHMENT: firstItem.setSubsubheader("Files"); break;
    		}
        }
        
        Bookmark prevBm, currentBm;
        // Each entry is compared with its predecessor. For example, in the sequence [ITEM,
        // location bookmark, item bookmark in arena 5, item bookmark in arena 7], index 1 gets the
        // bookmarks header and "Locations". Index 2 changes owner type and gets "Jobs" plus the
        // site of arena 5. Index 3 keeps the owner type but changes arena, so it gets only the
        // site of arena 7.
        for (int i = 1; i < list_m.size(); i++) {
        	prevBm = list_m.get(i - 1);
        	currentBm = list_m.get(i);
        	// The first bookmark after navigation entries opens the bookmarks section.
        	if (prevBm.type_m != Bookmark.TYPE_BOOKMARK && currentBm.type_m == Bookmark.TYPE_BOOKMARK) {
        		currentBm.setSubheader(context.getString(R.string.bookmarks));
        		
        		switch(currentBm.ownerType_m) {
        			case Bookmark.OWNER_TYPE_LOCATION: currentBm.setSubsubheader("Locations"); break;
        			case Bookmark.OWNER_TYPE_ITEM: 
        			case Bookmark.OWNER_TYPE_LOCATION_TICKETS: 
        				currentBm.setSubsubheader("Jobs");
        				Location loc = MdoDatabaseQueryHelper.readLocation(currentBm.arenaId_m, auth.getWorkerId(), db);
        				currentBm.setSubsubsubheader(loc.getSiteName());
        				break;
        			case Bookmark.OWNER_TYPE_TICKET: currentBm.setSubsubheader("Tickets"); break;
        			case Bookmark.OWNER_TYPE_ATTACHMENT: currentBm.setSubsubheader("Files"); break;
        		}
        	} else if (prevBm.type_m == Bookmark.TYPE_BOOKMARK && currentBm.type_m == Bookmark.TYPE_BOOKMARK) {
        		// A change of owner type within the bookmarks starts a new group label without
        		// repeating the bookmarks header.
        		if (prevBm.ownerType_m != currentBm.ownerType_m) {
        			switch(currentBm.ownerType_m) {
        				case Bookmark.OWNER_TYPE_LOCATION: currentBm.setSubsubheader("Locations"); break;
        				case Bookmark.OWNER_TYPE_ITEM: 
        				case Bookmark.OWNER_TYPE_LOCATION_TICKETS: 
        					currentBm.setSubsubheader("Jobs");
        					Location loc = MdoDatabaseQueryHelper.readLocation(currentBm.arenaId_m, auth.getWorkerId(), db);
        					currentBm.setSubsubsubheader(loc.getSiteName());
        					break;
        				case Bookmark.OWNER_TYPE_TICKET: currentBm.setSubsubheader("Tickets"); break;
        				case Bookmark.OWNER_TYPE_ATTACHMENT: currentBm.setSubsubheader("Files"); break;
        			}
        		} else if ((prevBm.ownerType_m == Bookmark.OWNER_TYPE_ITEM || prevBm.ownerType_m == Bookmark.OWNER_TYPE_LOCATION_TICKETS)
        				&& prevBm.arenaId_m != currentBm.arenaId_m) {
    				Location loc = MdoDatabaseQueryHelper.readLocation(currentBm.arenaId_m, auth.getWorkerId(), db);
					currentBm.setSubsubsubheader(loc.getSiteName());
        		}
        	}
        }
        
        dbHelper.close();
    }
    
    /**
     * Every header row, the indent and the icon are set both visible and gone, because a recycled
     * convertView may still show the state of another bookmark.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Bookmark item = list_m.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context_m.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bookmark_list_item, parent, false);
        }
        
        TextView itemNameLabel = (TextView) convertView.findViewById(R.id.bookmarkName);
        itemNameLabel.setText(item.getName());
        
        View subheaderContainer = convertView.findViewById(R.id.bookmarkSubheaderContainer);
        ImageView bookmarkIcon = (ImageView) convertView.findViewById(R.id.bookmarkIcon);
        
        TextView subsubheaderLabel = (TextView) convertView.findViewById(R.id.bookmarkSubsubheaderLabel);
        TextView subsubsubheaderLabel = (TextView) convertView.findViewById(R.id.bookmarkSubsubsubheaderLabel);
        
        if (item.hasSubheader_m) {
	        TextView subheaderLabel = (TextView) convertView.findViewById(R.id.bookmarkSubheaderLabel);
	        subheaderLabel.setText(item.getSubheader());
	        subheaderLabel.setTextColor(Color.BLACK);
	        subheaderContainer.setVisibility(View.VISIBLE);
        } else {
        	subheaderContainer.setVisibility(View.GONE);
        }
        
        if (item.hasSubsubheader_m) {
	        subsubheaderLabel.setText(item.getSubsubHeader());
	        subsubheaderLabel.setTextColor(Color.BLACK);
	        subsubheaderLabel.setVisibility(View.VISIBLE);
        } else {
        	subsubheaderLabel.setVisibility(View.GONE);
        }
        
        if (item.hasSubsubsubheader_m) {
	        subsubsubheaderLabel.setText(item.getSubsubsubHeader());
	        subsubsubheaderLabel.setTextColor(Color.BLACK);
	        subsubsubheaderLabel.setVisibility(View.VISIBLE);
        } else {
        	subsubsubheaderLabel.setVisibility(View.GONE);
        }

        // Only item bookmarks get the extra indent.
        if (item.ownerType_m == Bookmark.OWNER_TYPE_ITEM) {
	        View extraMarginElement = convertView.findViewById(R.id.bookmarkExtraMarginElement);
	        extraMarginElement.setVisibility(View.VISIBLE);
        } else {
        	View extraMarginElement = convertView.findViewById(R.id.bookmarkExtraMarginElement);
	        extraMarginElement.setVisibility(View.GONE);
        }
        
        /*
         * Only show the bookmark icon for bookmark entries.
         */
        if (item.type_m != Bookmark.TYPE_BOOKMARK) {
        	bookmarkIcon.setVisibility(View.GONE);
        } else {
        	bookmarkIcon.setVisibility(View.VISIBLE);
        }
        
     // add touch feedback
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
    		convertView.setBackgroundDrawable(context_m.getDrawable(R.drawable.task_list_selector));
    	} else {
    		convertView.setBackgroundDrawable(context_m.getResources().getDrawable(R.drawable.task_list_selector));
    	}
    	
        return convertView;
	}
}
