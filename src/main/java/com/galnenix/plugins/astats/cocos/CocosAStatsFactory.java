/*
 * Builds statistics objects for a Cocos2d-x app through one shared AStatsFactory bound to the
 * Cocos platform environment. Callers pass settings as flat string arrays of alternating keys and
 * values, which toMap turns into maps before they reach the factory.
 */
package com.galnenix.plugins.astats.cocos;

import com.galnenix.plugins.ajt.AJavaTools;
import com.galnenix.plugins.astats.AStatsFactory;
import com.galnenix.plugins.astats.AStatsPlatformEnvironment;
import com.galnenix.plugins.astats.KontagentDataBuilder;
import com.galnenix.plugins.astats.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;

public class CocosAStatsFactory
{
    private static final AStatsPlatformEnvironment sPlatformEnvironment = new CocosPlatformEnvironment();
    private static final AStatsFactory sFactory = new AStatsFactory(sPlatformEnvironment);
    
    /**
     * Takes rootedDevice before debug, while the factory call receives debug before rootedDevice.
     */
    public static Kontagent createKontagent(String[] params, boolean rootedDevice, boolean debug)
    {
    	return sFactory.createKontagent(toMap(params), debug, null, rootedDevice);
    }

	/**
	 * Starts from the default session-start and event data built for the current activity, then
	 * copies the caller's pairs over them, so a caller key replaces a default with the same key.
	 */
	public static Kontagent createKontagent(String[] params, boolean debug, String[] sessionStartData, String[] eventData)
	{
        KontagentDataBuilder kdb = new KontagentDataBuilder(sPlatformEnvironment.getCurrentActivity());
        Map<String, String> ssData = kdb.buildSessionStartData();
        Map<String, String> evtData = kdb.buildEventData();
        for (Map.Entry<String, String> e : toMap(sessionStartData).entrySet())
            ssData.put(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : toMap(eventData).entrySet())
            evtData.put(e.getKey(), e.getValue());

        return sFactory.createKontagent(toMap(params), debug, null, ssData, evtData);
	}
    
    public static void createAdX()
    {
    	// A run count of 0 or 1 counts as the first launch, and debug is always off here.
    	boolean isFirstLaunch = AJavaTools.GetRunCount() <= 1;
    	boolean isDebug = false;
    	
    	sFactory.createAdX(isFirstLaunch, isDebug);
    }
    
    private static Map<String, String> toMap(String[] strings)
    {
        Map<String, String> ret = new HashMap<String, String>();
        if (strings != null)
        {
            // An odd trailing element is dropped: five strings give count 4, so pairs (0,1) and
            // (2,3) are read and the fifth is ignored. Null gives an empty map, and a repeated key
            // keeps its last value.
            int count = strings.length - strings.length % 2;
            for (int i = 0; i < count; i += 2)
                ret.put(strings[i], strings[i + 1]);
        }
        return ret;
    }
}
