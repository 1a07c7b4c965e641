/*
 * Holds the app's log tag, its success and failure return codes, and its debug switches.
 */
package com.solbelix.vex2014;

public class Constants {
	public static final String LOGTAG = "Vex2014";

	public static final int RV_SUCC = 0;
	public static final int RV_FAIL = -1;
	
	public static final boolean DEBUG_USE_PROXY = false;
	
	public static final boolean DEBUG_IGNORE_LAST_MODIFIED = false;
	
}
