package com.solbelix.vex2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import localserver.StandInServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Steps the tests share: starting screens as the app does, and running what they start. */
public final class TestSupport {
	private TestSupport() {
	}

	/** The main menu as the launcher starts it; the app's AsyncTasks run at once. */
	public static Vex2014Activity startMainMenu() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Vex2014Activity activity = Robolectric.setupActivity(Vex2014Activity.class);
		idleMain();
		return activity;
	}

	/** Starts the activity that the given one asked for, with its intent. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		return startNextController(from, type).get();
	}

	public static <T extends Activity> ActivityController<T> startNextController(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent());
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idleMain();
		return controller;
	}

	/** Runs each service the app has started, as the system would, until it stops itself. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			waitFor(() -> shadowOf(service).isStoppedBySelf());
			idleMain();
		}
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	/** The first view of the given type within view, itself included. */
	public static <T> T find(View view, Class<T> type) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}

	public static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the stand-in server on 127.0.0.1:80 around each test, and what the app started after it. */
	public static class ServerRule extends ExternalResource {
		public final TemporaryFolder folder = new TemporaryFolder();
		public StandInServer server;

		@Override
		protected void before() throws Throwable {
			folder.create();
			server = new StandInServer(80, folder.getRoot());
			server.start();
		}

		@Override
		protected void after() {
			try {
				runStartedServices();
			} catch (Exception e) {
				throw new AssertionError(e);
			} finally {
				stop();
				folder.delete();
			}
		}

		/** Takes the server down. */
		public void stop() {
			if (server != null) {
				server.stop();
				server = null;
			}
		}
	}
}
