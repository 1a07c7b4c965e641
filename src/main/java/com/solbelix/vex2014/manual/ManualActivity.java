package com.solbelix.vex2014.manual;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.SearchView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solbelix.vex2014.About;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.Vex2014Activity;
import com.solbelix.vex2014.manual.data.DefaultPrefs;
import com.solbelix.vex2014.manual.update.UpdateService;

import java.util.ArrayList;
import java.util.Iterator;

public class ManualActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener {

	public static final String EXTRA_DOCUMENT = "document";
	public static final String EXTRA_SCROLLPOINT = "scrollPoint";
	public static final String EXTRA_SAVESCROLLPOINT = "saveScrollPoint";

	private static SearchView mSearchView = null;
	private DocumentDataContainer mDocument;
	private ArrayList<String> mChapterList = new ArrayList<String>();
	private ChapterDisplayFragment mChapterFragment = null;
	private String mId;
	private String mCurrentScrollId = "";
	private Boolean mNavFromBack = false;
	private Boolean mSaveScrollPoint = false;
	private Point mScrollPoint = new Point(-1, -1);

	private UpdateService.ManualState_t mPreviousManualState;
	private String mPrefFontSize = "";

	private ChapterDisplayFragment.SetChapterSelectCallback mChapterSelectCallback;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored under the class name; onCreate reads it back with the same key. Without a chapter
		// shown yet there is no fragment, and onCreate then gets null back.
		if (mChapterFragment != null) {
			getSupportFragmentManager().putFragment(outState, ChapterDisplayFragment.class.getName(), mChapterFragment);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Must come before handleIntent, which reads EXTRA_SAVESCROLLPOINT through getIntent();
		// without it that flag would come from the intent that first started the activity.
		setIntent(intent);
		handleIntent(intent, HandleIntentType.BRINGTOFRONT);
	}

