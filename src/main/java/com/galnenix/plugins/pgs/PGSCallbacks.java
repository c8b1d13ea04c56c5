package com.galnenix.plugins.pgs;

import com.galnenix.plugins.Platform;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Forwards PGSImpl results to native code by method name. Each name string must match what the
 * native side dispatches on, spelling included.
 */
public class PGSCallbacks 
{
	// callbacks
	
	private void SendMessage(final String method, final String message)
	{
		try
    	{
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
    
	// called when PlayGames is initialized
	public void onInitialized()
	{
		SendMessage("onInitialized", "");
	}
	
	// called when disconnected from PlayGames
	public void onDisconnectedFromPGS()
	{
		SendMessage("onDisconnectedFromPGS", "");
	}
	
	// called when connection to PlayGames failed
	public void onConnectionFailedToPGS()
	{
		SendMessage("onConnectionFailedToPGS", "");
	}
	
	// called when connected to PlayGames
	public void onConnectedToPGS()
	{
		SendMessage("onConnectedToPGS", "");
	}
	
	// called when players are loaded successfully
	public void onPlayersLoadedSuccess(String result)
	{
		SendMessage("onPlayersLoadedSuccess", result);
	}
	
	// called if loading players failed
	public void onPlayersLoadedFailed(final String errorCode)
	{
		SendMessage("onPlayersLoadedFailed", errorCode);
	}
	
	// called when a match is successfully created
	public void onCreateMatchSuccess(String matchId)
	{
		SendMessage("onCreateMatchSuccess", matchId);
	}
	
	// called when creating a match is failed
	public void onCreateMatchFailed(final String errorCode)
	{
		SendMessage("onCreateMatchFailed", errorCode);
	}
	
	// called when invitations are loaded successfully
	public void onInvitationsLoadedSuccess(final String invitations)
	{
		SendMessage("onInvitationsLoadedSuccess", invitations);
	}
	
	// called when loading invitations is failed
	public void onInvitationsLoadedFailed(final String errorCode)
	{
		SendMessage("onInvitationsLoadedFailed", errorCode);
	}
	
	// called when matches are listed successfully
	public void onMatchesLoadedSuccess(final String matches)
	{
		SendMessage("onMatchesLoadedSuccess", matches);
	}
	
	// called when listing matches is failed
	public void onMatchesLoadedFailed(final String errorCode)
	{
		// This string is the name native code matches on. Changing it on one side only breaks the
		// link.
		SendMessage("onMatchcesLoadedFailed", errorCode);
	}
	
	public void onPlayerIconLoaded(final String playerId)
	{
		SendMessage("onPlayerIconLoaded", playerId);
	}
	
	// called when loading player icon is failed
	public void onPlayerIconFailed(String playerId)
	{
		SendMessage("onPlayerIconFailed", playerId);
	}

    /**
     * Location connect and disconnect events carry an empty payload.
     */
    public void onLocationServiceConnected()
    {
        SendMessage("onLocationServiceConnected", "");
    }

    public void onLocationServiceDisconnected()
    {
        SendMessage("onLocationServiceDisconnected", "");
    }

    /**
     * result is passed through unchanged.
     */
    public void onLocationChanged(String result)
    {
        SendMessage("onLocationChanged", result);
    }

    /**
     * Snapshot events carry only the identity, so native code can match each reply to its request.
     */
    public void onCreateSnapshotSuccess(String identity)
    {
        SendMessage("onCreateSnapshotSuccess", identity);
    }

    public void onCreateSnapshotFailed(String identity)
    {
        SendMessage("onCreateSnapshotFailed", identity);
    }

    public void onDeleteSnapshotSuccess(String identity)
    {
        SendMessage("onDeleteSnapshotSuccess", identity);
    }

    public void onDeleteSnapshotFailed(String identity)
    {
        SendMessage("onDeleteSnapshotFailed", identity);
    }

    // Native methods
	private native static void nativeSendMessage(final String method, final String message);
}
