package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' availability check: this stand-in is the installed services. */
public class GooglePlayServicesUtil {
	/**
	 * This never reports missing or outdated services, which the real check can.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
