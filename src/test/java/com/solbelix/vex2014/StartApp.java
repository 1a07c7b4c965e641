package com.solbelix.vex2014;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import localserver.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: "mvn test -Pstart" starts the app's main menu in its host, Robolectric, with the
 * stand-in server running, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		File manual = Files.createTempDirectory("manual").toFile();
		StandInServer server = new StandInServer(80, manual);
		server.start();
		try {
			Vex2014Activity main = TestSupport.startMainMenu();
			TestSupport.runStartedServices();
			System.out.println("Screen of " + main.getClass().getSimpleName() + ", \"" + main.getTitle() + "\":");
			print(main.findViewById(android.R.id.content), "  ");
		} finally {
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
