/*
 * Handles GCM callbacks. A new registration id is forwarded to
 * GCMServerUtilities.registerWithServer, and an unregistration is sent to the server only if the
 * device was marked as registered there. Errors are only logged. Each incoming message becomes a
 * notification that opens Vex2014Activity with a back stack.
 */
package com.solbelix.vex2014;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String CLASSTAG = GCMIntentService.class.getSimpleName();

	public GCMIntentService() {
		// The base class is given the sender id that this service registers for.
		super(GCMServerUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.v(Constants.LOGTAG, CLASSTAG + " Registered");
		GCMServerUtilities.registerWithServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v(Constants.LOGTAG, CLASSTAG + " Unregistered");
		// registerWithServer sets this flag only after a 200 reply, so a device whose server
		// registration failed skips the deregistration request.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMServerUtilities.deregisterWithServer(context, registrationId);
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.v(Constants.LOGTAG, CLASSTAG + " Error: " + errorId);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		
		// The notification shows the message's own title and text.
		String title = intent.getStringExtra("title");
		// getStringExtra returns null for a missing extra, and that null is passed to the builder
		// unchanged.
		String text = intent.getStringExtra("text");


		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_vex_notification)
		.setContentTitle(title)
		.setContentText(text)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		.setAutoCancel(true);

		Intent resultIntent = new Intent(this, Vex2014Activity.class);

		// Build a parent stack for back navigation.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(Vex2014Activity.class);
		stackBuilder.addNextIntent(resultIntent);

		// FLAG_UPDATE_CURRENT reuses the single pending intent for request code 0 and updates its
		// extras, rather than creating a new one for each message.
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		builder.setContentIntent(resultPendingIntent);
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed id, so a new message replaces the previous notification.
		notificationManager.notify(1, builder.build());

	}

}
