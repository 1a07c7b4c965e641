/*
 * Runs a search for the term passed in the intent, turns each database row into a snippet, and
 * lists definition matches ahead of general ones. mSearchData and mResultsList are filled in the
 * same order, so a tapped row's position picks its SearchData. That entry's file name and id are
 * sent to ManualActivity as a "filename|id" scroll point, and this screen then closes.
 */
package com.solbelix.vex2014.manual;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solbelix.vex2014.R;
import com.solbelix.vex2014.Vex2014Activity;
import com.solbelix.vex2014.manual.data.SearchDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResultsListActivity extends SherlockFragmentActivity {

	ListView mResultListView;
	TextView mTextView;
	ArrayList<HashMap<String, String>> mResultsList = new ArrayList<HashMap<String, String>>();
	List<SearchData> mDefinitionData = new ArrayList<SearchData>();
	List<SearchData> mGeneralData = new ArrayList<SearchData>();
	List<SearchData> mSearchData = new ArrayList<SearchData>();
	private ResultsListAdapter mResultsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set the theme
		setTheme(Vex2014Activity.ACTIVITY_THEME);

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.searchresultlist);

		// Add the back button to the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		// Null if the extra is absent; the value goes unchanged to the query, the snippet helper
		// and the match count text.
		final String searchTerm = intent.getStringExtra("searchTerm");

		// Search the db for the search term
		SearchDb db = new SearchDb(this);
		Cursor cursor = db.getSearchResults(searchTerm, 55);

		// A null cursor leaves every list empty, so the screen reports zero matches; the do-while
		// reads the row the cursor is on before its first moveToNext.
		if (cursor != null) {
			SnippetHelper snippetHelper = new SnippetHelper();
			do {
				String title = cursor.getString(SearchDb.COL_TITLE);
				String description = cursor.getString(SearchDb.COL_DESCRIPTION);
				String filename = cursor.getString(SearchDb.COL_FILENAME);
				String id = cursor.getString(SearchDb.COL_ID);

				int minSnippetLength = 8;
				
				SnippetHelper.SnippetData snippetData = snippetHelper.createDescriptionSnippet(searchTerm, title,
						description, minSnippetLength);

				String snippet = snippetData.getSnippet();

				// Definitions are listed ahead of general results
				if ((title.length() > 0) && (snippet.length() > 0)) {
					if (snippetData.getIsDefinition()) {
						mDefinitionData.add(new SearchData(title, snippet, filename, id));
					} else {
						mGeneralData.add(new SearchData(title, snippet, filename, id));
					}
				}

			} while (cursor.moveToNext());

			cursor.close();
			
			// Definitions first, then general results, each group keeping the cursor's row order.
			mSearchData.addAll(mDefinitionData);
			mSearchData.addAll(mGeneralData);
			
			// Each map feeds a row's two text views through the "line1" and "line2" keys given to
			// the adapter; building in mSearchData order keeps list positions aligned with
			// mSearchData.
			for (int cnt = 0; cnt < mSearchData.size(); cnt++) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("line1", mSearchData.get(cnt).getTitle());
				map.put("line2", mSearchData.get(cnt).getDescription());
				mResultsList.add(map);
			}
		}

		// Runs whether or not a cursor came back.
		db.cleanup();

		mResultsAdapter = new ResultsListAdapter(this, mResultsList, R.layout.search_results_two_line_row, new String[] { "line1", "line2" },
				new int[] { R.id.search_results_line_1, R.id.search_results_line_2 });

		mResultListView = (ListView) findViewById(R.id.searchresultlist); // Get a reference to the list view
		mResultListView.setAdapter(mResultsAdapter); // Specify adapter of this List View

		// Open the selected result in the manual
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				Intent jumpToResultsIntent = new Intent(SearchResultsListActivity.this, ManualActivity.class);

				// ManualActivity splits this on '|'; an empty id leaves only the file name after
				// the split, and it then uses an empty scroll id.
				String scrollPoint = mSearchData.get(index).getFilename() + "|" + mSearchData.get(index).getId();

				jumpToResultsIntent.putExtra(ManualActivity.EXTRA_SCROLLPOINT, scrollPoint);
				// ManualActivity only checks that this extra exists, then pushes its current
				// location onto the chapter fragment's stack so back returns there.
				jumpToResultsIntent.putExtra(ManualActivity.EXTRA_SAVESCROLLPOINT, true);
				// Brings an existing ManualActivity forward rather than starting another, so its
				// onNewIntent handles the scroll point.
				jumpToResultsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(jumpToResultsIntent);

				// Closing here keeps the results screen off the back stack.
				finish();
			}
		});

		int numMatches = mResultsList.size();

		// set textview to show the number of matches for the search string
		mTextView = (TextView) findViewById(R.id.searchresultstextview);
		// For example, one match for bolt reads Found 1 match for "bolt", while 0 or 3 use
		// "matches".
		mTextView.setText("Found " + numMatches + " " + (numMatches != 1 ? "matches " : "match ") + "for " + "\"" + searchTerm + "\"");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				// Start the VEX activity
				
				Intent home = new Intent(this, Vex2014Activity.class);
				// CLEAR_TOP removes any activities above an existing Vex2014Activity in the task.
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
	
	private class ResultsListAdapter extends SimpleAdapter {

		private int[] mListColors = { getResources().getColor(R.color.searchresult_dark_line), getResources().getColor(R.color.searchresult_light_line) };

		public ResultsListAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			// Alternate the row background colors
			int colorPos = position % mListColors.length;
			// Even positions get the dark color and odd ones the light; for example position 3 % 2
			// = 1 gives light, and recycled views are recolored on each call.
			view.setBackgroundColor(mListColors[colorPos]);
			
			return view;
		}
	}
}
