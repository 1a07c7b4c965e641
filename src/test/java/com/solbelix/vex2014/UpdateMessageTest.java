/*
 * Tests the update check that runs when the main menu starts. A JUnit rule supplies a server: each
 * test sets the message it returns for an app name and version, and the server records the form
 * fields of each check. Each test starts the main menu and checks what follows: a dialog, a toast,
 * a notification, an opened link, or nothing. Checks run at most once a day, tracked in the
 * "UpdateCheck" preferences. Tests that start the menu more than once therefore call dayLater
 * first, or the later starts make no check.
 */
package com.solbelix.vex2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateMessageTest {
	/**
	 * The app name the server's messages are set for, and the appname field each recorded check is
	 * expected to carry.
	 */
	private static final String APP = "com.solbelix.vex2014";

	/**
	 * JUnit builds a new test instance for each test, so each test gets its own rule and server.
	 */
	@Rule
	public TestSupport.ServerRule mStandIn = new TestSupport.ServerRule();

	/** Makes the last check a day and more ago. */
	private static void dayLater() {
		Context app = RuntimeEnvironment.getApplication();
		// A last check time of 0 lies far more than a day back, so the next start checks again.
		// commit writes at once, so the very next startMainMenu already sees it.
		app.getSharedPreferences("UpdateCheck", 0).edit().putLong("LastCheckTime", 0).commit();
	}

	@Test
	public void popupWithActionOffersGoAndNotNow() {
		// The server offers 1.1 while the app reports 1.0 (asserted below), so the message is
		// shown. Its action field is what adds the Go button beside Not Now.
		mStandIn.server.setApp(APP, "1.1", "{\"type\": \"popup\", \"title\": \"New version\", \"text\": \"Version 1.1 is out\", "
				+ "\"action\": \"http://updates.example/get\"}");
		Vex2014Activity main = TestSupport.startMainMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.1 is out", shadowOf(dialog).getMessage().toString());
		assertEquals("Not Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Go", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Go is expected to open the action's address with ACTION_VIEW. The main looper is idled
		// first so the started intent is recorded.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleMain();
		Intent go = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, go.getAction());
		assertEquals("http://updates.example/get", go.getDataString());

		// The first recorded check carries the device type, the app name and the installed
		// version, which the server compares with the version it was given.
		Map<String, String> form = mStandIn.server.updateChecks().get(0);
		assertEquals("android", form.get("devicetype"));
		assertEquals(APP, form.get("appname"));
		assertEquals("1.0", form.get("appversion"));
	}

	@Test
	public void popupWithoutActionHasOkAndToastShowsItsText() {
		// With no action field the popup has only a neutral Ok button; the positive button exists
		// but is not shown.
		mStandIn.server.setApp(APP, "1.1", "{\"type\": \"popup\", \"title\": \"Note\", \"text\": \"Read the new rules\"}");
		TestSupport.startMainMenu();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ok", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());

		// Without this reset, the second start on the same day would make no check, and the toast
		// would never come.
		dayLater();
		mStandIn.server.setApp(APP, "1.1", "{\"type\": \"toast\", \"text\": \"Update soon\"}");
		TestSupport.startMainMenu();
		assertEquals("Update soon", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newestVersionMessagesWithoutTypeOrTextAndServerFaultsShowNothing() throws Exception {
		// Each row is the version the server reports and its message. The rows are: the installed
		// version 1.0 itself, a message with no type, a toast with no text, and a toast answered
		// with a server error.
		String[][] cases = { { "1.0", "{\"type\": \"toast\", \"text\": \"Nothing new\"}" },
				{ "1.1", "{\"title\": \"No type\", \"text\": \"Ignored\"}" }, { "1.1", "{\"type\": \"toast\"}" },
				{ "1.1", "{\"type\": \"toast\", \"text\": \"Server error\"}" } };
		for (int i = 0; i < cases.length; i++) {
			dayLater();
			mStandIn.server.setApp(APP, cases[i][0], cases[i][1]);
			// Only the fourth case, i == 3, makes the server fail its next answer.
			mStandIn.server.failNext(i == 3 ? 1 : 0);
			TestSupport.startMainMenu();
		}
		// The check answered with an error is not kept by the server
		assertEquals(cases.length - 1, mStandIn.server.updateChecks().size());
		// With the server stopped the check gets no answer at all. The menu must still show
		// nothing and must not finish.
		mStandIn.stop();
		dayLater();
		Vex2014Activity main = TestSupport.startMainMenu();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
	}

	@Test
	public void checksOnceADayWithTheSameToken() {
		// The second start is on the same day, so it makes no check, leaving exactly one.
		TestSupport.startMainMenu();
		TestSupport.startMainMenu();
		assertEquals(1, mStandIn.server.updateChecks().size());
		dayLater();
		TestSupport.startMainMenu();
		List<Map<String, String>> checks = mStandIn.server.updateChecks();
		assertEquals(2, checks.size());
		// Each check sends a token; it must be non-empty and stay the same from one check to the
		// next.
		assertFalse(checks.get(0).get("token").isEmpty());
		assertEquals(checks.get(0).get("token"), checks.get(1).get("token"));
	}

	@Test
	public void messageArrivingAfterTheScreenSavedItsStateBecomesANotification() {
		mStandIn.server.setApp(APP, "2.0", "{\"type\": \"popup\", \"title\": \"New version\", \"text\": \"Get 2.0\"}");
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are queued in the list instead of run. This lets the test finish the
		// check only after the activity has stopped.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ActivityController<Vex2014Activity> main = Robolectric.buildActivity(Vex2014Activity.class).setup();
		// The state is saved before the check's answer arrives, which is the case where a dialog
		// must not be shown.
		main.pause().saveInstanceState(new android.os.Bundle()).stop();
		// The only queued task is the update check, run here after the stop.
		background.get(0).run();
		TestSupport.idleMain();

		// No dialog appears; the message comes instead as notification 1, with the popup's title
		// and text.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("New version", shadowOf(notification).getContentTitle().toString());
		assertEquals("Get 2.0", shadowOf(notification).getContentText().toString());
	}
}
