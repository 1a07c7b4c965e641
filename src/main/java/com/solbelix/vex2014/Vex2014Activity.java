package com.solbelix.vex2014;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.solbelix.lib.UpdateCheck.UpdateCheck;
import com.solbelix.vex2014.calculator.CalculatorActivity;
import com.solbelix.vex2014.manual.ChapterDataContainer;
import com.solbelix.vex2014.manual.DocumentDataContainer;
import com.solbelix.vex2014.manual.ManualActivity;
import com.solbelix.vex2014.manual.ManualPreferences;
import com.solbelix.vex2014.manual.data.DefaultPrefs;
import com.solbelix.vex2014.manual.data.SearchDb;
import com.solbelix.vex2014.manual.update.UpdateService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main Activity.
 * Responsible for main menu (not settings).
 *
 */
public class Vex2014Activity extends SherlockFragmentActivity implements OnClickListener {
	public static int ACTIVITY_THEME = R.style.Theme_Sherlock_Light;
    public static int DIALOG_THEME = R.style.Theme_Sherlock_Light_Dialog;
	
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is 12 hours. The product is computed in int and
	 * fits without overflow.
	 */
	private static final long MIN_MANUAL_UPDATE_CHECK_INTERVAL = 12*60*60*1000;		// Minimum number of msec between manual update checks
	
	private final String ASSET_PATH_WWW = "common";
	private DocumentDataContainer mManualDocument;
	
	private Button mManualButton;
	private Button mCalculatorButton;
	private TextView mOutOfDateText;
	
	private DefaultPrefs mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is set before super.onCreate and setContentView so the inflated views pick it
	    // up.
	    setTheme(ACTIVITY_THEME);
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
	    setTitle(R.string.app_title);

		mManualButton = (Button) findViewById(R.id.mainButtonManual);
		mCalculatorButton = (Button) findViewById(R.id.mainButtonCalculator);
		mOutOfDateText = (TextView) findViewById(R.id.mainTextViewOutOfDate);
		
	    mManualButton.setOnClickListener(this);
	    mCalculatorButton.setOnClickListener(this);

		// This runs before mPrefs is assigned, so the method makes its own DefaultPrefs. It fills
		// the files directory that getManualDocument points the manual at.
		copyAssetsToLocalStorage();
		new UpdateCheck(this, getBaseContext(), R.drawable.ic_vex_notification).execute();
		// Ask the push service for a registration; GCMIntentService.onRegistered gets the answer
		GCMRegistrar.register(this, GCMServerUtilities.SENDER_ID);
		
		// mPrefs must be set here, before onResume calls updateOutOfDateText, and before the
		// background update check below reads it.
		mPrefs = new DefaultPrefs(getBaseContext());

