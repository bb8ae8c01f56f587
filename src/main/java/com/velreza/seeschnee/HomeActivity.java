/*
 * Home screen whose header image and three menu labels follow the current mode, with buttons that
 * open the list, nearby-places and weather screens. initView runs in onCreate and again in every
 * onResume, so a mode change made on another screen shows up on return.
 */
package com.velreza.seeschnee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeActivity extends Base {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		setContentView(R.layout.home);
	    super.onCreate(savedInstanceState);
	    
	    setHeadTitle("Home");
	    initView();
		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    initView();
	    log("onResume HOME");
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    log("onPause HOME");
	}
	
	@Override
	public void initView(){
		
		updateStyle();
		initModeButton();
		
		String items = "";
		// A mode other than "snow" or "lake" leaves the prefix empty, so a label reads " A-Z".
		if(mode.equals("snow")){
			items = "Skigebiete";
			((ImageView)findViewById(R.id.home_header)).setImageResource(R.drawable.home_snow);
		}else if(mode.equals("lake")){
			items = "Seen";
			((ImageView)findViewById(R.id.home_header)).setImageResource(R.drawable.home_lake);
		}
		
		((TextView)findViewById(R.id.home_text_az)).setText(items+" A-Z");
		((TextView)findViewById(R.id.home_text_region)).setText(items+" nach Regionen");
		((TextView)findViewById(R.id.home_text_location)).setText(items+" in der Nähe");
		
	}
	
	/**
	 * The tapped view must be a TextView with a tag; its text becomes the list title and its tag
	 * the content key.
	 */
	public void showListView(View v){
		Intent list = new Intent(this, ListActivity.class);
        list.putExtra("title", ((TextView)v).getText());
        list.putExtra("content", v.getTag().toString());
        startActivity(list);
	}
	
	public void showPlaces(View v){
		Intent places = new Intent(this, PlacesActivity.class);
        // The "location" flag, unlike the "place" flag used by DetailActivity, asks PlacesActivity
        // for places near the user.
        places.putExtra("location", true);
        startActivity(places);
	}
	
	public void showWeather(View v){
		Intent weather = new Intent(this, WeatherActivity.class);
        startActivity(weather);
	}
	
}
