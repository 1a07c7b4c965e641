package com.solbelix.vex2014;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: "mvn test -Pstart" starts the app's main menu in its host, Robolectric, with the
 * stand-in server running, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public TestSupport.ServerRule mStandIn = new TestSupport.ServerRule();

	@Test
	public void start() throws Exception {
		Vex2014Activity main = TestSupport.startMainMenu();
		TestSupport.runStartedServices();
		System.out.println("Screen of " + main.getClass().getSimpleName() + ", \"" + main.getTitle() + "\":");
		print(main.findViewById(android.R.id.content), "  ");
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
