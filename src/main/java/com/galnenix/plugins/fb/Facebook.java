/*
 * Static bridge between native game code and FacebookImpl. Init builds the FacebookImpl on the UI
 * thread. Every other method forwards to it, or to the SDK's active session, and does nothing (or
 * returns false or "") until that instance exists. Operations that need a session are also gated
 * on IsLoggedIn. Results go back to native code only through SendMessage, which moves onto the GL
 * thread before calling nativeSendMessage.
 */
package com.galnenix.plugins.fb;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.galnenix.plugins.Platform;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Facebook
{
	/**
	 * Assigned inside a Runnable posted to the UI thread, so it stays null for callers until that
	 * Runnable has run.
	 */
	private static FacebookImpl fbHandle = null;

	public static void Init()
	{
		if ( null == fbHandle )
		{
			// Creation is posted rather than done inline, so methods called right after Init may
			// still see no handle and return without effect.
			Cocos2dxHelper.getActivity().runOnUiThread
			( 
					new Runnable() 
					{
						public void run() 
						{
							fbHandle = new FacebookImpl();
							fbHandle.Init();
						}
					}
			);
		}
	}
	
	public static void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		if ( null != fbHandle )
		{
			fbHandle.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onDestroy ()
	{
		if ( null != fbHandle )
		{
			fbHandle.onDestroy();
		}
	}
	
	public static void onPause ()
	{
		if ( null != fbHandle )
		{
			fbHandle.onPause();
		}
	}

	public static void onResume ()
	{
		if ( null != fbHandle )
		{
			fbHandle.onResume();
			
			/* The following is to log interested app events. */
			try {
	    		// Runs only once the handle exists and its resume has been forwarded. Any
	    		// Exception or Error from the SDK is swallowed, so resuming never fails because of
	    		// event logging.
	    		AppEventsLogger.activateApp(Cocos2dxHelper.getActivity());
	    	} catch(Exception e) {		
	    	} catch (Error e) { }
		}
	}

	public static boolean IsLoggedIn ()
	{
		boolean loggedIn = false;
		
		if ( null != fbHandle )
		{
			// Reads the SDK's active session directly; the handle check only makes sure Init has
			// completed.
			loggedIn = Session.getActiveSession().isOpened();
		}
		
		return loggedIn;
	}

	
	public static void Post(String params,boolean showDialog)
	{
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			fbHandle.Post(params, showDialog);
		}
	}

	public static void RequestPermission(String permission)
	{
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			fbHandle.RequestPermission(permission);
		}
	}
	
	public static boolean HasPermission(String permission)
	{
		boolean hasPermission = false;
		
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			hasPermission = fbHandle.HasPermission(permission);
		}
		
		return hasPermission;
	}
	
	public static void Request(String params)
	{
		// Unlike Post, an app request is not gated on IsLoggedIn.
		if ( null != fbHandle )
		{
			fbHandle.Request(params);
		}
	}

	public static void FQLQuery(String params)
	{
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			// FQLQuery is static, so the handle check only stands for "Init has run".
			FacebookImpl.FQLQuery(params);
		}
	}

	public static void Login ( boolean allowLoginUI )
	{
		if ( null != fbHandle )
		{
			fbHandle.Login(allowLoginUI);
		}
	}

	public static void Logout ()
	{
		if ( null != fbHandle )
		{
			fbHandle.Logout();
		}
	}
	
	public static void onSaveInstanceState(Bundle outState)
	{
		if ( null != fbHandle )
		{
			fbHandle.onSaveInstanceState(outState);
		}
	}
	
	public static String GetAppID()
	{
		String appID = "";
		
		// Callers get "" whenever the plugin is uninitialised or logged out, instead of a value
		// from the impl.
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			appID = fbHandle.GetAppID();
		}
		
		return appID;
	}
	
	public static String GetAccessToken()
	{
		String accessToken = "";
		
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			accessToken = fbHandle.GetAccessToken();
		}
		
		return accessToken;
	}
	
	public static String GetUserInfo(String key)
	{
		String value = "";
		
		if ( (null != fbHandle) && IsLoggedIn() )
		{
			value = fbHandle.GetUserInfo(key);
		}
		
		return value;
	}
	
	public static void SendMessage ( final String method, final String message )
	{
		try
		{
			// Native callbacks are queued onto the GL thread so they run alongside the game loop.
			// A failure to queue is logged, not rethrown.
			Cocos2dxHelper.runOnGLThread
			(
					new Runnable() 
					{
						public void run() 
						{
							nativeSendMessage(method, message);
						}
					}
			);
		}
		catch (Exception e)
		{
			Platform.printStackTrace(e);
		}
	}

	/**
	 * Implemented in the native library; called only from the GL-thread Runnable above.
	 */
	private static native void nativeSendMessage (String method, String message );
}
