/*
 * Builds a pop-up whose content is one vertical LinearLayout, mTrack, with one row per action item
 * in the order added: a bold title, a definition text and a button. mActionItems and mTrack's
 * children keep the same order, so a list index is also a row index. A button click reports the
 * item's index and action id, then closes the window. Every close, whether by a click or an
 * outside touch, goes through onDismiss to the dismiss listener.
 */
package com.solbelix.vex2014.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pop-up shown at a touch point inside an anchor view. Each action item shows its definition title,
 * its definition text and a button for its action. It remembers the file and tag of the definition
 * it shows.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	/**
	 * Child i is the row built for mActionItems entry i.
	 */
	private LinearLayout mTrack;
	private List<ActionItemDefinitionLine> mActionItems = new ArrayList<ActionItemDefinitionLine>();
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/**
	 * Only stored and returned for callers; nothing in this class reads them.
	 */
	private String mDefinitionPath = "";
	private String mDefinitionTag = "";
	private int mDisplayX = 0;
	private int mDisplayY = 0;
	private int mOffsetTop = 0;
	private int mOffsetBottom = 0;

	public QuickAction(Context context) {
		super(context);

		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mTrack.setBackgroundColor(Color.rgb(0xFF, 0xFD, 0xE8));
		mTrack.setPadding(12, 12, 12, 12);
		// Also stores mTrack as mRootView, which show measures.
		setContentView(mTrack);
		// Sends the window's own dismiss events to onDismiss below.
		mWindow.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItemDefinitionLine action) {
		// Index the row gets in both lists, captured for the click; for example, the third item
		// added reports 2.
		final int pos = mActionItems.size();
		mActionItems.add(action);

		LinearLayout item = new LinearLayout(mContext);
		item.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(mContext);
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// Title is child 0 and definition child 1 of the row, the indexes updateActionItem reads.
		item.addView(title);

		TextView definition = new TextView(mContext);
		definition.setTextColor(Color.DKGRAY);
		item.addView(definition);

		Button button = new Button(mContext);
		button.setText(action.getActionTitle());
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				// Dismissing after the callback means every click also reaches the dismiss
				// listener.
				dismiss();
			}
		});
		item.addView(button);

		mTrack.addView(item);
		updateActionItem(action);
	}

	/**
	 * Shows the item's current title, definition and width.
	 */
	public void updateActionItem(ActionItemDefinitionLine action) {
		// indexOf uses equals, which ActionItemDefinitionLine does not override, so only the very
		// object added is found; any other item changes nothing.
		int pos = mActionItems.indexOf(action);
		if (pos < 0) {
			return;
		}
		ViewGroup item = (ViewGroup) mTrack.getChildAt(pos);
		((TextView) item.getChildAt(0)).setText(action.getDefinitionTitle());
		TextView definition = (TextView) item.getChildAt(1);
		definition.setText(action.getDefinition());
		// A width of 0 or less leaves the TextView's current width as it is.
		if (action.getDefinitionWidth() > 0) {
			definition.setWidth(action.getDefinitionWidth());
		}
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void setDefinitionLocation(String path, String tag) {
		mDefinitionPath = path;
		mDefinitionTag = tag;
	}

	public String getDefinitionPath() {
		return mDefinitionPath;
	}

	public String getDefinitionTag() {
		return mDefinitionTag;
	}

	/**
	 * The touch point, relative to the anchor view.
	 */
	public void setDisplayLocation(int x, int y) {
		mDisplayX = x;
		mDisplayY = y;
	}

	/**
	 * Gaps kept between the touch point and the pop-up when it opens above (top) or below
	 * (bottom) the point.
	 */
	public void setDisplayOffset(int top, int bottom) {
		mOffsetTop = top;
		mOffsetBottom = bottom;
	}

	/**
	 * Opens above the touch point when there is room, else below it, centred on it.
	 */
	public void show(View anchor) {
		preShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int touchX = location[0] + mDisplayX;
		int touchY = location[1] + mDisplayY;

		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// UNSPECIFIED lets the content take its natural size, so width and height are known before
		// placing.
		mRootView.measure(unspecified, unspecified);
		int width = mRootView.getMeasuredWidth();
		int height = mRootView.getMeasuredHeight();
		int screenWidth = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		// Above first: touchY 200, mOffsetTop 10 and height 250 give -60, so the pop-up goes below
		// at 200 + mOffsetBottom.
		int yPos = touchY - mOffsetTop - height;
		if (yPos < 0) {
			yPos = touchY + mOffsetBottom;
		}
		// Centres on the touch but stays on screen: with width 300 and screen width 480, touchX
		// 100 gives 0 and touchX 400 gives 180; content wider than the screen sits at 0.
		int xPos = Math.max(0, Math.min(touchX - width / 2, screenWidth - width));

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		public abstract void onDismiss();
	}
}
