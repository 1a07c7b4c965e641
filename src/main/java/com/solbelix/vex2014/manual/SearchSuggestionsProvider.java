/*
 * Serves live search suggestions for the manual to Android's search framework. A suggest query
 * takes its first selection argument, lowercases it and looks it up in SearchDb through
 * getSearchData. SnippetHelper shortens each hit, and the hits come back as MatrixCursor rows
 * whose intent data is "filename|id" and whose action is ACTION_SEARCH. Hits whose title contains
 * the query are listed before the rest. onCreate stores the context in a static field that each
 * lookup needs to open the database, and insert, update and delete are refused.
 */
package com.solbelix.vex2014.manual;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.solbelix.vex2014.manual.data.SearchDb;

import java.util.ArrayList;
import java.util.List;

/*
 * the Suggestions Content Provider
 */
public class SearchSuggestionsProvider extends ContentProvider{

	/**
	 * Static initializers run in textual order, so this must stay above sURIMatcher, whose builder
	 * registers its paths under this authority.
	 */
	public static String AUTHORITY = SearchSuggestionsProvider.class.getName();

	private static final int SEARCH_RECORDS = 0;
	private static final int GET_RECORD = 1;
	private static final int SEARCH_SUGGEST = 2;

	/**
	 * Set in onCreate and used by getSearchData to open a SearchDb on every query.
	 */
	private static Context mContext;

	private static final UriMatcher sURIMatcher = makeUriMatcher();

	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/search");

	public static final String KEY_INTENT_DATA = "suggest_intent_data";
	public static final String KEY_TITLE = "suggest_text_1";
	public static final String KEY_DESCRIPTION = "suggest_text_2";

	public static final String RECORD_MIME_TYPE = 
			"vnd.android.cursor.item/vnd.com.solbelix.actionbartest.searcht";
	public static final String RECORDS_MIME_TYPE = 
			"vnd.android.cursor.dir/vnd.com.solbelix.actionbartest.search";

	public SearchSuggestionsProvider(){}

	@Override
	public boolean onCreate(){
		mContext = getContext();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder){

		int x = sURIMatcher.match(uri);

		switch(x){
			case SEARCH_SUGGEST:
				// The typed text is expected as the first selection argument; without an array
				// there is nothing to look up.
				if (selectionArgs == null) {
					throw new IllegalArgumentException("selectionArgs must be provided for the Uri: " + uri);
				}
				return getSuggestions(selectionArgs[0]);
	
			default:
				throw new IllegalArgumentException("Unknown <" + x + "> Uri: " + uri);
		}
	}

	private Cursor getSuggestions(String query){
		query = query.toLowerCase();
		String[] columns = new String[]{
				BaseColumns._ID,
				SearchSuggestionsProvider.KEY_TITLE,
				SearchSuggestionsProvider.KEY_DESCRIPTION,
				SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
				SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
		};

		MatrixCursor cursor = new MatrixCursor(columns);
		
		try{
			// At most 55 database rows are read, and rows whose title or snippet ends up empty are
			// dropped, so fewer may come back.
			List<SearchData> list = getSearchData(query, 55); 
			int n = 0;
			for (SearchData obj : list) {
				cursor.addRow(createRow(n++, obj.getTitle(), obj.getDescription(),
						obj.getFilename() + "|" + obj.getId()));
			}
		}
		catch (Exception e) {
			// Rows added before the failure stay in the returned cursor; with none, the framework
			// just gets an empty cursor instead of an exception.
			Log.e("QUERYERROR", "Failed to lookup " + query, e);
		}
		
		return cursor;
	}

	/**
	 * Values must stay in the same order as the columns array in getSuggestions; the row position
	 * supplied by the caller becomes _ID. SUGGEST_NEVER_MAKE_SHORTCUT tells the search framework
	 * not to keep the suggestion as a shortcut.
	 */
	private Object[] createRow(Integer id, String text1, String text2, String intent_data){
		return new Object[]{ id, text1, text2, intent_data,
				Intent.ACTION_SEARCH,
				SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT };
	}

	private static UriMatcher makeUriMatcher(){
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		// Also matches the suggest path with the typed text appended as one more segment.
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*" , SEARCH_SUGGEST);
		return matcher;
	}

	@Override
	public String getType(Uri uri){
		switch(sURIMatcher.match(uri)){
			case SEARCH_SUGGEST:
				return SearchManager.SUGGEST_MIME_TYPE;

			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s, String[] as){
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues){
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String s, String[] as){
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads up to limit hits, cuts each description to a window of about ten words around the
	 * match, and returns definition hits followed by general hits, each group keeping the
	 * database's priority order. The SearchDb connection is closed before returning.
	 */
	private List<SearchData> getSearchData(String query, int limit) {
		List<SearchData> data = new ArrayList<SearchData>();
		List<SearchData> definitionData = new ArrayList<SearchData>();
		List<SearchData> generalData = new ArrayList<SearchData>();

		SearchDb db = new SearchDb(mContext);
		Cursor c = db.getSearchResults(query, limit);
		
		// getSearchResults gives null for no hits or no database, and otherwise leaves the cursor
		// on its first row, which is why a do-while reads it.
		if (c != null) {
			SnippetHelper snippetHelper = new SnippetHelper();
			do {
				String title = c.getString(SearchDb.COL_TITLE);
				String description = c.getString(SearchDb.COL_DESCRIPTION);
				String filename = c.getString(SearchDb.COL_FILENAME);
				String id = c.getString(SearchDb.COL_ID);
				SnippetHelper.SnippetData snippetData = snippetHelper.createDescriptionSnippet(query, title, description, 10);	
				description = snippetData.getSnippet();
				
				// An empty snippet means the query was found neither in the title nor in sequence
				// in the description, so the hit is skipped.
				if (title.length() > 0 && description.length() > 0) {
					if (snippetData.getIsDefinition()) {
						definitionData.add(new SearchData(title, description, filename, id));
					} else {
						generalData.add(new SearchData(title, description, filename, id));
					}
				}
			} while (c.moveToNext());
			c.close();
		}
		
		db.cleanup();
		
		data.addAll(definitionData);
		data.addAll(generalData);
		
		return data;
	}
}
