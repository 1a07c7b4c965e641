/*
 * Robolectric tests that drive the manual's update flow through the settings screen against a
 * local test server. Before each test the server publishes five bundled files at version "1"; a
 * test then publishes newer versions and presses the manual-state preference to check, then to
 * download. Each press only queues a service, and nothing happens until
 * TestSupport.runStartedServices runs it, so every press is followed by that call before any
 * assertion. Results are read from the preference's summary and title, from DefaultPrefs, from
 * VersionDb, and from toasts, dialogs and notifications.
 */
package com.solbelix.vex2014.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.TestSupport;
import com.solbelix.vex2014.Vex2014Activity;
import com.solbelix.vex2014.manual.data.DefaultPrefs;
import com.solbelix.vex2014.manual.data.VersionDb;
import com.solbelix.vex2014.manual.update.UpdateService;
import com.solbelix.vex2014.manual.update.UpdateService.ManualState_t;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
	/**
	 * The page published as a newer version; tests later compare the downloaded file with it byte
	 * for byte.
	 */
	private static final String NEW_PAGE = "<html><body><p id=\"G5\">G5 A new rule.</p></body></html>";

	/**
	 * A JUnit rule, so each test gets its own server, which stop() can shut down partway through.
	 */
	@Rule
	public TestSupport.ServerRule mStandIn = new TestSupport.ServerRule();
	private DefaultPrefs mPrefs;

	@Before
	public void startServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The server publishes the bundled manual
		for (String name : new String[] { "intro.html", "game.html", "robot.html", "manual.js", "field.png" }) {
			try (InputStream in = app.getAssets().open("common/" + name)) {
				// Files are published with their stored bytes at version "1", so the installed
				// manual starts up to date.
				mStandIn.server.publish(name, "1", in.readAllBytes());
			}
		}
		mPrefs = new DefaultPrefs(app);
	}

	private ManualPreferences openSettings(Vex2014Activity main) {
		shadowOf(main).clickMenuItem(R.id.action_main_settings);
		return TestSupport.startNext(main, ManualPreferences.class);
	}

	/**
	 * The update preference works as both status line and button: its summary is the status and
	 * its title names the next action.
	 */
	private static Preference button(ManualPreferences settings) {
		return settings.findPreference(settings.getString(R.string.default_prefs_key_manual_state));
	}

	private static void press(ManualPreferences settings) throws Exception {
		// Calls the click listener directly instead of clicking a view, so the press does not
		// depend on the preference list being laid out.
		button(settings).getOnPreferenceClickListener().onPreferenceClick(button(settings));
	}

	private static String status(ManualPreferences settings) {
		return button(settings).getSummary().toString();
	}

	@Test
	public void checkThenDownloadBringsTheNewPage() throws Exception {
		Vex2014Activity main = TestSupport.startMainMenu();
		// Runs the services queued at startup, so the status already has a last-check time before
		// settings open.
		TestSupport.runStartedServices();
		ManualPreferences settings = openSettings(main);
		assertTrue(status(settings).startsWith("Status: Up to date\nLast check: "));
		assertEquals(settings.getString(R.string.title_updatemanual_check_for_updates), button(settings).getTitle().toString());

		// Version 2 of game.html and manual.db puts the manifest ahead of the installed versions,
		// so the next check reports updates.
		mStandIn.server.publish("game.html", "2", NEW_PAGE.getBytes("UTF-8"));
		mStandIn.server.publish("manual.db", "2", newerManual(settings));
		press(settings);
		TestSupport.runStartedServices();
		ProgressDialog check = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.manual_check_progress), shadowOf(check).getMessage().toString());
		// The check's progress dialog, id 1, must be gone once the service finishes.
		assertEquals(null, shadowOf(settings).getDialogById(1));
		assertTrue(status(settings).startsWith("Status: Updates available\nLast check: "));
		// Proves the check recorded a time rather than leaving "Never".
		assertFalse(status(settings).contains("Last check: Never"));
		assertEquals(settings.getString(R.string.title_updatemanual_download_updates), button(settings).getTitle().toString());
		assertEquals(main.getString(R.string.mainManualOutOfDateText),
				((TextView) main.findViewById(R.id.mainTextViewOutOfDate)).getText().toString());

		press(settings);
		TestSupport.runStartedServices();
		ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(100, download.getProgress());
		assertEquals(null, shadowOf(settings).getDialogById(2));
		assertEquals(NEW_PAGE, new String(Files.readAllBytes(new File(settings.getFilesDir(), "game.html").toPath()), "UTF-8"));
		VersionDb versions = new VersionDb(settings);
		assertEquals("2", versions.getFileVersion("game.html"));
		// intro.html was not republished, so it keeps version "1"; only changed files are fetched.
		assertEquals("1", versions.getFileVersion("intro.html"));
		// Releases the database opened just to read versions.
		versions.cleanup();
		assertTrue(status(settings).startsWith("Status: Up to date\n"));
		assertFalse(status(settings).contains("Last manual update: Never"));

		// The manual, opened for the first time, shows the downloaded chapters
		main.findViewById(R.id.mainButtonManual).performClick();
		ActivityController<ManualActivity> manual = TestSupport.startNextController(main, ManualActivity.class);
		// The count includes the 'Tournaments' row that newerManual added to the downloaded
		// manual.db.
		assertEquals(4, manual.get().getSupportActionBar().getNavigationItemCount());

		// A manual opened before an update closes when it comes back
		mStandIn.server.publish("robot.html", "2", NEW_PAGE.getBytes("UTF-8"));
		// This press checks and finds robot.html newer; the press after the pause downloads it.
		press(settings);
		TestSupport.runStartedServices();
		// The manual is paused before the download, so on resume it sees that its content changed
		// while it was away.
		manual.pause();
		press(settings);
		TestSupport.runStartedServices();
		manual.resume();
		assertTrue(manual.get().isFinishing());
	}

	/** The bundled manual.db with one more chapter. */
	private static byte[] newerManual(Context context) throws Exception {
		// Writes into the cache dir because SQLiteDatabase needs a real file path, not an asset
		// stream.
		File file = new File(context.getCacheDir(), "newer.db");
		try (InputStream in = context.getAssets().open("common/manual.db")) {
			Files.copy(in, file.toPath());
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Adds one row to sections, giving a chapter count one higher than the bundled manual.
		db.execSQL("INSERT INTO sections VALUES ('Tournaments', 'tournament.html', 1)");
		db.close();
		return Files.readAllBytes(file.toPath());
	}

	private static void setBackgroundChecks(boolean on) {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes at once, so the activity started next already reads the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.default_prefs_key_manual_background_checks), on).commit();
	}

	@Test
	public void settingsAtFirstAndTheFontSizeReachingThePages() throws Exception {
		// With background checks off, startup runs no check, so both times in the status stay
		// "Never".
		setBackgroundChecks(false);
		Vex2014Activity main = TestSupport.startMainMenu();
		main.findViewById(R.id.mainButtonManual).performClick();
		ActivityController<ManualActivity> manual = TestSupport.startNextController(main, ManualActivity.class);
		shadowOf(manual.get()).clickMenuItem(R.id.action_settings);
		ManualPreferences settings = TestSupport.startNext(manual.get(), ManualPreferences.class);
		assertEquals("Status: Up to date\nLast check: Never\nLast manual update: Never", status(settings));
		assertEquals(settings.getString(R.string.title_updatemanual_check_for_updates), button(settings).getTitle().toString());

		manual.pause();
		ListPreference fontSize = (ListPreference) settings.findPreference(settings.getString(R.string.default_prefs_key_font_size));
		fontSize.setValue(settings.getString(R.string.pref_font_large));
		// Cleared after setValue and before resume, so the list holds only what the resume loads:
		// exactly one font-size call.
		RecordingWebView.URLS.clear();
		manual.resume();
		assertEquals(List.of("javascript:setFontSize(\"large\")"), RecordingWebView.URLS);
	}

	@Test
	public void busyServiceAndFailuresLeaveTheStateAsItWas() throws Exception {
		setBackgroundChecks(false);
		ManualPreferences settings = openSettings(TestSupport.startMainMenu());
		press(settings);
		// A second press while the first service is still queued is refused with a busy toast.
		press(settings);
		assertEquals(settings.getString(R.string.manual_update_busy), ShadowToast.getTextOfLatestToast());
		TestSupport.runStartedServices();
		// A check against the unchanged server leaves the state CURRENT.
		assertEquals(ManualState_t.CURRENT, mPrefs.getManualState());

		// The server answers an error, then it is down
		mStandIn.server.failNext(1);
		press(settings);
		TestSupport.runStartedServices();
		assertEquals(settings.getString(R.string.manual_check_failure), ShadowToast.getTextOfLatestToast());
		// Forcing OUT_OF_DATE makes the next press a download rather than a check.
		mPrefs.setManualState(ManualState_t.OUT_OF_DATE);
		mStandIn.stop();
		// Without the reset, the earlier check-failure toast could still be the latest one.
		ShadowToast.reset();
		press(settings);
		TestSupport.runStartedServices();
		assertEquals(settings.getString(R.string.manual_update_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(ManualState_t.OUT_OF_DATE, mPrefs.getManualState());
		// A failed download leaves the last-download time at 0, just as before it started.
		assertEquals(0, mPrefs.getManualUpdateLastDownload());
	}

	@Test
	public void backgroundCheckRunsEveryTwelveHoursAndTellsOnce() throws Exception {
		// robot.html at version 2 before startup lets the background check find the manual out of
		// date.
		mStandIn.server.publish("robot.html", "2", NEW_PAGE.getBytes("UTF-8"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.startMainMenu();
		TestSupport.runStartedServices();
		assertEquals(ManualState_t.OUT_OF_DATE, mPrefs.getManualState());
		assertEquals(1, shadowOf(nm).size());
		assertEquals(ManualPreferences.class.getName(),
				shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		// A background check shows no progress dialog, only the notification.
		assertEquals(null, ShadowDialog.getLatestDialog());

		// Within 12 hours nothing runs; after them, a check runs but tells no more
		nm.cancelAll();
		TestSupport.startMainMenu();
		assertFalse(startedUpdateService());
		// 13 hours in milliseconds is 46,800,000; subtracting it puts the last check past the
		// 12-hour interval.
		mPrefs.setManualUpdateLastCheck(System.currentTimeMillis() - 13 * 60 * 60 * 1000L);
		TestSupport.startMainMenu();
		assertTrue(startedUpdateService());
		// The state is already OUT_OF_DATE, so the repeated check sends no new notification.
		assertEquals(0, shadowOf(nm).size());

		setBackgroundChecks(false);
		// A last check of 0 would be overdue, so the next assertion shows that only the turned-off
		// setting keeps the service from starting.
		mPrefs.setManualUpdateLastCheck(0);
		TestSupport.startMainMenu();
		assertFalse(startedUpdateService());
	}

	/** Runs the services started, and tells whether UpdateService was one of them. */
	private static boolean startedUpdateService() throws Exception {
		// Every started intent is inspected, since other services may start alongside
		// UpdateService.
		boolean started = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			started |= i.getComponent().getClassName().equals(UpdateService.class.getName());
		}
		// Runs them afterwards, so queued work does not carry over into the next assertion.
		TestSupport.runStartedServices();
		return started;
	}
}
