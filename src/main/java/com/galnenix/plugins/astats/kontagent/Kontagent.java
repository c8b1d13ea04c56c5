/*
 * Wraps the static Kontagent SDK in an instance holding an API key, a test or production mode, a
 * debug flag and data attached to events. init switches SDK debugging, opens a session with
 * APP_START and SESSION_START events and sends device information, and destroy logs SESSION_STOP
 * and closes the session. Every event and revenue call goes through toParams, which merges the
 * caller's key/value arrays with the stored event data into one JSON "data" parameter of capped
 * length.
 */
package com.galnenix.plugins.astats.kontagent;

import com.galnenix.plugins.XLogger;
import com.galnenix.plugins.XLoggerFactory;
import com.galnenix.plugins.astats.AStatsPlatformEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

public class Kontagent
{
    /**
     * Longest "data" JSON string that is sent; anything longer is replaced by a marker object in
     * toParams.
     */
    private final static int MAX_JSON_DATA_LENGTH = 1000;
    
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    
    private final AStatsPlatformEnvironment mPlatformEnvironment;
	private final String mKey;
	private final boolean mDebug;
	private final String mMode;
	private final String[] mSessionStartData;
	private final Map<String, String> mEventData;

	public Kontagent(AStatsPlatformEnvironment pe, String apiKey, boolean debug, boolean testMode, Map<String, String> sessionStartData, Map<String, String> eventData)
	{
        mLog.entry(pe, apiKey, debug, testMode, sessionStartData, eventData);
        
        mPlatformEnvironment = pe;
        mKey = apiKey;
		mMode = testMode? "test" : "production";
		mDebug = debug;
		
		if (sessionStartData != null)
		{
			// Flattened into alternating keys and values, the same shape toParams reads for its
			// data array, e.g. {level: "3"} becomes ["level", "3"]; null gives an empty array.
			mSessionStartData = new String[sessionStartData.size() * 2];
			int i = 0;
			for (Map.Entry<String, String> entry : sessionStartData.entrySet())
			{
				mSessionStartData[i] = entry.getKey();
				mSessionStartData[i + 1] = entry.getValue();
				i += 2;
			}
		}
		else
			mSessionStartData = new String[0];

		// Copied into a map owned by this instance, and its entries open the JSON data of every
		// event and revenue call.
		mEventData = new HashMap<String, String>();
		if (eventData != null)
    		mEventData.putAll(eventData);
	}

	@SuppressWarnings("deprecation")
	public void init()
	{
	    mLog.entry();
	    
		if (mDebug)
			com.kontagent.Kontagent.enableDebug();
		else
			com.kontagent.Kontagent.disableDebug();
		
		// Passing true also logs APP_START before SESSION_START, which only this first session
		// does; later sessions opened by startSession log SESSION_START alone.
		this.startSessionImpl(true);
		com.kontagent.Kontagent.sendDeviceInformation(null);
	}

	public void destroy()
	{
		this.stopSession();
	}

    public void logEvent(String eventName)
    {
        this.mLog.entry(eventName);
        this.logEventImpl(eventName, null, null);
    }

	public void logEvent(String eventName, String[] params, String[] data)
	{
	    this.logEventImpl(eventName, params, data);
	}

	public void trackRevenue(int priceInCents)
	{
	    this.mLog.entry(priceInCents);
	    this.trackRevenueImpl(priceInCents, null, null);
	}

	public void trackRevenue(int priceInCents, String[] params, String[] data)
	{
	    this.trackRevenueImpl(priceInCents, params, data);
	}

	public void startSession()
	{
	    this.mLog.entry();
	    this.startSessionImpl(false);
	}

	public void stopSession()
	{
	    this.mLog.entry();
	    
	    String[] params = new String[] {
	        "st1", "APP",
	        "st2", "SESSION_STOP"
	    };
	    this.logEventImpl("SESSION_STOP", params, null);
		com.kontagent.Kontagent.stopSession();
	}
	
	private Map<String, String> toParams(String[] params, String[] data)
	{
        Map<String, String> ret = new HashMap<String, String>();

        // params is read as alternating keys and values, and a caller-supplied "data" key is kept
        // exactly as given.
        if (params != null)
            for (int i = 0; i < params.length; i += 2)
                ret.put(params[i], params[i + 1]);

        // Without a caller "data" value, a JSON object is built from the stored event data
        // followed by the pairs in data, e.g. stored {"a":"1"} and data ["b","2"] give
        // {"a":"1","b":"2"}.
        if (! ret.containsKey("data"))
        {
            try
            {
                JSONStringer json = new JSONStringer().object();
                for (Map.Entry<String, String> entry : mEventData.entrySet())
                {
                    json.key(entry.getKey()).value(entry.getValue());
                }

                if (data != null)
                    for (int i = 0; i < data.length; i += 2)
                        json.key(data[i]).value(data[i + 1]);

                json.endObject();
                ret.put("data", json.toString());
            }

            catch (JSONException e)
            {
                // JSON building errors are rethrown unchecked, so they surface at the event or
                // revenue method that was called.
                throw new RuntimeException("Failed to create JSON data", e);
            }
        }
        else
        {
            mLog.debug("json_data is passed as a string, can't append extra data");
        }
        
        String jsonData = ret.get("data");
        // The cap applies to caller-supplied strings too: a 1200-character "data" value is
        // replaced whole by {"dropped_data":true} rather than truncated.
        if ((jsonData != null) && (jsonData.length() > MAX_JSON_DATA_LENGTH))
        {
            mLog.warn("JSON data is too long {} chars (max={}). Data is dropped", jsonData.length(), MAX_JSON_DATA_LENGTH);
            ret.put("data", "{\"dropped_data\":true}");
        }

        return ret;
	}

    @SuppressWarnings("deprecation")
	private void startSessionImpl(boolean appStart)
    {
        com.kontagent.Kontagent.startSession(mKey, mPlatformEnvironment.getCurrentActivity(), mMode);
        
        if (appStart)
        {
            String[] asParams = new String[] {
                "st1", "APP",
                "st2", "APP_START"
            };
            this.logEventImpl("APP_START", asParams, null);
        }
        
        String[] ssParams = new String[] {
            "st1", "APP",
            "st2", "SESSION_START"
        };
        // The session-start pairs travel in the JSON data of the SESSION_START event.
        this.logEventImpl("SESSION_START", ssParams, mSessionStartData);
    }

    private void logEventImpl(String eventName, String[] params, String[] data)
    {
        Map<String, String> kParams = this.toParams(params, data);
        mLog.debug("customEvent({}, {})", eventName, kParams);
        com.kontagent.Kontagent.customEvent(eventName, kParams);
    }

    @SuppressWarnings("deprecation")
	private void trackRevenueImpl(int priceInCents, String[] params, String[] data)
    {
        Map<String, String> kParams = this.toParams(params, data);
        mLog.debug("revenueTracking({}, {})", priceInCents, kParams);
        com.kontagent.Kontagent.revenueTracking(priceInCents, kParams);
    }
}
