/*
 * Robolectric tests of the main menu: its buttons and menu items start the expected screens, and
 * its out-of-date label follows the manual state after an UPDATE_STATUS broadcast. They also check
 * that the first start copies the manual pages into the files directory once, and that About
 * toggles its legal text. Screens start through TestSupport, which runs the app's AsyncTasks at
 * once and idles the main looper, so results can be checked straight after each call.
 */
package com.solbelix.vex2014;

import static com.solbelix.vex2014.TestSupport.startMainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.solbelix.vex2014.calculator.CalculatorActivity;
import com.solbelix.vex2014.manual.ManualActivity;
import com.solbelix.vex2014.manual.ManualPreferences;
import com.solbelix.vex2014.manual.data.DefaultPrefs;
import com.solbelix.vex2014.manual.update.UpdateService.ManualState_t;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@After
	public void finishServices() throws Exception {
		TestSupport.runStartedServices();
	}

	private static String startedClass(Vex2014Activity activity) {
		// Takes the next started activity off the queue, so each assert checks the click just
		// before it.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void mainMenuStartsEachScreen() {
		Vex2014Activity activity = startMainMenu();
		assertEquals("VEX 2014", activity.getTitle().toString());

		((Button) activity.findViewById(R.id.mainButtonManual)).performClick();
		assertEquals(ManualActivity.class.getName(), startedClass(activity));
		((Button) activity.findViewById(R.id.mainButtonCalculator)).performClick();
		assertEquals(CalculatorActivity.class.getName(), startedClass(activity));
		shadowOf(activity).clickMenuItem(R.id.action_main_settings);
		assertEquals(ManualPreferences.class.getName(), startedClass(activity));
		shadowOf(activity).clickMenuItem(R.id.action_main_about);
		assertEquals(About.class.getName(), startedClass(activity));
	}

	@Test
	public void outOfDateLabelFollowsTheManualState() {
		DefaultPrefs prefs = new DefaultPrefs(RuntimeEnvironment.getApplication());
		prefs.setManualState(ManualState_t.OUT_OF_DATE);
		Vex2014Activity activity = startMainMenu();
		TextView label = (TextView) activity.findViewById(R.id.mainTextViewOutOfDate);
		assertEquals(activity.getString(R.string.mainManualOutOfDateText), label.getText().toString());

		prefs.setManualState(ManualState_t.CURRENT);
		// Type 1 only means a check is starting, so the label still shows out of date although the
		// state is already CURRENT.
		activity.sendBroadcast(new Intent("com.solbelix.vex2014.UPDATE_STATUS").putExtra("MsgType", 1));
		// Delivers the broadcast on the main looper before the label is read.
		TestSupport.idleMain();
		assertEquals(activity.getString(R.string.mainManualOutOfDateText), label.getText().toString());

		// Type 2 means the check is done, so the label rereads the state and clears.
		activity.sendBroadcast(new Intent("com.solbelix.vex2014.UPDATE_STATUS").putExtra("MsgType", 2));
		TestSupport.idleMain();
		assertEquals("", label.getText().toString());
	}

	@Test
	public void firstStartCopiesTheManualPagesOnce() throws Exception {
		Vex2014Activity activity = startMainMenu();
		File page = new File(activity.getFilesDir(), "intro.html");
		try (InputStream asset = activity.getAssets().open("common/intro.html")) {
			assertEquals(new String(asset.readAllBytes(), "UTF-8"), new String(Files.readAllBytes(page.toPath()), "UTF-8"));
		}
		assertTrue(new File(activity.getFilesDir(), "field.png").isFile());
		// The database is not among the files copied into the files directory.
		assertFalse(new File(activity.getFilesDir(), "manual.db").exists());

		assertTrue(page.delete());
		activity.finish();
		startMainMenu();
		// The page stays missing after a new start, so the copy ran only once.
		assertFalse(page.exists());

		// On a fresh install where one page can't be written (a folder stands in its place), the
		// next start copies it
		new DefaultPrefs(activity).setAssetsCopiedToLocal(false);
		// With a folder at the page's path the copy can't write the page.
		assertTrue(page.mkdir());
		startMainMenu();
		assertTrue(page.delete());
		// Copies the page, which requires that the failed start left the copied flag unset.
		startMainMenu();
		assertTrue(page.isFile());
	}

	@Test
	public void aboutShowsAndHidesTheLegalText() {
		Vex2014Activity main = startMainMenu();
		shadowOf(main).clickMenuItem(R.id.action_main_about);
		About about = TestSupport.startNext(main, About.class);
		assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().contains("definitions and search, kept"));

		Button legal = (Button) about.findViewById(R.id.about_legal_button);
		assertEquals(about.getString(R.string.about_show_legal), legal.getText().toString());
		legal.performClick();
		assertEquals(android.view.View.VISIBLE, about.findViewById(R.id.about_legal_container).getVisibility());
		assertTrue(((TextView) about.findViewById(R.id.about_legal)).getText().toString().contains("reference only. The official"));
		assertEquals(about.getString(R.string.about_hide_legal), legal.getText().toString());
		legal.performClick();
		assertEquals(android.view.View.GONE, about.findViewById(R.id.about_legal_container).getVisibility());
		assertEquals(about.getString(R.string.about_show_legal), legal.getText().toString());

		// An ACTION_DOWN at (1, 1) on the About screen closes it.
		about.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(about.isFinishing());
	}
}
