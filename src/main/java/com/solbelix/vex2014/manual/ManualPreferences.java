package com.solbelix.vex2014.manual;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solbelix.vex2014.Constants;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.Vex2014Activity;
import com.solbelix.vex2014.manual.data.DefaultPrefs;
import com.solbelix.vex2014.manual.update.UpdateService;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class implements the activity that is used to set the manual preferences
 * and to control updating of the manual.
 */
public class ManualPreferences extends SherlockPreferenceActivity {

	// Define the IDs assigned to dialogs used in this activity
	private static final int DIALOG_ID_CHECK_PROGRESS = 1;
	private static final int DIALOG_ID_UPDATE_PROGRESS = 2;

	private ProgressDialog mProgressDialog;

	private static final String CLASSTAG = ManualPreferences.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set the theme
		setTheme(Vex2014Activity.ACTIVITY_THEME);
		
		super.onCreate(savedInstanceState);

		// Add the back button to the action bar
		getSupportActionBar().setTitle("Settings");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		addPreferencesFromResource(R.xml.manualpreferences);

		updateManualStatusText();

		// Create a listener for manual update button presses
		Preference updateManualButton = findPreference(getString(R.string.default_prefs_key_manual_state));
		// The button uses the manual state preference key.
		updateManualButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				UpdateService.Request_t requestType;

				// Since this event is only triggered by a manual update button
				// press, we can assume the user is attempting a manual check or
				// update
				DefaultPrefs defaultPrefs = new DefaultPrefs(ManualPreferences.this);

				// If the manual is current only a check for updates is needed,
				// otherwise attempt to download updates
				if (defaultPrefs.getManualState() == UpdateService.ManualState_t.CURRENT) {
					requestType = UpdateService.Request_t.CHECK_FOR_UPDATES;
				} else {
					requestType = UpdateService.Request_t.UPDATE_FILES;
				}

				// Remove any existing notices for updates
				UpdateService.removeNotice(ManualPreferences.this);

				// Make the update request and take appropriate action
				if (UpdateService.requestUpdate(requestType, true) == 0) {
					startService(new Intent(ManualPreferences.this, UpdateService.class));
				} else {
					// Inform the user that the update service is currently busy
					// doing other work
					Toast.makeText(getBaseContext(), getText(R.string.manual_update_busy),
							Toast.LENGTH_LONG).show();
				}

				// Return true since we handled this button press event
				return (true);
			}
		});

		// Register to receive notice of manual update status changes
		registerReceiver(mUpdateStatusReceiver, new IntentFilter("com.solbelix.vex2014.UPDATE_STATUS"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister from receiving notice of update status changes as we are
		// leaving
		unregisterReceiver(mUpdateStatusReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Return to the parent activity
				finish();
				break;

			default:
				break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			case DIALOG_ID_CHECK_PROGRESS:
				// An indeterminate spinner, because a check reports no progress.
				dialog = ProgressDialog.show(this, "", getText(R.string.manual_check_progress), true);
				break;

			case DIALOG_ID_UPDATE_PROGRESS:
				mProgressDialog = new ProgressDialog(this);

				// Setup the progress bar style with a message to be displayed
				// next to it
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getText(R.string.manual_update_progress));
				// Not cancellable by the user; it closes only through removeDialog on message 4.
				mProgressDialog.setCancelable(false);
				dialog = mProgressDialog;
				break;

			default:
				break;
		}

		return (dialog);
	}

	// Method to update the text associated with the manual update status
	// preference button
	private void updateManualStatusText() {

		String manualState = "";
		String lastUpdateCheck = "";
		String lastUpdateDownload = "";

		DefaultPrefs defaultPrefs = new DefaultPrefs(getBaseContext());

		// Determine the current state of the manual and create the appropriate
		// information to be displayed
		if (defaultPrefs.getManualState() == UpdateService.ManualState_t.CURRENT) {
			manualState = "Up to date";
		} else {
			manualState = "Updates available";
		}

		// Create a formatted string for our last update check
		long millis = defaultPrefs.getManualUpdateLastCheck();
		// A value of 0 means no time was recorded and is shown as "Never".
		if (millis != 0) {
			Date lastCheck = new Date(millis);
			// Uses a medium date and a short time in the default locale.
			DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			lastUpdateCheck = dateFormatter.format(lastCheck);
		} else {
			lastUpdateCheck = "Never";
		}

		// Create a formatted string for our last update download
		millis = defaultPrefs.getManualUpdateLastDownload();
		if (millis != 0) {
			Date lastDownload = new Date(millis);
			DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			lastUpdateDownload = dateFormatter.format(lastDownload);
		} else {
			lastUpdateDownload = "Never";
		}

		Preference updateManualButton = findPreference(getString(R.string.default_prefs_key_manual_state));

		// Update the title of the preference
		if (defaultPrefs.getManualState() == UpdateService.ManualState_t.CURRENT) {
			updateManualButton.setTitle(R.string.title_updatemanual_check_for_updates);
		} else {
			updateManualButton.setTitle(R.string.title_updatemanual_download_updates);
		}

		// Update summary of the preference
		updateManualButton.setSummary("Status: " + manualState + "\nLast check: " + lastUpdateCheck + "\nLast manual update: "
				+ lastUpdateDownload);

		return;
	}

	// The following code handles manual update status progress messages received
	// by this activity
	private final BroadcastReceiver mUpdateStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to -1, so a missing status counts as RV_FAIL, and unknown
			// message types are ignored.
			int msgType = intent.getIntExtra("MsgType", -1);
			int status = intent.getIntExtra("Status", -1);
			boolean notifyUser = intent.getBooleanExtra("NotifyUser", false);

			switch (msgType) {
				case 1:
					// Manual check starting
					showDialog(DIALOG_ID_CHECK_PROGRESS);
					break;

				case 2:
					// Manual check complete
					updateManualStatusText();

					// Dismiss the manual check progress dialog
					removeDialog(DIALOG_ID_CHECK_PROGRESS);

					if ((notifyUser) && (status == Constants.RV_FAIL)) {
						Toast.makeText(ManualPreferences.this, getText(R.string.manual_check_failure), Toast.LENGTH_LONG).show();
					}
					break;

				case 3:
					// Manual update starting
					showDialog(DIALOG_ID_UPDATE_PROGRESS);
					break;

				case 4:
					// Manual update complete
					updateManualStatusText();

					// Dismiss the manual update progress dialog
					removeDialog(DIALOG_ID_UPDATE_PROGRESS);
					// Cleared so that progress messages arriving after completion are ignored.
					mProgressDialog = null;

					// Inform the user if an error occurred
					if ((notifyUser) && (status == Constants.RV_FAIL)) {
						Toast.makeText(ManualPreferences.this, getText(R.string.manual_update_failure), Toast.LENGTH_LONG).show();
					}
					break;

				case 5:

					// Update the progress of the manual update
					int progress = intent.getIntExtra("Progress", 0);
					int total = intent.getIntExtra("Total", 0);
					if (mProgressDialog != null) {
						// Multiplying before dividing keeps the integer percentage. For example, 3
						// of 12 gives 300 / 12 = 25, while 3 / 12 * 100 would give 0. The dialog's
						// default maximum is 100.
						mProgressDialog.setProgress((progress * 100) / total);
					}
					break;
			}

			return;
		}
	};
}
