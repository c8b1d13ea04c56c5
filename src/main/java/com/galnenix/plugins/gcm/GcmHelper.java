/*
 * Static bridge between the Java messaging code and the native game. register fetches a cloud
 * messaging token and reports the outcome. onPause and onResume set the gameRunning flag that the
 * broadcast receiver checks, and setCurrentChat records the open conversation so the receiver can
 * skip its notifications. Every result reaches native code through SendMessage.
 */
package com.galnenix.plugins.gcm;

import android.app.Activity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galnenix.plugins.LocalNotification;
import com.galnenix.plugins.Platform;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GcmHelper 
{
	/**
	 * Starts false, so messages arriving before the first onResume are queued in the database
	 * rather than forwarded.
	 */
	public static boolean gameRunning = false;
	public static String currentChatPid = "";
	public static String currentChatPname = "";
    
    public static void register()
    {
        // gcm.register performs blocking network I/O, so it runs on its own thread. Success sends
        // the token via onRegisterSuccess, and any exception sends onRegisterFailed with an empty
        // payload.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Activity context = Cocos2dxHelper.getActivity();
                    String pgs_app_id = "";
                    try
                    {
                        // The sender id is looked up by resource name; if the resource is missing,
                        // the exception is ignored and the empty default is kept.
                        pgs_app_id = context.getString(context.getResources().getIdentifier("pgs_app_id", "string", context.getPackageName()));
                    }
                    catch (Exception e)
                    {
                    }
                    Platform.log("pgs_app_id: " + pgs_app_id);

                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String gcmId = gcm.register(pgs_app_id);
                    Platform.log("registered gcm: " + gcmId);
                    SendMessage("onRegisterSuccess", gcmId);
                }
                catch (Exception e)
                {
                    Platform.printStackTrace(e);
					SendMessage("onRegisterFailed", "");
                }
            }
        }).start();
    }

	public static void setCurrentChat(String pid, String pname)
	{
		currentChatPid = pid;
		currentChatPname = pname;

		// Opening a chat also clears notifications already shown from that sender.
		LocalNotification.clearNotificationFromSender(pid);
	}
	
	public static void onPause()
	{
		gameRunning = false;
	}
	
	public static void onResume()
	{
		gameRunning = true;
	}
	
	// NATIVE STUFF
	
	public static void SendMessage(final String method, final String message)
	{
		try
    	{
			// The native call is posted to the cocos2d-x GL thread instead of running on the
			// caller's receiver or registration thread; a failure while posting is only logged.
			Cocos2dxHelper.runOnGLThread(new Runnable() 
			{
	            @Override
	            public void run() 
	            {
	            	nativeSendMessage(method, message);
	            }
	        });
    	}
		catch (Exception e)
		{
			Platform.printStackTrace(e);	
		}
	}
    
	private native static void nativeSendMessage(final String method, final String message);
}
