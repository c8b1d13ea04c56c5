/*
 * Holds the advertising id and the limit-ad-tracking flag, filled by AJavaTools.init.
 */
package com.galnenix.plugins.ajt;

public class AdvertisingInfo
{
	public String advertisingId;
	
	public boolean userOptedOutFromAdvertising;
}
