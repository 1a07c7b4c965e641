package com.solbelix.vex2014.manual.update;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solbelix.vex2014.Constants;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.manual.ManualPreferences;
import com.solbelix.vex2014.manual.data.DefaultPrefs;
import com.solbelix.vex2014.manual.data.FileHelper;
import com.solbelix.vex2014.manual.data.VersionDb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the manual server for newer manual files and downloads them. A caller first claims the
 * service with requestUpdate, then starts it; the request runs on a thread of its own.
 *
 * The server's manifest (MANUAL_URL) has one line per file: its name and its version. A file is
 * changed when its version differs from the one in versions.db. Progress is broadcast as
 * UPDATE_STATUS intents with the extra MsgType: 1 check starting, 2 check done (the manual state
 * may have changed), 3 update starting, 4 update done, 5 progress (Progress of Total files); 2 and 4
 * carry Status (Constants.RV_SUCC or RV_FAIL) and every one carries NotifyUser.
 */
public class UpdateService extends Service {
	private static final String CLASSTAG = UpdateService.class.getSimpleName();

	public enum Request_t {
		CHECK_FOR_UPDATES, UPDATE_FILES
	}

	public enum ManualState_t {
		CURRENT, OUT_OF_DATE
	}

	public static final String ACTION_UPDATE_STATUS = "com.solbelix.vex2014.UPDATE_STATUS";
	private static final String MANUAL_URL = "http://updates.example/manual/";
	private static final int TIMEOUT = 10000;
	private static final int NOTICE_ID = 2;

	// The request accepted by requestUpdate; null when the service is free.
	private static Request_t sRequest = null;
	private static boolean sNotifyUser = false;
	private static boolean sRunning = false;

	/**
	 * Claims the service for one request. Returns 0 when accepted, 1 when a request is already
	 * waiting or running.
	 */
	public static synchronized int requestUpdate(Request_t request, boolean notifyUser) {
		if (sRequest != null) {
			return 1;
		}
		sRequest = request;
		sNotifyUser = notifyUser;
		return 0;
	}

	private static synchronized Request_t takeRequest() {
		if (sRequest == null || sRunning) {
			return null;
		}
		sRunning = true;
		return sRequest;
	}

	private static synchronized void requestDone() {
		sRequest = null;
		sRunning = false;
	}

	/**
	 * Takes away the notification that updates are available.
	 */
	public static void removeNotice(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTICE_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Request_t request = takeRequest();
		if (request == null) {
			// Nothing waiting, or the waiting request is already running
			return START_NOT_STICKY;
		}
		final boolean notifyUser = sNotifyUser;
		new Thread(new Runnable() {
			public void run() {
				try {
					if (request == Request_t.CHECK_FOR_UPDATES) {
						checkForUpdates(notifyUser);
					} else {
						updateFiles(notifyUser);
					}
				} finally {
					requestDone();
					stopSelf(startId);
				}
			}
		}, CLASSTAG).start();
		return START_NOT_STICKY;
	}

	private void checkForUpdates(boolean notifyUser) {
		DefaultPrefs prefs = new DefaultPrefs(this);
		int status = Constants.RV_SUCC;
		sendStatus(1, status, notifyUser);
		try {
			String lastModified = Constants.DEBUG_IGNORE_LAST_MODIFIED ? null : prefs.getManifestLastModified();
			Map<String, String> manifest = getManifest(prefs, lastModified);
			// No manifest means it has not changed since the last check, nor has the state
			if (manifest != null) {
				VersionDb versionDb = new VersionDb(this);
				boolean changed = !getChangedFiles(manifest, versionDb).isEmpty();
				versionDb.cleanup();
				setManualState(prefs, changed ? ManualState_t.OUT_OF_DATE : ManualState_t.CURRENT);
			}
			prefs.setManualUpdateLastCheck(new Date().getTime());

			// A background check tells the user of updates once, with a notification
			if (!notifyUser && prefs.getManualState() == ManualState_t.OUT_OF_DATE && !prefs.getNoticeShownToUser()) {
				showNotice();
				prefs.setNoticeShownToUser(true);
			}
		} catch (IOException e) {
			Log.e(Constants.LOGTAG, CLASSTAG + " check failed: " + e);
			status = Constants.RV_FAIL;
		}
		sendStatus(2, status, notifyUser);
	}

