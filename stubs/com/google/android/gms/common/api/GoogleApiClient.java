/*
 * Stand-in for Google Play services' GoogleApiClient (play-services-base). Connecting signs the
 * player in on the main looper: it fails when Play services are missing on the device or while a
 * test sets sSignInFailure, and succeeds otherwise. No network.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
	/** A sign-in the server refuses: while set, connecting fails with it. */
	public static ConnectionResult sSignInFailure = null;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
			mClient = new GoogleApiClient(context, callbacks, failed);
		}

		public Builder addApi(Api api) {
			mClient.mApis.add(api);
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailed;
	private final Set<Api> mApis = new HashSet<Api>();
	private boolean mConnecting = false;
	private boolean mConnected = false;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
		mContext = context;
		mCallbacks = callbacks;
		mFailed = failed;
	}

	public void connect() {
		if (mConnecting || mConnected)
			return;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!mConnecting)
				return;
			mConnecting = false;
			int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
			if (code != ConnectionResult.SUCCESS)
				mFailed.onConnectionFailed(new ConnectionResult(code, null));
			else if (sSignInFailure != null)
				mFailed.onConnectionFailed(sSignInFailure);
			else {
				mConnected = true;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean hasConnectedApi(Api api) {
		return mConnected && mApis.contains(api);
	}
}
