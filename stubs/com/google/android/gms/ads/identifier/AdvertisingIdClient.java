/*
 * Stand-in for Google Play services' AdvertisingIdClient (ads identifier), which is not part of
 * this repository. The device's advertising id and its limit-ad-tracking setting are held in
 * memory: a random id per process, tracking not limited, both settable as a device setting would be.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	public static String sId = UUID.randomUUID().toString();
	public static boolean sLimitAdTracking = false;

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(sId, sLimitAdTracking);
	}

	public static class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}
}
