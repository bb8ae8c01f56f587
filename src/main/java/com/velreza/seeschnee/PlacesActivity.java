/*
 * Shows a Google map in one of three modes chosen from intent extras each time the activity
 * resumes. With "place" it marks one point from "lat" and "lng", titles the screen with "name" and
 * shows the close button; with "location" it centres on the user's position; otherwise it shows a
 * fixed area with the mode button. Both of the latter two mark every place with a position and map
 * each marker to its Place, so tapping an info window opens DetailActivity. Location updates are
 * requested only when the map has no current fix, and are removed after the first fix or on pause.
 */
package com.velreza.seeschnee;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlacesActivity    
         extends Base 
         implements LocationListener, GoogleMap.OnInfoWindowClickListener{

	/**
	 * Milliseconds and metres between updates, the units requestLocationUpdates takes; the
	 * listener is removed after its first update anyway.
	 */
	private static final long MIN_TIME = 400;
	private static final float MIN_DISTANCE = 1000;
	
	private LocationManager locationManager;
	private GoogleMap map;
	
	/**
	 * Marker-to-Place lookup for info window clicks; cleared together with map.clear() so no entry
	 * outlives its marker.
	 */
	private Map<Marker, Place> markers = new HashMap<Marker, Place>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.places);	
	
		updateStyle();
		
		setHeadTitle("Orte");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		initView();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}
	
	@Override
	 public void initView(){
		 
		updateStyle();
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		log(status);
		 
	 	//Check status of google play services
	 	if(status == ConnectionResult.SUCCESS){
	 		
	 		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	 		// initView runs on every resume, so earlier markers are removed before the current
	 		// mode is drawn again.
	 		map.clear();
	 		markers.clear();
		
	 		Boolean location =  getIntent().getBooleanExtra("location", false);
	 		Boolean place =  getIntent().getBooleanExtra("place", false);
	 		Double lat = getIntent().getDoubleExtra("lat", 0.0);
	 		Double lng = getIntent().getDoubleExtra("lng", 0.0);
	 		String name = getIntent().getStringExtra("name");
	 		
	 		// place wins if both flags are set; missing coordinates default to 0.0.
	 		if (place){
	 			
	 			setHeadTitle(name, 18);
	 			
	 			LatLng latLng = new LatLng(lat, lng);
	 			map.addMarker(new MarkerOptions().position(latLng));
	 			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
	 			map.animateCamera(cameraUpdate);
	 			findViewById(R.id.close_map).setVisibility(View.VISIBLE);
	 			
	 		} else if(location) {
	 			
	 			map.setMyLocationEnabled(true);
		 		map.setOnInfoWindowClickListener(this);
	 			
	 			// if current location is available
	 			Location currentLocation = map.getMyLocation();
	 			// A fix the map already has is used at once, without asking the LocationManager.
	 			if(currentLocation != null){
	 				onLocationChanged(currentLocation);
	 			// if not: 
	 			} else {
	 			
	 				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		        	boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		        	if (isNetworkEnabled) {

		                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

		            } else {
		                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		                // Fall back to the GPS provider
		                if (isGPSEnabled) {
		                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
		                
		                // Last resort: show a fixed default map area
		                } else {
		                	
		                	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(47.075733, 15.440547), 8);
		                	map.animateCamera(cameraUpdate);
		                	
		                }
		                
		            }
	 			}
	 			
	 			// Markers are added whether or not a position was found, so the map is filled even
	 			// while an update is still pending.
	 			initMarkers();
	 			
	 		} else { 
	
	 			initModeButton();
	 			
	 			map.setMyLocationEnabled(true);
		 		map.setOnInfoWindowClickListener(this);
		 		
		 		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(47.657962, 14.214706), 8);
		 		map.animateCamera(cameraUpdate);
	 			
	 			initMarkers();
	 		}
	 		
	 	} else {
	 		
	 		showAlert("Hinweis", "F\u00fcr diesen Dienst m\u00fcssen die Google Play Services installiert sein.");
	 		
	 	}
	 }
	
	private void initMarkers(){
		
		ArrayList<Place> places = dbAdapter.getPlaces(settings.mode);
		Marker m; 
		
		for(Place p : places){
			// A zero latitude or a zero longitude counts as no position, so such a place gets no
			// marker.
			if(p.getLocation().latitude != 0 && p.getLocation().longitude != 0){
				m = map.addMarker(new MarkerOptions().position(p.getLocation())
						                             .title(p.getName()));
				markers.put(m, p);
			}
		}
		
	}
	@Override
	public void onLocationChanged(Location location) {
		
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10);
		map.animateCamera(cameraUpdate);
		
		if (locationManager != null) {
			// Removing updates after the first fix makes the centring one-shot; the null check
			// covers the path where the map already had a fix and no manager was ever fetched.
			locationManager.removeUpdates(PlacesActivity.this);
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onInfoWindowClick(Marker marker) {
		
		// Looks up the Place behind the tapped marker; only markers added by initMarkers are
		// registered here.
		Place p = markers.get(marker);
		Intent detail = new Intent (this, DetailActivity.class);
		detail.putExtra("place", p.getId());
    	startActivity(detail);
		
	}
	
	/**
	 * Public with a single View parameter, the form a layout android:onClick handler takes.
	 */
	public void back(View v){
		finish();
	}
}
