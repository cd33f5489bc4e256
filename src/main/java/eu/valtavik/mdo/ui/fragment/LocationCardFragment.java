/*
 * Card that summarises one location: its name, next deadline and address, finished versus total
 * tasks, attachment counts and up to three package names. The Location arrives as a parcelable
 * argument from newInstance and is kept in saved state across recreation. On every resume,
 * updateUI reads the counts again from the database for the location's arena and the current
 * worker. It writes them into the view from onCreateView, so that view must already be inflated.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.Fragment;
import android.content.Context;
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
import eu.valtavik.mdo.misc.Utils;

import java.util.List;

public class LocationCardFragment extends Fragment {
	private View rootView_m;
	private Location location_m;

	public static LocationCardFragment newInstance(final Location loc) {
		LocationCardFragment frag = new LocationCardFragment();
		final Bundle b = new Bundle();
		b.putParcelable("location", loc);
		frag.setArguments(b);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state is checked before arguments, so the location written by onSaveInstanceState
		// is the one restored.
		if (savedInstanceState != null) {
			location_m = savedInstanceState.getParcelable("location");
		} else {
			location_m = getArguments().getParcelable("location");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView_m = inflater.inflate(R.layout.new_location_card, container,
				false);
		return rootView_m;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("location", location_m);
	}

	private void updateUI() {
		final TextView locName = (TextView) rootView_m
				.findViewById(R.id.location_card_site_name_label);
		final TextView locDeadline = (TextView) rootView_m
				.findViewById(R.id.location_card_deadline_label);
		final TextView locAddress = (TextView) rootView_m
				.findViewById(R.id.location_card_site_address_label);

		final TextView finishedTaskCount = (TextView) rootView_m
				.findViewById(R.id.location_card_task_count_label);
		final TextView localAttachmentCount = (TextView) rootView_m
				.findViewById(R.id.location_card_local_attachment_count);
		final TextView remoteAttachmentCount = (TextView) rootView_m
				.findViewById(R.id.location_card_remote_attachment_count);

		Context context = getActivity().getApplicationContext();

		locName.setText(location_m.getSiteName());
		// The deadline is passed to the formatter unchanged, with no division by 1000.
		locDeadline.setText(Utils.unixTimeToLocalizedString(context,
				location_m.nextDeadline_m));
		locAddress.setText(location_m.getAddress());

		AuthenticationManager auth = new AuthenticationManager(context);
		int workerId = auth.getWorkerId();
		// One database session serves every read below and is closed before any count is shown.
		MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int[] taskStatuses = MdoDatabaseQueryHelper
				.readLocationStatusFromPackages(location_m.arenaId_m,
						auth.getWorkerId(), db);
		int remoteItemAttachmentCountInt = MdoDatabaseQueryHelper
				.getLocationRemoteItemAttachmentCount(workerId,
						location_m.arenaId_m, db);
		int remoteTaskAttachmentCountInt = MdoDatabaseQueryHelper
				.getLocationRemoteTaskAttachmentCount(workerId,
						location_m.arenaId_m, db);
		int localItemAttachmentCountInt = MdoDatabaseQueryHelper
				.getLocationLocalItemAttachmentCount(workerId,
						location_m.arenaId_m, db);
		int localTaskAttachmentCountInt = MdoDatabaseQueryHelper
				.getLocationLocalTaskAttachmentCount(workerId,
						location_m.arenaId_m, db);
		List<String> packageNameStrings = MdoDatabaseQueryHelper
				.readLocationPackageNames(workerId, location_m.arenaId_m, db);
		dbHelper.close();

		// Local and remote totals each add item attachments and task attachments, formatted in
		// base 10.
		remoteAttachmentCount
				.setText(Integer.toString(remoteItemAttachmentCountInt
						+ remoteTaskAttachmentCountInt, 10));
		// Index 2 counts as finished, and the total is the sum of indexes 0 to 2. For example, [3,
		// 1, 4] shows "4/8".
		finishedTaskCount.setText(taskStatuses[2] + "/"
				+ (taskStatuses[0] + taskStatuses[1] + taskStatuses[2]));
		localAttachmentCount.setText(Integer.toString(
				localItemAttachmentCountInt + localTaskAttachmentCountInt, 10));

		// At most three package names are shown. Each label is made visible only when a name
		// exists for its slot, so with two packages the third label keeps its layout visibility.
		int packageCount = packageNameStrings.size();
		if (packageCount > 0) {
			TextView packageLabel1 = (TextView) rootView_m
					.findViewById(R.id.location_card_package_1_label);
			packageLabel1.setText(packageNameStrings.get(0));
			packageLabel1.setVisibility(View.VISIBLE);
		}
		if (packageCount > 1) {
			TextView packageLabel2 = (TextView) rootView_m
					.findViewById(R.id.location_card_package_2_label);
			packageLabel2.setText(packageNameStrings.get(1));
			packageLabel2.setVisibility(View.VISIBLE);
		}
		if (packageCount > 2) {
			TextView packageLabel3 = (TextView) rootView_m
					.findViewById(R.id.location_card_package_3_label);
			packageLabel3.setText(packageNameStrings.get(2));
			packageLabel3.setVisibility(View.VISIBLE);
		}

	}
}