	private void handleIntent(Intent intent, HandleIntentType intentType) {

		DocumentDataHelper documentHelper = DocumentDataHelper.getInstance();

		updateFontSizeFromPref();

		// Reads getIntent() rather than the parameter, so it sees a new intent only because
		// onNewIntent calls setIntent first. Only the presence of the extra counts; its boolean
		// value is never read.
		mSaveScrollPoint = getIntent().hasExtra(EXTRA_SAVESCROLLPOINT);

		// If this is a reload from a saved instance, make sure the restored
		// fragment's callbacks are set up.
		if ((intentType == HandleIntentType.RELOAD) && (mChapterFragment != null)) {
			// On RELOAD, mChapterFragment was taken from the saved bundle in onCreate, when one was
			// saved. The callback created in this onCreate must be attached so chapter selections
			// reach this instance.
			mChapterFragment.setChapterSelectCallback(mChapterSelectCallback);
		}

		if (intent.hasExtra(EXTRA_DOCUMENT)) {
			// A document carried by the intent replaces the one held by the shared helper.
			// Otherwise the helper's current document is reused.
			documentHelper.setDocument((DocumentDataContainer) intent.getSerializableExtra(EXTRA_DOCUMENT));
		}

		mDocument = documentHelper.getDocument();
		if (mDocument != null) {
			// if we are initializing or doing a restore then set everything-ui
			// up
			if ((intentType == HandleIntentType.INIT) || (intentType == HandleIntentType.RELOAD)) {
				// The chapter list is filled only on INIT or RELOAD. mChapterList is never
				// cleared, so filling it on BRINGTOFRONT would append every title again.
				ArrayList<ChapterDataContainer> fileList = mDocument.getFiles();

				for (Iterator<ChapterDataContainer> it = fileList.iterator(); it.hasNext();) {
					mChapterList.add(it.next().getTitle());
				}

				// Create the dropdown list with the contents of the chapter to
				// use as section headers
				// instead of the default spinner
				Context context = getSupportActionBar().getThemedContext();
				ArrayAdapter<String> chapterListAdapter = new ArrayAdapter<String>(context, R.layout.sherlock_spinner_item,
						mChapterList);
				chapterListAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
				getSupportActionBar().setListNavigationCallbacks(chapterListAdapter, this);
			}

			// Reset so that a scroll id from an earlier intent is not reused.
			mCurrentScrollId = "";
			if (intent.hasExtra(EXTRA_SCROLLPOINT) && (intentType != HandleIntentType.RELOAD)) {
				// The scroll point has the form "filename|id"
				String[] intentInfo = intent.getStringExtra(EXTRA_SCROLLPOINT).split("\\|");
				String scrollFilename = intentInfo[0];
				try {
					mCurrentScrollId = intentInfo[1];
				} catch (ArrayIndexOutOfBoundsException e) {
					mCurrentScrollId = "";
				}
				int scrollFileIndex = mDocument.findFileByName(scrollFilename);
				if (intentType != HandleIntentType.RELOAD) {
					if (getSupportActionBar().getSelectedNavigationIndex() != scrollFileIndex) {
						getSupportActionBar().setSelectedNavigationItem(scrollFileIndex);
					} else {
						// The chapter is already selected, so the navigation
						// callback will not fire; call it explicitly
						onNavigationItemSelected(getSupportActionBar().getSelectedNavigationIndex(), 0);
					}
				}
			} else {
				try {
					// On the first launch the fragment is still null, so this throws into the
					// catch. The first navigation callback then creates the fragment in
					// goToChapter.
					String storedPath = mChapterFragment.getPath();
					if (storedPath != "") {
						int scrollFileIndex = mDocument.findFileByFullPath(storedPath);
						getSupportActionBar().setSelectedNavigationItem(scrollFileIndex);
					}
				} catch (NullPointerException npe) {
					// keep allowing the fragment to be initialized
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Set our (potentially) new theme and call into the parent
		setTheme(Vex2014Activity.ACTIVITY_THEME);
		// setTheme must be called before super.onCreate for the theme to apply to this activity's
		// views.
		super.onCreate(savedInstanceState);

		// We don't want an actual title for this activity
		setTitle("");

		DefaultPrefs defaultPrefs = new DefaultPrefs(getBaseContext());

		mPrefFontSize = defaultPrefs.getFontSize();

		// Track manual state for parent activity stuff
		mPreviousManualState = getManualState();

		// Use the dropdown of chapter titles for navigation instead of tabs
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		// Add the back button to the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Initialize our fragment
		if (savedInstanceState != null) {
			mChapterFragment = (ChapterDisplayFragment) getSupportFragmentManager().getFragment(savedInstanceState,
					ChapterDisplayFragment.class.getName());
		}

		// Create any resources that will be put into our fragments callbacks
		HandleIntentType intentType = HandleIntentType.INIT;
		if (savedInstanceState != null) {
			intentType = HandleIntentType.RELOAD;
		}

		// Create functor to set our fragment callbacks
		mChapterSelectCallback = new ChapterDisplayFragment.SetChapterSelectCallback() {
			public void selectChapterByFullPath(String path, Boolean navFromBack) {
				selectChapterByFullPath(path, new Point(-1, -1), navFromBack);
			}

			public void selectChapterByFullPath(String path, Point scrollPoint, Boolean navFromBack) {
				// Get the index of the chapter to be loaded from the full path
				// information
				int chapterIndex = mDocument.findFileByFullPath(path);

				// If the chosen file was found then display it
				if (chapterIndex >= 0) {
					mNavFromBack = navFromBack;
					// Stored so that goToChapter passes it to setPath when the navigation callback
					// fires for the new chapter.
					mScrollPoint.set(scrollPoint.x, scrollPoint.y);

					// If we are selecting the same chapter our list navigation
					// callback would not get called, so only restore the
					// scroll position when navigating back
					int currentPos = getSupportActionBar().getSelectedNavigationIndex();
					if (chapterIndex != currentPos) {
						getSupportActionBar().setSelectedNavigationItem(chapterIndex);
					} else {
						if (navFromBack) {
							mChapterFragment.setScrollPos(mScrollPoint);
						}
					}
				} else {
					// The path is unknown, so the stored scroll point is cleared and the current
					// chapter is left unchanged.
					mScrollPoint.set(-1, -1);
				}
			}
		};

		// initialize everything
		handleIntent(getIntent(), intentType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This snapshot is compared in onResume to detect a state change made while another
		// activity, such as the preferences, was in front.
		mPreviousManualState = getManualState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Check the manual state and if it is changed then we need to update
		// in some way
		UpdateService.ManualState_t newManualState = getManualState();
		// Only the change from OUT_OF_DATE to CURRENT closes the activity, since the chapters
		// shown were loaded before the update. Any other change leaves it open.
		if ((mPreviousManualState == UpdateService.ManualState_t.OUT_OF_DATE)
				&& (newManualState == UpdateService.ManualState_t.CURRENT)) {
			// The manual went from out of date to current, so close this
			// activity
			finish();
		}

		// Display the chapter with the correct font size
		updateFontSizeFromPref();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static search view holds this activity's context, so it must not outlive it.
		mSearchView = null;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the current font size
		DefaultPrefs defaultPrefs = new DefaultPrefs(getBaseContext());

		// mPrefFontSize will have been updated if necessary by
		// updateFontSizeFromPref
		defaultPrefs.setFontSize(mPrefFontSize);
	}

	// Method to retrieve the current manual state from shared preferences
	UpdateService.ManualState_t getManualState() {
		DefaultPrefs defaultPrefs = new DefaultPrefs(getBaseContext());

		return (defaultPrefs.getManualState());
	}

	// Method to check for font size changes
	private void updateFontSizeFromPref() {
		DefaultPrefs defaultPrefs = new DefaultPrefs(getBaseContext());

		mPrefFontSize = defaultPrefs.getFontSize();
		if (mChapterFragment != null) {
			mChapterFragment.setFontSize(mPrefFontSize);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getSupportMenuInflater();

		// Add the search and menu bar items
		inflater.inflate(R.menu.searchview_menubar, menu);

		// SearchView needs API 11. Below that, action_search is handled in onOptionsItemSelected
		// through onSearchRequested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Use a search view for API levels greater than or equal to 11
			mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			mSearchView.setIconifiedByDefault(true);
		}

		return (true);
	}

	/**
	 * Static, so it can be called without an instance. It does nothing until a menu has created a
	 * search view, or once that activity is destroyed.
	 */
	public static void iconifySearch() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Use a search via API levels greater than or equal to 11
			if (mSearchView != null) {
				mSearchView.setIconified(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Start the main/parent activity
				Intent home = new Intent(this, Vex2014Activity.class);
				// If the main activity is already in the task, the activities above it, including
				// this one, are finished rather than adding another copy.
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				break;

			case R.id.action_search:
				this.onSearchRequested();
				break;

			case R.id.action_settings:
				Intent prefIntent = new Intent(this, ManualPreferences.class);
				startActivity(prefIntent);
				break;

			case R.id.action_manual_about:
				Intent aboutIntent = new Intent(this, About.class);
				startActivity(aboutIntent);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mChapterFragment.processKeyDown(keyCode, event)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// mCurrentScrollId is consumed here and cleared by goToChapter, so only the first
		// navigation after an intent scrolls to its id. Later chapter picks open at their default
		// position.
		goToChapter(itemPosition, mCurrentScrollId);

		return true;
	}

	// Method to switch to viewing a different chapter within the document
	private void goToChapter(int index, String scrollId) {

		// Get the full path of the specified chapter within the document
		String fileName = mDocument.getPath(index);

		// The first call creates the single fragment and makes it the whole content view. Every
		// later chapter change reuses it through setPath.
		if (mChapterFragment == null) {
			// Load the specified file in the ChapterDisplayFragment that will
			// display it
			mChapterFragment = new ChapterDisplayFragment(fileName, scrollId, mDocument.getDocRoot());
			// Update the fragment to display the text in the desired size
			mChapterFragment.setFontSize(mPrefFontSize);
			mChapterFragment.setChapterSelectCallback(mChapterSelectCallback);

			// Add this fragment to the list of managed fragments to show it
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mChapterFragment).commit();
		} else {
			// When a scroll point is to be saved, push the current location
			// onto the fragment's stack and treat this as a back navigation
			if (mSaveScrollPoint) {
				// Pushing before setPath makes the stack hold the location before the jump, so
				// back returns there. The flag is cleared so this happens once per search intent.
				mChapterFragment.pushStackData();
				mSaveScrollPoint = false;
				mNavFromBack = true;
			}
			// mNavFromBack applies to this one navigation only and is reset right after.
			mChapterFragment.setPath(fileName, scrollId, mScrollPoint, mNavFromBack, false);
			mNavFromBack = false;
		}
		mCurrentScrollId = "";
	}

	private void decreaseFontSize() {
		mChapterFragment.decreaseFontSize();
	}

	private void increaseFontSize() {
		mChapterFragment.increaseFontSize();
	}

	/**
	 * INIT is the first creation, BRINGTOFRONT is a new intent for a running instance, and RELOAD
	 * is re-creation from saved state.
	 */
	private enum HandleIntentType {
		INIT, BRINGTOFRONT, RELOAD
	}
}
