/*
 * Reads and writes app settings and bookkeeping flags in the default SharedPreferences, with every
 * key taken from a string resource. When a key is absent, each getter supplies a default. The
 * manifest timestamp defaults to null and the boolean flags to false, except background checks,
 * which default to true. The font size falls back to the medium font resource, the manual state to
 * CURRENT and the two timestamps to 0. Each setter commits its single change before returning.
 */
package com.solbelix.vex2014.manual.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.solbelix.vex2014.R;
import com.solbelix.vex2014.manual.update.UpdateService.ManualState_t;

public class DefaultPrefs {
	private SharedPreferences mPrefs;
	/**
	 * Kept so key strings can be resolved from resources on each call.
	 */
	private Context mContext;
	
	public DefaultPrefs(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String getManifestLastModified() {
		return mPrefs.getString(mContext.getResources().getString(
				R.string.default_prefs_key_manifest_last_modified), null);
	}
	
	public void setManifestLastModified(String lastModified) {
		Editor e = mPrefs.edit();
		e.putString(mContext.getResources().getString(
				R.string.default_prefs_key_manifest_last_modified), lastModified);
		// commit writes synchronously on the calling thread, unlike apply.
		e.commit();
	}
	
	public boolean getAssetsCopiedToLocal() {
		return mPrefs.getBoolean(mContext.getResources().getString(
				R.string.default_prefs_key_assets_copied_local), false);
	}
	
	public void setAssetsCopiedToLocal(boolean copied) {
		Editor e = mPrefs.edit();
		e.putBoolean(mContext.getResources().getString(
				R.string.default_prefs_key_assets_copied_local), copied);
		e.commit();
	}
	
	public String getFontSize() {
		return mPrefs.getString(mContext.getResources().getString(
				R.string.default_prefs_key_font_size), mContext.getResources().getString(R.string.pref_font_medium));
	}

	public void setFontSize(String fontSize) {
		Editor e = mPrefs.edit();
		e.putString(mContext.getResources().getString(
				R.string.default_prefs_key_font_size), fontSize);
		e.commit();
	}
	
	public boolean getBackgroundChecksEnabled() {
		return mPrefs.getBoolean(mContext.getResources().getString(
				R.string.default_prefs_key_manual_background_checks), true);
	}
	
	public ManualState_t getManualState() {
		String s = mPrefs.getString(mContext.getResources().getString(
				R.string.default_prefs_key_manual_state), ManualState_t.CURRENT.name());
		// The state is stored by enum name, so valueOf throws IllegalArgumentException if the
		// stored text is not the name of a ManualState_t constant.
		return ManualState_t.valueOf(s);
	}
	
	public void setManualState(ManualState_t state) {
		Editor e = mPrefs.edit();
		e.putString(mContext.getResources().getString(
				R.string.default_prefs_key_manual_state), state.name());
		e.commit();
	}
	
	/**
	 * Zero means no check has been recorded yet.
	 */
	public long getManualUpdateLastCheck() {
		return mPrefs.getLong(mContext.getResources().getString(
				R.string.default_prefs_key_manual_update_last_check), 0);
	}
	
	public void setManualUpdateLastCheck(long time) {
		Editor e = mPrefs.edit();
		e.putLong(mContext.getResources().getString(
				R.string.default_prefs_key_manual_update_last_check), time);
		e.commit();
	}
	
	/**
	 * Zero means no download has been recorded yet.
	 */
	public long getManualUpdateLastDownload() {
		return mPrefs.getLong(mContext.getResources().getString(
				R.string.default_prefs_key_manual_update_last_download), 0);
	}
	
	public void setManualUpdateLastDownload(long time) {
		Editor e = mPrefs.edit();
		e.putLong(mContext.getResources().getString(
				R.string.default_prefs_key_manual_update_last_download), time);
		e.commit();
	}
	
	public boolean getNoticeShownToUser() {
		return mPrefs.getBoolean(
				mContext.getResources().getString(R.string.default_prefs_key_notice_shown_to_user), 
				false);
	}
	
	public void setNoticeShownToUser(boolean shown) {
		Editor e = mPrefs.edit();
		e.putBoolean(
				mContext.getResources().getString(
						R.string.default_prefs_key_notice_shown_to_user), 
				shown);
		e.commit();
	}
	
	/**
	 * The key is the resource string followed by dbName, so each database file gets its own flag.
	 * DatabaseCopyHelper reads it in onCreate to decide whether to copy the asset, and sets it
	 * after a successful copy.
	 */
	public boolean getDbInitialized(String dbName) {
		return mPrefs.getBoolean(
				mContext.getResources().getString(R.string.default_prefs_key_db_initialized) + dbName, 
				false);
	}
	
	public void setDbInitialized(String dbName, boolean initialized) {
		Editor e = mPrefs.edit();
		e.putBoolean(
				mContext.getResources().getString(
						R.string.default_prefs_key_db_initialized) + dbName, 
				initialized);
		e.commit();
	}
}
