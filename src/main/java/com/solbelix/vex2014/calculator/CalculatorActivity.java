/*
 * Runs a two-alliance score calculator: each alliance's ball counts per zone, two robot hang
 * states and an autonomous-win flag are kept in AllianceScore objects, and a point total is
 * computed from them. Clicks on the main screen open one of three popup editors, toggle the
 * autonomous winner or step a hang state. Every change then flows back through updateScores, which
 * redraws the counts, totals and images from the two AllianceScore objects. The up/down buttons in
 * the popups go through a shared RepeatListener into processButton, which changes one count and
 * then refreshes all three popups and the main screen. Ball limits apply per alliance across all
 * zones, and a warning flag makes the limit toast appear once until the count drops or the flags
 * are reset.
 */
package com.solbelix.vex2014.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solbelix.vex2014.About;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.Vex2014Activity;

public class CalculatorActivity extends SherlockFragmentActivity {
	private static final String CLASSTAG = CalculatorActivity.class.getSimpleName();
	
	/**
	 * Caps on an alliance's total balls, summed over stashed, goal zone floor and middle zone
	 * floor together, not per zone.
	 */
	private static final int MAX_LARGE_BALLS = 4;
	private static final int MAX_BUCKY_BALLS = 10;

	/**
	 * The popups are built in onCreate and are used by processButton, so processButton must not
	 * run before onCreate has created all three.
	 */
	private ScoreInputGoalZoneRed mScoreInputGoalZoneRed;
	private ScoreInputGoalZoneBlue mScoreInputGoalZoneBlue;
	private ScoreInputMiddleZone mScoreInputMiddleZone;
	private float mXpos = 0, mYpos = 0;
	
	/**
	 * The two scores are shared by reference with every popup, through show and updateCounts, and
	 * are the only score state the screen is drawn from.
	 */
	private AllianceScore mRedScore = new AllianceScore();
	private AllianceScore mBlueScore = new AllianceScore();
	
	/**
	 * Created with the activity on the main thread, so the repeat runnables it posts run on the UI
	 * thread and may touch views and scores directly.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Repeats the button action while an up/down button is held down.
	 */
	public class RepeatListener implements OnTouchListener, Runnable {
	    /**
	     * Timing in milliseconds: the first repeat comes INITIAL_PAUSE after the press, then one
	     * repeat every PERIOD.
	     */
	    private static final int INITIAL_PAUSE = 500;
	    private static final int PERIOD = 100;
	    