		// Start service to check for updates
		Date date = new Date();
		// Check if background checks are enabled
		if (mPrefs.getBackgroundChecksEnabled()) {
			// Check if it has been long enough since we last checked for updates to the manual
			if (date.getTime() - mPrefs.getManualUpdateLastCheck() > MIN_MANUAL_UPDATE_CHECK_INTERVAL) {
				// Make sure we can check for updates
				if (UpdateService.requestUpdate(UpdateService.Request_t.CHECK_FOR_UPDATES, false) == 0) {
					// Start service to handle the request
					startService(new Intent(this, UpdateService.class));
				}
			}
		}
	}
	
	/**
	 * Only MsgType 2 (manual state changed) is handled. Other types, and intents without the extra
	 * (-1), are ignored.
	 */
	private final BroadcastReceiver mUpdateStatusReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            int msgType = intent.getIntExtra("MsgType", -1);
            switch(msgType) {
            	case 2:		// Manual state changed
            		updateOutOfDateText();
            		break;
            }
	    }
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The label is refreshed on every resume because broadcasts sent while paused are never
		// received.
		updateOutOfDateText();
		
		// Registration in onResume must stay paired with unregisterReceiver in onPause.
		// Unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(mUpdateStatusReceiver, new IntentFilter("com.solbelix.vex2014.UPDATE_STATUS"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mUpdateStatusReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_menubar, menu);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
	      
	    Intent intent = null;
	      
	    switch(item.getItemId()) {
	    	case R.id.action_main_settings:
	        	intent = new Intent(this, ManualPreferences.class);
	        	startActivity(intent);
	        	break;
	        	
	    	case R.id.action_main_about:
	        	intent = new Intent(this, About.class);
	        	startActivity(intent);
	        	break;
	      
	    	default:
	    		// Unhandled items go to the superclass, whose result is returned.
	    		ret = super.onOptionsItemSelected(item);		// Send it to the super method to see if it handles it
	    		break;
	    }
	      
	    return ret;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mManualButton) {
			// The document is rebuilt from the search database on every click, so it reflects the
			// current section list.
			getManualDocument();
			
			Intent i = new Intent(this, ManualActivity.class);
			i.putExtra("document", mManualDocument);
			i.putExtra("scrollPoint", mManualDocument.getInitialFilename());
			
			startActivity(i);
			
		} else if (v == mCalculatorButton) {
			Intent i = new Intent(this, CalculatorActivity.class);
	    	startActivity(i);
	    
		}
	}
	
	/**
	 * A null section cursor leaves the chapter list empty. db.cleanup runs in both cases.
	 */
	private void getManualDocument() {
		ArrayList<ChapterDataContainer> fileList = new ArrayList<ChapterDataContainer>();
		
		SearchDb db = new SearchDb(this);
		Cursor c = db.getSectionList();
		if (c != null) {
			do {
				String filename = c.getString(SearchDb.COL_SECTION_FILENAME);
				String title = c.getString(SearchDb.COL_SECTION_TITLE);
				
				fileList.add(new ChapterDataContainer(title, filename));
			} while (c.moveToNext());
			
			c.close();
		}
		db.cleanup();
		
		// This is a file URL to the app's internal files directory, where copyAssetsToLocalStorage
		// writes each asset under its bare name.
		String documentPath = "file:///data/data/" + getPackageName() + "/files";
        mManualDocument = new DocumentDataContainer(0, "current", documentPath, fileList);
	}
	
	/**
	 * The assets under "common" are copied only once per install. The preference flag is set only
	 * when the listing and every copy succeeded, so a failure is tried again on the next start.
	 */
	void copyAssetsToLocalStorage() {
		DefaultPrefs prefs = new DefaultPrefs(getBaseContext());
		if (!prefs.getAssetsCopiedToLocal()) {
			AssetManager assetManager = getAssets();
			String[] wwwFiles = null;
			boolean allCopied = true;
			try {
				wwwFiles = assetManager.list(ASSET_PATH_WWW);
			} catch (IOException e) {
				e.printStackTrace();
				allCopied = false;
			}

			if (wwwFiles != null) {
				for (String file : wwwFiles) {
					// Any name ending in "db" is skipped, not only ".db" files.
					if (file.endsWith("db"))
						continue;
					String filename = ASSET_PATH_WWW + "/" + file;
					InputStream in = null;
					FileOutputStream out = null;
					try {
						in = assetManager.open(filename);
						// Files land flat in the files directory, and an existing file of the same
						// name is overwritten.
						out = openFileOutput(file, Context.MODE_WORLD_READABLE);
						
						byte[] buffer = new byte[1024];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							}
							in.close();
							out.flush();
							out.close();
					} catch (Exception e) {
						Log.e("copyFail", e.getMessage());
						allCopied = false;
					} finally {
						// Closes what a failed copy left open; closing a closed stream does nothing.
						try {
							if (in != null)
								in.close();
							if (out != null)
								out.close();
						} catch (IOException e) {
							// No op
						}
					}
				}
			}
			if (allCopied)
				prefs.setAssetsCopiedToLocal(true);
		}
	}
	
	private void updateOutOfDateText() {
		// The empty string clears the label whenever the manual is not out of date.
		String outOfDateText = "";
		if (mPrefs.getManualState() == UpdateService.ManualState_t.OUT_OF_DATE)
			outOfDateText = getResources().getString(R.string.mainManualOutOfDateText);
		
		mOutOfDateText.setText(outOfDateText);
	}
}
