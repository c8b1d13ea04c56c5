/*
 * Static entry point through which native code reaches Play Games features, delegating each
 * operation to the single PGSImpl held in pgsHandle. Init must run first: until then every method
 * except IsPlayGameServicesAvailable does nothing, and getters return "", null, 0 or false.
 * SignIn, SignOut and RequestLocationUpdates are posted to the activity's UI thread, while all
 * other calls run on the caller's thread.
 */
package com.galnenix.plugins.pgs;

import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galnenix.plugins.Platform;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PGS 
{
    /**
     * Set only by Init and never cleared in this class, so calls after OnDestroy still reach the
     * same instance.
     */
    private static PGSImpl pgsHandle = null;

    /**
     * Each call builds a fresh PGSImpl and replaces the previous handle; clientsToUse is passed
     * through unchanged.
     */
    public static void Init(int clientsToUse)
    {
        pgsHandle = new PGSImpl();
        pgsHandle.Init(clientsToUse);
    }

    /**
     * The lifecycle forwards log before the null check, so the log line appears even before Init.
     */
    public static void onStop()
    {
        Platform.log("PlayGameServicesGlu.onStop()");

        if (pgsHandle != null)
            pgsHandle.onStop();
    }

    public static void onPause()
    {
        Platform.log("PlayGameServicesGlu.onPause()");

        if (pgsHandle != null)
            pgsHandle.onPause();
    }

    public static void onResume()
    {
        Platform.log("PlayGameServicesGlu.onResume()");

        if (pgsHandle != null)
            pgsHandle.onResume();
    }

    /**
     * Passes all three values through unchanged; results arriving before Init are dropped.
     */
    public static void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        if (pgsHandle != null)
            pgsHandle.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Works without Init; returns the status code that GooglePlayServicesUtil reports for the
     * current activity.
     */
    public static int IsPlayGameServicesAvailable()
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(Cocos2dxHelper.getActivity());
    }

    /**
     * The null check runs on the caller's thread and the sign-in on the UI thread, so SignIn
     * returns before sign-in has started.
     */
    public static void SignIn()
    {
        if (pgsHandle != null)
        {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pgsHandle.SignIn();
                }
            });
        }
    }

    /**
     * Dispatched to the UI thread the same way as SignIn, so it also returns before the sign-out
     * runs.
     */
    public static void SignOut()
    {
        if (pgsHandle != null)
        {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pgsHandle.SignOut();
                }
            });
        }
    }

    /**
     * Reports false before Init instead of asking the implementation.
     */
    public static boolean SignedIn()
    {
        if (pgsHandle == null)
            return false;

        return pgsHandle.IsSignedIn();
    }

    public static void OnDestroy()
    {
        if (pgsHandle != null)
            pgsHandle.onDestroy();
    }

    /**
     * Returns an empty name before Init.
     */
    public static String GetCurrentPlayerName()
    {
        if (pgsHandle != null)
            return pgsHandle.GetCurrentPlayerName();

        return "";
    }

    /**
     * Returns an empty id before Init.
     */
    public static String GetCurrentPlayerID()
    {
        if (pgsHandle != null)
            return pgsHandle.GetCurrentPlayerID();

        return "";
    }

    public static void GetPlayerIcon(String playerId, String targetPath)
    {
        if (pgsHandle != null)
            pgsHandle.GetPlayerIcon(playerId, targetPath);
    }

    /**
     * forceReload and pageSize pass through unchanged; before Init nothing is loaded.
     */
    public static void LoadInvitablePlayers(int pageSize, boolean forceReload)
    {
        if (pgsHandle != null)
            pgsHandle.LoadInvitablePlayers(pageSize, forceReload);
    }

    public static void LoadMoreInvitablePlayers(int pageSize)
    {
        if (pgsHandle != null)
            pgsHandle.LoadMoreInvitablePlayers(pageSize);
    }

    public static void LoadInvitations()
    {
        if (pgsHandle != null)
            pgsHandle.LoadInvitations();
    }

    public static void AcceptTurnBasedInvitation(String invitationId)
    {
        if (pgsHandle != null)
            pgsHandle.AcceptTurnBasedInvitation(invitationId);
    }

    public static void DeclineTurnBasedInvitation(String invitationId)
    {
        if (pgsHandle != null)
            pgsHandle.DeclineTurnBasedInvitation(invitationId);
    }

    /**
     * players is forwarded as a single string, so any splitting of it into ids happens in the
     * implementation.
     */
    public static void CreateTurnBasedMatch(String uuid, String players, int minAutoMatchPlayers, int maxAutoMatchPlayers)
    {
        if (pgsHandle != null)
            pgsHandle.CreateTurnBasedMatch(uuid, players, minAutoMatchPlayers, maxAutoMatchPlayers);
    }

    /**
     * These participant lookups return "" before Init, so an empty string does not distinguish
     * "not initialized" from an empty answer.
     */
    public static String GetParticipantName(String matchId, String participantId)
    {
        if (pgsHandle != null)
            return pgsHandle.GetParticipantName(matchId, participantId);

        return "";
    }

    public static String GetParticipantId(String matchId, String participantId)
    {
        if (pgsHandle != null)
            return pgsHandle.GetParticipantId(matchId, participantId);

        return "";
    }

    public static String GetParticipantIds(String matchId)
    {
        if (pgsHandle != null)
            return pgsHandle.GetParticipantIds(matchId);

        return "";
    }

    /**
     * Returns null before Init, so native callers must handle a null array.
     */
    public static byte[] GetMatchData(String matchId)
    {
        if (pgsHandle != null)
            return pgsHandle.GetMatchData(matchId);

        return null;
    }

    /**
     * Returns 0 before Init.
     */
    public static int GetTurnStatus(String matchId)
    {
        if (pgsHandle != null)
            return pgsHandle.GetTurnStatus(matchId);

        return 0;
    }

    /**
     * The match data array and pending participant are forwarded unchanged.
     */
    public static void TakeTurn(String matchId, byte[] matchData, String pendingParticipantId)
    {
        if (pgsHandle != null)
            pgsHandle.TakeTurn(matchId, matchData, pendingParticipantId);
    }

    public static void LoadTurnBasedMatches()
    {
        if (pgsHandle != null)
            pgsHandle.LoadTurnBasedMatches();
    }

    public static void FinishTurnBasedMatch(String matchId)
    {
        if (pgsHandle != null)
            pgsHandle.FinishTurnBasedMatch(matchId);
    }

    public static void CancelTurnBasedMatch(String matchId)
    {
        if (pgsHandle != null)
            pgsHandle.CancelTurnBasedMatch(matchId);
    }

    public static void IncrementAchievement(String id, final int numSteps)
    {
        if (pgsHandle != null)
            pgsHandle.IncrementAchievement(id, numSteps);
    }

    /**
     * Before Init the unlock is silently dropped, not queued.
     */
    public static void UnlockAchievement(String id)
    {
        if (pgsHandle != null)
            pgsHandle.UnlockAchievement(id);

    }

    public static void ShowLeaderboards()
    {
        if (pgsHandle != null)
            pgsHandle.ShowLeaderboards();
    }

    public static void SubmitScore(String leaderboardId, int score)
    {
        if (pgsHandle != null)
            pgsHandle.SubmitScore(leaderboardId, score);
    }

    public static void ShowAchievements()
    {
        if (pgsHandle != null)
            pgsHandle.ShowAchievements();
    }

    public static void SharePost(String message, String image, String webUrl)
    {
        if (pgsHandle != null)
            pgsHandle.SharePost(message, image, webUrl);
    }

    public static void ShareInvite(String message, String marketUrl, String webUrl)
    {
        if (pgsHandle != null)
            pgsHandle.ShareInvite(message, marketUrl, webUrl);
    }

    public static void DriveCreateFolder(String name)
    {
        if (pgsHandle != null)
            pgsHandle.DriveCreateFolder(name);
    }

    public static void ConnectLocationService(boolean connect)
    {
        if (pgsHandle != null)
            pgsHandle.ConnectLocationService(connect);
    }

    /**
     * The parameters are final so the Runnable can capture them for the later run on the UI
     * thread.
     */
    public static void RequestLocationUpdates(final int interval, final int fastInterval, final int priority)
    {
        if (pgsHandle != null)
        {
            Cocos2dxHelper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pgsHandle.RequestLocationUpdates(interval, fastInterval, priority);
                }
            });
        }
    }

    /**
     * Like the other snapshot call, does nothing before Init.
     */
    public static void CreateSnapshot(String identity, String image)
    {
        if (pgsHandle != null)
            pgsHandle.CreateSnapshot(identity, image);
    }

    public static void DeleteSnapshot(String identity)
    {
        if (pgsHandle != null)
            pgsHandle.DeleteSnapshot(identity);
    }
}
