/*
 * Builds the dashboard view and shows counters for new tickets and new packages, read from the
 * local database. The "includeSearch" argument chooses between two layouts, so the fragment must
 * be created with arguments set. Both counts are read once, when the view is created.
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
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;

public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;

        if (getArguments().getBoolean("includeSearch")) {
            rootView = inflater.inflate(R.layout.dashboard_fragment, container, false);
        } else {
            rootView = inflater.inflate(R.layout.dashboard_fragment_no_search, container, false);
        }

        // start database
        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(getActivity().getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // new ticket label
        int newTickets = MdoDatabaseQueryHelper.getNewTicketCount(db);

        // new package label
        int newPackages = MdoDatabaseQueryHelper.getNewPackageCount(db);

        // database no longer needed
        dbHelper.close();

        // A counter is only filled and made visible when its count is positive; at zero it keeps
        // the text and visibility the layout gives it. For example, 3 new tickets show "3".
        if (newTickets > 0) {
            TextView newTicketLabel = (TextView) rootView.findViewById(R.id.dashNewTicketCounter);
            newTicketLabel.setText("" + newTickets);
            newTicketLabel.setVisibility(View.VISIBLE);
        }

        if (newPackages > 0) {
            TextView newPackageLabel = (TextView) rootView.findViewById(R.id.dashNewLocationCounter);
            newPackageLabel.setText("" + newPackages);
            newPackageLabel.setVisibility(View.VISIBLE);
        }

        return rootView;

    }

}
