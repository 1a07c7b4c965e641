/*
 * Tests the score calculator opened from the main menu's Calculator button. Zone buttons open
 * popup windows. The helpers send raw down and up touches to the popups' up and down buttons, then
 * read counts and alliance totals back from the activity's text views and hang or bonus images.
 * The totals fix the point values: stashed large 10, stashed bucky 5, goal zone large 5, goal zone
 * bucky 2, middle zone large 1, middle zone bucky 1. @After runs any services the test started.
 */
package com.solbelix.vex2014.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solbelix.vex2014.About;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.TestSupport;
import com.solbelix.vex2014.Vex2014Activity;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	private CalculatorActivity mCalc;

	@Before
	public void openCalculator() {
		Vex2014Activity main = TestSupport.startMainMenu();
		main.findViewById(R.id.mainButtonCalculator).performClick();
		// The calculator is the activity the main menu's button started; the tests drive it
		// directly from here on.
		mCalc = TestSupport.startNext(main, CalculatorActivity.class);
	}

	@After
	public void finishServices() throws Exception {
		TestSupport.runStartedServices();
	}

	private PopupWindow open(int zone) {
		mCalc.findViewById(zone).performClick();
		// A zone click shows its popup; the application's latest popup is taken as that one.
		return shadowOf(mCalc.getApplication()).getLatestPopupWindow();
	}

	private static void touch(View button, int action) {
		// Down time and event time are both now; the event is at (1, 1) with no meta state.
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	/**
	 * Each press is a separate down and up, so repeat-on-hold never starts. The button is looked
	 * up again each time, inside the popup's content view.
	 */
	private static void press(PopupWindow popup, int button, int times) {
		for (int i = 0; i < times; i++) {
			View view = popup.getContentView().findViewById(button);
			touch(view, MotionEvent.ACTION_DOWN);
			touch(view, MotionEvent.ACTION_UP);
		}
	}

	private String text(int id) {
		return ((TextView) mCalc.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		// The drawable records the resource id it was made from, so the assertions compare image
		// resources by id.
		return shadowOf(((ImageView) mCalc.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void zonePopupsChangeCountsAndTotals() {
		PopupWindow red = open(R.id.calc_goalzone_red);
		assertTrue(red.isShowing());
		assertEquals("0", ((TextView) red.getContentView().findViewById(R.id.calc_red_stashed_largeballs)).getText().toString());
		press(red, R.id.calc_stashed_largeballs_red_up, 1);
		press(red, R.id.calc_stashed_buckyballs_red_up, 2);
		// One stashed large ball and two stashed bucky balls give 10 + 2 * 5 = 20.
		assertEquals("20", text(R.id.calc_red_score));
		assertEquals("2", ((TextView) red.getContentView().findViewById(R.id.calc_red_stashed_buckyballs)).getText().toString());
		press(red, R.id.calc_goalzone_largeballs_red_up, 1);
		press(red, R.id.calc_goalzone_buckyballs_red_up, 1);
		// One goal zone large and one goal zone bucky add 5 + 2 = 7, so 27.
		assertEquals("27", text(R.id.calc_red_score));
		press(red, R.id.calc_stashed_buckyballs_red_down, 1);
		// Removing one stashed bucky ball takes off 5, giving 22; the count also shows on the
		// activity as 1.
		assertEquals("22", text(R.id.calc_red_score));
		assertEquals("1", text(R.id.calc_stashed_buckyballs_red));

		PopupWindow blue = open(R.id.calc_goalzone_blue);
		press(blue, R.id.calc_goalzone_largeballs_blue_up, 1);
		press(blue, R.id.calc_stashed_buckyballs_blue_up, 1);
		// One goal zone large ball (5) and one stashed bucky ball (5) give blue 10.
		assertEquals("10", text(R.id.calc_blue_score));

		PopupWindow middle = open(R.id.calc_midzone_red);
		press(middle, R.id.calc_middlezone_red_largeballs_up, 1);
		press(middle, R.id.calc_middlezone_blue_buckyballs_up, 2);
		// The middle popup changes both alliances: one red large ball adds 1 (23), and two blue
		// bucky balls add 1 each (12).
		assertEquals("23", text(R.id.calc_red_score));
		assertEquals("12", text(R.id.calc_blue_score));
		assertEquals("2", text(R.id.calc_middlezone_buckyballs_blue));

		// Pausing the calculator closes the popup that is open.
		mCalc.onPause();
		assertFalse(middle.isShowing());
	}

	@Test
	public void ballCapsStopCountsAndToastOnce() {
		PopupWindow red = open(R.id.calc_goalzone_red);
		// Down at 0 leaves the count at 0, never negative.
		press(red, R.id.calc_goalzone_largeballs_red_down, 1);
		assertEquals("0", text(R.id.calc_goalzone_largeballs_red));
		press(red, R.id.calc_stashed_largeballs_red_up, 3);
		PopupWindow middle = open(R.id.calc_midzone_blue);
		// Red already has 3 stashed large balls, so only one of the three middle presses counts: 3
		// + 1 = 4 large balls in all. The two refused presses give a single toast.
		press(middle, R.id.calc_middlezone_red_largeballs_up, 3);
		assertEquals("1", text(R.id.calc_middlezone_largeballs_red));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(mCalc.getString(R.string.scoreCalcAllLargeBallsScored), ShadowToast.getTextOfLatestToast());

		// Twelve presses stop at 10 bucky balls, with one more toast for the bucky cap.
		press(middle, R.id.calc_middlezone_red_buckyballs_up, 12);
		assertEquals("10", text(R.id.calc_middlezone_buckyballs_red));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(mCalc.getString(R.string.scoreCalcAllBuckyBallsScored), ShadowToast.getTextOfLatestToast());

		// Below the cap again, the next try past it warns again
		press(middle, R.id.calc_middlezone_red_largeballs_down, 1);
		// After one down, the first up is allowed again. The second goes past the cap and toasts
		// again, so 3 in all.
		press(middle, R.id.calc_middlezone_red_largeballs_up, 2);
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void autonomousBonusGoesToOneAllianceAtMost() {
		// The bonus is worth 10. The alliance that holds it shows the winner image.
		mCalc.findViewById(R.id.calc_goalzone_red_auton).performClick();
		assertEquals("10", text(R.id.calc_red_score));
		assertEquals(R.drawable.calc_auto_red_winner, image(R.id.calc_goalzone_red_auton));
		// Giving the bonus to blue takes it from red, whose image returns to plain.
		mCalc.findViewById(R.id.calc_goalzone_blue_auton).performClick();
		assertEquals("0", text(R.id.calc_red_score));
		assertEquals("10", text(R.id.calc_blue_score));
		assertEquals(R.drawable.calc_auto_red, image(R.id.calc_goalzone_red_auton));
		// Clicking the holder again clears the bonus, so neither alliance has it.
		mCalc.findViewById(R.id.calc_goalzone_blue_auton).performClick();
		assertEquals("0", text(R.id.calc_blue_score));
		assertEquals(R.drawable.calc_auto_blue, image(R.id.calc_goalzone_blue_auton));
	}

	@Test
	public void hangImageCyclesThroughItsPoints() {
		// Each click moves this hang spot one step: 5, 10, 15, 20, then back to 0, with a matching
		// image each time.
		int[] points = { 5, 10, 15, 20, 0 };
		int[] images = { R.drawable.calc_hang_blue_5, R.drawable.calc_hang_blue_10, R.drawable.calc_hang_blue_15,
				R.drawable.calc_hang_blue_20, R.drawable.calc_hang_blue_0 };
		for (int i = 0; i < points.length; i++) {
			mCalc.findViewById(R.id.calc_hanging_blue_2).performClick();
			assertEquals(String.valueOf(points[i]), text(R.id.calc_blue_score));
			assertEquals(images[i], image(R.id.calc_hanging_blue_2));
		}
		// The other blue hang spot is untouched and still shows 0.
		assertEquals(R.drawable.calc_hang_blue_0, image(R.id.calc_hanging_blue_1));
	}

	@Test
	public void heldUpButtonRepeatsUntilReleased() {
		PopupWindow red = open(R.id.calc_goalzone_red);
		View up = red.getContentView().findViewById(R.id.calc_stashed_buckyballs_red_up);
		touch(up, MotionEvent.ACTION_DOWN);
		// A down adds one at once, before any repeat.
		assertEquals("1", text(R.id.calc_stashed_buckyballs_red));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
		// Held for 750 ms, the count reaches 4, three more than the first step.
		assertEquals("4", text(R.id.calc_stashed_buckyballs_red));
		touch(up, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After the release no further steps come, however long the looper runs.
		assertEquals("4", text(R.id.calc_stashed_buckyballs_red));

		// A cancelled touch, and a pause while held, end the repeat as a release does
		touch(up, MotionEvent.ACTION_DOWN);
		touch(up, MotionEvent.ACTION_CANCEL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The cancel stops the repeat after the first step, so only one is added (5).
		assertEquals("5", text(R.id.calc_stashed_buckyballs_red));
		touch(up, MotionEvent.ACTION_DOWN);
		mCalc.onPause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Pausing while held also stops the repeat after the first step (6).
		assertEquals("6", text(R.id.calc_stashed_buckyballs_red));
	}

	@Test
	public void menuClearsScoresAndOpensAboutAndHome() {
		mCalc.findViewById(R.id.calc_hanging_red_1).performClick();
		mCalc.findViewById(R.id.calc_goalzone_blue_auton).performClick();
		press(open(R.id.calc_goalzone_red), R.id.calc_stashed_largeballs_red_up, 1);
		// Clear resets both totals, every count and the hang images, after a hang, a bonus and a
		// stashed ball were set.
		shadowOf(mCalc).clickMenuItem(R.id.action_calc_clear_scores);
		assertEquals("0", text(R.id.calc_red_score));
		assertEquals("0", text(R.id.calc_blue_score));
		assertEquals("0", text(R.id.calc_stashed_largeballs_red));
		assertEquals(R.drawable.calc_hang_red_0, image(R.id.calc_hanging_red_1));

		shadowOf(mCalc).clickMenuItem(R.id.action_calc_about);
		assertEquals(About.class.getName(), shadowOf(mCalc).getNextStartedActivity().getComponent().getClassName());
		// Home goes back to the main menu with FLAG_ACTIVITY_CLEAR_TOP set.
		shadowOf(mCalc).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(mCalc).getNextStartedActivity();
		assertEquals(Vex2014Activity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
