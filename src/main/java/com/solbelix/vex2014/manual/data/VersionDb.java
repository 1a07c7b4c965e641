/*
 * Keeps a version string for each named file in the versions table of versions.db. The helper
 * copies that database from the common asset folder when it is first created, and establishDb
 * opens it writable. Get and set each reopen it if cleanup closed it. SQL errors in them are
 * logged, so a failed lookup returns null and a failed write does nothing.
 */
package com.solbelix.vex2014.manual.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class VersionDb {
	private static final String CLASSTAG = VersionDb.class.getSimpleName();
	private static final int DB_VERSION = 1;
	private static final String DB_FILENAME = "versions.db";
	/**
	 * There is no trailing slash here; DatabaseCopyHelper inserts one, giving
	 * "common/versions.db".
	 */
	private static final String DB_ASSET_PATH = "common";
	
	// Database helper
	private final DatabaseCopyHelper mDbOpenHelper;
	
	// Manually manage the initialization and connection to the DB
	private SQLiteDatabase mDb = null;
	
	public VersionDb(Context context){
		mDbOpenHelper = new DatabaseCopyHelper(context, DB_ASSET_PATH, DB_FILENAME, DB_VERSION);
		mDbOpenHelper.initializeDataBase();
		establishDb();
	}

	/**
	 * Makes at most two attempts 50 ms apart and does nothing when the database is already open.
	 * mDb may still be null afterwards, which get and set both check.
	 */
	private void establishDb() {
		// Try to set up the DB in case we need to
		int numTries = 0;
		while (mDb == null && numTries < 2) {
			try {
				mDb = mDbOpenHelper.getWritableDatabase();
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
	
	public String getFileVersion(String filename) {
		String version = null;
		
		establishDb();
		if (mDb != null) {
			try {
		        String sqlQuery = "SELECT version FROM versions WHERE name = ?";
		        String[] args = new String[] { filename };
		        
				Cursor c = mDb.rawQuery(sqlQuery, args);
		        // Only the first matching row is read; with no row, version stays null.
		        if (c.moveToFirst()) {
		        	version = c.getString(0);
		        }
		        
		        // Close our cursor
		        c.close();
			} catch (SQLException e) {
				Log.e("Vex2014", CLASSTAG, e);
			}
		}
		
		return version;
	}
	
	public void setFileVersion(String filename, String version) {
		establishDb();
		if (mDb != null) {
			try {
		        // OR REPLACE deletes any row that would break a uniqueness constraint before
		        // inserting, so if name is declared unique, a repeat call overwrites that file's
		        // version.
		        String sqlString = "INSERT OR REPLACE INTO versions (name, version) VALUES (?, ?)";
		        String[] args = new String[] { filename, version };
		        
		        mDb.execSQL(sqlString, args);
			} catch (SQLException e) {
				Log.e("Vex2014", CLASSTAG, e);
			}
		}
		
	}
}
