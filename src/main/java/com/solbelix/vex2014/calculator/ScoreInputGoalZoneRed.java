/*
 * Popup for the red goal zone, mirroring the blue one. Eight up and down buttons share the
 * caller's RepeatListener. updateCounts writes red's goal zone floor and stashed counts, for large
 * balls and bucky balls, into four text fields. Only the red score is read.
 */
package com.solbelix.vex2014.calculator;

import android.content.Context;
import android.widget.TextView;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.calculator.CalculatorActivity.AllianceScore;
import com.solbelix.vex2014.calculator.CalculatorActivity.RepeatListener;

public class ScoreInputGoalZoneRed extends ScoreInputBase {

	public ScoreInputGoalZoneRed(Context context,
			RepeatListener listener) {
		super(context, R.layout.score_input_goalzone_red);

		// Because every button gets the same listener, the listener has to use the touched view to
		// decide which count to change.
		mRootView.findViewById(R.id.calc_goalzone_largeballs_red_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_goalzone_largeballs_red_up).setOnTouchListener(listener);
		
		mRootView.findViewById(R.id.calc_stashed_largeballs_red_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_stashed_largeballs_red_up).setOnTouchListener(listener);

		mRootView.findViewById(R.id.calc_goalzone_buckyballs_red_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_goalzone_buckyballs_red_up).setOnTouchListener(listener);
		
		mRootView.findViewById(R.id.calc_stashed_buckyballs_red_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_stashed_buckyballs_red_up).setOnTouchListener(listener);
	}
	
	@Override
	public void updateCounts(AllianceScore red, AllianceScore blue) {
		// The four text views are found afresh on each call. Blue is never read, so it may be null
		// for this popup.
		TextView largeBallsFloorText = (TextView) mRootView.findViewById(R.id.calc_red_goalzone_largeballs);
		TextView largeBallsLockedText = (TextView) mRootView.findViewById(R.id.calc_red_stashed_largeballs);
		TextView buckyBallsFloorText = (TextView) mRootView.findViewById(R.id.calc_red_goalzone_buckyballs);
		TextView buckyBallsLockedText = (TextView) mRootView.findViewById(R.id.calc_red_stashed_buckyballs);
		
		largeBallsFloorText.setText(Integer.toString(red.goalZoneFloor.largeBalls));
		largeBallsLockedText.setText(Integer.toString(red.stashed.largeBalls));
		buckyBallsFloorText.setText(Integer.toString(red.goalZoneFloor.buckyBalls));
		buckyBallsLockedText.setText(Integer.toString(red.stashed.buckyBalls));
	}
}