	    /**
	     * One listener instance serves every up/down button, so mViewId holds the single button
	     * currently held; 0 means none is held.
	     */
	    private int mViewId = 0;
	    private int downDuration;
	    
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only down, up and cancel matter here; move events fall through and leave a running
			// repeat untouched.
			switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mViewId = 0;
					mHandler.removeCallbacks(this);
					break;
				case MotionEvent.ACTION_DOWN:
					downDuration = 0;
					mViewId = view.getId();
					processButton(view.getId(), 1);
					// Removing any pending run before posting keeps a second down event from
					// starting a second, parallel repeat chain.
					mHandler.removeCallbacks(this);
					mHandler.postDelayed(this, INITIAL_PAUSE);
					break;
			}
			// Returning false leaves the event unconsumed, so the view's own touch handling, such
			// as its pressed state, still proceeds.
			return false;
		}

		@Override
		public void run() {
			int units = 1;
			
			// downDuration grows only through repeats, by 100 per run. The first run comes 500 ms
			// after the press with downDuration 100, so units is 1 for runs 1 to 9. Run 10, at
			// about 1400 ms, reaches 1000 and gives 2. Run 30, at about 3400 ms, reaches 3000 and
			// gives 5 from then on.
			downDuration += PERIOD;
			if (downDuration < 1000) {
				units = 1;        
			}
			else if (downDuration < 3000) {
				units = 2;        
			}
			else {
				units = 5;        
			}
			
			processButton(mViewId, units);
			// Keeps rescheduling itself every PERIOD ms until ACTION_UP, ACTION_CANCEL or onPause
			// removes it.
			mHandler.postDelayed(this, PERIOD);
		}
		
	}

	/**
	 * Records the last touch position on the goal zone images on move and up events. Returning
	 * false lets the click listener on the same view still fire.
	 */
	private OnTouchListener imageOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if ((event.getAction() == MotionEvent.ACTION_UP) ||
				(event.getAction() == MotionEvent.ACTION_MOVE)) {
				mXpos = event.getX();
				mYpos = event.getY();
			}
			return false;
		}
		
	};
	
	/**
	 * Opens the red goal zone editor anchored to its image.
	 */
	private OnClickListener goalZoneRedOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			/**
			 * Display the large goal balls popup window.
			 */
            
			mRedScore.maxLargeBallsWarningShown = false;
			mRedScore.maxBuckyBallsWarningShown = false;

            // Both scores are passed, although only red's goal zone is edited here.
            mScoreInputGoalZoneRed.show(findViewById(R.id.calc_goalzone_red), mRedScore, mBlueScore);
		}};
		
		/**
		 * Blue counterpart of the red goal zone listener; it resets only blue's warning flags.
		 */
		private OnClickListener goalZoneBlueOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				/**
				 * Display the large goal balls popup window.
				 */
	            
				mBlueScore.maxLargeBallsWarningShown = false;
				mBlueScore.maxBuckyBallsWarningShown = false;

				
				mScoreInputGoalZoneBlue.show(findViewById(R.id.calc_goalzone_blue), mRedScore, mBlueScore);
			}};
			
			/**
			 * Tapping toggles red's autonomous win. Clearing blue's flag afterwards keeps at most
			 * one alliance marked as the winner.
			 */
			private OnClickListener autonomousRedOnClickListener = new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mRedScore.autonomousWinner == true) {
						mRedScore.autonomousWinner = false;
					}
					else {
						mRedScore.autonomousWinner = true;
					}
					mBlueScore.autonomousWinner = false;
					updateScores();
				}};
				
				private OnClickListener autonomousBlueOnClickListener = new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (mBlueScore.autonomousWinner == true) {
							mBlueScore.autonomousWinner = false;
						}
						else {
							mBlueScore.autonomousWinner = true;
						}
						mRedScore.autonomousWinner = false;
						updateScores();
					}};
					
					/**
					 * The middle zone popup edits both alliances, so the warning flags of both are
					 * reset before it opens, and each limit toast can show once again.
					 */
					private OnClickListener middleZoneOnClickListener = new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							/**
							 * Display the middle zone balls popup window.
							 */

							mRedScore.maxLargeBallsWarningShown = false;
							mRedScore.maxBuckyBallsWarningShown = false;
							mBlueScore.maxLargeBallsWarningShown = false;
							mBlueScore.maxBuckyBallsWarningShown = false;

				            mScoreInputMiddleZone.show(findViewById(R.id.calc_middlezone), mRedScore, mBlueScore);
						}};
						
						
						/**
						 * The four hanging images share this listener; the view id selects the
						 * alliance and which of its two robot slots to step.
						 */
						private OnClickListener hangingOnClickListener = new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								RobotHangIdx_t robotIdx = RobotHangIdx_t.ROBOT_1;
								AllianceScore alliance = null;
								Log.v("Vex2014", "ID: " + arg0.getId());
								switch(arg0.getId()) {
								case R.id.calc_hanging_red_1:
									alliance = mRedScore;
									robotIdx = RobotHangIdx_t.ROBOT_1;
									break;
									
								case R.id.calc_hanging_red_2:
									alliance = mRedScore;
									robotIdx = RobotHangIdx_t.ROBOT_2;
									break;
									
								case R.id.calc_hanging_blue_1:
									alliance = mBlueScore;
									robotIdx = RobotHangIdx_t.ROBOT_1;
									break;
									
								case R.id.calc_hanging_blue_2:
									alliance = mBlueScore;
									robotIdx = RobotHangIdx_t.ROBOT_2;
									break;
								}
								// Each tap advances that robot one step through the hang cycle,
								// and updateScores then shows the new image and total.
								alliance.cycleHangType(robotIdx);
								
								updateScores();
							}};
										
							@Override
							public void onCreate(Bundle savedInstanceState) {
								// The theme is set before super.onCreate and setContentView so the
								// views are inflated with it.
								setTheme(Vex2014Activity.ACTIVITY_THEME);
								super.onCreate(savedInstanceState);
								setContentView(R.layout.calculator);
								
						        setTitle(R.string.calculator_title);
						        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

								// One RepeatListener is handed to all three popups, so they share
								// the single held-button state described on mViewId.
								RepeatListener rl = new RepeatListener();
								mScoreInputGoalZoneRed = new ScoreInputGoalZoneRed(this, rl);
								mScoreInputGoalZoneBlue = new ScoreInputGoalZoneBlue(this, rl);
								mScoreInputMiddleZone = new ScoreInputMiddleZone(this, rl);

								// Big Goal Red
								findViewById(R.id.calc_goalzone_red).setOnClickListener(goalZoneRedOnClickListener);
								// The goal zone images get both a touch listener and a click
								// listener; the touch listener returns false, so the click still
								// opens the popup.
								findViewById(R.id.calc_goalzone_red).setOnTouchListener(imageOnTouchListener);
								 
								// Big Goal Blue
								findViewById(R.id.calc_goalzone_blue).setOnClickListener(goalZoneBlueOnClickListener);
								findViewById(R.id.calc_goalzone_blue).setOnTouchListener(imageOnTouchListener);
								
								// Big Goal Autonomous Winners
								findViewById(R.id.calc_goalzone_red_auton).setOnClickListener(autonomousRedOnClickListener);
								findViewById(R.id.calc_goalzone_blue_auton).setOnClickListener(autonomousBlueOnClickListener);
								
								// Middle Zone buttons
								findViewById(R.id.calc_midzone_red).setOnClickListener(middleZoneOnClickListener);
								// Both middle zone buttons open the same popup, which covers red
								// and blue together.
								findViewById(R.id.calc_midzone_blue).setOnClickListener(middleZoneOnClickListener);
								
								// Hanging Buttons
								findViewById(R.id.calc_hanging_red_1).setOnClickListener(hangingOnClickListener);
								// All four hang images route through hangingOnClickListener, which
								// tells them apart by id.
								findViewById(R.id.calc_hanging_red_2).setOnClickListener(hangingOnClickListener);
								findViewById(R.id.calc_hanging_blue_1).setOnClickListener(hangingOnClickListener);
								findViewById(R.id.calc_hanging_blue_2).setOnClickListener(hangingOnClickListener);
								
								// Started with no scores
								updateScores();
								
							}
							
							@Override
							protected void onPause() {
								super.onPause();
								// Closes any open popup when the activity is paused so no window
								// outlives it, and ends a held button's repeat with it. The null
								// checks cover a pause before onCreate has built them.
								mHandler.removeCallbacksAndMessages(null);
								if ( mScoreInputGoalZoneRed != null ) {
									mScoreInputGoalZoneRed.dismiss();
								}

								if ( mScoreInputGoalZoneBlue != null ) {
									mScoreInputGoalZoneBlue.dismiss();
								}

								if ( mScoreInputMiddleZone != null ) {
									mScoreInputMiddleZone.dismiss();
								}
							}

							
						    // Sherlock menus
							@Override 
							public boolean onCreateOptionsMenu(Menu menu) {
								// Inflates the action bar items, including clear scores and about,
								// from the calc_menubar menu resource.
								super.onCreateOptionsMenu(menu);
								MenuInflater inflater = getSupportMenuInflater();
								inflater.inflate(R.menu.calc_menubar, menu);
								return true;
							}
							
							@Override 
							public boolean onOptionsItemSelected(MenuItem item) {
								boolean ret = true;
								
								switch ( item.getItemId() ) {
								case android.R.id.home:
									Intent intent = new Intent(this, Vex2014Activity.class);
						    		// With FLAG_ACTIVITY_CLEAR_TOP, if the main activity is
						    		// already in the task, the activities above it are finished
						    		// instead of a new copy being stacked.
						    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						    		startActivity(intent);
									break;
									
								case R.id.action_calc_clear_scores:
									// Clear all the scores
									mRedScore.clearScores();
									// clearScores resets counts, hangs and autonomous but not the
									// warning flags, which is why the flags are reset separately
									// below.
									mBlueScore.clearScores();
									
									// Clear the warnings
									mRedScore.maxLargeBallsWarningShown = false;
									mRedScore.maxBuckyBallsWarningShown = false;
									mBlueScore.maxLargeBallsWarningShown = false;
									mBlueScore.maxBuckyBallsWarningShown = false;
									
									updateScores();
									break;
									
								case R.id.action_calc_about:
						    		// This reuses the intent variable declared in the home case;
						    		// the whole switch body is one scope, so it is assigned fresh
						    		// here.
						    		intent = new Intent(this, About.class);
						    		startActivity(intent);
									break;
									
								default:
									// Items not handled here go to the superclass, and its result
									// becomes the return value.
									ret = super.onOptionsItemSelected(item);
									break;
								}
								return ret;
							}

							
							/******************************************************************
							 * processButton
							 * 
							 * Description:
							 * 
							 * This function is called when someone presses the up/down
							 * buttons. It adjusts the ball counts either up or down by one;
							 * the units count is not applied.
							 *
							 * Preconditions: Up and down buttons have been pressed.
							 *
							 *******************************************************************/
							public void processButton(int viewId, int units) {
								// Each up/down button id maps to exactly one alliance, zone and
								// ball kind. An add may be refused at the alliance limit, and a
								// remove stops at zero. An id that matches no case changes nothing
								// but still triggers the refresh below.
								switch ( viewId ) {
								case R.id.calc_goalzone_buckyballs_blue_down:

									mBlueScore.goalZoneFloor.removeBuckyBall();
									break;

								case R.id.calc_goalzone_buckyballs_blue_up:
									mBlueScore.goalZoneFloor.addBuckyBall();
									break;

								case R.id.calc_stashed_buckyballs_blue_down:
									mBlueScore.stashed.removeBuckyBall();
									break;

								case R.id.calc_stashed_buckyballs_blue_up:
									mBlueScore.stashed.addBuckyBall();
									break;

								case R.id.calc_goalzone_largeballs_blue_down:
									mBlueScore.goalZoneFloor.removeLargeBall();
									break;

								case R.id.calc_goalzone_largeballs_blue_up:
									mBlueScore.goalZoneFloor.addLargeBall();
									break;

								case R.id.calc_stashed_largeballs_blue_down:
									mBlueScore.stashed.removeLargeBall();
									break;

								case R.id.calc_stashed_largeballs_blue_up:
									mBlueScore.stashed.addLargeBall();
									break;

								case R.id.calc_goalzone_buckyballs_red_down:
									mRedScore.goalZoneFloor.removeBuckyBall();
									break;

								case R.id.calc_goalzone_buckyballs_red_up:
									mRedScore.goalZoneFloor.addBuckyBall();
									break;

								case R.id.calc_stashed_buckyballs_red_down:
									mRedScore.stashed.removeBuckyBall();
									break;

								case R.id.calc_stashed_buckyballs_red_up:
									mRedScore.stashed.addBuckyBall();
									break;

								case R.id.calc_goalzone_largeballs_red_down:
									mRedScore.goalZoneFloor.removeLargeBall();
									break;

								case R.id.calc_goalzone_largeballs_red_up:
									mRedScore.goalZoneFloor.addLargeBall();
									break;

								case R.id.calc_stashed_largeballs_red_down:
									mRedScore.stashed.removeLargeBall();
									break;

								case R.id.calc_stashed_largeballs_red_up:
									mRedScore.stashed.addLargeBall();
									break;

								case R.id.calc_middlezone_red_buckyballs_down:
									mRedScore.middleZoneFloor.removeBuckyBall();
									break;

								case R.id.calc_middlezone_red_buckyballs_up:
									mRedScore.middleZoneFloor.addBuckyBall();
									break;

								case R.id.calc_middlezone_blue_buckyballs_down:
									mBlueScore.middleZoneFloor.removeBuckyBall();
									break;

								case R.id.calc_middlezone_blue_buckyballs_up:
									mBlueScore.middleZoneFloor.addBuckyBall();
									break;

								case R.id.calc_middlezone_red_largeballs_down:
									mRedScore.middleZoneFloor.removeLargeBall();
									break;

								case R.id.calc_middlezone_red_largeballs_up:
									mRedScore.middleZoneFloor.addLargeBall();
									break;

								case R.id.calc_middlezone_blue_largeballs_down:
									mBlueScore.middleZoneFloor.removeLargeBall();
									break;

								case R.id.calc_middlezone_blue_largeballs_up:
									mBlueScore.middleZoneFloor.addLargeBall();
									break;
								}

								// All three popups are refreshed, not just the open one, so any of
								// them shows current counts the next time it opens or updates.
								mScoreInputGoalZoneRed.updateCounts(mRedScore, mBlueScore);
								mScoreInputGoalZoneBlue.updateCounts(mRedScore, mBlueScore);
								mScoreInputMiddleZone.updateCounts(mRedScore, mBlueScore);
								// Runs after the count change so the totals shown and the
								// warning-flag resets use the new counts.
								updateScores();
							}
							
							/**
							 * Selects which of an alliance's two hang fields cycleHangType
							 * changes.
							 */
							private enum RobotHangIdx_t {
								ROBOT_1,
								ROBOT_2,
							}
							
							/**
							 * Declaration order is not the tap order; getNextHangType defines the
							 * cycle and getHangPoints the points.
							 */
							private enum HangType_t {
								NO_HANG,
								LOW_HANG,
								LOW_HANG_WTIH_BALL,
								HIGH_HANG,
								HIGH_HANG_WITH_BALL,
							}
							/**
							 * Score state for one alliance. As an inner class of the activity it
							 * shares the activity's context, and its GoalBalls use that to show
							 * toasts.
							 */
							public class AllianceScore {
								/**
								 * Each zone keeps a reference back to this alliance, so a zone's
								 * add methods can check the alliance-wide totals before counting a
								 * ball.
								 */
								public GoalBalls stashed = new GoalBalls(this);
								public GoalBalls goalZoneFloor = new GoalBalls(this);
								public GoalBalls middleZoneFloor = new GoalBalls(this);
								public HangType_t robotHang1 = HangType_t.NO_HANG;
								public HangType_t robotHang2 = HangType_t.NO_HANG;
								public boolean autonomousWinner = false;
								/**
								 * Set when a limit toast is shown and reset by updateScores, the
								 * popup click handlers and clear scores, so the toast appears once
								 * per episode of hitting the limit.
								 */
								public boolean maxLargeBallsWarningShown = false;
								public boolean maxBuckyBallsWarningShown = false;

								public AllianceScore() {
								};

								/**
								 * Returns every count, hang and the autonomous flag to the
								 * starting state.
								 */
								public void clearScores() {
									stashed.clearBalls();
									goalZoneFloor.clearBalls();;
									middleZoneFloor.clearBalls();

									robotHang1 = HangType_t.NO_HANG;;
									robotHang2 = HangType_t.NO_HANG;;
									autonomousWinner = false;;
								}

								/**
								 * Points: stashed large 10, stashed bucky 5, goal zone floor large
								 * 5, goal zone floor bucky 2, middle zone balls 1 each, plus hang
								 * points and 10 for autonomous. For example, 1 stashed large and 2
								 * stashed bucky (20), 1 goal zone large (5), one low hang (5) and
								 * an autonomous win (10) give 40.
								 */
								public int getTotalScore() {
									int retval = 0;

									retval += stashed.largeBalls * 10;
									retval += stashed.buckyBalls * 5;

									retval += goalZoneFloor.largeBalls * 5;
									retval += goalZoneFloor.buckyBalls * 2;

									retval += middleZoneFloor.largeBalls * 1;
									retval += middleZoneFloor.buckyBalls * 1;

									retval += getHangPoints(robotHang1);
									retval += getHangPoints(robotHang2);

									if ( autonomousWinner == true) {
										retval += 10;
									}

									return retval;
								}

								/**
								 * Tap order is NO_HANG, LOW_HANG, HIGH_HANG, LOW_HANG_WTIH_BALL,
								 * HIGH_HANG_WITH_BALL and back to NO_HANG. Points go 0, 5, 10, 15,
								 * 20, so each tap adds 5 until the wrap to 0.
								 */
								private HangType_t getNextHangType(HangType_t currentHangType) {
									HangType_t nextHangType = HangType_t.NO_HANG;
									
									switch ( currentHangType )
									{
									// default shares the NO_HANG branch, so any value not listed
									// starts the cycle at LOW_HANG.
									default:
									case NO_HANG:
										nextHangType = HangType_t.LOW_HANG;
										break;

									case LOW_HANG:
										nextHangType = HangType_t.HIGH_HANG;
										break;

									case LOW_HANG_WTIH_BALL:
										nextHangType = HangType_t.HIGH_HANG_WITH_BALL;
										break;

									case HIGH_HANG:
										nextHangType = HangType_t.LOW_HANG_WTIH_BALL;
										break;

									case HIGH_HANG_WITH_BALL:
										nextHangType = HangType_t.NO_HANG;
										break;
									}
									
									return nextHangType;
								}
								
								/**
								 * Replaces the chosen robot's hang state with the next one in the
								 * cycle; the other robot is untouched.
								 */
								public void cycleHangType(RobotHangIdx_t robotIdx) {
									 switch (robotIdx) {
									 case ROBOT_1:
										 robotHang1 = getNextHangType(robotHang1);
										break;
										
									case ROBOT_2:
										robotHang2 = getNextHangType(robotHang2);
										break;
									}
								}

								/**
								 * default shares the NO_HANG branch and scores 0.
								 */
								private int getHangPoints(HangType_t hangType) {
									int points = 0;
									
									switch ( hangType ) {
									default:
									case NO_HANG:
										points = 0;
										break;
									case LOW_HANG:
										points = 5;
										break;
									case HIGH_HANG:
										points = 10;
										break;
									case LOW_HANG_WTIH_BALL:
										points = 15;
										break;
									case HIGH_HANG_WITH_BALL:
										points = 20;
										break;
									}
									
									return points;
								}
								
								/**
								 * Alliance-wide counts used by the limit checks and by
								 * updateScores to decide when to reset the warning flags.
								 */
								public int getNumLargeBalls() {

									return stashed.largeBalls + goalZoneFloor.largeBalls + middleZoneFloor.largeBalls;
								}
								
								public int getNumBuckyBalls() {

									return stashed.buckyBalls + goalZoneFloor.buckyBalls + middleZoneFloor.buckyBalls;
								}
							}

							/**
							 * Large and bucky ball counts for one zone of one alliance. Counts
							 * never go below zero through the remove methods, and the add methods
							 * check the alliance total, not the zone's own count.
							 */
							public class GoalBalls {
								private AllianceScore mAlliance = null;
								public int largeBalls = 0;
								public int buckyBalls = 0;

								public GoalBalls(AllianceScore parent) {
									mAlliance = parent;
								}

								public void clearBalls() {
									largeBalls = 0;
									buckyBalls = 0;
								}

								/**
								 * The limit applies to the alliance total. With 2 stashed, 1 on
								 * the goal zone floor and 1 in the middle zone, the total is 4, so
								 * adding a large ball to any zone is refused.
								 */
								public void addLargeBall() {
									if ( mAlliance.getNumLargeBalls() < MAX_LARGE_BALLS) {
										largeBalls++;
									}
									else {
										// The flag suppresses repeated toasts while a held up
										// button keeps calling this at the limit.
										if (  mAlliance.maxLargeBallsWarningShown == false ){
											mAlliance.maxLargeBallsWarningShown = true;
											Toast.makeText(getBaseContext(), 
													getText(R.string.scoreCalcAllLargeBallsScored), 
													Toast.LENGTH_SHORT).show();
										}
									}
								}

								/**
								 * At zero this does nothing, so holding the down button cannot
								 * drive a count negative.
								 */
								public void removeLargeBall() {
									if ( largeBalls > 0 ) {
										largeBalls--;
									}
								}

								/**
								 * Same pattern as addLargeBall, with MAX_BUCKY_BALLS and its own
								 * warning flag: a refused add shows one toast until the flag is
								 * reset.
								 */
								public void addBuckyBall() {
									if ( mAlliance.getNumBuckyBalls() < MAX_BUCKY_BALLS ) {
										buckyBalls++;
									}
									else {
										if (  mAlliance.maxBuckyBallsWarningShown == false ){
											mAlliance.maxBuckyBallsWarningShown = true;
											Toast.makeText(getBaseContext(), 
													getText(R.string.scoreCalcAllBuckyBallsScored), 
													Toast.LENGTH_SHORT).show();
										}
									}
								}

								public void removeBuckyBall() {
									if ( buckyBalls > 0 ) {
										buckyBalls--;
									}
								}
							}
							
							/**
							 * Picks the red hang image for a state; retVal stays 0 only if no case
							 * matches.
							 */
							private int getRedHangImageId(HangType_t hangType) {
								int retVal =0;
								
								switch ( hangType ) {
								case NO_HANG:
									retVal = R.drawable.calc_hang_red_0;
									break;
									
								case LOW_HANG:
									retVal = R.drawable.calc_hang_red_5;
									break;
									
								case LOW_HANG_WTIH_BALL:
									retVal = R.drawable.calc_hang_red_15;
									break;
									
								case HIGH_HANG:
									retVal = R.drawable.calc_hang_red_10;
									break;
									
								case HIGH_HANG_WITH_BALL:
									retVal = R.drawable.calc_hang_red_20;
									break;
								}
								return retVal;
							}
							
							/**
							 * Blue counterpart of getRedHangImageId, with the same state-to-image
							 * mapping.
							 */
							private int getBlueHangImageId(HangType_t hangType) {
								int retVal =0;
								
								switch ( hangType ) {
								case NO_HANG:
									retVal = R.drawable.calc_hang_blue_0;
									break;
									
								case LOW_HANG:
									retVal = R.drawable.calc_hang_blue_5;
									break;
									
								case LOW_HANG_WTIH_BALL:
									retVal = R.drawable.calc_hang_blue_15;
									break;
									
								case HIGH_HANG:
									retVal = R.drawable.calc_hang_blue_10;
									break;
									
								case HIGH_HANG_WITH_BALL:
									retVal = R.drawable.calc_hang_blue_20;
									break;
								}
								return retVal;
							}


							/******************************************************************
							 * updateScores
							 * 
							 * Description:
							 * 
							 * This function update the displayed scores from the ball counts.
							 *
							 * Preconditions: A button has been pressed.
							 *
							 *******************************************************************/
							private void updateScores() {
								// Display total scores
								((TextView)findViewById(R.id.calc_red_score)).setText(String.valueOf(mRedScore.getTotalScore()));
								((TextView)findViewById(R.id.calc_blue_score)).setText(String.valueOf(mBlueScore.getTotalScore()));

								// Red stashed and goal zone balls
								((TextView)findViewById(R.id.calc_stashed_largeballs_red)).setText(String.valueOf(mRedScore.stashed.largeBalls));
								((TextView)findViewById(R.id.calc_goalzone_largeballs_red)).setText(String.valueOf(mRedScore.goalZoneFloor.largeBalls));
								((TextView)findViewById(R.id.calc_stashed_buckyballs_red)).setText(String.valueOf(mRedScore.stashed.buckyBalls));
								((TextView)findViewById(R.id.calc_goalzone_buckyballs_red)).setText(String.valueOf(mRedScore.goalZoneFloor.buckyBalls));
								// The autonomous image is redrawn on every update, so it always
								// reflects the current flag after a toggle or a clear.
								if ( mRedScore.autonomousWinner  ) {
									((ImageView)findViewById(R.id.calc_goalzone_red_auton)).setImageResource(R.drawable.calc_auto_red_winner);
								}
								else {
									((ImageView)findViewById(R.id.calc_goalzone_red_auton)).setImageResource(R.drawable.calc_auto_red);
								}

								// Blue stashed and goal zone balls
								((TextView)findViewById(R.id.calc_stashed_largeballs_blue)).setText(String.valueOf(mBlueScore.stashed.largeBalls));
								((TextView)findViewById(R.id.calc_goalzone_largeballs_blue)).setText(String.valueOf(mBlueScore.goalZoneFloor.largeBalls));
								((TextView)findViewById(R.id.calc_stashed_buckyballs_blue)).setText(String.valueOf(mBlueScore.stashed.buckyBalls));
								((TextView)findViewById(R.id.calc_goalzone_buckyballs_blue)).setText(String.valueOf(mBlueScore.goalZoneFloor.buckyBalls));
								if ( mBlueScore.autonomousWinner  ) {
									((ImageView)findViewById(R.id.calc_goalzone_blue_auton)).setImageResource(R.drawable.calc_auto_blue_winner);
								}
								else {
									((ImageView)findViewById(R.id.calc_goalzone_blue_auton)).setImageResource(R.drawable.calc_auto_blue);
								}

								// Middle Zone
								((TextView)findViewById(R.id.calc_middlezone_largeballs_red)).setText(String.valueOf(mRedScore.middleZoneFloor.largeBalls));
								((TextView)findViewById(R.id.calc_middlezone_buckyballs_red)).setText(String.valueOf(mRedScore.middleZoneFloor.buckyBalls));
								((TextView)findViewById(R.id.calc_middlezone_buckyballs_blue)).setText(String.valueOf(mBlueScore.middleZoneFloor.buckyBalls));
								((TextView)findViewById(R.id.calc_middlezone_largeballs_blue)).setText(String.valueOf(mBlueScore.middleZoneFloor.largeBalls));;

								// Hanging
								((ImageView)findViewById(R.id.calc_hanging_red_1)).setImageResource(getRedHangImageId(mRedScore.robotHang1));
								((ImageView)findViewById(R.id.calc_hanging_red_2)).setImageResource(getRedHangImageId(mRedScore.robotHang2));
								((ImageView)findViewById(R.id.calc_hanging_blue_1)).setImageResource(getBlueHangImageId(mBlueScore.robotHang1));
								((ImageView)findViewById(R.id.calc_hanging_blue_2)).setImageResource(getBlueHangImageId(mBlueScore.robotHang2));
								
								// Clear the warnings for counts that are now valid
								if ( mRedScore.getNumLargeBalls() < MAX_LARGE_BALLS) {
									// The flag resets only once the total drops below the limit.
									// For example, removing one ball from 4 large leaves 3, so the
									// next refused add shows the toast again.
									mRedScore.maxLargeBallsWarningShown = false;
								}
								if ( mRedScore.getNumBuckyBalls() < MAX_BUCKY_BALLS ) {
									mRedScore.maxBuckyBallsWarningShown = false;
								}
								// Blue's flags follow the same rule as red's, each checked against
								// its own alliance totals.
								if ( mBlueScore.getNumLargeBalls() < MAX_LARGE_BALLS) {
									mBlueScore.maxLargeBallsWarningShown = false;
								}
								if ( mBlueScore.getNumBuckyBalls() < MAX_BUCKY_BALLS ) {
									mBlueScore.maxBuckyBallsWarningShown = false;
								}

							}
						}
