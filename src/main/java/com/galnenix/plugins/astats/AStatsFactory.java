/*
 * Builds the Kontagent analytics client and starts AdX for one platform environment. The
 * four-argument createKontagent gathers device data with KontagentDataBuilder and marks a device
 * that has .gludebug on external storage. It then delegates to the five-argument overload, which
 * resolves test mode. A non-null proposedTestMode wins; otherwise KONTAGENT_MODE=test in .gludebug
 * turns test mode on; otherwise it is off.
 */
package com.galnenix.plugins.astats;

import android.os.Environment;

import com.galnenix.plugins.XLogger;
import com.galnenix.plugins.XLoggerFactory;
import com.galnenix.plugins.astats.adx.AdX;
import com.galnenix.plugins.astats.kontagent.Kontagent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public class AStatsFactory 
{
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
	
	private final AStatsPlatformEnvironment mPlatformEnvironment;
	private static final String GLUDEBUG_KEY_KONTAGENT_MODE = "KONTAGENT_MODE";
	
	public AStatsFactory(
		AStatsPlatformEnvironment platformEnvironment)
	{
		// Rejects a null environment at construction, since both Kontagent and AdX receive it
		// later.
		if (platformEnvironment == null)
			throw new NullPointerException("platformEnvironment == null");
		
		mPlatformEnvironment = platformEnvironment;
	}
	
	private static File getGluDebugFile()
	{
		File external = Environment.getExternalStorageDirectory();
		return new File(external, ".gludebug");
	}
	
	/**
	 * Example: a .gludebug file containing KONTAGENT_MODE=test yields "test"; a missing file, a
	 * directory or an absent key yields null.
	 */
	private static String readModeOverride() throws IOException
	{
		File f = getGluDebugFile();
		if (!f.exists())
			return null;
		if (!f.isFile())
			return null;
		
		Properties props = new Properties();
		
		InputStream gluDebug = new FileInputStream(f);
		try 
		{
			props.load(gluDebug);
		}
		finally
		{
			gluDebug.close();
		}
		
		return props.getProperty(GLUDEBUG_KEY_KONTAGENT_MODE);
	}
	
	public Kontagent createKontagent(
		Map<String, String> readSettings, 
		boolean debug,
		Boolean proposedTestMode, 
		boolean rooted)
	{
		// When .gludebug exists, the session start data gets glu_device=1.
		boolean gluDevice = getGluDebugFile().exists();
		
		KontagentDataBuilder kdb = 
			new KontagentDataBuilder(
				mPlatformEnvironment.getCurrentActivity());
		kdb.setRootedDevice(rooted);
		kdb.setGluDevice(gluDevice);
		
		return
			createKontagent(
				readSettings,
				debug,
				proposedTestMode,
				kdb.buildSessionStartData(),
				kdb.buildEventData());
	}
	
	public Kontagent createKontagent(
		Map<String, String> readSettings, 
		boolean debug, 
		Boolean proposedTestMode,
		Map<String,String> sessionStartData, 
		Map<String,String> eventData)
	{
		String key = readSettings.get("ASTATS_KONTAGENT_KEY");
		
		Boolean testMode = proposedTestMode;
		if (testMode == null)
		{
			String override = null;
			try
			{
				override = readModeOverride();
			}
			catch (IOException e)
			{
				// A read failure is logged and treated the same as having no override.
				mLog.warn("Failed to read mode override", e);
			}
			
			if (override != null)
			{
				// Only the exact, case-sensitive value "test" turns test mode on; any other value
				// leaves testMode null, which becomes false below.
				if (override.equals("test"))
				{
					testMode = Boolean.TRUE;
					mLog.debug("Using .gludebug Kontagent Mode override: {}", override);
				}
			}
		}
		
		Kontagent ret = 
			new Kontagent(
				mPlatformEnvironment, 
				key, 
				debug, 
				(testMode != null ? testMode : false),
				sessionStartData,
				eventData);
		
		// init runs before returning, so callers always receive a client that has already been
		// initialised.
		ret.init();
		
		return ret;
	}
	
	public void createAdX(boolean isFirstLaunch, boolean isDebug)
	{
		AdX.init(mPlatformEnvironment, isFirstLaunch, isDebug);
	}
}
