package com.velreza.seeschnee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not part of the plain test run; it asserts nothing): the app from the
 * launcher's start to the Home tab, printing what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Phone phone = new Phone();
		show(phone.launch());
		Activity banner = phone.next();
		show(banner);
		TabView tabs = (TabView) phone.next();
		TabHost host = tabs.getTabHost();
		// Prints each tab's label in this tag order.
		for (String tag : new String[] {"home", "places", "fav", "info"}) {
			System.out.println("tab: " + shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorLabel());
		}
		show(phone.open(shadowOf(shadowOf(host).getSpecByTag("home")).getContentAsIntent()));
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " (mode " + ((Settings) activity.getApplication()).mode + ")");
		for (String text : Phone.texts(activity.getWindow().getDecorView())) {
			// Line breaks become " | " so each text prints on one line.
			System.out.println("   " + text.replace("\n", " | "));
		}
	}
}
