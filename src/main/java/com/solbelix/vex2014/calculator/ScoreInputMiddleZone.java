/*
 * Popup for the middle zone, the only input here that shows both alliances at once. Eight up and
 * down buttons share the caller's RepeatListener. updateCounts copies red's and blue's
 * middleZoneFloor large ball and bucky ball counts into four text fields.
 */
package com.solbelix.vex2014.calculator;

import android.content.Context;
import android.widget.TextView;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.calculator.CalculatorActivity.AllianceScore;
import com.solbelix.vex2014.calculator.CalculatorActivity.RepeatListener;

public class ScoreInputMiddleZone extends ScoreInputBase {

	public ScoreInputMiddleZone(Context context, RepeatListener listener) {
		super(context, R.layout.score_input_middlezone);
		
		// Red and blue buttons are attached to one shared listener, so which alliance changes
		// depends only on the view the listener receives.
		mRootView.findViewById(R.id.calc_middlezone_red_buckyballs_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_middlezone_red_buckyballs_up).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_middlezone_blue_buckyballs_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_middlezone_blue_buckyballs_up).setOnTouchListener(listener);
		
		mRootView.findViewById(R.id.calc_middlezone_red_largeballs_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_middlezone_red_largeballs_up).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_middlezone_blue_largeballs_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_middlezone_blue_largeballs_up).setOnTouchListener(listener);
	}

	@Override
	public void updateCounts(AllianceScore red, AllianceScore blue) {
		// Unlike the goal zone popups, this one reads both arguments, so neither red nor blue may
		// be null.
		TextView redLargeBallsText = (TextView) mRootView.findViewById(R.id.calc_red_middlezone_largeballs);
		TextView redBuckyBallsText = (TextView) mRootView.findViewById(R.id.calc_red_middlezone_buckyballs);
		TextView blueLargeBallsText = (TextView) mRootView.findViewById(R.id.calc_blue_middlezone_largeballs);
		TextView blueBuckyBallsText = (TextView) mRootView.findViewById(R.id.calc_blue_middlezone_buckyballs);
		
		redLargeBallsText.setText(Integer.toString(red.middleZoneFloor.largeBalls));
		redBuckyBallsText.setText(Integer.toString(red.middleZoneFloor.buckyBalls));
		blueLargeBallsText.setText(Integer.toString(blue.middleZoneFloor.largeBalls));
		blueBuckyBallsText.setText(Integer.toString(blue.middleZoneFloor.buckyBalls));
	}

}
