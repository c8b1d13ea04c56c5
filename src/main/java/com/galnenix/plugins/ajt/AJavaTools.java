/*
 * Static helpers for a Cocos2d-x Android game. init sets DEBUG from its argument or a .gludebug
 * file on external storage, then starts a background thread that fetches the Play Services
 * advertising id by reflection and publishes it through the volatile advertisingInfo field. The
 * two getters return defaults until that succeeds. isDeviceRooted checks installed packages
 * against a fixed name list. GetRunCount reads a run counter persisted in the "ajt" preferences
 * and bumps it on the first call while grc_incremented is false.
 */
package com.galnenix.plugins.ajt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.galnenix.plugins.XLogger;
import com.galnenix.plugins.XLoggerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AJavaTools
{
	private static final XLogger log = XLoggerFactory.getXLogger(AJavaTools.class);
	
	public static boolean DEBUG = false;
	/**
	 * Null until the init thread finishes a successful lookup, and stays null if that lookup
	 * fails; volatile so a getter on another thread sees the fully published object.
	 */
	private static volatile AdvertisingInfo advertisingInfo = null;
	private static final String SHAREDPREF_NAME = "ajt";
	private static final String SHAREDPREF_KEY_RUNS_PER_VERSION = "runcount-";
	private static final String SHAREDPREF_KEY_DL_TYPE_PER_VERSION = "dl-type-";
	private static final String SHAREDPREF_KEY_DL_REPORTED_PER_VERSION = "dl-reported-";
	private static final String SHAREDPREF_KEY_RUNS_TOTAL = "runcount";
	private static final String SHAREDPREF_KEY_RESTORED = "restored";
	
	public static void init(boolean isDebug)
	{
		// True if the caller asks for it or a .gludebug file exists at the external storage root,
		// which is the same check isGluDebug makes.
		DEBUG = isDebug || (new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists());
		
		log.log("Init( " + isDebug + " )");
		
		// The Play Services call may block and throws when made on the main thread, so it runs on
		// its own thread; until this thread publishes, the getters return "" and false.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
		            // Looked up by reflection so the Play Services ads library stays optional
		            Class<?> aidc = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		            Method m = aidc.getMethod("getAdvertisingIdInfo", Context.class);
		         
		            // getAdvertisingIdInfo is static, so the invoke target is null; the Cocos2dx
		            // activity must already exist at this point.
		            Object aidcInfoObj = m.invoke(null, Cocos2dxHelper.getActivity().getApplicationContext());
		            Class<?> aidcInfo = aidcInfoObj.getClass();
		         
		            // Two of the getters of the Info
		            m = aidcInfo.getMethod("getId");
		            Object advertisingIdObj = m.invoke(aidcInfoObj);
		         
		            // Filled before it is published, so the getters never see half of it.
		            AdvertisingInfo info = new AdvertisingInfo();
		            info.advertisingId = (String)advertisingIdObj;
		            
		            m = aidcInfo.getMethod("isLimitAdTrackingEnabled");
		            Object optOutObj = m.invoke(aidcInfoObj);
		         
		            info.userOptedOutFromAdvertising =  (Boolean) optOutObj;
		            advertisingInfo = info;
		            
		            log.log( "AdvertisingInfo: " + advertisingInfo.advertisingId );
				}
				catch( Exception e )
				{
					// Any failure, such as the library being absent, leaves advertisingInfo null,
					// so the getters keep returning defaults.
					log.error( "AdvertisingInfo error", e );
				}
			}
		} ).start();
	}
	
	public static String getAdvertisingID()
	{
		return advertisingInfo != null ? advertisingInfo.advertisingId : "";
	}
 
	public static boolean getAdvertisingIDOptOutFlag()
	{
		return advertisingInfo != null ? advertisingInfo.userOptedOutFromAdvertising : false;
	}

	public static boolean isDeviceRooted()
	{
		try
		{
			// Any exception, including a missing activity, lands in the empty catch below and
			// yields false; the first package matching a listed name returns true.
			List<PackageInfo> packages = Cocos2dxHelper.getActivity().getPackageManager().getInstalledPackages( PackageManager.GET_ACTIVITIES );
			for (PackageInfo p : packages )
			{
				if( p.packageName.equals( "com.noshufou.android.su" ) || 
					p.packageName.equals( "com.noshufou.android.su.elite" ) ||
					p.packageName.equals( "com.cih.game_cih" ) ||
					p.packageName.equals( "com.cih.gamecih" ) ||
					p.packageName.equals( "com.keramidas.TitaniumBackup" ) ||
					p.packageName.equals( "com.keramidas.TitaniumBackupPro" ) ||
					p.packageName.equals( "com.speedsoftware.rootexplorer" ) ||
					p.packageName.equals( "com.koushikdutta.rommanager" ) ||
					p.packageName.equals( "com.koushikdutta.rommanager.license" ) ||
					p.packageName.equals( "com.koushikdutta.superuser" ) ||
					p.packageName.equals( "com.qine.su" ) ||
					p.packageName.equals( "eu.chainfire.supersu" ) )
				{
					return true;
				}
			}
		}
		catch( Exception e ) {}
		
		return false;
	}

	public static boolean isGluDebug()
	{
		return new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();
	}

	/**
	 * Example: with a stored total of 4, the first call in the process writes 5 and returns 5;
	 * later calls return 5 without writing.
	 */
	public static int GetRunCount()
	{
		SharedPreferences prefs = Cocos2dxHelper.getActivity().getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE );
		int count = prefs.getInt( SHAREDPREF_KEY_RUNS_TOTAL, 0 );
		if( !grc_incremented )
		{
			SharedPreferences.Editor	edit = prefs.edit();
			edit.putInt( SHAREDPREF_KEY_RUNS_TOTAL, (count+1) );
			// commit writes synchronously and its result is ignored, so the incremented count is
			// returned even if the write failed.
			edit.commit();
			++count;
			grc_incremented = true;
		}
		return count;
	}
	
	/**
	 * Once true, GetRunCount only reads the counter; setting it back to false makes the next call
	 * increment again.
	 */
	public static boolean grc_incremented = false;
}
