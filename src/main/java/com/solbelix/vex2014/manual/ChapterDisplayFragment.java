/*
 * Shows a manual chapter in a WebView and keeps a back stack of pages with their scroll positions.
 * Navigation goes through setPath, which loads a URL or, if it is already shown, only scrolls to
 * an anchor. After each load, the inner WebViewClient reapplies the font size and any pending
 * anchor or scroll point, and it probes once whether page scripts can call the Java handler.
 * Scroll positions come back through that handler: Java issues a javascript: URL and polls a ready
 * flag for about one second. Tapped links are routed by scheme to a definition popup, a chapter
 * switch, an image viewer or an outside viewer.
 */
package com.solbelix.vex2014.manual;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.manual.data.SearchDb;
import com.solbelix.vex2014.quickaction.ActionItemDefinitionLine;
import com.solbelix.vex2014.quickaction.QuickAction;

import java.io.File;
import java.util.EmptyStackException;
import java.util.Stack;

public class ChapterDisplayFragment extends SherlockFragment {

	/**
	 * Upper bound in pixels on the definition popup width, which is otherwise 75% of the display
	 * width.
	 */
	public static final int DEFINITION_DISPLAY_WIDTH_MAX = 500;

	private static final int ID_SHOW_DEFINITION = 1;
	private static final int ID_GO_DEFINITION = 2;

	private VexManualWebClient mWebClient;
	private VexManualJsHandler  mJsHandler;

	private QuickAction mQuickAction;
	private ActionItemDefinitionLine mGoDefinitionItem;
	
	private Context mAppContext;
	private WebView mWebView;
	private String mBasePath = "";
	private String mPath = "";
	private String mId = "";
	private String mPrevUrl = "";
	private String mFontSize = "";
	/**
	 * setPath sets this to PAGE_REDIRECTED before a load, and onPageStarted sets it to
	 * PAGE_STARTED; closeDialog acts only in the PAGE_STARTED state.
	 */
	private int mWebViewPreviousState;
	/**
	 * Scroll position to restore after the next load when navigating back; -1 means none, and it
	 * is reset to -1 once used.
	 */
	private Point mScrollPointAfterLoad = new Point(-1,-1);
	private final int PAGE_STARTED  = 0x1;
	private final int PAGE_REDIRECTED  = 0x2;

	/**
	 * Each entry holds the page URL and scroll point captured when it was pushed; Back pops the
	 * newest.
	 */
	private Stack<ChapterStackData> mChapterStack = new Stack<ChapterStackData>();
	private SetChapterSelectCallback mChapterSelectCallback = null;

	/**
	 * Vertical offsets handed to the popup; the bottom one is scaled by display density, the top
	 * one is not.
	 */
	private final int QUICK_ACTION_OFFSET_TOP = 105;
	private final int QUICK_ACTION_OFFSET_BOTTOM = 83;

	/**
	 * True while the anchor in mId should be scrolled to when the page finishes loading;
	 * scrollToId clears it.
	 */
	private Boolean mScrollToId = false;
	
	/**
	 * Constructors only store values; nothing loads until onCreateView calls setPath.
	 */
	public ChapterDisplayFragment() {
		initialize(mPath, mId, mBasePath);
	}

	public ChapterDisplayFragment(String path, String id) {
		initialize(path, id, mBasePath);
	}

	public ChapterDisplayFragment(String path, String id, String basePath) {
		initialize(path, id, basePath);
	}

	public void onDestroy() {
		// Clear the back stack
		mChapterStack.clear();
		super.onDestroy();
	}

	public void initialize(String path, String id, String basePath) {
		mPath = path;
		mId = id;
		mBasePath = basePath;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.document, container, false);

		mJsHandler = new VexManualJsHandler();
		mWebClient = new VexManualWebClient(getActivity());
		mWebView = (WebView) v.findViewById(R.id.MainWebView);
		mWebView.setWebViewClient(mWebClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes the handler's public methods, such as jsSetScrollPoint and jsTestBridge, to page
		// scripts under the name androidHandler.
		mWebView.addJavascriptInterface(mJsHandler, "androidHandler");
		mWebView.clearCache(true);
		setFontSize(mFontSize);

		// As a forward navigation this also pushes a back-stack entry for the page that was
		// showing, which has an empty filename on the first load.
		setPath(mPath, mId);

		return v;
	}

