package com.velreza.seeschnee;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Tab host with four tabs in this order: home, places, fav, info. Each tab is its own activity.
 */
public class TabView extends TabActivity {
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tabview);
	    
	    Resources res = getResources();
	    TabHost tabHost = getTabHost();  // The activity TabHost
	    TabHost.TabSpec spec;  // Reusable TabSpec for each tab
	    Intent intent;  // Reusable Intent for each tab

	    // Create an Intent to launch an Activity for the tab (to be reused)
	    intent = new Intent(this, HomeActivity.class);

	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = tabHost.newTabSpec("home").setIndicator("Home", res.getDrawable(R.drawable.icon_home)).setContent(intent);
	    tabHost.addTab(spec);

	    // Do the same for the other tabs
	    intent = new Intent(this, PlacesActivity.class);
	    spec = tabHost.newTabSpec("places").setIndicator("Orte", res.getDrawable(R.drawable.icon_places)).setContent(intent);
	    tabHost.addTab(spec);

	    intent = new Intent(this, ListActivity.class); 
	    // Only the favorites tab passes extras. It reuses ListActivity with content=favorites and
	    // title=Favoriten.
	    intent.putExtra("content", "favorites"); 
	    intent.putExtra("title", "Favoriten"); 
	    spec = tabHost.newTabSpec("fav").setIndicator("Favoriten", res.getDrawable(R.drawable.icon_fav)).setContent(intent); 
	    tabHost.addTab(spec); 

	    intent = new Intent(this, InfoActivity.class); 
	    spec = tabHost.newTabSpec("info").setIndicator("Info", res.getDrawable(R.drawable.icon_info)).setContent(intent);
	    tabHost.addTab(spec);
	    
	    // Tab indices follow addTab order, so 0 selects home.
	    tabHost.setCurrentTab(0);
	}
}
