/*
 * Card that shows the last sync time and the site where the worker is checked in. The time is
 * first read from AuthenticationManager when the view is created. It can be replaced later by
 * callbackHandler messages that carry a "timestamp" long. The site name is looked up on every
 * resume from a location id kept in the "prefs" shared preferences, and "--" is shown when there
 * is none.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Location;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.Utils;

public class LastSyncCardFragment extends Fragment {
	private View rootView_m;
	public Handler callbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// setTime divides this value by 1000 before formatting, so 1500000 becomes 1500.
			long timestamp = msg.getData().getLong("timestamp");
			setTime(timestamp);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		      Bundle savedInstanceState) {
		rootView_m = inflater.inflate(R.layout.last_sync_card, container, false);
		AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());
		setTime(auth.authTimestamp_m);
		return rootView_m;
	}

	public void setTime(long timeStamp) {
		TextView lastSyncTime = (TextView)rootView_m.findViewById(R.id.last_sync_time_label);
		Activity parent = getActivity();
		// When the fragment is detached from its activity, the label is left unchanged.
		if(parent != null) {
			lastSyncTime.setText(Utils.unixTimeToLocalizedString(
					parent.getApplicationContext(), timeStamp / 1000));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Context appContext = this.getActivity().getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(
				"prefs", Context.MODE_PRIVATE);
		// A value of -1 means no location id is stored.
		long enteredLocation = prefs.getLong("adfflkvn", -1);
		if(enteredLocation != -1) {
			AuthenticationManager am = new AuthenticationManager(appContext);
			MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(appContext);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Location loc = MdoDatabaseQueryHelper.readLocation(enteredLocation,
					am.getWorkerId(), db);

			dbHelper.close();

			// A location that is no longer readable for this worker shows "--", the same as no
			// stored id.
			if(loc != null) {
				setCheckedInSite(loc.getSiteName());
			} else {
				setCheckedInSite("--");
			}
		} else {
			setCheckedInSite("--");
		}
	}

	public void setCheckedInSite(String siteName) {
		TextView checkedInAtLabel = (TextView)getView().findViewById(R.id.checked_in_site_name_label);
		checkedInAtLabel.setText(siteName);
	}
}