	public String getPath() {
		return mPath;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore values
		if (savedInstanceState != null) {
			// Restored values replace whatever a constructor stored.
			mPath = savedInstanceState.getString("PATH");
			mId = savedInstanceState.getString("ID");
			mPrevUrl = savedInstanceState.getString("PREVURL");
			mBasePath = savedInstanceState.getString("BASEPATH");
		}

		mAppContext = this.getActivity().getApplicationContext();

		// Set up quick action for showing definitions
		mGoDefinitionItem = new ActionItemDefinitionLine(ID_GO_DEFINITION, " ", " ", "Go to Definition");
		mQuickAction = new QuickAction(this.getActivity());
		mQuickAction.addActionItem(mGoDefinitionItem);
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == ID_GO_DEFINITION) {
					if (mChapterSelectCallback != null) {
						mChapterSelectCallback.selectChapterByFullPath(
								source.getDefinitionPath(), false
								);
					}
					// noStackPush keeps the jump off the back stack when a new page loads, but if
					// the definition is on the current page, the already-loaded branch still
					// pushes when the bridge works, then scrolls to the tag.
					setPath(source.getDefinitionPath(), source.getDefinitionTag(), false, true);
				}
			}
		});
		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			public void onDismiss() {

			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save values
		outState.putString("BASEPATH", mBasePath);
		outState.putString("PATH", mPath);
		outState.putString("ID", mId);
		// Saves the URL actually shown, which differs from mPath after an in-place file link load.
		outState.putString("PREVURL", mWebView.getUrl());
	}

	// Global cleanups
	public void onPause() {
		super.onPause();
		if (mWebClient != null) {
			// Closes the loading dialog, but only if the last page event was a page start.
			mWebClient.handleOnPause();
		}
		if (mQuickAction != null) {
			mQuickAction.dismiss();
		}
	}

	public void setPath(String path) {
		setPath(path, "", false, false);
	}

	public void setPath(String path, Boolean navFromBack) {
		setPath(path, "", navFromBack, false);
	}

	public void setPath(String path, String id) {
		setPath(path, id, false, false);
	}

	public void setPath(String path, String id, Boolean navFromBack, Boolean noStackPush) {
		Point scrollPoint = new Point(-1,-1);
		setPath(path, id, scrollPoint, navFromBack, noStackPush);
	}

	/**
	 * id must be non-null, and "" means no anchor. Only back navigation passes a scrollPoint worth
	 * restoring; navFromBack also suppresses every stack push, and noStackPush suppresses it only
	 * when a new page is loaded.
	 */
	public void setPath(String path, String id, Point scrollPoint, Boolean navFromBack, Boolean noStackPush) {
		if (mWebView == null) {
			return;
		}

		// If path is null or already loaded, just scroll to right location
		if (path == null || path.equals(mWebView.getUrl())) {
			if (!navFromBack) {
				if (mWebClient.useJsBridge()) {
					pushStackData();
				}
			}
			if (!id.equals("")) {
				mWebClient.scrollToId(id);
			}
			return;
		}

		if (path != null) {
			mPath = path;
		}

		if (mWebView != null && mPath != null) {
			mWebViewPreviousState = PAGE_REDIRECTED;
			if (navFromBack) {
				// onPageFinished consumes this point unless an anchor scroll is pending.
				mScrollPointAfterLoad.set(scrollPoint.x, scrollPoint.y);
			}
			// loadUrl returns before the page loads, so the push below still records the previous
			// page's URL and scroll point.
			mWebView.loadUrl(mPath);
			mScrollToId = false;
			// With an empty id, mId keeps its old value, but mScrollToId stays false, so that old
			// id is not scrolled to.
			if (!id.equals("")) {
				mId = id;
				mScrollToId = true;
			}
			if (!navFromBack && !noStackPush) {
				pushStackData();
			}
		}
	}

	public void setScrollPos(Point p) {
		// Only p.y is sent to the page script.
		mWebClient.scrollToPos(p.y);
	}

	public void decreaseFontSize() {
		mWebClient.decreaseFontSize();
	}

	public void increaseFontSize() {
		mWebClient.increaseFontSize();
	}

	/**
	 * The stored size is reapplied on every page load; before onCreateView the client is null, so
	 * only the value is kept.
	 */
	public void setFontSize(String size) {
		mFontSize = size;
		if (mWebClient != null) {
			mWebClient.setFontSize();
		}
	}

	public void setChapterSelectCallback(SetChapterSelectCallback callback) {
		mChapterSelectCallback = callback;
	}

	public interface SetChapterSelectCallback {
		public void selectChapterByFullPath(String path, Boolean newActivity);
		public void selectChapterByFullPath(String path, Point scrollpoint, Boolean newActivity);
	}

	/**
	 * Can block the calling thread for up to about one second while waiting for the page script's
	 * reply.
	 */
	public void pushStackData() {
		ChapterStackData stackData = mWebClient.getChapterStackData();
		mChapterStack.push(stackData);
	}

	/**
	 * Records the given path with the current page's scroll point.
	 */
	public void pushStackData(String path) {
		ChapterStackData stackData = mWebClient.getChapterStackData(path);
		mChapterStack.push(stackData);
	}

	/**
	 * A back-stack entry; a scroll point of (-1,-1) means no position was obtained.
	 */
	public class ChapterStackData {
		public String filename;
		public Point scrollPoint = new Point(-1,-1);
	}

	/**
	 * An empty stack returns false, leaving Back to the activity; otherwise the popped entry goes
	 * to the callback to reopen in a new activity at its saved scroll point.
	 */
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		if ( (keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				ChapterStackData stackData = mChapterStack.pop();
				if (stackData != null) {
					if (stackData.filename != "") {
						if (mChapterSelectCallback != null) {
							mChapterSelectCallback.selectChapterByFullPath(stackData.filename, stackData.scrollPoint, true);
						}
						return true;
					}
				}
			} catch (EmptyStackException e) {
				// Just don't do anything, let activity handle it
			}
		}
		return false;
	}

	// Javascript interface
	public class VexManualJsHandler {
		public Context mContext;
		public Point mPoint;
		/**
		 * Handshake flag: Java clears it before issuing a javascript: URL, a script callback sets
		 * it, and Java polls it through the synchronized accessors.
		 */
		private Boolean mDataReady = false;
		/**
		 * null means not yet probed, true means a script answered the probe, and false means the
		 * probe timed out.
		 */
		private Boolean mUseJsBridge = null;

		public VexManualJsHandler() {
			mPoint = new Point();
		}

		public synchronized void setDataReady(Boolean b) {
			mDataReady = b;
		}

		public synchronized Boolean getDataReady() {
			return mDataReady;
		}

		/**
		 * Returns the handler's own Point, which later calls overwrite, so callers copy it.
		 */
		public Point getScrollPoint() {
			return mPoint;
		}

		public Boolean getUseBridge() {
			return mUseJsBridge;
		}

		public void setUseBridge(Boolean state) {
			mUseJsBridge = state;
		}

		public void setScrollPoint(int x, int y) {
			mPoint.set(x, y);
		}

		public void jsSetScrollPoint(int x, int y) {
			setScrollPoint(x, y);
			setDataReady(true);
		}

		public void jsTestBridge() {
			setUseBridge(true);
			setDataReady(true);
		}
	}

	private class VexManualWebClient extends WebViewClient {
		private Dialog mDialog;
		private String mCurrentPage = "";
		private Context mContext;

		public VexManualWebClient(Context c) {
			mContext = c;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Later stack pushes record this as the page's filename.
			mCurrentPage = url;
			setFontSize();

			// Scroll to ID if requested
			if (mScrollToId) {
				scrollToId(mId);
			}
			else if (mScrollPointAfterLoad.y >= 0) {
				// A pending anchor wins over a back-navigation point, which then stays pending
				// until a load without an anchor uses it.
				scrollToPos(mScrollPointAfterLoad.y);
				mScrollPointAfterLoad.set(-1,-1);
			}

			try {
				// Holds this thread for 600 ms before the bridge probe.
				Thread.sleep(600);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Test once whether the Javascript bridge is available
			if (mJsHandler.getUseBridge() == null) {
				testJsBridge();
				int i = 0;
				// Waits up to 100 × 10 ms, about one second, for jsTestBridge to set the ready
				// flag.
				while (i < 100 && mJsHandler.getDataReady() == false) {
					i++;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Boolean b = mJsHandler.getUseBridge();
				if (b == null) {
					// assume it is false if there was a timeout where it was not set
					mJsHandler.setUseBridge(false);
				}
			}
			
			// Close the loading dialog when the page is done loading
			closeDialog();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Marks the load as started so that closeDialog will dismiss the dialog shown below.
			mWebViewPreviousState = PAGE_STARTED;

			// Shows at most one cancelable loading dialog at a time; cancelling does nothing
			// beyond closing it.
			if((mDialog == null) || (!mDialog.isShowing())){
				mDialog = ProgressDialog.show(mContext, mContext.getString(R.string.app_title), "Loading...", true,  true, 
						new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
		}

		public void handleOnPause() {
			closeDialog();
		}

		private void closeDialog() {
			// Between setPath's PAGE_REDIRECTED and the next onPageStarted, the dialog is left
			// open.
			if(mWebViewPreviousState == PAGE_STARTED){
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		}

		public void scrollToId(String id) {
			// The id is placed as-is inside a double-quoted JavaScript string.
			String url = "javascript:scrollToId(\"" + id + "\")";
			mWebView.loadUrl(url);
			// Clearing the flag keeps onPageFinished from repeating the anchor scroll.
			mScrollToId = false;
		}
		
		public void scrollToPos(int y) {
			// y is sent as a string, so 240 becomes scrollToPos("240").
			String url = "javascript:scrollToPos(\"" + y + "\")";
			mWebView.loadUrl(url);
		}

		public void decreaseFontSize() {
			String url = "javascript:decreaseFontSize()";
			mWebView.loadUrl(url);
		}

		public void increaseFontSize() {
			String url = "javascript:increaseFontSize()";
			mWebView.loadUrl(url);
		}

		public void setFontSize() {
			String url = "javascript:setFontSize(\"" + mFontSize + "\")";
			mWebView.loadUrl(url);
		}

		public void getCurrentScrollpoint() {
			if (useJsBridge()) {
				mJsHandler.setDataReady(false);
				// Clearing the ready flag first makes the caller's polling wait for a
				// jsSetScrollPoint call.
				String url = "javascript:androidGetScrollPos(" + Build.VERSION.SDK_INT + ")";
				mWebView.loadUrl(url);
			}
			else {
				// sets android handler to fake data
				mJsHandler.jsSetScrollPoint(-1, -1);
			}
		}
		
		public void testJsBridge() {
			mJsHandler.setDataReady(false);
			String url = "javascript:androidTestBridge(" + Build.VERSION.SDK_INT + ")";
			mWebView.loadUrl(url);
		}
		
		/**
		 * Treats an unprobed bridge (null) as unavailable.
		 */
		public Boolean useJsBridge() {
			Boolean b = mJsHandler.getUseBridge();
			if (b == null) {
				b = false;
			}
			return b;
		}

		public ChapterStackData getChapterStackData() {
			return getChapterStackData(mCurrentPage);
		}

		public ChapterStackData getChapterStackData(String path) {
			ChapterStackData chapterData = new ChapterStackData();
			// Resetting to (-1,-1) means a timeout records "no position" instead of a stale point.
			mJsHandler.setScrollPoint(-1, -1);
			this.getCurrentScrollpoint();
			int i = 0;
			while (i < 100 && mJsHandler.getDataReady() == false) {
				i++;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			chapterData.filename = path;
			Point p = mJsHandler.getScrollPoint();
			// Copies the coordinates because the handler reuses its Point.
			chapterData.scrollPoint.set(p.x, p.y);
			return chapterData;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("define:") || url.startsWith("rule:")) {
				// Expects scheme:TAG@X,Y, so "define:foo@120,300" gives tag "foo", X 120 and Y
				// 300; a missing "@" or ",", or non-numeric coordinates, throws.
				String definitionTag = url.substring(url.indexOf(":") + 1, url.indexOf("@"));
				String definitionTitle = "";
				int touchX = Integer.parseInt(url.substring(url.indexOf("@") + 1, url.indexOf(",")));
				int touchY = Integer.parseInt(url.substring(url.indexOf(",") + 1));

				// The touch X and Y coordinates reflect screen density -- not position in the
				// WebView.  In order to get the correct coordinates, use the scale to
				// translate to the WebView coordinates.
				float scale = view.getScale();
				// At scale 1.5, (120,300) becomes (180,450), truncated to whole pixels.
				touchX = (int) (touchX * scale);
				touchY = (int) (touchY * scale);

				SnippetHelper snippetHelper = new SnippetHelper();
				SearchDb db = new SearchDb(getActivity());

				// The file is relative to mBasePath. With no row, the popup shows " " and points at
				// the current page.
				Cursor c = db.getDefinitionInfo(definitionTag);
				String definitionString = " ";
				String definitionFilename = mPath;
				if (c != null) {
					String title = c.getString(SearchDb.COL_TITLE);
					String description = c.getString(SearchDb.COL_DESCRIPTION);
					definitionFilename = mBasePath + "/" + c.getString(SearchDb.COL_FILENAME);
					SnippetHelper.SnippetData snippetData = snippetHelper.createDescriptionSnippet(definitionTag, title, description, 1);				
					definitionString = snippetData.getSnippet();
					definitionTitle = title;
					c.close();
				}
				// Closes the database after reading, whether or not a row was found.
				db.cleanup();
				float density = getActivity().getBaseContext().getResources().getDisplayMetrics().density; 
				int offsetTop = QUICK_ACTION_OFFSET_TOP;
				// At density 2.0 the bottom offset is 166 px, while the top stays 105.
				int offsetBot = (int)(QUICK_ACTION_OFFSET_BOTTOM * density);

				mQuickAction.setDefinitionLocation(definitionFilename, definitionTag);
				mQuickAction.setDisplayLocation(touchX, touchY);
				mQuickAction.setDisplayOffset(offsetTop, offsetBot);
				// A 1080 px display gives 810, capped to 500; a 600 px display gives 450.
				int defDisplayWidth = (int)(getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.75);
				if (defDisplayWidth > DEFINITION_DISPLAY_WIDTH_MAX) {
					defDisplayWidth = DEFINITION_DISPLAY_WIDTH_MAX;
				}
				mGoDefinitionItem.setDefinitionWidth(defDisplayWidth);
				mGoDefinitionItem.setDefinitionTitle(definitionTitle);
				mGoDefinitionItem.setDefinition(definitionString);
				mQuickAction.updateActionItem(mGoDefinitionItem);
				mQuickAction.show(view);
				return true;
			} else if (url.startsWith("file:")) {
				// With a callback, the chapter switch is delegated; without one, the page loads in
				// place and a stack entry for the previous page is pushed.
				if (mChapterSelectCallback != null) {
					mChapterSelectCallback.selectChapterByFullPath(url, false);
					return true;
				}
				else {
					view.loadUrl(url);
					pushStackData();
				}
			} else if (url.startsWith("image:")) {
				// "image:pics/a.png" opens pics/a.png under the app's files directory in an
				// external image viewer; startActivity throws if no app handles it.
				String file = url.replace("image:", "");
				File f = new File(mContext.getFilesDir().getAbsolutePath() + "/" + file);
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);		
				intent.setDataAndType(Uri.fromFile(f), "image/*");
				startActivity(intent);				
				return true;
			} else {
				// Any other scheme, such as http:, is sent to the system as a VIEW intent instead
				// of loading in the WebView.
				Log.e("URL", "IGNORE " + url);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
			// Only a file link loaded here gets this far; it is handled, so the WebView must not
			// load it again.
			return true;
		}
	}
}
