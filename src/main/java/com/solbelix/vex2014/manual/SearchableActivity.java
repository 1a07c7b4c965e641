/*
 * Handles ACTION_SEARCH intents, both at creation and when a running instance receives a new one.
 * A query without extra data opens SearchResultsListActivity with the term. An intent with no
 * query brings ManualActivity to the front with the extra data as its scroll point. Both paths
 * collapse the search view and finish this activity.
 */
package com.solbelix.vex2014.manual;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.solbelix.vex2014.R;

public class SearchableActivity extends SherlockFragmentActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.searchdialog);
        handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this search, not the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String extraData = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY); 
            doSearch(query, extraData);
        } else {
            Log.e("SEARCHABLE", intent.getAction());
        }
    }

    void doSearch(String query, String extraData) {
		// When both a query and extra data are present, neither branch runs and the activity stays
		// open.
		if (query != null && extraData == null) {
			ManualActivity.iconifySearch();
			Intent showResultsIntent = new Intent(this, SearchResultsListActivity.class);
			showResultsIntent.putExtra("searchTerm", query);
			startActivity(showResultsIntent);
	        finish();
		} else if (query == null) {
			ManualActivity.iconifySearch();
			Intent jumpToResultsIntent = new Intent(this, ManualActivity.class);
			jumpToResultsIntent.putExtra("scrollPoint", extraData);
			jumpToResultsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(jumpToResultsIntent);
			finish();
		}
    }
}
