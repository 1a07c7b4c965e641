/*
 * Stand-in for the push service library's registrar (no registry serves it). register plays the
 * push service's part: it makes a new registration id and answers with a REGISTRATION intent to
 * the app's GCMIntentService. The ids and the registered-on-server flag are kept in preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		answer.setClassName(context, context.getPackageName() + ".GCMIntentService");
		answer.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(answer);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPrefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/**
	 * Stores the id (null removes it) and returns the one stored before.
	 */
	static String setRegistrationId(Context context, String registrationId) {
		SharedPreferences prefs = getPrefs(context);
		String oldId = prefs.getString(KEY_REGISTRATION_ID, null);
		prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
		return oldId;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
