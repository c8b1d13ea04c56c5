/*
 * Stand-in for Google Play services' Api (play-services-base): one service a GoogleApiClient can
 * be built with.
 */
package com.google.android.gms.common.api;

public final class Api {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	/** Throws as the library does when a call reaches a client not connected with this API. */
	public void check(GoogleApiClient client) {
		if (!client.hasConnectedApi(this))
			throw new IllegalStateException("GoogleApiClient is not connected with the " + mName + " API");
	}
}
