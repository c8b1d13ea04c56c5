/*
 * Forwards launch, custom and sale events to the AdXConnect SDK against the current activity of
 * the stored platform environment. init stores that environment, registers with the SDK and logs a
 * "Launch" event, and every later call reads the stored environment, so init has to run first.
 */
package com.galnenix.plugins.astats.adx;

import com.AdX.tag.AdXConnect;
import com.galnenix.plugins.XLogger;
import com.galnenix.plugins.XLoggerFactory;
import com.galnenix.plugins.astats.AStatsPlatformEnvironment;

public class AdX
{
    private static final XLogger mLogger = XLoggerFactory.getXLogger(AdX.class);
    private static AStatsPlatformEnvironment mPlatformEnvironment;

    public static void init(AStatsPlatformEnvironment pe, boolean isFirstLaunch, boolean isDebug)
    {
        mLogger.entry(pe, isFirstLaunch, isDebug);
        mPlatformEnvironment = pe;

        // The second argument is true on every launch but the first, and the debug flag goes to
        // the SDK as 1 or 0.
        AdXConnect.getAdXConnectInstance(mPlatformEnvironment.getCurrentActivity(), !isFirstLaunch, isDebug? 1 : 0);
        logEvent("Launch");
    }

    public static void trackRevenueInUsd(double price)
    {
        mLogger.entry(price);
        logEventImpl("Sale", String.valueOf(price), "USD");
    }

    public static void logEvent(String evtName)
    {
        mLogger.entry(evtName);
        logEventImpl(evtName, "", "");
    }

    private static void logEventImpl(String evtName, String price, String currency)
    {
        AdXConnect.getAdXConnectEventInstance(mPlatformEnvironment.getCurrentActivity(), evtName, price, currency);
    }
}
