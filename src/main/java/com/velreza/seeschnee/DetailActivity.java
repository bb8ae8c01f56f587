/*
 * Shows the details of one ski area or lake, chosen by the "place" int extra, and fetches a
 * weather forecast for it. onCreate loads the settings, picks the layout by mode, reads the place
 * from the database, then starts loadWeather and loadDetailView. loadWeather chains two HTTP
 * requests: a geolookup near the place picks a weather station, then a ten-day forecast for that
 * station is stored in weatherForecast. Forecast icons and the logo are each downloaded on a new
 * thread, which then messages a Handler so showWeather and showLogo build views on the UI thread.
 * The rest of the screen is filled from the place's data map, and each section is hidden when it
 * has nothing to show.
 */
package com.velreza.seeschnee;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends Base {
	
	/**
	 * Set in onCreate only when the id is positive; the button handlers and the loaders read it
	 * from there.
	 */
	private Place place;
	/**
	 * Forecast days from the second request; index 0 is shown as current weather, the rest as
	 * forecast.
	 */
	private JSONArray weatherForecast;
	
	private Bitmap logoBitmap;
	private String logoUrl;
	
	/**
	 * Forecast icons keyed by the same index as weatherForecast, filled by iconLoader before
	 * showWeather reads them.
	 */
	private Map<Integer, Bitmap> weatherIcons;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// settings and mode are assigned here, before super.onCreate, so they are already set when
		// it runs.
		settings = (Settings)getApplicationContext();
		settings.load();
		mode = settings.mode;
		
		// Only "lake" gets the lake layout; any other mode falls back to the snow layout.
		if(mode.equals("lake")){
    		setContentView(R.layout.detail_lake);
    	}else{
    		setContentView(R.layout.detail_snow);
    	}
		
	    super.onCreate(savedInstanceState);
	    
	    // A missing extra yields 0, which skips loading entirely and leaves the views as the
	    // layout defines them.
	    int id = getIntent().getIntExtra("place", 0);
	    if(id > 0){
	    	
	    	// initFavButton and the weather map are set up before the loads start, because the
	    	// icon thread writes into weatherIcons.
	    	place = dbAdapter.getPlace(mode,id);
	    	initFavButton(place.getId());
	    	weatherIcons = new HashMap<Integer, Bitmap>();
	    	loadWeather();
	    	loadDetailView();
	    	
	    }
	    
	}
	
	public void favorite(View v){
		// initFavButton runs again after the database call so the button matches the stored state.
		dbAdapter.favorite(mode,place.getId());
		initFavButton(place.getId());
	}
	

	/**
	 * The "place" flag plus coordinates and name ask PlacesActivity to show this one location.
	 */
	public void showMap(View v){
		Intent map = new Intent(this, PlacesActivity.class);
        map.putExtra("place", true);
        map.putExtra("lat", place.getLocation().latitude);
        map.putExtra("lng", place.getLocation().longitude);
        map.putExtra("name", place.getName());
        startActivity(map);
	}
	
	public void showSnow(View v){
		// The snow-report URL comes straight from the place data and is opened with ACTION_VIEW.
		String linkSnow = place.getData().get("LinkSchneebericht");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkSnow));
		startActivity(browserIntent);
	}
	
	public void toggleForecast(View v){
		
		LinearLayout container = (LinearLayout)findViewById(R.id.weather_forecast_container);
		// GONE removes the forecast list from the layout; any other state counts as hidden and
		// becomes VISIBLE.
		if(container.getVisibility() == View.VISIBLE){
			container.setVisibility(View.GONE);
		}else{
			container.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Runs on its own thread because the icon downloads block; it is started only after
	 * weatherForecast is set.
	 */
	private Runnable iconLoader = new Runnable() {
        @Override
        public void run() {
        	try{
        		for(int i=0;i<weatherForecast.length();i++){
        			JSONObject item = weatherForecast.getJSONObject(i);
        			// A failed item ends the loop, so later indexes have no entry and
        			// weatherIcons.get returns null for them in showWeather.
        			weatherIcons.put(i,Utils.getImageFromUrl(item.getString("icon_url"),Utils.getHash(item.getString("icon_url"))));
        		}
        	}catch(Exception e){
        		
        	}
        	// The message is sent even after an error, so the weather boxes are always built once
        	// the thread finishes.
        	iconHandler.sendEmptyMessage(1);
        }
    };
    
    /**
     * Created as a field while the activity is constructed, so it is bound to the main looper and
     * handleMessage may touch views.
     */
    private Handler iconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showWeather();
        }
    };
	
	/**
	 * Inflates one weatherbox per forecast day, with the icon taken from weatherIcons at the same
	 * index.
	 */
	private void showWeather(){
		try{
			String forecastDate;
			for(int i=0;i<weatherForecast.length();i++){
				JSONObject item = weatherForecast.getJSONObject(i);
				// Built as "weekday, day.month.year" from the item's date object, for the forecast
				// rows only.
				forecastDate = item.getJSONObject("date").getString("weekday")+", "+item.getJSONObject("date").getString("day")+"."+item.getJSONObject("date").getString("month")+"."+item.getJSONObject("date").getString("year");
				String low = item.getJSONObject("low").getString("celsius");
				String high = item.getJSONObject("high").getString("celsius");
				String iconUrl = item.getString("icon_url");
				String conditions = item.getString("conditions");

				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				RelativeLayout weatherBox = (RelativeLayout)inflater.inflate(R.layout.weatherbox, null);
				((ImageView)weatherBox.findViewById(R.id.icon)).setImageBitmap(weatherIcons.get(i));
					
				// Day 0 goes into weather_container with only the high temperature and a visible
				// weather button; later days go into the collapsible forecast container.
				if(i==0){
					
					((TextView)weatherBox.findViewById(R.id.day)).setText("Das aktuelle Wetter vor Ort");
					((TextView)weatherBox.findViewById(R.id.forecast)).setText("Temperatur: "+high+"°\n"+conditions);
					weatherBox.findViewById(R.id.weatherbutton).setVisibility(View.VISIBLE);
					
					LinearLayout container = (LinearLayout)findViewById(R.id.weather_container);
					container.addView(weatherBox);
					
				}else{
					
					((TextView)weatherBox.findViewById(R.id.day)).setText(forecastDate);
					((TextView)weatherBox.findViewById(R.id.forecast)).setText("Tagestiefstwerte: "+low+"°\nTageshöchstwerte: "+high+"°\n"+conditions);
					
					LinearLayout container = (LinearLayout)findViewById(R.id.weather_forecast_container);
					container.addView(weatherBox);
					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the geolookup query from the place's coordinates, falling back to fixed coordinates
	 * when either is 0.
	 */
	private void loadWeather(){
		
		String weatherApi;
		if(place.getLocation().latitude != 0 && place.getLocation().longitude != 0){
			weatherApi = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/geolookup/q/"+place.getLocation().latitude+","+place.getLocation().longitude+".json";
		}else{
			weatherApi = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/geolookup/q/47.696472,13.345735.json";
		}
				
		ANXHTTPRequest geo = new ANXHTTPRequest();
		geo.setUrl(weatherApi);
		geo.setDelegate(new ANXHTTPRequestListener() {
			
            @Override
            public void ANXHTTPRequestFinished(String content, int code) {
            	String station_id = "";
            	try{
            		// nearest personal weather station, otherwise the first airport with an ICAO code
            		int distance = 100000;
            		JSONObject data = new JSONObject(content);
        			// A missing key anywhere in this path throws, which hides the weather views
        			// and skips the forecast request.
        			JSONArray pws = data.getJSONObject("location").getJSONObject("nearby_weather_stations").getJSONObject("pws").getJSONArray("station");
        			JSONArray airport = data.getJSONObject("location").getJSONObject("nearby_weather_stations").getJSONObject("airport").getJSONArray("station");
        			for(int i=0;i<pws.length();i++){
        				JSONObject station = pws.getJSONObject(i);
        				// Strictly smaller wins, so ties keep the earlier station; with distances
        				// 12, 5, 5 the second station is chosen.
        				if(station.getInt("distance_km") < distance){
        					station_id = "pws:"+station.getString("id");
        					distance = station.getInt("distance_km");
        				}
        			}
        			// Airports are tried only when no personal station matched; the first whose
        			// icao is not "----" is used, without the "pws:" prefix.
        			if(station_id.equals("")){
        				for(int i=0;i<airport.length();i++){
            				JSONObject station = airport.getJSONObject(i);
            				if(!station.getString("icao").equals("----")){
            					station_id = station.getString("icao");
            					break;
            				}
            			}
        			}
            	}catch(Exception e){
            		hideWeather();
            		return;
            	}
        		// If no station matched, station_id stays "", and the forecast request is still sent
        		// with an empty query.
        		String weatherDataApi = "http://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/forecast10day/lang:DL/q/"+station_id+".json";
        		ANXHTTPRequest weather = new ANXHTTPRequest();
        		weather.setUrl(weatherDataApi);
        		weather.setDelegate(new ANXHTTPRequestListener() {
        			
					@Override
					public void ANXHTTPRequestFinished(String content, int code) {
						try{
		        			JSONObject r = new JSONObject(content);
		        			// A parse failure or missing key here hides the weather views, and the
		        			// icon thread is never started.
		        			weatherForecast = r.getJSONObject("forecast").getJSONObject("simpleforecast").getJSONArray("forecastday");
		        			if(weatherForecast != null){
		        				Thread t = new Thread(iconLoader);
		        				t.start();
		        			}
		            	
		        		}catch(Exception e){
		        			hideWeather();
		        		}
					}
					
					@Override
					public void ANXHTTPRequestFailed(int code) {
						
					}
					
				});
        		weather.start();
        		
            }
            
            @Override
            public void ANXHTTPRequestFailed(int code) {
            	// A failed geolookup hides both weather containers; a failed forecast request
            	// changes nothing.
            	hideWeather();
            }
            
        });
		geo.start();
		
	}
	
	private void hideWeather(){
		findViewById(R.id.weather_container).setVisibility(View.GONE);
		findViewById(R.id.weather_forecast_container).setVisibility(View.GONE);
	}
	
	/**
	 * Fills the title, description, logo and mode-specific sections, sharing the content string
	 * for the final contact view.
	 */
	private void loadDetailView(){
		
		setHeadTitle(place.getName(),18);
		((TextView)findViewById(R.id.title)).setText(place.getName());
		
		Map<String, String> data = place.getData();
		
		String description = data.get("Beschreibung");
		// A null or empty description hides its whole section.
		if(description != null && !description.equals("")){
			((TextView)findViewById(R.id.description)).setText(description);
		}else{
			findViewById(R.id.content_description).setVisibility(View.GONE);
		}
		
		String content = "";
		
		String adresse = data.get("Adresse");
		// A missing PLZ or Ort becomes the text "null", so plzOrt is never empty.
		String plzOrt = data.get("PLZ")+" "+data.get("Ort");
		String telefon = data.get("Telefon1");
		String TelefonSchnee = data.get("TelefonSchnee");
		String homepage = data.get("Homepage");
		
		if(mode.equals("snow")){

			// In snow mode the logo comes from "logo"; with no URL both the logo and its border
			// are hidden and no thread starts.
			logoUrl = data.get("logo"); 
			if(logoUrl != null && !logoUrl.equals("")){
				Thread t = new Thread(logoLoader);
		    	t.start();
		    }else{
		    	findViewById(R.id.logo_border).setVisibility(View.GONE);
		    	findViewById(R.id.logo).setVisibility(View.GONE);
		    }

			int AHSchlepp = getInt(data.get("AHSchlepp"));
			int AHSessel = getInt(data.get("AHSessel"));
			int AHGondel = getInt(data.get("AHGondel"));
			int AHKabinen = getInt(data.get("AHKabinen"));
			int AHSchraeg = getInt(data.get("AHSchraeg"));
			double kmPistenL = getDouble(data.get("kmPistenL"));
			double kmPistenM = getDouble(data.get("kmPistenM"));
			double kmPistenS = getDouble(data.get("kmPistenS"));
			double kmPistenFreeride = getDouble(data.get("kmPistenFreeride"));
			double kmPistenGesamt = getDouble(data.get("kmPistenGesamt"));
			double Preis1TagErw = getDouble(data.get("Preis1TagErw"));
			double Preis2TageErw = getDouble(data.get("Preis2TageErw"));
			double Preis5TageErw = getDouble(data.get("Preis5TageErw"));
			double Preis1TagKnd = getDouble(data.get("Preis1TagKnd"));
			double Preis2TageKnd = getDouble(data.get("Preis2TageKnd"));
			double Preis5TageKnd = getDouble(data.get("Preis5TageKnd"));
			
			content = "";
			// Only positive counts are listed; with AHSchlepp 3 and the others 0, the section
			// reads "Schlepplifte: 3".
			if(AHSchlepp > 0){ content += "Schlepplifte: "+AHSchlepp+"\n"; }
			if(AHSessel > 0){ content += "Sessellifte: "+AHSessel+"\n"; }
			if(AHGondel > 0){ content += "Skigondeln: "+AHGondel+"\n"; }
			if(AHKabinen > 0){ content += "Kabinen: "+AHKabinen+"\n"; }
			if(AHSchraeg > 0){ content += "Schrägseilbahnen: "+AHSchraeg+"\n"; }
			
			if(!content.equals("")){
				((TextView)findViewById(R.id.lift)).setText(content);
			}else{
				findViewById(R.id.content_lift).setVisibility(View.GONE);
			}
			
			content = "";
			// Doubles print in Java's default form, so 12 km appears as "12.0km".
			if(kmPistenL > 0){ content += "Leichte Pisten: "+kmPistenL+"km\n"; }
			if(kmPistenM > 0){ content += "Mittlere Pisten: "+kmPistenM+"km\n"; }
			if(kmPistenS > 0){ content += "Schwere Pisten: "+kmPistenS+"km\n"; }
			if(kmPistenFreeride > 0){ content += "Freeride Pisten: "+kmPistenFreeride+"km\n"; }
			if(kmPistenGesamt > 0){ content += "Gesamt Pisten: "+kmPistenGesamt+"km\n"; }
			
			if(!content.equals("")){
				((TextView)findViewById(R.id.slopes)).setText(content);
			}else{
				findViewById(R.id.content_slopes).setVisibility(View.GONE);
			}
			
			content = "";
			if(Preis1TagErw > 0){ content += "1 Tageskarte Erwachsener: "+Preis1TagErw+" Euro\n"; }
			if(Preis2TageErw > 0){ content += "2 Tageskarte Erwachsener: "+Preis2TageErw+" Euro\n"; }
			if(Preis5TageErw > 0){ content += "5 Tageskarte Erwachsener: "+Preis5TageErw+" Euro\n"; }
			if(Preis1TagKnd > 0){ content += "1 Tageskarte Kind: "+Preis1TagKnd+" Euro\n"; }
			if(Preis2TageKnd > 0){ content += "2 Tageskarte Kind: "+Preis2TageKnd+" Euro\n"; }
			if(Preis5TageKnd > 0){ content += "5 Tageskarte Kind: "+Preis5TageKnd+" Euro\n"; }
			
			if(!content.equals("")){
				((TextView)findViewById(R.id.price)).setText(content);
			}else{
				findViewById(R.id.content_price).setVisibility(View.GONE);
			}
			
			content = "";
			// Address is followed by ", " and the postal code and town on the same line; each
			// phone number and the homepage get their own line.
			if(!adresse.equals("")){ content += adresse+", "; }
			if(!plzOrt.equals("")){ content += plzOrt; }
			if(!telefon.equals("")){ if(!content.equals("")){ content += "\n"; } content += "Tel.: "+telefon; }
			if(!TelefonSchnee.equals("")){ if(!content.equals("")){ content += "\n"; } content += "Schnee Tel.: "+TelefonSchnee; }
			if(homepage != null && !homepage.equals("")){ if(!content.equals("")){ content += "\n"; } content += "Homepage: "+homepage+"\n"; }
			
		}else{
			
			// getInt already turns a value it can't parse into 0, so the default of 100 (above
			// the 15-day limit below) is never used.
			int tageseitaktualisierung = 100;
			try{
				tageseitaktualisierung = getInt(data.get("TageSeitAktualisierung"));
			}catch(Exception e){
				
			}
			// In lake mode the description view is then rewritten with the "Attribute" text
			// appended, regardless of the earlier check.
			log("TAGE SEIT AKT: "+tageseitaktualisierung);
			
			String timestamp = data.get("BerichtDatumFormatted");
			String temperatur = data.get("Temperatur");
			String wasserqualitaet = data.get("Wasserqualitaet");
			String seehoehe = data.get("Seehoehe");
			String flaeche = data.get("Flaeche");
			String tiefeBis = data.get("TiefeBis");
			String saisonStart = data.get("SaisonStart");
			String saisonEnde = data.get("SaisonEnde");
			String betriebVon = data.get("BetriebVon");
			String betriebBis = data.get("BetriebBis");
			String AnmerkungOeffnungszeiten = data.get("AnmerkungOeffnungszeiten");
			String linkDetails = data.get("LinkDetails");
			String Preise = data.get("Preise");
			String attr = data.get("Attribute");
			
			((TextView)findViewById(R.id.description)).setText(description+attr+"\n");
			
			logoUrl = data.get("Foto"); 
			if(logoUrl != null && !logoUrl.equals("")){
				Thread t = new Thread(logoLoader);
		    	t.start();
		    }else{
		    	findViewById(R.id.logo_border).setVisibility(View.GONE);
		    	findViewById(R.id.logo).setVisibility(View.GONE);
		    }
			
			// The temperature shows only when the report is under 15 days old and non-empty; with
			// 3 days and "18" it reads "18°C", while 15 or more hides it.
			if(tageseitaktualisierung < 15 && !temperatur.equals("")){
				((TextView)findViewById(R.id.temp)).setText(temperatur+"°C");
				((TextView)findViewById(R.id.temp_info)).setText("Wassertemperatur gemessen am "+timestamp);
			}else{
				((TextView)findViewById(R.id.temp_info)).setVisibility(View.GONE);
				findViewById(R.id.content_temp).setVisibility(View.GONE);
			}
			
			if(!Preise.equals("")){
				((TextView)findViewById(R.id.price)).setText(Preise);
			}else{
				findViewById(R.id.content_price).setVisibility(View.GONE);
			}
			
			content = "";
			// Lake measurements share one line joined by " / ", e.g. "Seehöhe: 500m / Fläche:
			// 2km".
			if(!seehoehe.equals("")){ content += "Seehöhe: "+seehoehe+"m"; }
			if(!flaeche.equals("")){ if(!content.equals("")){ content += " / "; } content += "Fläche: "+flaeche+"km"; }
			if(!tiefeBis.equals("")){ if(!content.equals("")){ content += " / "; } content += "Tiefe: "+tiefeBis+"m"; }
			if(!adresse.equals("")){ if(!content.equals("")){ content += "\n"; } content += adresse+", "; }
			if(!plzOrt.equals("")){ content += plzOrt; }
			if(!telefon.equals("")){ if(!content.equals("")){ content += "\n"; } content += "Tel.: "+telefon; }
			if(!saisonStart.equals("") || !saisonEnde.equals("")){ if(!content.equals("")){ content += "\n"; } content += "Saison: "+saisonStart+" - "+saisonEnde; }
			if(!betriebVon.equals("") || !betriebBis.equals("")){ if(!content.equals("")){ content += "\n"; } content += "Öffnungszeiten: "+betriebVon+" - "+betriebBis; }
			if(!AnmerkungOeffnungszeiten.equals("")){ if(!content.equals("")){ content += "\n"; } content += AnmerkungOeffnungszeiten; }
			// The homepage is set off by a blank line when anything comes before it.
			if(!homepage.equals("")){ if(!content.equals("")){ content += "\n\n"; } content += homepage; }
			
		}
		
		// content holds the contact text from whichever branch ran; if empty, the contact view is
		// hidden.
		if(!content.equals("")){
			((TextView)findViewById(R.id.contact)).setText(content);
		}else{
			findViewById(R.id.contact).setVisibility(View.GONE);
		}
				
	}
	
	/**
	 * Called through logoHandler on the UI thread after logoLoader has stored the bitmap; it sets
	 * both the logo and its border visible.
	 */
	private void showLogo(){
		
    	((ImageView)findViewById(R.id.logo)).setImageBitmap(logoBitmap);
    	findViewById(R.id.logo_border).setVisibility(View.VISIBLE);
    	findViewById(R.id.logo).setVisibility(View.VISIBLE);
    	
    }
	
	private Runnable logoLoader = new Runnable() {
       @Override
       public void run() {
			// Reads the logoUrl field set by loadDetailView and passes it together with
			// Utils.getHash of that URL.
			logoBitmap = Utils.getImageFromUrl(logoUrl,Utils.getHash(logoUrl));
			logoHandler.sendEmptyMessage(1);
       }
	};
        
	private Handler logoHandler = new Handler() {
	   @Override
	   public void handleMessage(Message msg) {
	       showLogo();
	   }
	};
	
}
