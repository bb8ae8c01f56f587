/*
 * Checks the detail screen under Robolectric, reaching each place the way a user does: open picks
 * the mode, opens the A-Z list, taps the row with the place's name and opens the activity that the
 * tap asks for. Each test starts on a fresh device whose feeds are already stored, so the detail
 * reads its fields from the database. The logo, photo and weather arrive later and are awaited
 * with Phone.until. Assertions compare whole texts, so every line break and decimal in the
 * expected strings is part of what is checked.
 */
package com.velreza.seeschnee;

import static com.velreza.seeschnee.HomeListTest.text;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resort and lake details and the place's weather. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
	/**
	 * A new Phone per test instance empties storage and cache and brings every answering host back
	 * up, so a host taken down in one test never reaches the next.
	 */
	Phone phone = new Phone();
	/**
	 * toTabs walks launcher, banner and tabs and returns only once both the snow and lake feeds
	 * have a stored update time, so the lists below are filled.
	 */
	TabView tabs = phone.mode("snow").toTabs();

	/** The detail that a tap on the place's row in the A-Z list opens. */
	DetailActivity open(String mode, String name) {
		// The mode decides which kind of place the A-Z list holds, so a lake name is found only
		// after mode lake.
		phone.mode(mode);
		ListActivity list = phone.open(new Intent(phone.app, ListActivity.class).putExtra("title", "A-Z"));
		ListView view = list.findViewById(R.id.list);
		// The row index comes from the list's own texts, letter headers included; tapping a header
		// starts nothing, so the name must be a place row.
		HomeListTest.tap(view, HomeListTest.rows(view).indexOf(name));
		// started waits on the looper for the intent the tap asked for; open then builds that
		// activity and pauses and stops the list.
		return phone.open(phone.started());
	}

	/**
	 * Checks only the view's own visibility, not its parents', so a visible child of a hidden
	 * container still counts as shown.
	 */
	static boolean shown(DetailActivity detail, int id) {
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aResortShowsItsLiftsSlopesPricesContactAndLogoAndOpensItsLinks() {
		DetailActivity detail = open("snow", "Semmering Hirschenkogel");
		// The head shortens long names: the 23-character name keeps its first 18 characters, up to
		// "Hirschen", then gets "...", while the title keeps the full name.
		assertEquals("Semmering Hirschen...", text(detail, R.id.headline));
		assertEquals("Semmering Hirschenkogel", text(detail, R.id.title));
		// One line per lift kind, each ending in a newline.
		assertEquals("Schlepplifte: 2\nSessellifte: 2\nSkigondeln: 1\n", text(detail, R.id.lift));
		// Lengths print as decimals, so 3 reads 3.0km, and the total 14.0km equals 3 + 9 + 2.
		assertEquals("Leichte Pisten: 3.0km\nMittlere Pisten: 9.0km\nSchwere Pisten: 2.0km\nGesamt Pisten: 14.0km\n", text(detail, R.id.slopes));
		assertEquals("1 Tageskarte Erwachsener: 49.0 Euro\n2 Tageskarte Erwachsener: 90.0 Euro\n1 Tageskarte Kind: 25.0 Euro\n2 Tageskarte Kind: 45.0 Euro\n", text(detail, R.id.price));
		assertEquals("Hochstraße 300, 2680 Semmering\nTel.: +43 2664 8038\nSchnee Tel.: +43 2664 8038 11", text(detail, R.id.contact));
		// The logo arrives off the main thread, so its drawable is awaited before logo and border
		// are checked.
		Phone.until(() -> ((ImageView) detail.findViewById(R.id.logo)).getDrawable() != null);
		assertTrue(shown(detail, R.id.logo) && shown(detail, R.id.logo_border));

		// The click handlers take the clicked view, and null works here; the snow report opens as
		// an ACTION_VIEW intent for the browser.
		detail.showSnow(null);
		Intent browser = phone.started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.bergfex.at/semmering/schneebericht/", browser.getDataString());
		// The map opens in one-place mode: the boolean extra place, the resort's coordinates and
		// its name, which PlacesActivity shows as a single marker.
		detail.showMap(null);
		Intent map = phone.started();
		assertEquals(PlacesActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getBooleanExtra("place", false));
		assertEquals(47.6297, map.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(15.83, map.getDoubleExtra("lng", 0), 1e-9);
		assertEquals("Semmering Hirschenkogel", map.getStringExtra("name"));
	}

	@Test
	public void sectionsWithoutValuesAndAMissingLogoAreHidden() {
		DetailActivity toni = open("snow", "Annaberg Toni's Lifte");
		// Toni's has no prices, so the whole price section is hidden, and a lift kind with no
		// count gets no line: there is no Skigondeln line here.
		assertFalse(shown(toni, R.id.content_price));
		assertTrue(shown(toni, R.id.content_lift));
		assertEquals("Schlepplifte: 3\nSessellifte: 1\n", text(toni, R.id.lift));
		DetailActivity gastein = open("snow", "Bad Gastein Stubnerkogel");
		// Without a logo, both the image and its border frame are hidden.
		assertFalse(shown(gastein, R.id.logo) || shown(gastein, R.id.logo_border));
	}

	@Test
	public void aLakeShowsARecentWaterTemperatureItsAttributesContactAndPhoto() {
		DetailActivity lake = open("lake", "Wörthersee");
		// A measurement two days old counts as recent: the temperature shows with one decimal and
		// the date as dd.MM.yyyy.
		assertEquals("22.5°C", text(lake, R.id.temp));
		assertEquals("Wassertemperatur gemessen am " + LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), text(lake, R.id.temp_info));
		assertEquals("Erwachsene 5 Euro, Kinder 2 Euro", text(lake, R.id.price));
		// Attribute groups follow the description as a heading and dash-prefixed lines, with the
		// blank lines between groups kept exactly.
		assertEquals("Der größte See Kärntens.\n\nAusstattung\n- Liegewiese\n- Sprungturm\n\n\nService\n- Buffet\n- Parkplatz\n\n", text(lake, R.id.description));
		// Contact joins size figures, address, phone, season, hours, notes and web address; lines
		// without values are left out, as Neusiedler See shows below.
		assertEquals("Seehöhe: 439m / Fläche: 19.4km / Tiefe: 85m\nMetnitzstrand 2, 9020 Klagenfurt\nTel.: +43 463 21169\n"
				+ "Saison: 01.06. - 15.09.\nÖffnungszeiten: 08:00 - 19:00\nBei Schlechtwetter geschlossen\n\nwww.woerthersee.com", text(lake, R.id.contact));
		Phone.until(() -> ((ImageView) lake.findViewById(R.id.logo)).getDrawable() != null);

		DetailActivity old = open("lake", "Zeller See");
		// Zeller See's measurement is not recent, so both the temperature section and its date
		// line stay hidden.
		assertFalse(shown(old, R.id.content_temp) || shown(old, R.id.temp_info));
		DetailActivity plain = open("lake", "Neusiedler See");
		// This lake has no price, so the section hides; its contact has no phone, hours or web
		// lines and no trailing newline.
		assertFalse(shown(plain, R.id.content_price));
		assertEquals("Seehöhe: 115m / Fläche: 315km / Tiefe: 1.8m\nStrandplatz 1, 7141 Podersdorf\nSaison: 01.05. - 30.09.", text(plain, R.id.contact));
	}

	@Test
	public void thePlacesWeatherShowsTodayAndTheForecastThatItsButtonShowsAndHides() {
		DetailActivity detail = open("snow", "Ötztal Hochgurgl");
		ViewGroup today = detail.findViewById(R.id.weather_container);
		ViewGroup days = detail.findViewById(R.id.weather_forecast_container);
		// The weather loads in the background: one box for today in the top container and nine
		// forecast boxes, awaited together.
		Phone.until(() -> today.getChildCount() == 1 && days.getChildCount() == 9);
		assertEquals("Das aktuelle Wetter vor Ort", text(detail, R.id.day));
		assertEquals("Temperatur: -2°\nSchnee", text(detail, R.id.forecast));
		assertNotNull(((ImageView) today.findViewById(R.id.icon)).getDrawable());
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		// Forecast day labels end in the date as day.month.year without leading zeros, and the
		// first one is tomorrow.
		assertTrue(((TextView) days.getChildAt(0).findViewById(R.id.day)).getText().toString().endsWith(", " + tomorrow.getDayOfMonth() + "." + tomorrow.getMonthValue() + "." + tomorrow.getYear()));
		// The forecast starts hidden; each click on today's button flips it, shown and then hidden
		// again.
		assertFalse(shown(detail, R.id.weather_forecast_container));
		View button = today.findViewById(R.id.weatherbutton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertTrue(shown(detail, R.id.weather_forecast_container));
		button.performClick();
		assertFalse(shown(detail, R.id.weather_forecast_container));

		// no personal station near Semmering: the first airport with a code; no coordinates: the fallback position
		DetailActivity semmering = open("snow", "Semmering Hirschenkogel");
		// Both fallbacks still produce today's box, each with its own temperature and sky text.
		Phone.until(() -> ((ViewGroup) semmering.findViewById(R.id.weather_container)).getChildCount() == 1);
		assertEquals("Temperatur: 6°\nBewölkt", text(semmering, R.id.forecast));
		DetailActivity ossiach = open("lake", "Ossiacher See");
		Phone.until(() -> ((ViewGroup) ossiach.findViewById(R.id.weather_container)).getChildCount() == 1);
		assertEquals("Temperatur: 3°\nRegen", text(ossiach, R.id.forecast));
	}

	@Test
	public void withoutTheWeatherServiceTheWeatherSectionHides() {
		// the nearest station sends no forecast
		DetailActivity gastein = open("snow", "Bad Gastein Stubnerkogel");
		// When the station sends no forecast, the whole weather section hides rather than staying
		// empty.
		Phone.until(() -> !shown(gastein, R.id.weather_container));

		// The host stays down until the next Phone, so Kitzbühel's weather lookups fail, yet the
		// detail's own fields still show, as the title check proves.
		Phone.down("api.wunderground.com");
		DetailActivity detail = open("snow", "Kitzbühel");
		Phone.until(() -> !shown(detail, R.id.weather_container));
		assertFalse(shown(detail, R.id.weather_forecast_container));
		assertEquals("Kitzbühel", text(detail, R.id.title));
	}
}
