/*
 * Fills rows of the site list, one per Location, reusing recycled row views. Each getView call
 * reads the checked-in site id from shared preferences. It then queries the database for the
 * site's task status counts, attachment counts and new package count, and closes the helper.
 * Finally it sets the labels and a status icon from those numbers. The backing list must be an
 * ArrayList because the constructor casts it.
 */
package eu.valtavik.mdo.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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
import eu.valtavik.mdo.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter extends ArrayAdapter<Location> {
    
	private ArrayList<Location> list_m;
    private Context             context_m;
    private long                previousSyncTimestamp_m;
    
    public LocationListAdapter(Context context, int layoutResourceId, List<Location> objects)
    {
        super(context, layoutResourceId, objects);
        // Throws ClassCastException if objects is any List other than an ArrayList.
        list_m           = (ArrayList<Location>) objects;
        this.context_m   = context;
        CacheManager cacheManager = new CacheManager(context);
        previousSyncTimestamp_m = cacheManager.getPreviousSyncTimestamp();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)context_m.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.location_list_item, null);
        }
        
    	// Read for each row, so a change of the checked-in site shows on the next redraw. A
    	// missing value gives -1, and the icon then shows only for a site whose arenaId_m is -1.
    	final SharedPreferences prefs = context_m.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	    final long enteredLocation = prefs.getLong("adfflkvn", -1L);
	    
        Location loc = list_m.get(position);
        if (loc != null) {
        	View checkedInIcon =
        			v.findViewById(R.id.locationListCheckedInIcon);
        	
        	if (enteredLocation == loc.arenaId_m) {
        		checkedInIcon.setVisibility(View.VISIBLE);
        	}
            	else {
            		checkedInIcon.setVisibility(View.INVISIBLE);
            	}
        	
        	TextView deadline      = (TextView) v.findViewById(R.id.list_item_deadline_label);
        	TextView siteName      = (TextView) v.findViewById(R.id.list_item_site_name_label);
            TextView siteAddress   = (TextView) v.findViewById(R.id.list_item_site_address_label);
            TextView finishedTaskCount        = (TextView) v.findViewById(R.id.location__list_item_finished_count);
            TextView localAttachmentCount =
            		(TextView) v.findViewById(R.id.location_list_local_attachments);
            TextView remoteAttachmentCount =
            		(TextView) v.findViewById(R.id.location_list_remote_attachments);
            
            
            final String deadlineText = Utils.unixTimeToLocalizedString(context_m, loc.nextDeadline_m);
            final String siteCode = loc.getSiteCode().trim();
            // Four cases cover the site code and the deadline text each being present or empty.
            // Both present gives "A1\n" plus the deadline for code "A1", one present gives just
            // that one, and neither gives "--". The code is trimmed first, so a code of only
            // spaces counts as empty.
            if (deadlineText.equals("") && siteCode.equals("")) {
            	deadline.setText("--");
            	
            } else if (!deadlineText.equals("") && !siteCode.equals("")) {
            	deadline.setText(siteCode+'\n' + deadlineText);
            	
            } else if (deadlineText.equals("") && !siteCode.equals("")) {
            	deadline.setText(siteCode);
            	
            } else if (!deadlineText.equals("") && siteCode.equals("")) {
            	deadline.setText(deadlineText);
            }
            
            // Underscores in site names are displayed as spaces.
            siteName.setText(loc.getSiteName().replace('_', ' '));
            siteAddress.setText(loc.getAddress());
            
            final ImageView statusIcon = (ImageView) v.findViewById(R.id.locationListStatusIcon);
            final AuthenticationManager auth = new AuthenticationManager(context_m);
            final MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context_m);
            // Opened for each row and closed after the six queries. All results are copied into
            // locals first, so nothing below reads the database after close.
            final SQLiteDatabase db = dbHelper.getReadableDatabase();
            final int[] taskStatuses = MdoDatabaseQueryHelper.readLocationStatusFromPackages(loc.arenaId_m, auth.getWorkerId(), db);
            final int  remoteItemAttachmentCountInt = MdoDatabaseQueryHelper.getLocationRemoteItemAttachmentCount(auth.getWorkerId(), loc.arenaId_m, db);
            final int  remoteTaskAttachmentCountInt = MdoDatabaseQueryHelper.getLocationRemoteTaskAttachmentCount(auth.getWorkerId(), loc.arenaId_m, db);
            final int  localItemAttachmentCountInt = MdoDatabaseQueryHelper.getLocationLocalItemAttachmentCount(auth.getWorkerId(), loc.arenaId_m, db);
            final int  localTaskAttachmentCountInt = MdoDatabaseQueryHelper.getLocationLocalTaskAttachmentCount(auth.getWorkerId(), loc.arenaId_m, db);
            final int newPackageCount       = MdoDatabaseQueryHelper.getNewPackageCountForLocation(loc.arenaId_m, db);
            dbHelper.close();
            
            // Note this is sort of a hack, but we know the length
            // of the array...
            finishedTaskCount.setText(taskStatuses[2] + "/" + (taskStatuses[0]+taskStatuses[1]+taskStatuses[2]));
            // Each attachment label sums item and task attachments.
            remoteAttachmentCount.setText(Integer.toString(remoteItemAttachmentCountInt+remoteTaskAttachmentCountInt, 10));
            localAttachmentCount.setText(Integer.toString(localItemAttachmentCountInt+localTaskAttachmentCountInt, 10));
            
            if (newPackageCount > 0) {
            	TextView newPackageCountLabel = (TextView) v.findViewById(R.id.newPackageCounterLabel);
            	newPackageCountLabel.setText(newPackageCount + "");
            	newPackageCountLabel.setVisibility(View.VISIBLE);
            } else {
            	// Set explicitly, and GONE rather than INVISIBLE, because a recycled row may still
            	// show a counter from an earlier site.
            	v.findViewById(R.id.newPackageCounterLabel).setVisibility(View.GONE);
            }
            
            final int     notStarted   = taskStatuses[0];
            final int     ongoing      = taskStatuses[1];
            final int     completed    = taskStatuses[2];
            final int     aborted      = taskStatuses[3];
            
            // Icon priority: any aborted task wins, then any ongoing task or a mix of completed
            // and not started, then only not started. The last branch also catches a site with no
            // tasks at all, so counts {0,0,0,0} show the finished icon.
            if (aborted > 0) {
                // Has aborted tasks
                statusIcon.setImageDrawable(context_m.getResources().getDrawable(R.drawable.ic_status_aborted));
                
            } else if (ongoing > 0 || (completed > 0 && notStarted > 0)) {
                // Has started tasks and needs to be continued or finished
                statusIcon.setImageDrawable(context_m.getResources().getDrawable(R.drawable.ic_status_unfinished));
                
            } else if (notStarted > 0 && completed == 0) {
                // Has only non-started tasks
                statusIcon.setImageDrawable(context_m.getResources().getDrawable(R.drawable.ic_status_waiting));
                
            } else {
                // Has only completed tasks
                statusIcon.setImageDrawable(context_m.getResources().getDrawable(R.drawable.ic_status_finished));
            }
        }
        
    	return v;
    }
}
