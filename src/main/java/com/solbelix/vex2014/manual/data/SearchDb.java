package com.solbelix.vex2014.manual.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class SearchDb {
	private static final String CLASSTAG = SearchDb.class.getSimpleName();
	private static final int DB_VERSION = 1;
	private static final String DB_FILENAME = "manual.db";
	/**
	 * The trailing slash is optional; DatabaseCopyHelper adds one when it is missing.
	 */
	private static final String DB_ASSET_PATH = "common/";
	
	/**
	 * Indexes follow the SELECT order in getSearchResults; getDefinitionInfo uses the first four.
	 */
	public static final int COL_FILENAME = 0;
	public static final int COL_ID = 1;
	public static final int COL_TITLE = 2;
	public static final int COL_DESCRIPTION = 3;
	public static final int COL_PRIORITY = 4;
	
	/**
	 * Indexes for the getSectionList query: name, then filename.
	 */
	public static final int COL_SECTION_TITLE = 0;
	public static final int COL_SECTION_FILENAME = 1;
	
	// Database helper
	private final DatabaseCopyHelper mDbOpenHelper;
	
	// Manually manage the initialization and connection to the DB
	private SQLiteDatabase mDb = null;
	
	public SearchDb(Context context){
		mDbOpenHelper = new DatabaseCopyHelper(context, DB_ASSET_PATH, DB_FILENAME, DB_VERSION);
		mDbOpenHelper.initializeDataBase();
		establishDb();
	}

	private void establishDb() {
		// Try to set up the DB in case we need to
		int numTries = 0;
		// Up to two attempts, 50 ms apart; mDb can still be null afterwards.
		while (mDb == null && numTries < 2) {
			try {
				mDb = mDbOpenHelper.getReadableDatabase();
			} catch (SQLiteException e) {
				Log.e("Vex2014", CLASSTAG, e);
			}
			
			// Increment our count
			numTries++;
			
			// If we still don't have a DB, let's wait 50 ms 
			if (mDb == null) {
				try {
					Thread.sleep(50); // 50 ms
				} catch (InterruptedException e) {
					// No op
				}
			}	
		}
	}
	
	public void cleanup() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Appends "*" for a prefix match, e.g. "lift" also finds "lifting". Returns at most limit rows
	 * in ascending priority, or null when nothing matches or the database can't be opened. The
	 * caller closes the returned cursor.
	 */
	public Cursor getSearchResults(String searchTerm, int limit) {
		// Reconnects after cleanup(), as VersionDb does.
		establishDb();
		if (mDb == null) {
			return null;
		}
		// Replace any quotes with empty strings (to avoid causing SQL issues)
		if (searchTerm.contains("\"")) {
			// Double quotes are removed before the term reaches the full-text MATCH expression.
			searchTerm = searchTerm.replaceAll("\"", "");
		}
		
		// Search the DB
		Cursor c = mDb.rawQuery("SELECT filename, htmlid, name, value, priority FROM search " +
				"WHERE search MATCH ? ORDER BY priority LIMIT " + limit, 
				new String[] { searchTerm + "*" });
        
        // If there are no rows, return null and close the cursor
        if (c != null && !c.moveToFirst()) {
        	// Closed here because the caller only gets null back.
        	c.close();
        	c = null;
        }
				
		return c;
	}
	
	public Cursor getDefinitionInfo(String htmlId) {
		establishDb();
		if (mDb == null) {
			return null;
		}
        Cursor c = mDb.rawQuery("SELECT filename, htmlid, name, value " +
        		"FROM search WHERE htmlid=?", new String[] { htmlId });
        
        // If there are no rows, return null and close the cursor
        if (c != null && !c.moveToFirst()) {
        	c.close();
        	c = null;
        }
        
		return c;
	}
	
	/**
	 * Only sections at level 1, or null when there are none or the database can't be opened.
	 */
	public Cursor getSectionList() {
		establishDb();
		if (mDb == null) {
			return null;
		}
		// Return the list of toplevel sections
        Cursor c = mDb.rawQuery("SELECT name, filename FROM sections WHERE level=1", null);
        
        // If there are no rows, return null and close the cursor
        if (c != null && !c.moveToFirst()) {
        	c.close();
        	c = null;
        }
        
		return c;
	}
}