	private void updateFiles(boolean notifyUser) {
		DefaultPrefs prefs = new DefaultPrefs(this);
		int status = Constants.RV_SUCC;
		sendStatus(3, status, notifyUser);
		VersionDb versionDb = new VersionDb(this);
		try {
			Map<String, String> manifest = getManifest(prefs, null);
			List<String> changedFiles = getChangedFiles(manifest, versionDb);
			for (int i = 0; i < changedFiles.size(); i++) {
				String name = changedFiles.get(i);
				download(name, name.endsWith("db") ? getDatabasePath(name) : new File(getFilesDir(), name));
				if (name.endsWith("db")) {
					// Else DatabaseCopyHelper copies the bundled asset over it at the first open
					prefs.setDbInitialized(name, true);
				}
				versionDb.setFileVersion(name, manifest.get(name));

				Intent progress = new Intent(ACTION_UPDATE_STATUS);
				progress.putExtra("MsgType", 5);
				progress.putExtra("NotifyUser", notifyUser);
				progress.putExtra("Progress", i + 1);
				progress.putExtra("Total", changedFiles.size());
				sendBroadcast(progress);
			}
			setManualState(prefs, ManualState_t.CURRENT);
			prefs.setManualUpdateLastDownload(new Date().getTime());
		} catch (IOException e) {
			Log.e(Constants.LOGTAG, CLASSTAG + " update failed: " + e);
			status = Constants.RV_FAIL;
		}
		versionDb.cleanup();
		sendStatus(4, status, notifyUser);
	}

	private void setManualState(DefaultPrefs prefs, ManualState_t state) {
		prefs.setManualState(state);
		if (state == ManualState_t.CURRENT) {
			// The next updates are told of again
			prefs.setNoticeShownToUser(false);
			removeNotice(this);
		}
	}

	/**
	 * Fetches the manifest as file name to version, in the server's order. Returns null when
	 * lastModified is given and the server answers that the manifest has not changed since.
	 */
	private Map<String, String> getManifest(DefaultPrefs prefs, String lastModified) throws IOException {
		HttpURLConnection conn = open(MANUAL_URL);
		try {
			if (lastModified != null) {
				conn.setRequestProperty("If-Modified-Since", lastModified);
			}
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED && lastModified != null) {
				return null;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("manifest: HTTP " + code);
			}
			Map<String, String> manifest = new LinkedHashMap<String, String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length == 2) {
					manifest.put(fields[0], fields[1]);
				}
			}
			reader.close();
			prefs.setManifestLastModified(conn.getHeaderField("Last-Modified"));
			return manifest;
		} finally {
			conn.disconnect();
		}
	}

	private List<String> getChangedFiles(Map<String, String> manifest, VersionDb versionDb) {
		List<String> changed = new ArrayList<String>();
		for (Map.Entry<String, String> file : manifest.entrySet()) {
			if (!file.getValue().equals(versionDb.getFileVersion(file.getKey()))) {
				changed.add(file.getKey());
			}
		}
		return changed;
	}

	/**
	 * Downloads name from the manual server over target. The file is written beside target first,
	 * so a failed download leaves target as it was.
	 */
	private void download(String name, File target) throws IOException {
		HttpURLConnection conn = open(MANUAL_URL + name);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(name + ": HTTP " + conn.getResponseCode());
			}
			File part = new File(target.getPath() + ".part");
			FileHelper.copyFile(conn.getInputStream(), new FileOutputStream(part));
			if (!part.renameTo(target)) {
				throw new IOException(name + ": cannot replace " + target);
			}
		} finally {
			conn.disconnect();
		}
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		return conn;
	}

	private void showNotice() {
		Intent settings = new Intent(this, ManualPreferences.class);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_vex_notification)
				.setContentTitle(getText(R.string.manual_update_notice_title))
				.setContentText(getText(R.string.manual_update_notice_text))
				.setContentIntent(PendingIntent.getActivity(this, 0, settings, 0))
				.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTICE_ID, builder.build());
	}

	private void sendStatus(int msgType, int status, boolean notifyUser) {
		Intent intent = new Intent(ACTION_UPDATE_STATUS);
		intent.putExtra("MsgType", msgType);
		intent.putExtra("Status", status);
		intent.putExtra("NotifyUser", notifyUser);
		sendBroadcast(intent);
	}
}
