/*
 * Stand-in for Google Play services' LocationClient (play-services-location). Connecting succeeds
 * on the main looper when Play services are on the device; updates come from the device's
 * LocationManager: GPS for high accuracy, the network provider otherwise. Disconnecting cancels
 * the updates and reports onDisconnected on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each listener's platform wrapper so disconnect can remove every registered update; a
 * listener cannot be removed alone, as this stub has no removeLocationUpdates.
 */
public class LocationClient {
	private final Context mContext;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener mFailed;
	private final List<android.location.LocationListener> mUpdates = new ArrayList<android.location.LocationListener>();
	private boolean mConnected = false;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failed) {
		mContext = context;
		mCallbacks = callbacks;
		mFailed = failed;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if (code != ConnectionResult.SUCCESS) {
				mFailed.onConnectionFailed(new ConnectionResult(code, null));
			} else if (!mConnected) {
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnected = false;
		for (android.location.LocationListener l : mUpdates)
			locationManager().removeUpdates(l);
		mUpdates.clear();
		new Handler(Looper.getMainLooper()).post(() -> mCallbacks.onDisconnected());
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		if (!mConnected)
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		android.location.LocationListener l = location -> listener.onLocationChanged(location);
		String provider = request.mPriority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager().requestLocationUpdates(provider, request.mInterval, 0, l, Looper.getMainLooper());
		mUpdates.add(l);
	}

	private LocationManager locationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
}
