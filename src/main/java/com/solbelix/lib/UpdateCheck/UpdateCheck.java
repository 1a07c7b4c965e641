/*
 * Runs an at-most-daily update check in the background and shows any message the server sends
 * back. doInBackground reads the last-check time from the UpdateCheck preferences file and, if a
 * day has passed, posts the package name, version and a per-install token. It parses the JSON
 * reply into an UpdateResult. onPostExecute runs on the UI thread and shows that result as a toast
 * or as an AlertDialogFragment popup, falling back to a system notification when the dialog cannot
 * be shown. The preferences file holds both the timestamp and the token, and the timestamp is
 * written after every attempted check, whether it worked or not.
 */
package com.solbelix.lib.UpdateCheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.solbelix.lib.HttpClient.HttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCheck extends AsyncTask<Void, Void, UpdateCheck.UpdateResult> {
	// Set MIN_UPDATE_CHECK_INTERVAL  to the desired amount of time
	// between checks.  This is in miliseconds, ex, 60000 = 1 min.
	// Currently set to 1 day
	public static final long MIN_UPDATE_CHECK_INTERVAL = 60 * 60 * 24 * 1000;
	
	/**
	 * The parsed server message: doInBackground never returns one whose msgType or msgText is
	 * null, while title and action may be null and duration 0 when the server leaves them out.
	 */
	protected class UpdateResult {
		public String msgTitle;
		public String msgText;
		public String msgType;
		public int msgDuration;
		public String msgAction;
	}

	public static class AlertDialogFragment extends DialogFragment {
		private static final String EXTRA_TITLE = "title";
		private static final String EXTRA_TEXT = "text";
		private static final String EXTRA_ACTION = "action";
		
		UpdateResult mUpdateResult;

		/**
		 * The values go into the arguments Bundle rather than into fields, so the framework can
		 * rebuild the dialog with the same content when it recreates the fragment, for example on
		 * rotation.
		 */
		public static final AlertDialogFragment newInstance(String action, String title, String text) {
			AlertDialogFragment frag = new AlertDialogFragment();

			Bundle args = new Bundle();
			args.putString(EXTRA_ACTION, action);
			args.putString(EXTRA_TITLE, title);
			args.putString(EXTRA_TEXT, text);

			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final String action = getArguments().getString(EXTRA_ACTION);
			String title = getArguments().getString(EXTRA_TITLE);
			String text = getArguments().getString(EXTRA_TEXT);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(text);
			// Go button only if we have an action.
			if(action != null) {
				// The action string is parsed as a URI and opened with ACTION_VIEW, so whichever
				// app handles that URI is launched.
				builder.setPositiveButton("Go", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent goBrowser = new Intent(Intent.ACTION_VIEW);
						goBrowser.setData(Uri.parse(action));
						AlertDialogFragment.this.startActivity(goBrowser);
					}
				});
				builder.setNegativeButton("Not Now", null);
			}
			else{
				builder.setNeutralButton("Ok", null);
			}
			return builder.create();
		}
	}

	private static final String FILE_NAME = "UpdateCheck";
	private static final String KEY_LAST_UPDATE_CHECK_TIME = "LastCheckTime";
	private static final String KEY_UUID = "UUID";
	private static final String UPDATE_CHECK_URL = "http://updates.example/api/updatecheck";
	private static final String CLASSTAG = UpdateCheck.class.getSimpleName();
	private Context mContext;
	private FragmentActivity mFragmentActivity;
	private String mAppName;
	private String mAppVersion;
	// UUID for this user and app
	private String mUUID = null;
	// Resource for notification icon
	private int mNotificationIcon;

	/**
	 * The package name and version are read once here; if the lookup fails they stay null and end
	 * up in the request as the text "null".
	 */
	public UpdateCheck(FragmentActivity fa, Context context, int notificationIcon) {
		mFragmentActivity = fa;
		mContext = context;
		mNotificationIcon = notificationIcon;
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mAppName = pInfo.packageName;
			mAppVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected UpdateResult doInBackground(Void... params) {
		UpdateResult retVal = null;
		// When the last check was under a day ago, this returns null without any network call.
		if (IsCheckNeeded()) {
			try {
				HttpClient hc = new HttpClient();
				URL serverUrl = new URL(UPDATE_CHECK_URL);
				// The values are joined without URL encoding; the token comes from GetUUID, which
				// creates and stores it on first use.
				String post_data = "devicetype=android&appname=" + mAppName + "&appversion=" + mAppVersion + "&token=" + GetUUID();
				// Send request
				HttpClient.Response response = hc.post(serverUrl, null, post_data.getBytes());
				// A null response or any status other than 200 leaves retVal null, so nothing is
				// shown.
				if (response != null && response.status == HttpURLConnection.HTTP_OK) {
					String jsonString = new String(response.body, "UTF8");
					// Convert bytes to json using message updatecheck protocol
					try {
						JSONObject jo = new JSONObject(jsonString);
						// A reply without a "message" object throws JSONException, which is caught
						// below and yields null.
						JSONObject jmsg = jo.getJSONObject("message");
						retVal = new UpdateResult();
						if (jmsg.has("title"))
							retVal.msgTitle = jmsg.getString("title");
						if (jmsg.has("text"))
							retVal.msgText = jmsg.getString("text");
						if (jmsg.has("type"))
							retVal.msgType = jmsg.getString("type");
						if (jmsg.has("duration"))
							retVal.msgDuration = jmsg.getInt("duration");
						if (jmsg.has("action"))
							retVal.msgAction = jmsg.getString("action");
						// Make sure we got a type and text
						if (retVal.msgType == null || retVal.msgText == null)
							retVal = null;
					} catch (JSONException jse) {
						jse.printStackTrace();
						retVal = null;
					}
				}
			} catch (Exception e) {
				// Network, URL and encoding failures are only logged, and retVal stays null.
				Log.v(CLASSTAG, "Update Check error " + e.getMessage());
			}
			// The time is stamped after every attempt, including failures, so a failed check still
			// waits a full day before the next try.
			SetTimeChecked();
		}
		return retVal;
	}

	// if we have a message, throw it into a dialog box or notification
	@Override
	protected void onPostExecute(UpdateResult result) {
		// Types other than toast and popup are ignored; msgType cannot be null here because
		// doInBackground drops such results.
		if (result != null) {
			if (result.msgType.equals("toast")) {
				Toast.makeText(mContext, result.msgText, Toast.LENGTH_LONG).show();
			} else if (result.msgType.equals("popup")) {
				DialogFragment newFragment = AlertDialogFragment.newInstance(result.msgAction, result.msgTitle, result.msgText);
				
				try {
					// show commits a fragment transaction, which throws IllegalStateException if
					// the activity has already saved its state, for instance after going to the
					// background during the check.
					newFragment.show(mFragmentActivity.getSupportFragmentManager(), "AlertDialogFragment");
				} catch (IllegalStateException ise) {
					// The dialog could not be shown, so
					// fallback to showing the message using a notification
					NotificationCompat.Builder builder =
					        new NotificationCompat.Builder(mContext)
					        .setSmallIcon(mNotificationIcon)
					        .setContentTitle(result.msgTitle)
					        .setContentText(result.msgText)
					        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
					        .setAutoCancel(true);

					// Without an action, the view intent carries no URI.
					Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
					if (result.msgAction != null)
						notificationIntent.setData(Uri.parse(result.msgAction));
					builder.setContentIntent(PendingIntent.getActivity(mContext, 0, notificationIntent, 0));
					NotificationManager notificationManager =
							(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
					// The id is fixed at 1, so a later fallback notification replaces an earlier
					// one.
					notificationManager.notify(1, builder.build());
				}
			}
		}
	}

	private boolean IsCheckNeeded() {
		SharedPreferences settings = mContext.getSharedPreferences(FILE_NAME, 0);
		Date nowDate = new Date();
		long lastCheck = settings.getLong(KEY_LAST_UPDATE_CHECK_TIME, 0);
		long now = nowDate.getTime();
		// Example: with nothing stored, lastCheck defaults to 0, so the difference far exceeds
		// 86,400,000 and the first run always checks. A check stamped 23 hours ago gives
		// 82,800,000 and is skipped. A clock set backwards gives a negative difference, which is
		// also skipped.
		if (now - lastCheck > MIN_UPDATE_CHECK_INTERVAL)
			return true;
		else
			return false;
	}

	private void SetTimeChecked() {
		SharedPreferences settings = mContext.getSharedPreferences(FILE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		Date nowDate = new Date();
		long now = nowDate.getTime();
		editor.putLong(KEY_LAST_UPDATE_CHECK_TIME, now);
		// commit writes synchronously, which is acceptable here because this is called from
		// doInBackground, off the UI thread.
		editor.commit();
	}

	// Get UUID string, new if it doesn't already exist
	synchronized private String GetUUID() {
		// After the first lookup the token is cached in the field; synchronized keeps concurrent
		// callers on one instance from each generating a different token.
		if (mUUID == null) {
			SharedPreferences settings = mContext.getSharedPreferences(FILE_NAME, 0);
			mUUID = settings.getString(KEY_UUID, null);
			if (mUUID == null) {
				// A random UUID is generated only when the preferences hold none, and it is stored
				// so that later runs send the same token.
				mUUID = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(KEY_UUID, mUUID);
				editor.commit();
			}
		}
		return mUUID;
	}
}
