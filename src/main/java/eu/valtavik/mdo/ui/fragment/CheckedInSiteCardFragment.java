/*
 * Shows on a card the name of the site where the worker last checked in. Each time the fragment
 * resumes, it reads a stored location id from private preferences. It then looks that location up
 * in the local database for the current worker and writes its site name into the card's label. The
 * label gets "--" when no id is stored or no location is found. The view inflated in onCreateView
 * must exist before onResume runs, because the label is reached through getView().
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Site holder card UI mechanism
 */
public class CheckedInSiteCardFragment extends Fragment {

    /*
     * UI
     */
    private View rootView_m;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView_m = inflater.inflate(R.layout.checked_in_card, container, false);

        return rootView_m;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        Context appContext = getActivity().getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // -1 is what getLong returns when nothing is stored under the key, and the check below
        // treats that value as no check-in.
        long locationId = prefs.getLong("adfflkvn", -1);

        if (locationId != -1) {
            AuthenticationManager localAuth = new AuthenticationManager(appContext);
            MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
            SQLiteDatabase readDb = dbHelper.getReadableDatabase();
            Location worksite = MdoDatabaseQueryHelper.readLocation(locationId,
                    localAuth.getWorkerId(), readDb);
            dbHelper.close();

            if (worksite != null) {
                setCheckedInSite(worksite.getSiteName());
            } else {
                setCheckedInSite("--");
            }

        } else {
            setCheckedInSite("--");
        }

    }

    /**
     * Sets the latest site where the worker has checked in to
     * @param siteName site name where the worker has checked in to
     */
    public void setCheckedInSite(String siteName) {

        // getView() only returns the view between onCreateView and its destruction, so any caller
        // other than onResume must call this while the view exists.
        TextView checkedInAtLabel = (TextView) getView().findViewById(R.id.checked_in_site_name_label);
        checkedInAtLabel.setText(siteName);

    }

}
