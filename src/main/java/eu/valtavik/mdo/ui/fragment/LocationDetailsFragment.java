/*
 * Shows a location's site name, address and two descriptions. On first creation the location comes
 * from the constructor. When the fragment is recreated with saved state, the location is read
 * again using the "arena_id" intent extra and the current worker. populateView finds its labels
 * through the activity rather than the fragment's own view, so it needs the inflated layout to be
 * in the activity's hierarchy, which is true by onActivityCreated.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class LocationDetailsFragment extends Fragment {

    Location location_m;

    public LocationDetailsFragment(Location loc) {
        super();
        location_m = loc;
    }

    public LocationDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.location_details_fragment,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, the no-argument constructor has left location_m null, so the location
        // is reloaded. A missing extra gives -1 as the arena id.
        if (savedInstanceState != null) {
            long arenaId = getActivity().getIntent().getLongExtra("arena_id",
                    -1);
            long workerId = new AuthenticationManager(getActivity()
                    .getApplicationContext()).getWorkerId();
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper
                    .getInstance(getActivity().getApplicationContext());
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Location loc = MdoDatabaseQueryHelper.readLocation(arenaId,
                    workerId, db);
            dbHelper.close();
            populateView(loc);
            // The reloaded location is kept for later use even when it is null.
            location_m = loc;
        } else {
            // A fragment built with the no-argument constructor and no saved state shows nothing.
            if (location_m != null) {
                populateView(location_m);
            }
        }
    }

    private void populateView(Location loc) {
        if (loc != null) {
            TextView siteName = (TextView) getActivity().findViewById(
                    R.id.location_details_site_name_label);
            TextView siteAddress = (TextView) getActivity().findViewById(
                    R.id.location_details_site_address_label);
            TextView siteDesc = (TextView) getActivity().findViewById(
                    R.id.location_details_site_desc_label);
            TextView targetDesc = (TextView) getActivity().findViewById(
                    R.id.location_details_target_desc_label);

            // Underscores in the site name are shown as spaces, so "North_Gate" reads "North
            // Gate".
            siteName.setText(loc.getSiteName().replace('_', ' '));
            siteAddress.setText(loc.getAddress());
            // An empty description hides its label with GONE, which removes the space the label
            // takes up instead of leaving a blank line.
            if (loc.getSiteDescription().equals("")) {
                siteDesc.setVisibility(View.GONE);
            } else {
                siteDesc.setText(loc.getSiteDescription());
            }
            if (loc.getTargetDescription().equals("")) {
                targetDesc.setVisibility(View.GONE);
            } else {
                targetDesc.setText(loc.getTargetDescription());
            }

        }
    }
}
