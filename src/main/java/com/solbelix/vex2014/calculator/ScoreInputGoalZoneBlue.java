/*
 * Popup for the blue goal zone. Its eight up and down buttons all share one RepeatListener
 * supplied by the caller. updateCounts copies blue's goal zone floor and stashed counts, for large
 * balls and bucky balls, into four text fields. The caller passes both alliances, but only blue is
 * read.
 */
package com.solbelix.vex2014.calculator;

import android.content.Context;
import android.widget.TextView;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.calculator.CalculatorActivity.AllianceScore;
import com.solbelix.vex2014.calculator.CalculatorActivity.RepeatListener;

public class ScoreInputGoalZoneBlue extends ScoreInputBase {

	public ScoreInputGoalZoneBlue(Context context,
			RepeatListener listener) {
		super(context, R.layout.score_input_goalzone_blue);

		// Every button gets the same listener, so the listener has to use the touched view to tell
		// the buttons apart. The popup itself changes no counts.
		mRootView.findViewById(R.id.calc_goalzone_largeballs_blue_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_goalzone_largeballs_blue_up).setOnTouchListener(listener);
		
		mRootView.findViewById(R.id.calc_stashed_largeballs_blue_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_stashed_largeballs_blue_up).setOnTouchListener(listener);

		mRootView.findViewById(R.id.calc_goalzone_buckyballs_blue_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_goalzone_buckyballs_blue_up).setOnTouchListener(listener);
		
		mRootView.findViewById(R.id.calc_stashed_buckyballs_blue_down).setOnTouchListener(listener);
		mRootView.findViewById(R.id.calc_stashed_buckyballs_blue_up).setOnTouchListener(listener);
	}
	
	@Override
	public void updateCounts(AllianceScore red, AllianceScore blue) {
		// The views are looked up again on each call rather than cached. The red argument goes
		// unused, so red may be null for this popup.
		TextView largeBallsFloorText = (TextView) mRootView.findViewById(R.id.calc_blue_goalzone_largeballs);
		TextView largeBallsLockedText = (TextView) mRootView.findViewById(R.id.calc_blue_stashed_largeballs);
		TextView buckyBallsFloorText = (TextView) mRootView.findViewById(R.id.calc_blue_goalzone_buckyballs);
		TextView buckyBallsLockedText = (TextView) mRootView.findViewById(R.id.calc_blue_stashed_buckyballs);
		
		largeBallsFloorText.setText(Integer.toString(blue.goalZoneFloor.largeBalls));
		largeBallsLockedText.setText(Integer.toString(blue.stashed.largeBalls));
		buckyBallsFloorText.setText(Integer.toString(blue.goalZoneFloor.buckyBalls));
		buckyBallsLockedText.setText(Integer.toString(blue.stashed.buckyBalls));
	}
}
