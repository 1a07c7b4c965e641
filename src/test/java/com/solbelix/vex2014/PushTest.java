/*
 * Robolectric tests of push handling, run against the server that ServerRule starts. They cover
 * registration at main menu start, failed server calls, unregistering, a pushed message becoming a
 * notification, and an error from the push service. Push intents go to GCMIntentService as
 * explicit intents, and TestSupport.runStartedServices runs each started service until it stops
 * itself. GCMRegistrar's registered-on-server flag is checked against the ids the server holds.
 */
package com.solbelix.vex2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public TestSupport.ServerRule mStandIn = new TestSupport.ServerRule();
	private Context mApp = RuntimeEnvironment.getApplication();

	/** What the push service sends the app, handed to GCMIntentService as the manifest declares it. */
	private void deliver(String action, String key, String value) throws Exception {
		Intent intent = new Intent(action).setClassName(mApp, GCMIntentService.class.getName());
		mApp.startService(intent.putExtra(key, value));
		// Waits until the service stops itself, so its server calls are done when deliver returns.
		TestSupport.runStartedServices();
	}

	private String registerAtStart() throws Exception {
		TestSupport.startMainMenu();
		TestSupport.runStartedServices();
		Set<String> ids = mStandIn.server.registeredIds();
		// null when no id reached the server.
		return ids.isEmpty() ? null : ids.iterator().next();
	}

	@Test
	public void mainMenuStartRegistersWithTheServer() throws Exception {
		String id = registerAtStart();
		assertEquals(1, mStandIn.server.registeredIds().size());
		assertFalse(id.isEmpty());
		assertTrue(GCMRegistrar.isRegisteredOnServer(mApp));
	}

	@Test
	public void serverErrorIsRetriedOnceThenOnlyLogged() throws Exception {
		// One failed server call is recovered from: registration still ends with an id on the
		// server.
		mStandIn.server.failNext(1);
		assertTrue(registerAtStart() != null);

		// Two failed calls in a row are not: the new id never reaches the server and the flag
		// stays false.
		mStandIn.server.failNext(2);
		GCMRegistrar.setRegisteredOnServer(mApp, false);
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "second-id");
		assertFalse(mStandIn.server.registeredIds().contains("second-id"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(mApp));
	}

	@Test
	public void unregisteringRemovesTheIdOnlyWhenRegisteredOnServer() throws Exception {
		String id = registerAtStart();
		// While the flag says registered, unregistering removes the id from the server and clears
		// the flag.
		deliver("com.google.android.c2dm.intent.REGISTRATION", "unregistered", mApp.getPackageName());
		assertTrue(mStandIn.server.registeredIds().isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(mApp));

		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", id);
		// With the flag cleared, unregistering leaves the id on the server.
		GCMRegistrar.setRegisteredOnServer(mApp, false);
		deliver("com.google.android.c2dm.intent.REGISTRATION", "unregistered", mApp.getPackageName());
		assertEquals(Set.of(id), mStandIn.server.registeredIds());
	}

	@Test
	public void messageBecomesANotificationThatOpensTheMainMenu() throws Exception {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(mApp, GCMIntentService.class.getName());
		mApp.startService(message.putExtra("title", "Field change").putExtra("text", "The bar is higher"));
		TestSupport.runStartedServices();
		// The notification uses id 1, which the next message reuses.
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals("Field change", shadowOf(notification).getContentTitle().toString());
		assertEquals("The bar is higher", shadowOf(notification).getContentText().toString());
		assertEquals(R.drawable.ic_vex_notification, notification.getSmallIcon().getResId());
		// The last intent the pending intent holds is the screen it opens.
		Intent[] opens = shadowOf(notification.contentIntent).getSavedIntents();
		assertEquals(Vex2014Activity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

		mApp.startService(new Intent(message).putExtra("title", "Second").putExtra("text", "Replaces the first"));
		TestSupport.runStartedServices();
		// Same id, so the second message replaces the first notification instead of adding one.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Second", shadowOf(shadowOf(nm).getNotification(1)).getContentTitle().toString());
	}

	@Test
	public void pushServiceErrorIsOnlyLogged() throws Exception {
		deliver("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		// The error is only written to the log under Constants.LOGTAG, and nothing is registered.
		assertTrue(ShadowLog.getLogsForTag(Constants.LOGTAG).stream().anyMatch(l -> l.msg.endsWith("Error: SERVICE_NOT_AVAILABLE")));
		assertTrue(mStandIn.server.registeredIds().isEmpty());
	}
}
