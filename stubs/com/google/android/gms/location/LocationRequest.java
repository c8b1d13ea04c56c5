/*
 * Stand-in for Google Play services' LocationRequest (play-services-location). The stand-in's
 * updates never come faster than the interval, so the fastest interval is accepted and dropped.
 */
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long mInterval = 3600000;
	int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}
}
