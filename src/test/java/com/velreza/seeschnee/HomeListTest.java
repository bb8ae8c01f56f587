/*
 * Checks the home screen, the place lists, favourites and the Info tab under Robolectric, through
 * the same Phone helper as the other tests. The static helpers read what a screen shows: the
 * drawable resource behind a view, the first button in a head bar, a text view's text and every
 * row of a list as its adapter builds it. DetailTest and WeatherMapTest import text, tap, rows and
 * headButton, so changing how these read views changes those tests too. Each test starts in snow
 * mode with both feeds stored.
 */
package com.velreza.seeschnee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home and mode, lists, search, regions, favourites and the Info tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {
	Phone phone = new Phone();
	TabView tabs = phone.mode("snow").toTabs();

	/**
	 * Returns the resource id a drawable was made from: an ImageView's image, otherwise the view's
	 * background, so the modes can be told apart by their artwork.
	 */
	static int drawn(View view) {
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
	}

	/** The button that the screen put into its head's left or right buttons. */
	static View headButton(Activity activity, int id) {
		// The head's left and right bars are LinearLayouts holding the screen's button as child 0.
		return ((LinearLayout) activity.findViewById(id)).getChildAt(0);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Builds each row through the adapter with no recycled view and reads it as a TextView, so
	 * letter headers and place rows both appear, in adapter order.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	/**
	 * Clicks as the list would, passing the position as both the position and the row id.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void homeFollowsTheModeAndTheModeButtonSwitchesAndSavesIt() {
		HomeActivity home = phone.tab(tabs, "home");
		assertEquals("Skigebiete A-Z", text(home, R.id.home_text_az));
		assertEquals("Skigebiete in der Nähe", text(home, R.id.home_text_location));
		assertEquals(R.drawable.home_snow, drawn(home.findViewById(R.id.home_header)));
		assertEquals(R.drawable.nav_bg_snow, drawn(home.findViewById(R.id.top)));

		// The left head button switches the mode; the screen redraws at once and the mode is
		// saved, as the fresh Home below shows.
		headButton(home, R.id.buttons_left).performClick();
		assertEquals("Seen A-Z", text(home, R.id.home_text_az));
		assertEquals("Seen nach Regionen", text(home, R.id.home_text_region));
		assertEquals(R.drawable.home_lake, drawn(home.findViewById(R.id.home_header)));
		assertEquals(R.drawable.nav_bg_lake, drawn(home.findViewById(R.id.top)));
		assertEquals(R.drawable.background_lake, drawn(home.findViewById(R.id.layout_bg)));
		assertEquals(R.drawable.btn_mode_lake, drawn(headButton(home, R.id.buttons_left)));
		// A newly opened Home reads the saved mode and so shows lake texts.
		HomeActivity again = phone.tab(tabs, "home");
		assertEquals("Seen in der Nähe", text(again, R.id.home_text_location));
	}

	@Test
	public void homeButtonsOpenTheListsTheMapAndTheWeather() {
		HomeActivity home = phone.tab(tabs, "home");
		home.findViewById(R.id.home_text_az).performClick();
		// Each home button only asks for an activity; started collects the intent, and the content
		// extra tells the list what to hold.
		Intent az = phone.started();
		assertEquals(ListActivity.class.getName(), az.getComponent().getClassName());
		assertEquals("places", az.getStringExtra("content"));
		// The list's head takes the home button's text as its title.
		assertEquals("Skigebiete A-Z", text(phone.open(az), R.id.headline));
		home.findViewById(R.id.home_text_region).performClick();
		assertEquals("region", phone.started().getStringExtra("content"));
		home.findViewById(R.id.home_text_location).performClick();
		Intent map = phone.started();
		assertEquals(PlacesActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("location", false));
		home.showWeather(null);
		assertEquals(WeatherActivity.class.getName(), phone.started().getComponent().getClassName());
	}

	@Test
	public void theAzListHasALetterHeaderPerFirstLetterAndTheSearchKeepsNamesThatStartWithTheText() {
		HomeActivity home = phone.tab(tabs, "home");
		home.findViewById(R.id.home_text_az).performClick();
		ListActivity list = phone.open(phone.started());
		ListView view = list.findViewById(R.id.list);
		// Names sort alphabetically with a header before each new first letter; Ö comes after K
		// and before S, and 6 names plus 5 headers give 11 rows.
		assertEquals(List.of("A", "Annaberg Toni's Lifte", "B", "Bad Gastein Stubnerkogel", "K", "Kitzbühel",
				"Ö", "Ötztal Hochgurgl", "S", "Schladming Planai", "Semmering Hirschenkogel"), rows(view));
		tap(view, 0);
		// A header row is not a place, so tapping it starts no activity.
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		// Row 7 is Ötztal Hochgurgl, whose place id 1 travels in the place extra.
		tap(view, 7);
		Intent detail = phone.started();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("place", 0));

		EditText search = list.findViewById(R.id.search);
		search.setText("s");
		// The filter runs off the main thread, so the count is awaited: "s" keeps 2 names plus
		// their single header, 3 rows.
		Phone.until(() -> view.getAdapter().getCount() == 3);
		assertEquals(List.of("S", "Schladming Planai", "Semmering Hirschenkogel"), rows(view));
		// Matching ignores case, Ö included: "ÖTZ" keeps Ötztal Hochgurgl and its header.
		search.setText("ÖTZ");
		Phone.until(() -> view.getAdapter().getCount() == 2);
		assertEquals(List.of("Ö", "Ötztal Hochgurgl"), rows(view));
		// No match leaves no rows, not even headers; an empty search brings back all 11.
		search.setText("xyz");
		Phone.until(() -> view.getAdapter().getCount() == 0);
		search.setText("");
		Phone.until(() -> view.getAdapter().getCount() == 11);
	}

	@Test
	public void theRegionsListOpensARegionsPlacesAndTheBackKeyReturns() {
		HomeActivity home = phone.tab(tabs, "home");
		home.findViewById(R.id.home_text_region).performClick();
		ListActivity list = phone.open(phone.started());
		ListView view = list.findViewById(R.id.list);
		// Regions appear as plain rows sorted by name, without letter headers.
		assertEquals(List.of("Niederösterreich", "Salzburg", "Steiermark", "Tirol"), rows(view));
		// Tapping Tirol swaps the same list to that region's places, with letter headers, instead
		// of starting a new activity.
		tap(view, 3);
		assertEquals(List.of("K", "Kitzbühel", "Ö", "Ötztal Hochgurgl"), rows(view));
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		// Back inside a region is consumed: onKeyDown returns true, the activity stays and the
		// four regions return.
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(list.isFinishing());
		assertEquals(4, rows(view).size());
	}

	@Test
	public void theFavouriteButtonAddsAndRemovesAndTheFavouritesTabListsTheModesFavourites() {
		// Place 4 is Kitzbühel; while it is not a favourite, the right head button shows the snow
		// add image.
		DetailActivity detail = phone.open(new Intent(phone.app, DetailActivity.class).putExtra("place", 4));
		View button = headButton(detail, R.id.buttons_right);
		assertEquals(R.drawable.btn_add_snow, drawn(button));
		button.performClick();
		assertEquals(R.drawable.btn_remove_snow, drawn(headButton(detail, R.id.buttons_right)));
		// Favourites stored straight through the database, one per mode, show that the tab lists
		// only the current mode's entries.
		phone.db().favorite("lake", 1);
		phone.db().favorite("snow", 2);

		ListActivity favourites = phone.tab(tabs, "fav");
		ListView view = favourites.findViewById(R.id.list);
		assertEquals("Favoriten", text(favourites, R.id.headline));
		// Compared as a set, since only membership is checked, not order.
		assertEquals(Set.of("Schladming Planai", "Kitzbühel"), new HashSet<>(rows(view)));
		// The favourites tab's left button switches to lake mode and refills the list with the
		// lake favourite.
		headButton(favourites, R.id.buttons_left).performClick();
		assertEquals(List.of("Wörthersee"), rows(view));

		// The switch above left the mode at lake, so it is set back to snow before the detail
		// opens.
		phone.mode("snow");
		DetailActivity again = phone.open(new Intent(phone.app, DetailActivity.class).putExtra("place", 4));
		// A second click removes the favourite and restores the add image; the fav tab, opened
		// anew, lists only Schladming Planai.
		headButton(again, R.id.buttons_right).performClick();
		assertEquals(R.drawable.btn_add_snow, drawn(headButton(again, R.id.buttons_right)));
		assertEquals(List.of("Schladming Planai"), rows(phone.<ListActivity>tab(tabs, "fav").findViewById(R.id.list)));
	}

	@Test
	public void theInfoTabShowsItsHeadAndText() {
		InfoActivity info = phone.tab(tabs, "info");
		// Phone.texts walks the visible views in layout order, so the last entry is the last
		// visible text.
		List<String> texts = Phone.texts(info.getWindow().getDecorView());
		assertEquals("Info", text(info, R.id.headline));
		assertTrue(texts.get(texts.size() - 1).startsWith("See & Schnee: Skigebiete und Badeseen"));
	}
}
