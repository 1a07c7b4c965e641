package com.solbelix.vex2014.manual.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Open helper whose database file is overwritten with a copy of a bundled asset the first time it
 * is created.
 */
public class DatabaseCopyHelper extends SQLiteOpenHelper {
	 
	//The Android's default system path of your application database.
	private String mDbPath;
	private String mDbName;
	private String mDbAssetPath;
	private boolean createDatabase = false;
	 
	private final Context mContext;
	 
	public DatabaseCopyHelper(Context context, String dbName, int version) {
	    super(context, dbName, null, version);
	    this.mContext = context;
	    // An empty asset path reads the database from the root of assets.
	    construct("", dbName, version);
	}
	
	public DatabaseCopyHelper(Context context, String dbAssetPath, String dbName, int version) {
	    super(context, dbName, null, version);
	    this.mContext = context;
	    construct(dbAssetPath, dbName, version);
	}
	
	private void construct(String dbAssetPath, String dbName, int version) {
	    this.mDbName = dbName;
	    this.mDbPath = mContext.getDatabasePath(dbName).getAbsolutePath();
	  	this.mDbAssetPath = dbAssetPath;
	}
	 
	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	public void initializeDataBase() {
	 	// Opening the database runs onCreate for a new file. onCreate only sets the flag, so the
	 	// copy happens after the helper has made the file.
	 	getWritableDatabase();	 
	    if (this.createDatabase){
	    	try {
	    		copyDataBase();
	    		
	    		// Set local pref that we've initialized the DB
	    		DefaultPrefs prefs = new DefaultPrefs(mContext);
	    		// Recorded per database name, so later creations of the same name skip the copy.
	    		prefs.setDbInitialized(mDbName, true);
	    	} catch (IOException e) {
	    		// An Error, not an Exception, so catch (Exception) blocks do not stop it.
	    		throw new Error("Error copying database");
	    	}
	    }
	}
	 
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring bytestream.
	 * */
	private void copyDataBase() throws IOException{
	 	//Close the database
		close();
	 
	 	// Open your local db as the input stream
	 	String assetPath = mDbAssetPath;
	 	// A slash is added only when it is missing, so "common" and "common/" both give
	 	// "common/manual.db".
	 	if (mDbAssetPath.length() > 0 && mDbAssetPath.charAt(mDbAssetPath.length() - 1) != '/') {
	 		assetPath += '/';
	 	}
	 	assetPath += mDbName;
	 	InputStream myInput = mContext.getAssets().open(assetPath);
	 
	 	// Open the empty db as the output stream
	 	OutputStream myOutput = new FileOutputStream(mDbPath);
	 
	 	// Transfer bytes from the inputfile to the outputfile
	 	FileHelper.copyFile(myInput, myOutput);
	 
	 	// Reopen and close the copied database
	 	getWritableDatabase().close();
	}
	 
	@Override
	public void onCreate(SQLiteDatabase db) {
	  	//check if we've already initialized the DB locally
	  	DefaultPrefs prefs = new DefaultPrefs(mContext);
	  	// Only a name not yet recorded as initialized triggers the copy.
	  	if (!prefs.getDbInitialized(mDbName)) {
	  		this.createDatabase = true;
	  	}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do nothing for now...
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
}
