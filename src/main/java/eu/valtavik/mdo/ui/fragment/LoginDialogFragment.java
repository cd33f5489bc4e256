/*
 * A login dialog that collects user name, password and company and passes them to the hosting
 * AuthActivity's login. For two fixed company names, it first requires this app to be an active
 * device administrator and the device to have a sufficient screen lock. If either is missing, it
 * asks for admin rights or shows the screen-lock dialog. For any other company, logging in as a
 * different user is stopped while the stored worker still has sync queue items. A warning dialog
 * then offers to restore the previous account or log in anyway. The field contents survive
 * recreation through the saved state.
 */
package eu.valtavik.mdo.ui.fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.misc.MdoDeviceAdminReceiver;
import eu.valtavik.mdo.ui.activity.AuthActivity;

public class LoginDialogFragment extends DialogFragment 
{
	View root_m;
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 35555;
	/**
	 * Request code for the device-admin prompt started from onLoginClicked.
	 */
	private static final int REQUEST_CODE_ENABLE_ADMIN = 4659;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,android.R.style.Holo_Light_ButtonBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root_m = inflater.inflate(R.layout.login_fragment, container, false);
		final EditText usernameBox = (EditText) root_m.findViewById(R.id.usernameTextBox); 
		final EditText passwordBox = (EditText) root_m.findViewById(R.id.passwordTextBox); 
		final EditText companyBox = (EditText) root_m.findViewById(R.id.companyTextBox);

		// If we don't return to an earlier state, populate login field with existing preferences
		if (savedInstanceState != null)
		{
			// A restored dialog gets all three fields back, password included, from
			// onSaveInstanceState. A fresh dialog fills only user name and company from stored
			// authentication and leaves the password empty.
			usernameBox.setText(savedInstanceState.getString("user"));
			passwordBox.setText(savedInstanceState.getString("pass"));
			companyBox.setText(savedInstanceState.getString("comp"));
		}
		else
		{
			AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());
			usernameBox.setText(auth.getWorkerName());
			companyBox.setText(auth.getCompanyName());
		}

		Button loginButton = (Button) root_m.findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				String userName = usernameBox.getText().toString();
				String passWord = passwordBox.getText().toString();
				String company = companyBox.getText().toString();

				onLoginClicked(userName, passWord, company);

			}
		});

		AuthenticationManager auth = new AuthenticationManager(getActivity().getApplicationContext());
		// With valid stored authentication, the login button, password and user name are disabled,
		// and only the company field stays editable.
		if (auth.isAuthValid())
		{
			loginButton.setEnabled(false);
			passwordBox.setEnabled(false);
			usernameBox.setEnabled(false);
		}

		return root_m;
	}

	private void onLoginClicked (String username, String password, String company)
	{
		// The cast requires the dialog to be hosted by an AuthActivity.
		final AuthActivity parent = (AuthActivity) getActivity();

		// The company is trimmed and compared ignoring case, so a padded or upper-case entry of
		// either fixed name still takes this branch.
		final boolean isDna =  company.trim().equalsIgnoreCase("dna") || company.trim().equalsIgnoreCase("dnatest");

		//Check first whether we have admin access (only if the company is DNA), before attempting to authenticate.
		if (isDna)
		{
			DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
			MdoDeviceAdminReceiver devAdminReceiver = new MdoDeviceAdminReceiver();
			ComponentName deviceAdmin = devAdminReceiver.getWho(getActivity());
			// If the app is not yet an active device administrator, the admin prompt is started,
			// this click does not log in, and the dialog stays open.
			boolean active = dpm.isAdminActive(deviceAdmin);

			if (active)
			{
				// Check if device is secured with pin or password
				boolean secure = dpm.isActivePasswordSufficient();

				// Login goes ahead only when the current screen lock meets the admin policy.
				// Otherwise the host activity's screen-lock dialog is shown and this dialog stays
				// open.
				if (secure)
				{
					parent.login(username, password, company);
					this.getDialog().dismiss();
				}
				else
				{
					getActivity().showDialog(AuthActivity.DIALOG_SCREEN_LOCK);
				}
			}
			else
			{
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
				intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_rationale));
				startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);

				return;
			}
		}
		else
		{
			AuthenticationManager auth = new AuthenticationManager(parent);
			// Same user means both name and company match the stored ones, ignoring case. In that
			// case the unsynced-data check is skipped.
			boolean isSameUser = (username.equalsIgnoreCase(auth.getWorkerName()) && company.equalsIgnoreCase(auth.getCompanyName()));

			if (!isSameUser)
			{
				MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance(parent);
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				// Any sync queue item for the previously stored worker counts as unsynced data,
				// and the login then stops at the warning dialog.
				boolean unSyncedData = (MdoDatabaseQueryHelper.getSyncQueueItemCount(auth.getWorkerId(), db) > 0);

				dbHelper.close();

				if (unSyncedData)
				{
					showSyncWarningDialog();
					return;
				}
			}

			parent.login(username, password, company);
			this.getDialog().dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The fields are looked up through root_m, so this relies on onCreateView having run.
		EditText usernameBox = (EditText) root_m.findViewById(R.id.usernameTextBox); 
		EditText passwordBox = (EditText) root_m.findViewById(R.id.passwordTextBox); 
		EditText companyBox = (EditText) root_m.findViewById(R.id.companyTextBox);

		outState.putString("user", usernameBox.getText().toString());
		outState.putString("pass", passwordBox.getText().toString());
		outState.putString("comp", companyBox.getText().toString());
	}

	private void showSyncWarningDialog()
	{
		final EditText usernameBox = (EditText) root_m.findViewById(R.id.usernameTextBox); 
		final EditText passwordBox = (EditText) root_m.findViewById(R.id.passwordTextBox); 
		final EditText companyBox = (EditText) root_m.findViewById(R.id.companyTextBox);

		final AuthActivity parent = (AuthActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(R.string.dialog_title_unsynced_data_warning);
		builder.setMessage(R.string.dialog_message_unsynced_data_warning_other_account);
		builder.setPositiveButton(R.string.log_in_previous_user, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Bring back previous user account
				AuthenticationManager auth = new AuthenticationManager(parent);
				// Restoring the previous account refills only name and company. The password field
				// keeps what was typed, and no login happens.
				usernameBox.setText(auth.getWorkerName());
				companyBox.setText(auth.getCompanyName());
			}
		});
		builder.setNegativeButton(R.string.log_in_and_lose_data, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// Log in as new user without question
				String userName = usernameBox.getText().toString();
				String passWord = passwordBox.getText().toString();
				String company = companyBox.getText().toString();

				// Logs in with whatever is currently in the fields, and closes the login dialog as
				// the other login paths do.
				parent.login(userName, passWord, company);
				LoginDialogFragment.this.getDialog().dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
