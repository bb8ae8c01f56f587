/*
 * Shows a multi-day forecast for the device's location. It listens for a location from the network
 * provider, else GPS, else uses a fixed coordinate. The first fix stops updates and starts
 * `loadWeather`. That first runs a geolookup request to choose the nearest personal station or the
 * first airport with a usable code, then a nested forecast request. Day icons are downloaded on a
 * worker thread into `weatherIcons` by day index, and a handler on the UI thread then adds one box
 * per day. Any failure replaces the title text.
 */
package com.velreza.seeschnee;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherActivity extends Base implements LocationListener {

	private LocationManager locationManager;
	private Location location;
	/**
	 * Updates are requested at least 400 ms and 1000 m apart.
	 */
	private static final long MIN_TIME = 400;
	private static final float MIN_DISTANCE = 1000;
	private JSONArray weatherForecast;
	private Map<Integer, Bitmap> weatherIcons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.weather);
		super.onCreate(savedInstanceState);
		this.setHeadTitle("Ihr aktuelles Wetter");
	
		this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if(isNetworkEnabled) {
			this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		}
		else if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			this.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		}
		else {
			// With no provider enabled, a synthetic location at fixed coordinates is passed
			// straight to `onLocationChanged`, so loading starts at once.
			Location l = new Location("gps");
			l.setLatitude(47.075733);
			l.setLongitude(15.440547);
						
			this.onLocationChanged(l);
		}
	}

	@Override
	public void onLocationChanged(Location l) {
		// Updates stop after the first fix, so the weather loads once per activity and later
		// movement does not reload it.
		this.locationManager.removeUpdates(this);
		this.location = l;
		this.loadWeather();
	}
	
	private void loadWeather() {
		weatherIcons = new HashMap<Integer, Bitmap>();
		String weatherApi = "";
		
		// A latitude or longitude of exactly 0 counts as no location and selects the fixed query.
		if(this.location != null && this.location.getLatitude() != 0 && this.location.getLongitude() != 0) {
			weatherApi = "http://api.wunderground.com/api/YOUR_API_KEY/geolookup/q/"+location.getLatitude()+","+location.getLongitude()+".json";
		}
		else {
			weatherApi = "http://api.wunderground.com/api/YOUR_API_KEY/geolookup/q/47.075733,15.440547.json";
		}
		
		ANXHTTPRequest geo = new ANXHTTPRequest();
		geo.setUrl(weatherApi);
		geo.setDelegate(new ANXHTTPRequestListener() {
			
			@Override
			public void ANXHTTPRequestFinished(String response, int tag) {
				String station_id = "";
				try {
					JSONObject data = new JSONObject(response);
					// Any station closer than 100000 km can win. The strict `<` keeps the first of
					// equal distances; with distances 12, 5, 5 the first 5-km station is chosen.
					int distance = 100000;

					// Both arrays are read before the loop, so a missing airport section throws
					// and calls `weatherFailed` even when a personal station exists.
					JSONArray pws = data.getJSONObject("location").getJSONObject("nearby_weather_stations").getJSONObject("pws").getJSONArray("station");
					JSONArray airport = data.getJSONObject("location").getJSONObject("nearby_weather_stations").getJSONObject("airport").getJSONArray("station");
					
					for(int i=0;i<pws.length();i++) {
						JSONObject station = pws.getJSONObject(i);
						if(station.getInt("distance_km") < distance) {
							station_id = "pws:"+station.getString("id"); 
							distance = station.getInt("distance_km");
						}
					}
					
					// Used only when no personal station was found, skipping codes "----". If none
					// qualifies, the forecast URL is built with an empty station id.
					if(station_id.equals("")) {
						for(int i=0;i<airport.length();i++) {
							JSONObject station = airport.getJSONObject(i);
							if(!station.getString("icao").equals("----")) {
								station_id = station.getString("icao");
								break;
							}
						}
					}
				}
				catch(Exception e) {
					weatherFailed();
					return;
				}
				String weatherDataApi = "http://api.wunderground.com/api/YOUR_API_KEY/forecast10day/lang:DL/q/"+station_id+".json";
				log("forecast10day station "+station_id);
				ANXHTTPRequest weather = new ANXHTTPRequest();
				weather.setUrl(weatherDataApi);
				// The forecast request is nested so it starts only after the station has been
				// chosen.
				weather.setDelegate(new ANXHTTPRequestListener() {
					
					@Override
					public void ANXHTTPRequestFinished(String response, int tag) {
						try {
							JSONObject r = new JSONObject(response);
							weatherForecast = r.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
							if(weatherForecast != null) {
								// Icons are fetched off the UI thread because `getImageFromUrl`
								// does network and file I/O.
								Thread t = new Thread(iconLoader);
								t.start();
							}
						} 
						catch (Exception e) {
							weatherFailed();
						}
					}
					
					@Override
					public void ANXHTTPRequestFailed(int tag) {
						weatherFailed();
					}
				});
				weather.start();
			}
			
			@Override
			public void ANXHTTPRequestFailed(int tag) {
				weatherFailed();
			}
		});
		geo.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes updates again in case no fix arrived before the activity ended.
		this.locationManager.removeUpdates(this);
	}
	
	public void weatherFailed() {
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("Aktuelles Wetter konnte nicht ermittelt werden");
	}
	
	private Runnable iconLoader = new Runnable() {
		
		@Override
		public void run() {
			try {
				log(weatherForecast);
				for(int i=0;i<weatherForecast.length();i++) {
					JSONObject forecast = weatherForecast.getJSONObject(i);
					log("get "+forecast.getString("icon_url"));
					// Icons are cached on disk under the hex MD5 of their URL, so days sharing an
					// icon URL reuse one file. They are stored by day index so `showWeather` can
					// match them.
					weatherIcons.put(i, Utils.getImageFromUrl(forecast.getString("icon_url"), Utils.getHash(forecast.getString("icon_url"))));
				}
			}
			catch(Exception e) {
				// An exception stops the loop, leaving later days without icons. The message is
				// still sent, so `showWeather` runs.
				e.printStackTrace();
			}
			iconHandler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Created on the activity's thread, so `showWeather` runs where views may be touched.
	 */
	private Handler iconHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			showWeather();
		}
	};
	
	private void showWeather() {
		log("showWeather");
		try {
			TextView title = (TextView)findViewById(R.id.title);
			title.setText("Das Wetter an Ihrem aktuellen Standort");
			for(int i=0;i<weatherForecast.length();i++) {
				JSONObject forecast = weatherForecast.getJSONObject(i);
				
				// Formats as "weekday, day.month.year".
				String forecastDate = forecast.getJSONObject("date").getString("weekday")+", "+forecast.getJSONObject("date").getString("day")+"."+forecast.getJSONObject("date").getString("month")+"."+forecast.getJSONObject("date").getString("year");
				String low = forecast.getJSONObject("low").getString("celsius");
				String high = forecast.getJSONObject("high").getString("celsius");
				forecast.getString("icon_url");
				String condition = forecast.getString("conditions");
				
				RelativeLayout weatherBox;
				LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				weatherBox = (RelativeLayout)inflater.inflate(R.layout.weatherbox_top, null);
				ImageView img = (ImageView)weatherBox.findViewById(R.id.icon);
				// A day with no downloaded icon gets null and shows no image.
				img.setImageBitmap(weatherIcons.get(i));
				
				TextView details = (TextView)weatherBox.findViewById(R.id.day);
				details.setText(forecastDate);
				
				details = (TextView)weatherBox.findViewById(R.id.forecast);
				details.setText("Tagestiefstwerte: "+low+"°\nTageshöchstwerte: "+high+"°\n"+condition);
				
				LinearLayout container = (LinearLayout)findViewById(R.id.weather_container);
				// Each day appends a new box. A JSON error stops the loop, keeping the boxes
				// already added.
				container.addView(weatherBox);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
