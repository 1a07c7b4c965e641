package com.solbelix.vex2014.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base for pop-ups: one PopupWindow (mWindow) showing one content view (mRootView). A touch
 * outside the pop-up closes it.
 */
public class PopupWindows {
	protected Context mContext;
	protected PopupWindow mWindow;
	protected View mRootView;

	public PopupWindows(Context context) {
		mContext = context;
		mWindow = new PopupWindow(context);
	}

	/**
	 * Sets the window up before each show; setContentView must have been called.
	 */
	protected void preShow() {
		// A background is needed for touches outside the window to dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
