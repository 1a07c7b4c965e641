/*
 * Builds a popup from a layout resource and shows it centered, filled with the current red and
 * blue scores. Subclasses attach their buttons in their constructors and supply updateCounts.
 */
package com.solbelix.vex2014.calculator;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.calculator.CalculatorActivity.AllianceScore;
import com.solbelix.vex2014.quickaction.PopupWindows;

public abstract class ScoreInputBase extends PopupWindows {

	public ScoreInputBase(Context context, int layout) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = (ViewGroup) inflater.inflate(layout, null);
		
		setContentView(mRootView);
	}
	
	/**
	 * The counts are written before the window is shown, so the popup never opens with stale
	 * numbers.
	 */
	public void show(View anchor, AllianceScore red, AllianceScore blue) {
		preShow();
		
		updateCounts(red, blue);
	
        mWindow.setAnimationStyle(R.style.Animations_PopUp_Middle);
        mWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
	
	abstract void updateCounts(AllianceScore red, AllianceScore blue);
}
