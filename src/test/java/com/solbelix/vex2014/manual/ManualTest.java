/*
 * Tests the manual screen opened from the main menu's Manual button. WebView is shadowed by
 * RecordingWebView, so every loaded URL can be checked, including the javascript: calls made on
 * the page. The shadow does not report page loads, so tests call the client's onPageFinished
 * through pageLoaded before checking what happens after a load. Chapters appear as action bar
 * navigation items: three here, intro, game and robot, at indexes 0 to 2. Links are handed
 * straight to shouldOverrideUrlLoading, and the tests check the chapter, URL, popup or intent that
 * results.
 */
package com.solbelix.vex2014.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solbelix.vex2014.About;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.TestSupport;
import com.solbelix.vex2014.Vex2014Activity;
import com.solbelix.vex2014.manual.data.DefaultPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ManualTest {
	/**
	 * The files directory the chapter pages load from, as a URL prefix; SearchTest uses it too.
	 */
	static final String ROOT = "file:///data/data/com.solbelix.vex2014/files/";
	private ManualActivity mManual;
	private WebView mWebView;
	private WebViewClient mClient;

	/** Opens the manual as the main menu's Manual button does. */
	static ManualActivity openManual() {
		// URLS is static and outlives each activity, so it is emptied before each manual opens.
		RecordingWebView.URLS.clear();
		Vex2014Activity main = TestSupport.startMainMenu();
		main.findViewById(R.id.mainButtonManual).performClick();
		return TestSupport.startNext(main, ManualActivity.class);
	}

	@Before
	public void open() {
		mManual = openManual();
		mWebView = (WebView) mManual.findViewById(R.id.MainWebView);
		// The client the activity set on the WebView; the tests feed links and load events to it
		// directly.
		mClient = shadowOf(mWebView).getWebViewClient();
	}

	@After
	public void finishServices() throws Exception {
		TestSupport.runStartedServices();
	}

	/** What the WebView does once a page has loaded. */
	private void pageLoaded() {
		// Reports the WebView's current URL as finished, then idles the main looper so the work
		// posted after the load runs.
		mClient.onPageFinished(mWebView, mWebView.getUrl());
		TestSupport.idleMain();
	}

	/**
	 * Walks the view tree depth first and collects the text of each TextView in order. A button
	 * counts too, as it is a TextView.
	 */
	private static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void opensFirstChapterWithTheChapterList() {
		// Three chapters are listed, the first is selected, and its page is the one loaded.
		assertEquals(3, mManual.getSupportActionBar().getNavigationItemCount());
		assertEquals(0, mManual.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(ROOT + "intro.html", mWebView.getUrl());
	}

	@Test
	public void chosenChapterLoadsWithTheFontSizeOfTheSettings() {
		// The font size is stored first and the manual opened again, so the new activity reads it.
		// open() also replaces the fields.
		new DefaultPrefs(mManual).setFontSize("large");
		open();
		mManual.getSupportActionBar().setSelectedNavigationItem(1);
		TestSupport.idleMain();
		assertEquals(ROOT + "game.html", mWebView.getUrl());
		pageLoaded();
		// After the load, the page is told the stored size and never the medium one.
		assertTrue(RecordingWebView.URLS.contains("javascript:setFontSize(\"large\")"));
		assertFalse(RecordingWebView.URLS.contains("javascript:setFontSize(\"medium\")"));
	}

	@Test
	public void definitionLinkShowsItsTextAndGoesToIt() {
		pageLoaded();
		// A rule link is handled by the activity, which returns true. Its popup shows the rule's
		// name, then its text.
		assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "rule:G3@10,20"));
		List<String> rule = texts(shadowOf(mManual.getApplication()).getLatestPopupWindow().getContentView(), new ArrayList<String>());
		assertEquals("G3", rule.get(0));
		assertTrue(rule.get(1).startsWith("A stashed large ball scores ten points"));

		assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "define:largeball@60,80"));
		PopupWindow popup = shadowOf(mManual.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		List<String> shown = texts(popup.getContentView(), new ArrayList<String>());
		// A definition popup shows the term, its text and a button to go to it.
		assertEquals(List.of("Large Ball", "A large inflated ball. Each alliance has four.", "Go to Definition"), shown);

		RecordingWebView.URLS.clear();
		// The button switches to the chapter that holds the definition (index 1). After that page
		// loads, it scrolls to the definition's id.
		TestSupport.find(popup.getContentView(), Button.class).performClick();
		TestSupport.idleMain();
		assertEquals(1, mManual.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(ROOT + "game.html", mWebView.getUrl());
		pageLoaded();
		assertTrue(RecordingWebView.URLS.contains("javascript:scrollToId(\"largeball\")"));
	}

	@Test
	public void manualWithoutADocumentSurvivesRotation() {
		// With no document, the activity must get through a recreate and list no chapters.
		DocumentDataHelper.getInstance().setDocument(null);
		ActivityController<ManualActivity> manual = Robolectric.buildActivity(ManualActivity.class).setup();
		manual.recreate();
		assertEquals(0, manual.get().getSupportActionBar().getNavigationItemCount());
	}

	@Test
	public void unknownDefinitionShowsAnEmptyPopup() {
		assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "define:nothing@5,5"));
		PopupWindow popup = shadowOf(mManual.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		List<String> shown = texts(popup.getContentView(), new ArrayList<String>());
		// An unknown term still shows a popup, with an empty title and a text of one space.
		assertEquals("", shown.get(0));
		assertEquals(" ", shown.get(1));
	}

	private void back() {
		// Both down and up are sent, so the key gets a full back press.
		mManual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mManual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idleMain();
	}

	@Test
	public void fileLinkSwitchesChapterAndBackReturns() {
		pageLoaded();
		// A link to another chapter's page selects that chapter (robot, index 2) instead of just
		// loading the page.
		assertTrue(mClient.shouldOverrideUrlLoading(mWebView, ROOT + "robot.html"));
		TestSupport.idleMain();
		assertEquals(2, mManual.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(ROOT + "robot.html", mWebView.getUrl());
		pageLoaded();

		// Back returns to the previous chapter without finishing. With no history left, the next
		// back finishes the manual.
		back();
		assertFalse(mManual.isFinishing());
		assertEquals(0, mManual.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(ROOT + "intro.html", mWebView.getUrl());
		pageLoaded();
		back();
		assertTrue(mManual.isFinishing());
	}

	@Test
	public void imageAndWebLinksOpenOutside() {
		assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "image:field.png"));
		Intent image = shadowOf(mManual).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, image.getAction());
		assertEquals("image/*", image.getType());
		assertEquals(mManual.getFilesDir().getAbsolutePath() + "/field.png", image.getData().getPath());

		// A web link is also handed out as a view intent for the same address.
		assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "http://updates.example/news"));
		assertEquals("http://updates.example/news", shadowOf(mManual).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuOpensHomeAboutAndSettings() {
		// Home goes back to the main menu with CLEAR_TOP. The other two items open About and the
		// manual's preferences.
		shadowOf(mManual).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(mManual).getNextStartedActivity();
		assertEquals(Vex2014Activity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		shadowOf(mManual).clickMenuItem(R.id.action_manual_about);
		assertEquals(About.class.getName(), shadowOf(mManual).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mManual).clickMenuItem(R.id.action_settings);
		assertEquals(ManualPreferences.class.getName(), shadowOf(mManual).getNextStartedActivity().getComponent().getClassName());
	}
}
