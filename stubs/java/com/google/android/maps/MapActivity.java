package com.google.android.maps;

import android.app.Activity;

/** Stand-in for the old Google Maps add-on's MapActivity, which BaseMap extends. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
