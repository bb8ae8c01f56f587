package com.velreza.seeschnee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app under Robolectric as a phone would: it runs the main looper while the app's own
 * threads work, and starts each activity that the app asks for, pausing the one before it (which
 * goes when it is noHistory). The stand-ins in stubs/ answer the app's requests.
 */
class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** A new device: empty external storage, no cached answers, every stand-in up. */
	Phone() {
		// The database goes under Robolectric's external storage for this test.
		DbAdapter.DATABASE_PATH_EXT = Environment.getExternalStorageDirectory() + "/SeeSchnee/";
		Utils.context = app;
		// Utils keeps static state that outlives a test: the context is set again and cached
		// answers are cleared so earlier answers don't leak in.
		Utils.clearCache();
		Utils.getUrlData("http://localhost/stand-ins/up");
	}

	/** Takes the stand-in server of one host down until the next Phone. */
	static void down(String host) {
		Utils.getUrlData("http://localhost/stand-ins/down?host=" + host);
	}

	/** A mode chosen before the start. */
	Phone mode(String mode) {
		((Settings) app).mode = mode;
		((Settings) app).save();
		return this;
	}

	/** The database as the app opens it. */
	DbAdapter db() {
		DbAdapter db = new DbAdapter(app);
		db.initDatabase();
		return db;
	}

	/** From the launcher through the banner to the tabs, with the feeds' data stored. */
	TabView toTabs() {
		// Splash, then the banner, then the tabs; the feeds are stored asynchronously, so this
		// waits until both have a stored time.
		launch();
		next();
		TabView tabs = (TabView) next();
		DbAdapter db = db();
		until(() -> db.getLastUpdate("snow") > 0 && db.getLastUpdate("lake") > 0);
		return tabs;
	}

	/** Opens a tab's activity from its intent. */
	<T extends Activity> T tab(TabView tabs, String tag) {
		return open(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** Runs the main looper, its clock going ahead, until the condition holds. */
	static void until(BooleanSupplier condition) {
		// A 20 s real-time limit. Each round moves the looper clock on by 50 ms and sleeps 10 ms,
		// so the app's own threads can make progress; for example, a 3000 ms delay takes about 60
		// rounds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there in 20 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that the app asks for, once it does. */
	Intent started() {
		// A one-element array, because the lambda cannot assign a local variable; the intent is
		// consumed from the queue.
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The launcher's start. */
	SplashActivity launch() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class));
	}

	/** Starts the activity that the app asks for next. */
	Activity next() {
		return open(started());
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Intent intent) {
		ActivityController<? extends Activity> before = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (before != null) {
			// Same order as on a device: the old activity pauses before the new one is set up, and
			// stops after it.
			before.pause();
		}
		ActivityController<? extends Activity> controller;
		try {
			controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		if (before != null) {
			before.stop();
			if (noHistory(before.get())) {
				// noHistory activities are destroyed and dropped, so the stack holds only
				// activities still alive.
				before.destroy();
				stack.remove(before);
			}
		}
		stack.add(controller);
		return (T) controller.get();
	}

	private boolean noHistory(Activity activity) {
		try {
			return (app.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts of the visible text views under a view, and its images, in order. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		// Empty texts are skipped, and images appear as "[image]".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			texts.add("[image]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
