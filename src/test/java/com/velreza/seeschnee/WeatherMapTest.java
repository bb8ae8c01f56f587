/*
 * Checks the weather screen, which shows a ten-day forecast for the device's position, and
 * PlacesActivity's map of places under Robolectric. Location comes from Robolectric's shadow
 * location manager: providers sets which providers are on, and at builds a reading stamped with
 * the current time, which tests deliver after the screen has asked for updates. The map is read
 * from the screen's map fragment, and assertCamera checks where it was moved. Each test begins on
 * the Home tab in snow mode with both feeds stored.
 */
package com.velreza.seeschnee;

import static com.velreza.seeschnee.HomeListTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The weather tab and the map. */
@RunWith(RobolectricTestRunner.class)
public class WeatherMapTest {
	Phone phone = new Phone();
	TabView tabs = phone.mode("snow").toTabs();
	/**
	 * Fields run in order, so the tabs exist before Home is opened from them.
	 */
	HomeActivity home = phone.tab(tabs, "home");
	/**
	 * Shadow of the app's location service, so tests can switch providers, deliver positions and
	 * inspect registered listeners.
	 */
	ShadowLocationManager locations = shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE));

	/** The providers that are on, as the device's settings give them. */
	void providers(boolean network, boolean gps) {
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
	}

	static Location at(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The reading carries the current time, so the app receives it as a fresh position.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	WeatherActivity weather() {
		home.showWeather(null);
		// Each call asks Home for the weather screen and opens it on top of the stack.
		return phone.open(phone.started());
	}

	static GoogleMap map(PlacesActivity places) {
		return ((SupportMapFragment) places.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
		CameraUpdate camera = map.getCamera();
		assertEquals(lat, camera.target.latitude, 1e-6);
		assertEquals(lng, camera.target.longitude, 1e-6);
		// Zoom must match exactly, with no tolerance.
		assertEquals(zoom, camera.zoom, 0);
	}

	@Test
	public void theWeatherTabUsesTheNetworkPositionAndShowsTenDays() {
		// Network only: the reading goes in after the screen has registered for updates.
		providers(true, false);
		WeatherActivity weather = weather();
		locations.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 46.9, 11.04));
		ViewGroup boxes = weather.findViewById(R.id.weather_container);
		// Ten boxes, one per day, appear once the forecast for that position arrives.
		Phone.until(() -> boxes.getChildCount() == 10);
		assertEquals("Das Wetter an Ihrem aktuellen Standort", text(weather, R.id.title));
		assertTrue(Phone.texts(boxes.getChildAt(0)).contains("Tagestiefstwerte: -11°\nTageshöchstwerte: -2°\nSchnee"));
		assertEquals("[image]", Phone.texts(boxes.getChildAt(9)).get(0));
		// After the first reading the screen unregisters, so no listener is left.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		// the nearest station sends no forecast
		WeatherActivity none = weather();
		// This position's nearest station sends no forecast, so the title reports failure.
		locations.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 47.113, 13.134));
		Phone.until(() -> text(none, R.id.title).equals("Aktuelles Wetter konnte nicht ermittelt werden"));
	}

	@Test
	public void withoutProviderTheWeatherTabUsesTheFixedPositionAndSaysWhenTheServiceFails() {
		// With no provider on, the screen uses a fixed position at once, with no reading needed.
		providers(false, false);
		WeatherActivity weather = weather();
		ViewGroup boxes = weather.findViewById(R.id.weather_container);
		Phone.until(() -> boxes.getChildCount() == 10);
		assertTrue(Phone.texts(boxes.getChildAt(0)).contains("Tagestiefstwerte: -3°\nTageshöchstwerte: 4°\nBewölkt"));

		Phone.down("api.wunderground.com");
		// Cached answers last an hour and would otherwise hide that the host is down, so the cache
		// is cleared first.
		Utils.clearCache();
		WeatherActivity failed = weather();
		Phone.until(() -> text(failed, R.id.title).equals("Aktuelles Wetter konnte nicht ermittelt werden"));
		// On failure no day boxes are added.
		assertEquals(0, ((ViewGroup) failed.findViewById(R.id.weather_container)).getChildCount());
	}

	@Test
	public void theOrteTabShowsThePlacesOfTheModeAndATapOpensTheDetail() {
		PlacesActivity places = phone.tab(tabs, "places");
		GoogleMap map = map(places);
		// The overview camera starts at a fixed center with zoom 8.
		assertCamera(map, 47.657962, 14.214706, 8);
		assertEquals(List.of("Annaberg Toni's Lifte", "Bad Gastein Stubnerkogel", "Kitzbühel", "Ötztal Hochgurgl",
				"Schladming Planai", "Semmering Hirschenkogel"), titles(map));
		map.tapInfoWindow(map.getMarkers().get(2));
		Intent detail = phone.started();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(4, detail.getIntExtra("place", 0));

		HomeListTest.headButton(places, R.id.buttons_left).performClick();
		// Six lakes are stored but five get markers; Ossiacher See, which has no coordinates, gets
		// none.
		assertEquals(List.of("Attersee", "Neusiedler See", "Ödensee", "Wörthersee", "Zeller See"), titles(map));
	}

	@Test
	public void nearMeMovesToTheNetworkOrElseGpsPositionOrElseTheFixedArea() {
		providers(true, true);
		home.findViewById(R.id.home_text_location).performClick();
		PlacesActivity places = phone.open(phone.started());
		GoogleMap map = map(places);
		// Near me turns on the map's own position layer.
		assertTrue(map.isMyLocationEnabled());
		// leaving the screen before a fix stops the updates; coming back asks again
		ActivityController<?> screen = phone.stack.get(phone.stack.size() - 1);
		screen.pause();
		// Pausing before any reading removes the listener, and resuming registers exactly one
		// again.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		screen.resume();
		assertEquals(1, locations.getLocationUpdateListeners().size());
		assertEquals(6, map.getMarkers().size());
		locations.simulateLocation(at(LocationManager.NETWORK_PROVIDER, 47.2, 13.1));
		Phone.until(() -> map.getCamera() != null);
		// A network reading moves the camera there at zoom 10 and then stops the updates.
		assertCamera(map, 47.2, 13.1, 10);
		assertTrue(locations.getLocationUpdateListeners().isEmpty());

		providers(false, true);
		home.showPlaces(null);
		GoogleMap gps = map(phone.open(phone.started()));
		locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 47.3, 12.8));
		Phone.until(() -> gps.getCamera() != null);
		// With only GPS on, the GPS reading is used the same way.
		assertCamera(gps, 47.3, 12.8, 10);

		providers(false, false);
		home.showPlaces(null);
		GoogleMap fixed = map(phone.open(phone.started()));
		// With neither provider on, the camera goes straight to a fixed area at zoom 8 with no
		// reading.
		assertCamera(fixed, 47.075733, 15.440547, 8);
	}

	@Test
	public void onePlaceShowsItsMarkerAndTheCloseButtonClosesTheMap() {
		PlacesActivity places = phone.open(new Intent(phone.app, PlacesActivity.class).putExtra("place", true)
				.putExtra("lat", 47.6297).putExtra("lng", 15.83).putExtra("name", "Semmering Hirschenkogel"));
		GoogleMap map = map(places);
		// Single-place mode puts the name in the head, shortened the same way as on the detail
		// screen.
		assertEquals("Semmering Hirschen...", text(places, R.id.headline));
		assertEquals(1, map.getMarkers().size());
		// One marker, and the camera centers on it at zoom 10.
		assertCamera(map, 47.6297, 15.83, 10);
		View close = places.findViewById(R.id.close_map);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		// The close button is visible here, and clicking it finishes the screen.
		assertTrue(places.isFinishing());
	}
}
