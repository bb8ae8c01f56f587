/*
 * Checks start-up under Robolectric. The splash picks a mode, copies the database, fetches the
 * feeds and the banner, then starts the banner screen. The banner shows its image for a set time
 * before starting the four tabs. Other tests cover feed updates against a stored time, the restart
 * after a long stay in the background, and the one-hour answer cache in Utils. Each test gets a
 * fresh Phone with empty storage and cache; most set the mode first because a first start picks it
 * from the current month.
 */
package com.velreza.seeschnee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start, data update, banner, tabs and the return from the background. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Phone phone = new Phone();

	@Test
	public void firstStartCopiesTheDatabaseTakesTheModeOfTheSeasonAndStoresTheBanner() {
		phone.launch();
		// started waits until the splash asks for the next activity, by which point the mode,
		// database and banner image are checked as in place.
		Intent banner = phone.started();
		int month = LocalDate.now().getMonthValue();
		// With no saved mode, the first start picks lake for months 5 to 9 and snow for the rest,
		// so the expected value depends on today's month.
		assertEquals(month >= 5 && month <= 9 ? "lake" : "snow", ((Settings) phone.app).mode);
		assertTrue(new File(DbAdapter.DATABASE_PATH_EXT + "data.db").length() > 0);
		// The banner image is stored on external storage under its banner name plus .png, the same
		// name passed in the extra below.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SeeSchnee/573_1.png").exists());
		assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("573_1", banner.getStringExtra("bannerName"));
		// The banner's display time is passed in milliseconds: 3000 here.
		assertEquals(3000, banner.getIntExtra("bannerDuration", 0));
		assertEquals("http://ads.example/click/573", banner.getStringExtra("bannerLink"));
		// The default given is true, so this passes only if the extra is present and false: a
		// first start allows updates.
		assertFalse(banner.getBooleanExtra("disableUpdate", true));
	}

	@Test
	public void aModeAlreadyChosenStays() {
		int month = LocalDate.now().getMonthValue();
		String other = month >= 5 && month <= 9 ? "snow" : "lake";
		// The mode the season would not pick is saved before launch, so only a kept saved mode can
		// explain finding it afterwards.
		phone.mode(other).launch();
		phone.started();
		((Settings) phone.app).load();
		// load rereads the saved settings first, so the check covers what was stored, not just the
		// field in memory.
		assertEquals(other, ((Settings) phone.app).mode);
	}

	@Test
	public void withTheAdServerDownTheTabsOpenWithoutBanner() {
		Phone.down("ads.example");
		phone.launch();
		BannerActivity banner = (BannerActivity) phone.next();
		// With the ad host down, the banner screen still opens, with no image, and then starts the
		// tabs.
		assertNull(((ImageView) banner.findViewById(R.id.banner)).getDrawable());
		assertEquals(TabView.class.getName(), phone.started().getComponent().getClassName());
		assertEquals("snow", ((Settings) phone.app).mode);
	}

	@Test
	public void theFeedsStoreEveryEntryThenOnlyWhatChangedSinceTheStoredTime() {
		phone.mode("snow").toTabs();
		DbAdapter db = phone.db();
		assertEquals(1765700000, db.getLastUpdate("snow"));
		assertEquals(1765750000, db.getLastUpdate("lake"));
		assertEquals(6, db.getPlaces("snow").size());
		assertEquals(6, db.getPlaces("lake").size());
		// Apostrophes in names and texts survive storage intact.
		Place toni = db.getPlace("snow", 6);
		assertEquals("Annaberg Toni's Lifte", toni.getName());
		assertEquals("Familienskigebiet mit Toni's Hütte.", toni.getData().get("Beschreibung"));
		assertEquals("Zugspitze", db.getPlace("snow", 7).getName());
		// Lake attributes are stored as grouped text: a heading line, then dash-prefixed items.
		assertTrue(db.getPlace("lake", 3).getData().get("Attribute").contains("\nSport\n- Surfen\n- Kiten\n- Rudi's Bootsverleih\n"));

		// the next start asks with the stored time: only entries changed after it come again
		db.setLastUpdate("snow", 1765350000);
		// With the snow time lowered just above and both tables emptied, whatever rows return on
		// the next launch are exactly the entries changed after that time.
		db.getWritableDatabase().execSQL("DELETE FROM resorts");
		db.getWritableDatabase().execSQL("DELETE FROM badeseen");
		phone.launch();
		// The update runs in the background; the snow time reaching the feed's value again marks
		// that it finished.
		Phone.until(() -> db.getLastUpdate("snow") == 1765700000);
		// Only ids 6, 5 and 4 return, in getPlaces order, and lake stays empty because its stored
		// time was not lowered.
		assertEquals("[6, 5, 4]", ids(db));
		assertEquals(1765700000, db.getLastUpdate("snow"));
		assertEquals(0, db.getPlaces("lake").size());
	}

	/**
	 * Joins snow place ids in getPlaces order, so ids 6, 5 and 4 give "[6, 5, 4]".
	 */
	private static String ids(DbAdapter db) {
		StringBuilder ids = new StringBuilder();
		for (Place p : db.getPlaces("snow")) {
			ids.append(ids.length() == 0 ? "" : ", ").append(p.getId());
		}
		return "[" + ids + "]";
	}

	@Test
	public void theBannerShowsItsImageForItsDurationThenTheTabs() {
		phone.mode("snow").launch();
		BannerActivity banner = (BannerActivity) phone.next();
		assertNotNull(((ImageView) banner.findViewById(R.id.banner)).getDrawable());
		// Right after opening, no further activity has been asked for yet.
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		// started advances the looper clock until the banner's duration passes and it starts the
		// tabs.
		assertEquals(TabView.class.getName(), phone.started().getComponent().getClassName());
	}

	@Test
	public void aTapOnTheBannerOpensItsLinkAndTheSkipButtonOpensTheTabsOnce() {
		phone.mode("snow").launch();
		BannerActivity banner = (BannerActivity) phone.next();
		banner.findViewById(R.id.banner).performClick();
		Intent browser = phone.started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ads.example/click/573", browser.getDataString());
		// Following the link sets ignoreBackground on the settings.
		assertTrue(((Settings) phone.app).ignoreBackground);

		banner.showTabView(null);
		// Two skip calls still start the tabs once: one intent comes, and five more seconds,
		// beyond the 3000 ms duration, bring no second one from the timer.
		banner.showTabView(null);
		assertEquals(TabView.class.getName(), phone.started().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(phone.app).getNextStartedActivity());
	}

	@Test
	public void theTabsHoldHomeOrteFavoritenAndInfoAndEachOpens() {
		TabView tabs = phone.mode("snow").toTabs();
		TabHost host = tabs.getTabHost();
		String[][] expected = {{"home", "Home", "HomeActivity"}, {"places", "Orte", "PlacesActivity"},
				{"fav", "Favoriten", "ListActivity"}, {"info", "Info", "InfoActivity"}};
		for (String[] tab : expected) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tab[0]);
			assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
			assertNotNull(shadowOf(spec).getIndicatorIcon());
			assertEquals("com.velreza.seeschnee." + tab[2], shadowOf(spec).getContentAsIntent().getComponent().getClassName());
			// Each tab's intent is actually opened, confirming the activity class it builds.
			assertEquals("com.velreza.seeschnee." + tab[2], phone.tab(tabs, tab[0]).getClass().getName());
		}
		// The favourites tab reuses ListActivity, told by the content extra to show favourites.
		assertEquals("favorites", shadowOf(shadowOf(host).getSpecByTag("fav")).getContentAsIntent().getStringExtra("content"));
	}

	@Test
	public void aReturnFromTheBackgroundRestartsTheSplashWithoutUpdatesAndTheBannerCloses() throws Exception {
		TabView tabs = phone.mode("snow").toTabs();
		HomeActivity home = phone.tab(tabs, "home");
		// The controller of the top activity, the Home tab just opened.
		ActivityController<?> controller = phone.stack.get(phone.stack.size() - 1);
		controller.pause();
		controller.resume();
		// An immediate pause and resume starts nothing.
		assertNull(shadowOf(phone.app).getNextStartedActivity());

		DbAdapter db = phone.db();
		// Resetting the snow update time to 0 lets the end of the test tell whether any update
		// ran.
		db.setLastUpdate("snow", 0);
		controller.pause();
		// A real pause of 2300 ms, unlike the instant one above, makes the resume restart the
		// splash.
		Thread.sleep(2300);
		controller.resume();
		Intent splash = phone.started();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// The restart carries disableUpdate, which the splash passes on to the banner.
		assertTrue(splash.getBooleanExtra("disableUpdate", false));
		phone.open(splash);
		BannerActivity banner = (BannerActivity) phone.next();
		assertTrue(banner.getIntent().getBooleanExtra("disableUpdate", false));
		// In this mode the banner finishes itself instead of starting the tabs, leaving Home
		// underneath still running.
		Phone.until(banner::isFinishing);
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		// The stored time stays 0, so no feed update ran during the restart.
		assertEquals(0, db.getLastUpdate("snow"));
		assertFalse(home.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cachedAnswersServeForAnHour() throws Exception {
		String url = "http://api.wunderground.com/api/K/geolookup/q/47.07,15.44.json";
		String answer = Utils.getUrlData(url);
		Phone.down("api.wunderground.com");
		// With the host down, the cached answer returns as the very same String object.
		assertSame(answer, Utils.getUrlData(url));
		// checkCache looks up only the exact URL, so another path on the same host has no entry.
		assertNull(Utils.checkCache("http://api.wunderground.com/other"));
		// Reflection reaches the private cache map so the entry's time can be moved back by
		// CACHE_LIFETIME seconds, making it as old as the lifetime, which checkCache treats as
		// expired.
		Field field = Utils.class.getDeclaredField("cacheMap");
		field.setAccessible(true);
		((Map<String, Cache>) field.get(null)).get(url).date.add(Calendar.SECOND, -Constants.CACHE_LIFETIME);
		assertNull(Utils.checkCache(url));
		// With the entry expired and the host down, getUrlData returns null rather than the old
		// answer.
		assertNull(Utils.getUrlData(url));
	}
}
