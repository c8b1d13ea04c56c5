/*
 * Collects device attributes into two string maps. The event data holds version, OS, model and the
 * "jb" rooted flag. The session start data holds country, language, Android id, device id,
 * advertising id and glu_device. The constructor fills what it can from the Context, and setters
 * then add or override entries and return this for chaining. The build methods hand out the live
 * internal maps rather than copies, so a setter called later also changes maps already returned.
 */
package com.galnenix.plugins.astats;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galnenix.plugins.XLogger;
import com.galnenix.plugins.XLoggerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KontagentDataBuilder
{
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	private final Map<String,String> mSessionStartData = new HashMap<String, String>();
	private final Map<String,String> mEventData = new HashMap<String, String>();
	
	public KontagentDataBuilder(Context context)
	{
		init(context);
	}
	
	private static String getPackageVersionName(Context context)
		throws PackageManager.NameNotFoundException
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		return pi.versionName;
	}
	
	public Map<String, String> buildSessionStartData()
	{
		return mSessionStartData;
	}
	
	public Map<String, String> buildEventData()
	{
		return mEventData;
	}
	
	public KontagentDataBuilder setRootedDevice(boolean rooted)
	{
		// Stored as the string "1" or "0".
		mEventData.put("jb", rooted ? "1" : "0");
		return this;
	}
	
	public KontagentDataBuilder setPackageVersionName(String versionName)
	{
		mEventData.put("ver", versionName);
		return this;
	}
	
	public KontagentDataBuilder setDeviceModel(String deviceModel)
	{
		mEventData.put("device_version", deviceModel);
		return this;
	}
	
	public KontagentDataBuilder setOSVersion(String osVersion)
	{
		mEventData.put("os_version", osVersion);
		return this;
	}
	
	/**
	 * false removes the key instead of storing "0", so the entry exists only for flagged devices.
	 */
	public KontagentDataBuilder setGluDevice(boolean gluDevice)
	{
		if(gluDevice)
		{
			mSessionStartData.put("glu_device", "1");
		}
		else
		{
			mSessionStartData.remove("glu_device");
		}
		return this;
	}
	
	public KontagentDataBuilder setCountry(String country)
	{
		mSessionStartData.put("country", country);
		return this;
	}
	
	public KontagentDataBuilder setLanguage(String language)
	{
		mSessionStartData.put("language", language);
		return this;
	}
	
	public KontagentDataBuilder setAndroidId(String androidID)
	{
		mSessionStartData.put("aid", androidID);
		return this;
	}
	
	public KontagentDataBuilder setDeviceId(String deviceId)
	{
		mSessionStartData.put("device_id", deviceId);
		return this;
	}
	
	public KontagentDataBuilder setAdvertisingId(String advertisingId)
	{
		mSessionStartData.put("idfa", advertisingId);
		return this;
	}
	
	/**
	 * Each lookup has its own try, so one failure drops only that field. Order matters because the
	 * locale country set first is replaced by telephony values below.
	 */
	private void init(Context context)
	{
		try
		{
			setPackageVersionName(getPackageVersionName(context));
		}
		catch(Exception e)
		{
			mLog.error("Failed to get app version", e);
		}
		
		try
		{
			setAndroidId(
				Settings.Secure.getString(
					context.getContentResolver(), 
					Settings.Secure.ANDROID_ID));
		}
		catch(Exception e)
		{
			mLog.error("Failed to get android ID", e);
		}
		
		setCountry(Locale.getDefault().getCountry());
		setLanguage(Locale.getDefault().getLanguage());
		
		String networkCountry = null;
		String simCountry = null;
		
		// With no telephony service, country and language come from the default locale only and no
		// device_id entry is added.
		TelephonyManager telephonyManager = 
			(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager != null)
		{
			try
			{
				// Without READ_PHONE_STATE, no device_id entry is added; a SecurityException or
				// other error is logged and the field is left unset.
				if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				{
					setDeviceId(telephonyManager.getDeviceId());
				}
			}
			catch (Exception e)
			{
				mLog.error("Failed to get device ID", e);
			}
			
			try
			{
				networkCountry = telephonyManager.getNetworkCountryIso();
			}
			catch (Exception e)
			{
				mLog.error("Failed to get network country ISO", e);
			}
			
			try
			{
				simCountry = telephonyManager.getSimCountryIso();
			}
			catch (Exception e)
			{
				mLog.error("Failed to get SIM country ISO", e);
			}
			
			// The network country wins over the SIM country, which wins over the locale
			if (networkCountry != null && networkCountry.length() > 0)
			{
				// Example: network "us" and SIM "gb" give "us"; an empty network ISO with SIM "gb"
				// gives "gb"; both empty keep the locale country, e.g. "DE". Telephony ISO codes
				// are lowercase, while the locale's are uppercase.
				setCountry(networkCountry);
			}
			else if (simCountry != null && simCountry.length() > 0)
			{
				setCountry(simCountry);
			}
		}
		
		try
		{
			setOSVersion(Build.VERSION.RELEASE);
		}
		catch(Exception e)
		{
			mLog.error("Failed to get OS version", e);
		}
		
		try
		{
			setDeviceModel(Build.MODEL);
		}
		catch(Exception e)
		{
			mLog.error("Failed to get device version", e);
		}
	}
}
