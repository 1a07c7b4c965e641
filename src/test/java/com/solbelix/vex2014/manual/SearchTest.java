/*
 * Tests the manual's search. SearchableActivity gets ACTION_SEARCH intents and finishes at once;
 * each case here checks that. A plain query starts SearchResultsListActivity, which shows a count
 * line and a list of maps. In each map line1 is the title and line2 the snippet. Picking a result
 * starts the manual with a scroll point of the form page|id. SearchSuggestionsProvider answers the
 * suggestion queries, whose rows carry such a scroll point as intent extra data. Delivering that
 * data back through search opens the manual at that place.
 */
package com.solbelix.vex2014.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.TestSupport;
import com.solbelix.vex2014.Vex2014Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SearchTest {
	@After
	public void finishServices() throws Exception {
		TestSupport.runStartedServices();
	}

	/** The search box's intent, as the system hands it to SearchableActivity. */
	private static SearchableActivity search(String query, String extraData) {
		// Both query and extra data are put, even when null. This is how a typed query and a
		// chosen suggestion each arrive.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		intent.putExtra(SearchManager.EXTRA_DATA_KEY, extraData);
		SearchableActivity searchable = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		// Whatever it starts, SearchableActivity must finish straight away.
		assertTrue(searchable.isFinishing());
		return searchable;
	}

	private static SearchResultsListActivity results(String query) {
		TestSupport.startMainMenu();
		// The results screen is the activity SearchableActivity started.
		return TestSupport.startNext(search(query, null), SearchResultsListActivity.class);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map; its "line1" value is the shown title.
			titles.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("line1").toString());
		}
		return titles;
	}

	@Test
	public void searchListsDefinitionsFirstWithSnippets() {
		SearchResultsListActivity results = results("ball");
		ListView list = (ListView) results.findViewById(R.id.searchresultlist);
		// Seven matches for "ball", counted in the header.
		assertEquals("Found 7 matches for \"ball\"", ((TextView) results.findViewById(R.id.searchresultstextview)).getText().toString());
		List<String> titles = titles(list);
		// The two definitions come first, in either order, then five matches from the chapters and
		// rules.
		assertTrue(titles.subList(0, 2).containsAll(List.of("Large Ball", "Bucky Ball")));
		assertTrue(titles.subList(2, 7).containsAll(List.of("Introduction", "Stashed", "Hanging", "G3", "G4")));

		Map<?, ?> g4 = (Map<?, ?>) list.getAdapter().getItem(titles.indexOf("G4"));
		// A snippet begins with "..." and holds the searched word with spaces around it.
		assertTrue(g4.get("line2").toString().startsWith("...") && g4.get("line2").toString().contains(" ball "));
		// Rows alternate backgrounds, dark for the first and light for the second.
		int first = ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor();
		int second = ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor();
		assertEquals(results.getResources().getColor(R.color.searchresult_dark_line), first);
		assertEquals(results.getResources().getColor(R.color.searchresult_light_line), second);
	}

	@Test
	public void countLineForOneNoneAndQuotedQueries() {
		// Exactly one match uses the singular "match".
		assertEquals("Found 1 match for \"inspection\"",
				((TextView) results("inspection").findViewById(R.id.searchresultstextview)).getText().toString());
		SearchResultsListActivity none = results("zebra");
		assertEquals("Found 0 matches for \"zebra\"", ((TextView) none.findViewById(R.id.searchresultstextview)).getText().toString());
		assertEquals(0, ((ListView) none.findViewById(R.id.searchresultlist)).getAdapter().getCount());
		// A query with a stray quote finds nothing and is shown as typed, inside the quotes.
		assertEquals("Found 0 matches for \"\"ball\"", ((TextView) results("\"ball").findViewById(R.id.searchresultstextview)).getText().toString());
	}

	@Test
	public void resultOpensTheManualThereAndBackReturns() {
		ActivityController<ManualActivity> manual = openManualController();
		WebView webView = (WebView) manual.get().findViewById(R.id.MainWebView);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());

		SearchView box = openSearchBox(manual.get().getWindow().getDecorView());
		// false sets the text without submitting. The test builds the search intent from the box's
		// text itself.
		box.setQuery("inspection", false);
		SearchResultsListActivity results = TestSupport.startNext(search(box.getQuery().toString(), null), SearchResultsListActivity.class);
		ListView list = (ListView) results.findViewById(R.id.searchresultlist);
		// Picking the first result finishes the list and starts the manual with the result's page
		// and id.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(results.isFinishing());
		Intent intent = shadowOf(results).getNextStartedActivity();
		assertEquals("robot.html|R2", intent.getStringExtra(ManualActivity.EXTRA_SCROLLPOINT));

		RecordingWebView.URLS.clear();
		// The intent goes to the manual already running. It shows the chapter spinner, selects
		// robot (index 2) and loads its page.
		manual.newIntent(intent);
		TestSupport.idleMain();
		assertTrue(TestSupport.find(manual.get().getWindow().getDecorView(), Spinner.class).isShown());
		assertEquals(2, manual.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(ManualTest.ROOT + "robot.html", webView.getUrl());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
		// Only after the load does the page get told to scroll to the result's id.
		assertTrue(RecordingWebView.URLS.contains("javascript:scrollToId(\"R2\")"));

		// A back down alone returns to the chapter shown before the search and keeps the manual
		// open.
		manual.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idleMain();
		assertEquals(0, manual.get().getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(ManualTest.ROOT + "intro.html", webView.getUrl());
		assertFalse(manual.get().isFinishing());
	}

	/** Taps the action bar's search icon, as the user does, and returns the box that it opens. */
	private static SearchView openSearchBox(View decor) {
		// The search item may be a plain view or a group, so tapIcon clicks the first visible,
		// clickable view in it.
		tapIcon(decor.findViewById(R.id.action_search));
		TestSupport.idleMain();
		return TestSupport.find(decor, SearchView.class);
	}

	/**
	 * Depth first, clicks the first visible clickable view and returns true if that click was
	 * handled. Otherwise it returns false.
	 */
	private static boolean tapIcon(View view) {
		if (view.getVisibility() == View.VISIBLE && view.isClickable()) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tapIcon(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static ActivityController<ManualActivity> openManualController() {
		Vex2014Activity main = TestSupport.startMainMenu();
		main.findViewById(R.id.mainButtonManual).performClick();
		return TestSupport.startNextController(main, ManualActivity.class);
	}

	@Test
	public void suggestionsAnswerTheSearchBoxAndOpenTheManual() {
		ActivityController<ManualActivity> manual = openManualController();
		// The suggestion path ends with the typed text. The selection and its argument also pass
		// "Hang".
		Uri uri = Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/Hang");
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] { "Hang" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Hanging", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)).startsWith("A robot held off the floor"));
		String data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
		// A suggestion's extra data names the page and the id in it. Its action is ACTION_SEARCH,
		// so choosing it goes back through SearchableActivity.
		assertEquals("game.html|hanging", data);
		assertEquals(Intent.ACTION_SEARCH, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)));
		// Three suggestions match "Hang"; the first is the Hanging definition.
		assertEquals(3, c.getCount());
		c.close();

		openSearchBox(manual.get().getWindow().getDecorView());
		// With no query and only the suggestion's data, SearchableActivity starts the manual
		// itself.
		Intent open = shadowOf(search(null, data)).getNextStartedActivity();
		assertEquals(ManualActivity.class.getName(), open.getComponent().getClassName());
		manual.newIntent(open);
		TestSupport.idleMain();
		assertTrue(TestSupport.find(manual.get().getWindow().getDecorView(), Spinner.class).isShown());
		// The game chapter (index 1), which holds the hanging definition, is selected.
		assertEquals(1, manual.get().getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void providerRefusesUnknownUrisAndMissingArguments() {
		SearchSuggestionsProvider provider = Robolectric.setupContentProvider(SearchSuggestionsProvider.class);
		// The cases are an unknown path and, for the null entry, the suggestion path with no
		// selection arguments. Both must throw IllegalArgumentException.
		String[] bad = { "content://" + SearchSuggestionsProvider.AUTHORITY + "/other", null };
		for (String uri : bad) {
			try {
				provider.query(Uri.parse(uri != null ? uri : "content://" + SearchSuggestionsProvider.AUTHORITY + "/"
						+ SearchManager.SUGGEST_URI_PATH_QUERY), null, null, uri != null ? new String[] { "x" } : null, null);
				// Reached only if the query did not throw; the message names the case.
				fail(uri);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
