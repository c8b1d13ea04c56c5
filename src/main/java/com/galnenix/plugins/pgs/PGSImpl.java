/*
 * Connects a Cocos2d-x game to Google Play Games services (sign-in, turn-based matches,
 * invitations, achievements, leaderboards, snapshots), Google+ sharing, Drive and fused location
 * updates. Init must run first because it creates the callback sink, the GameHelper and the
 * location client that every other method uses. Requests are asynchronous, and their results go to
 * PGSCallbacks, mostly as hand-built JSON strings. Turn-based matches that are loaded, created or
 * received are stored in matchCache by match id, so the synchronous Get* accessors can read match
 * data without another request.
 */
package com.galnenix.plugins.pgs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.plus.PlusShare;
import com.galnenix.plugins.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PGSImpl implements GameHelper.GameHelperListener, OnTurnBasedMatchUpdateReceivedListener,
			OnInvitationReceivedListener, 
			GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener,
			LocationListener {
	
	/**
	 * Set by the first Init call and never cleared, so setup runs at most once per process.
	 */
	private static PGSImpl instance = null;
	
	/**
	 * Receives every result and event this class reports to the game; it stays null until Init has
	 * run.
	 */
	protected PGSCallbacks mCallback;
	protected GameHelper mHelper;
    protected ImageManager mImageMgr;
    
    protected LocationClient mLocationClient;
    
    /**
     * Holds each pending ImageLoadListener from construction until its onImageLoaded finishes, so
     * the listener stays reachable while its load is in flight.
     */
    private Vector<ImageLoadListener> imageListeners = new Vector<ImageLoadListener>();
    
    /**
     * Shared by LoadInvitablePlayers and LoadMoreInvitablePlayers, so both report pages through
     * the same success and failure callbacks.
     */
    private ResultCallback<Players.LoadPlayersResult> loadPlayersCallback = new ResultCallback<Players.LoadPlayersResult>() {
        @Override
        public void onResult(Players.LoadPlayersResult result) {
            if (result.getStatus().isSuccess()) {
            	PlayerBuffer players = result.getPlayers();
            	// Builds a JSON array such as [{ "name": "Ann", "id": "p1"},{ "name": "Bo", "id":
            	// "p2"}]; the display name is escaped by JSONObject.quote, while the id is placed
            	// raw inside quotes.
            	StringBuffer sb = new StringBuffer();
            	sb.append("[");
            	for (int i = 0; i < players.getCount(); ++i) {
            		Player player = players.get(i);
            		// Writes a comma before every element except the first, so an empty buffer
            		// yields "[]".
            		if (i != 0)
            			sb.append(",");
            		sb.append("{ \"name\": ");
            		sb.append(JSONObject.quote(player.getDisplayName()));
            		sb.append(", \"id\": \"");
            		sb.append(player.getPlayerId());
            		sb.append("\"}");
            	}
            	sb.append("]");
            	// Releases the buffer only after every player has been read into the string.
            	players.close();
                mCallback.onPlayersLoadedSuccess(sb.toString());
            } else {
                mCallback.onPlayersLoadedFailed(result.getStatus().toString());
            }
        }
    };
    
    /**
     * Maps a match id to the latest TurnBasedMatch seen for it; putMatch overwrites on a repeated
     * id, and only getMatch reads it.
     */
    private HashMap<String, TurnBasedMatch> matchCache = new HashMap<String, TurnBasedMatch>();
    /**
     * Path of the image passed to SharePost, kept so the file can be deleted when the share
     * activity returns.
     */
    private String cachedImage = null;
    
    /**
     * Only the first call, on any object, does the setup; a later call does nothing, even on
     * another PGSImpl. The class is registered as both the connection listener and the failure
     * listener of the location client.
     */
    public void Init(int clientsToUse) {
    	Platform.log("PGSImpl.onCreate()");
    	
    	if (instance == null) {
    		instance = this;
    		mCallback = new PGSCallbacks();
    		mImageMgr = ImageManager.create(Cocos2dxHelper.getActivity());
    		mHelper = new GameHelper(Cocos2dxHelper.getActivity(), clientsToUse);
		    mHelper.setup(this);
		    
		    mLocationClient = new LocationClient(Cocos2dxHelper.getActivity(), this, this);
		    
		    // Starts the GameHelper at once, so it can begin connecting without waiting for an
		    // activity onStart.
		    this.onStart();
    	}

	}

	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	protected void onStart() {
		Platform.log("PGSImpl.onStart()");
	    mHelper.onStart(Cocos2dxHelper.getActivity());
	}

	protected void onStop() {
		Platform.log("PGSImpl.onStop()");
	    mHelper.onStop();
	}
	
	protected void onPause() {
		Platform.log("PGSImpl.onPause()");
	}
	
	protected void onResume() {
		Platform.log("PGSImpl.OnResume()");
	}
	
	/**
	 * REQ_POST_IMAGE is used only by SharePost, so the image file is deleted once the share screen
	 * returns, whatever its result code. Every result is still forwarded to the helper, which
	 * needs it to finish sign-in flows.
	 */
	public void onActivityResult(int request, int response, Intent data) {
		if (request == REQ_POST_IMAGE) {
			this.clearCachedImage();
		}
    	mHelper.onActivityResult(request, response, data);
    }

    protected void onDestroy() {
    	Platform.log("PGSImpl.onDestroy()");
    	// Tears down the same way as onStop.
    	mHelper.onStop();
    }

	public void SignIn() {
		Platform.log("PGSImpl.SignIn()");
		mHelper.beginUserInitiatedSignIn();
	}
	
	/**
	 * Reports the disconnect straight away, without waiting for the sign-out to complete.
	 */
	public void SignOut() {
		mHelper.signOut();
		mCallback.onDisconnectedFromPGS();
	}
	
	protected boolean IsSignedIn() {
		return mHelper.isSignedIn();
	}

	@Override
	public void onSignInFailed() {
		Platform.log("PGSImpl.onSignInFailed()");
		mCallback.onConnectionFailedToPGS();
	}
	
	/**
	 * Listeners are registered here and not in Init, because they need a connected API client;
	 * invitation and match events only arrive after a successful sign-in.
	 */
	@Override
	public void onSignInSucceeded() {
		Platform.log("PGSImpl.onSignInSucceeded()");
		Games.Invitations.registerInvitationListener(getApiClient(), this);
		Games.TurnBasedMultiplayer.registerMatchUpdateListener(getApiClient(), this);
	    mCallback.onConnectedToPGS();
	}
	
	
	/**
	 * Makes a synchronous call on the API client and returns its result without a try block,
	 * unlike most methods here.
	 */
	public String GetCurrentPlayerName() {
		return Games.Players.getCurrentPlayer(getApiClient()).getDisplayName();
	}
	
	public String GetCurrentPlayerID() {
		return Games.Players.getCurrentPlayerId(getApiClient());
	}
	
	/**
	 * Writes the player's icon, resized, to targetPath and reports onPlayerIconLoaded or
	 * onPlayerIconFailed with playerId. A failed status, an empty buffer or a missing icon URI
	 * each report failure at once; otherwise the result arrives later through ImageLoadListener.
	 */
	public void GetPlayerIcon(final String playerId, final String targetPath) {
		try {
			File targetFile = new File(targetPath);
			// If targetPath is a bare file name, getParentFile() is null; the resulting exception
			// is caught below and reported as a failure.
			if (!targetFile.getParentFile().exists()) {
				targetFile.getParentFile().mkdirs();
			}
			Games.Players.loadPlayer(this.getApiClient(), playerId).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
				@Override
				public void onResult(Players.LoadPlayersResult result) {
					if (!result.getStatus().isSuccess()) {
						mCallback.onPlayerIconFailed(playerId);
						return;
					}
					
					PlayerBuffer buffer = result.getPlayers();
					if (buffer.getCount() == 0) {
						mCallback.onPlayerIconFailed(playerId);
						buffer.close();
						return;
					}
						
					Player player = buffer.get(0);
					Uri photoUri = player.getIconImageUri();
					
					// The buffer is closed on each path before the method returns or hands the URI
					// to ImageManager, so the Player object is not used after closing.
					if (photoUri == null) {
						buffer.close();
						mCallback.onPlayerIconFailed(playerId);
					} else {
						buffer.close();
						mImageMgr.loadImage(new ImageLoadListener(playerId, targetPath), photoUri);
					}
				}
			});
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onPlayerIconFailed(playerId);
		}
	}
	
	
	
	/**
	 * reloadIfNeeded is passed straight through to the Games API; results arrive through
	 * loadPlayersCallback.
	 */
	public void LoadInvitablePlayers(int pageSize, boolean reloadIfNeeded) {
		try {
			Games.Players.loadInvitablePlayers(getApiClient(), pageSize, reloadIfNeeded).setResultCallback(this.loadPlayersCallback);
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onPlayersLoadedFailed("Exception");
		}
	}
	
	public void LoadMoreInvitablePlayers(int pageSize) {
		try {
			Games.Players.loadMoreInvitablePlayers(getApiClient(), pageSize).setResultCallback(this.loadPlayersCallback);
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onPlayersLoadedFailed("Exception");
		}
	}
	
	/**
	 * Reports only turn-based invitations, as a JSON array of { "inviter": name, "id":
	 * invitationId } objects.
	 */
	public void LoadInvitations() {
		try {
			Games.Invitations.loadInvitations(getApiClient())
			.setResultCallback(new ResultCallback<Invitations.LoadInvitationsResult>() {
				@Override
				public void onResult(Invitations.LoadInvitationsResult result) {
					if (result.getStatus().isSuccess()) {
						InvitationBuffer invitations = result.getInvitations();
						// k counts the invitations written so far, and it decides the comma
						// instead of i. If entry 0 is another type and entry 1 is turn-based, then
						// i is 1 but k is 0, so no leading comma is written.
						int k = 0;
						StringBuffer sb = new StringBuffer();
						sb.append("[");
						for (int i = 0; i < invitations.getCount(); ++i) {
							Invitation invitation = invitations.get(i);
							if (invitation.getInvitationType() == Invitation.INVITATION_TYPE_TURN_BASED) {
								if (k != 0)
									sb.append(",");
								sb.append("{ \"inviter\": ");
			            		sb.append(JSONObject.quote(invitation.getInviter().getDisplayName()));
			            		sb.append(", \"id\": \"");
			            		sb.append(invitation.getInvitationId());
			            		sb.append("\"}");
			            		++k;
							}
						}
						sb.append("]");
						invitations.close();
						mCallback.onInvitationsLoadedSuccess(sb.toString());
					} else {
						mCallback.onInvitationsLoadedFailed(result.getStatus().toString());
					}
				}
			});
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onInvitationsLoadedFailed("Exception");
		}
	}
	
	/**
	 * Whether the accept succeeds or fails, the match list is reloaded, so a newly joined match
	 * reaches matchCache and the game through onMatchesLoadedSuccess.
	 */
	public void AcceptTurnBasedInvitation(String invitationId) {
		try {
			Games.TurnBasedMultiplayer.acceptInvitation(getApiClient(), invitationId).
			setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
				@Override
				public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
					Platform.log("AcceptTurnBasedInvitation: " + result.getStatus().toString());
					LoadTurnBasedMatches();
				}
			});
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
	
	/**
	 * Fire-and-forget: no result callback is set, and nothing is reported to the game.
	 */
	public void DeclineTurnBasedInvitation(String invitationId) {
		try {
			Games.TurnBasedMultiplayer.declineInvitation(getApiClient(), invitationId);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
	
	/**
	 * Request code that links SharePost to the image cleanup in onActivityResult.
	 */
	static final private int REQ_POST_IMAGE = 1111;
	
	/**
	 * uuid is chosen by the caller and echoed in every reply, so the game can match the
	 * asynchronous result to its request. players is a '|'-separated list of ids to invite, and
	 * the auto-match bounds are optional.
	 */
	public void CreateTurnBasedMatch(final String uuid, String players,
			int minAutoMatchPlayers, int maxAutoMatchPlayers) {
		try {
			TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
			
			if (players != null && players.length() > 0) {
				// Empty pieces are dropped. For example, "a||b|" becomes the invitees [a, b], and
				// a string made only of separators adds an empty invitee list.
				String[] arrayInvitees = players.split("\\|");
				ArrayList<String> invitees = new ArrayList<String>();
				for (int i = 0; i < arrayInvitees.length; ++i) {
					if (arrayInvitees[i].length() > 0) {
						invitees.add(arrayInvitees[i]);
						Platform.log("PGSImpl.CreateTurnBasedMatch : " + arrayInvitees[i] + "->" + uuid);
					}
				}
				
				builder.addInvitedPlayers(invitees);
			}
			
			// Auto-match criteria are set only when at least one bound is positive; with min and
			// max both 0, the match has invited players only. The third argument is the exclusive
			// bit mask, here none.
			if (minAutoMatchPlayers > 0 || maxAutoMatchPlayers > 0) {
				Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				builder.setAutoMatchCriteria(autoMatchCriteria);
			}
			
			Games.TurnBasedMultiplayer.createMatch(getApiClient(),
					builder.build()).setResultCallback(
					new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
						@Override
						public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
							Platform.log("onTurnBasedMatchInitiated: " + result.getStatus().toString() + "->" + uuid);
							if (result.getStatus().isSuccess()) {
								StringBuffer sb = new StringBuffer();
		            			sb.append("{\"uuid\": \"");
		            			sb.append(uuid);
			            		sb.append("\", \"matchId\": \"");
			            		// putMatch caches the new match and returns its id, so the game
			            		// can pass that id to TakeTurn and the Get* accessors. A null
			            		// match yields an empty matchId.
			            		sb.append(putMatch(result.getMatch()));
			            		sb.append("\"}");
								mCallback.onCreateMatchSuccess(sb.toString());
							} else  {
								StringBuffer sb = new StringBuffer();
		            			sb.append("{\"uuid\": \"");
		            			sb.append(uuid);
			            		sb.append("\", \"error\": \"");
			            		sb.append(result.getStatus().toString());
			            		sb.append("\"}");
								mCallback.onCreateMatchFailed(sb.toString());
							}
						}
					});
		} catch (Exception e) {
			// A synchronous failure is reported in the same JSON shape as a failed status, with
			// "Exception" as the error text.
			Platform.printStackTrace(e);
			StringBuffer sb = new StringBuffer();
			sb.append("{\"uuid\": \"");
			sb.append(uuid);
    		sb.append("\", \"error\": \"");
    		sb.append("Exception");
    		sb.append("\"}");
			mCallback.onCreateMatchFailed(sb.toString());
		}
	}
	
	/**
	 * Reports the ids of matches waiting on this player as [{ "id": "m1"},...] and caches each
	 * match.
	 */
	public void LoadTurnBasedMatches() {
		try {
			// Sort order 0, only matches where it is this player's turn
			Games.TurnBasedMultiplayer.loadMatchesByStatus(getApiClient(),
					0, new int[] { TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN })
					.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
						@Override
						public void onResult(TurnBasedMultiplayer.LoadMatchesResult result) {
							Platform.log("onTurnBasedMatchesLoaded:" + result.getStatus().toString());
							if (result.getStatus().isSuccess()) {
								LoadMatchesResponse lmr = result.getMatches();
								TurnBasedMatchBuffer matches = lmr.getMyTurnMatches();
								StringBuffer sb = new StringBuffer();
		            			sb.append("[");
		            			for (int i = 0; i < matches.getCount(); ++i) {
		            				TurnBasedMatch match = matches.get(i);
		            				
		            				if (i != 0)
		            					sb.append(",");
		            				sb.append("{ \"id\": \"");
				            		// freeze() copies the match out of the buffer, so the cached
				            		// object stays usable after lmr.close() releases the buffers
				            		// below.
				            		sb.append(putMatch(match.freeze()));
				            		sb.append("\"}");
		            			}
		            			sb.append("]");
		            			lmr.close();
		            			mCallback.onMatchesLoadedSuccess(sb.toString());
							} else {
								mCallback.onMatchesLoadedFailed(result.getStatus().toString());
							}
						}
					});
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onMatchesLoadedFailed("Exception");
		}
	}
	
	/**
	 * finishMatch and cancelMatch are fire-and-forget: the game is not told the outcome, and the
	 * cached match is not updated.
	 */
	public void FinishTurnBasedMatch(String matchId) {
		try {
			Games.TurnBasedMultiplayer.finishMatch(getApiClient(), matchId);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
	
	public void CancelTurnBasedMatch(String matchId) {
		try {
			Games.TurnBasedMultiplayer.cancelMatch(getApiClient(), matchId);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
	
	/**
	 * data is the new match state to upload. pendingParticipantId names whose turn is next.
	 */
	public void TakeTurn(String matchId, final byte[] data, String pendingParticipantId) {
		try {
			Platform.log("PGSImpl.TakeTurn : " + matchId + "," + pendingParticipantId);
			// An empty id is turned into null before the call, so callers that cannot pass null
			// can send "" for a null pending participant.
			if (pendingParticipantId == null || pendingParticipantId.length() == 0) {
				pendingParticipantId = null;
			}
			Games.TurnBasedMultiplayer.takeTurn(getApiClient(), matchId, 
					data, pendingParticipantId)
					.setResultCallback(
							new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
								@Override
								public void onResult(TurnBasedMultiplayer.UpdateMatchResult updateResult) {
									Platform.log("onTurnBasedMatchUpdated: " + updateResult.getStatus().toString());
								}
							});
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
	
	/*
     * Invitation handling
     */
    @Override
    public void onInvitationReceived(Invitation invitation) {
        // Report the incoming invitation to the game.
    	Platform.log("An invitation has arrived from " + invitation.getInviter().getDisplayName());
    		// Wraps the single invitation in the same array shape that LoadInvitations produces
    		// and uses the same success callback, so the game parses both the same way. Unlike
    		// LoadInvitations, this path does not check the invitation type.
    		StringBuffer sb = new StringBuffer();
    		sb.append("[");
    		sb.append("{ \"inviter\": ");
    		sb.append(JSONObject.quote(invitation.getInviter().getDisplayName()));
    		sb.append(", \"id\": \"");
    		sb.append(invitation.getInvitationId());
    		sb.append("\"}");
    		sb.append("]");
    		mCallback.onInvitationsLoadedSuccess(sb.toString());
    }

    @Override
    public void onInvitationRemoved(String invitationId) {
    	Platform.log("An invitation was removed.");
    }
    
    @Override
    public void onTurnBasedMatchReceived(TurnBasedMatch match) {
        // Cache the incoming match and report it to the game.
    	Platform.log("onTurnBasedMatchReceived.");
    	
    	StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("{ \"id\": \"");
		// Caches the update under its match id, replacing any older copy, and reports it through
		// the same callback that LoadTurnBasedMatches uses.
		sb.append(putMatch(match));
		sb.append("\"}");
		sb.append("]");
		mCallback.onMatchesLoadedSuccess(sb.toString());
    }

    @Override
    public void onTurnBasedMatchRemoved(String matchId) {
    	Platform.log("A match was removed.");
    }
    
    /**
     * These accessors read only matchCache and make no network call, so a match id is known only
     * after a load, create or receive has cached it.
     */
    public byte[] GetMatchData(String matchId) {
    	TurnBasedMatch match = this.getMatch(matchId);
    	if (match == null)
    		return null;
    	else
    		return match.getData();
    }
    
    public int GetTurnStatus(String matchId) {
    	TurnBasedMatch match = this.getMatch(matchId);
    	// An id that is not cached returns 0 instead of a turn status.
    	if (match == null)
    		return 0;
    	else
    		return match.getTurnStatus();
    }
    
    public String GetParticipantName(String matchId, String participantId) {
    	TurnBasedMatch match = this.getMatch(matchId);
    	if (match == null)
    		return "";
    	else {
    		// Any exception, such as an unknown participant or one with no player, is turned into
    		// an empty string instead of being thrown to the caller.
    		try {
    			return match.getParticipant(participantId).getDisplayName();
    		} catch (Exception e) {
    			return "";
    		}
    	}
    }
    
    public String GetParticipantId(String matchId, String participantId) {
    	TurnBasedMatch match = this.getMatch(matchId);
    	if (match == null)
    		return "";
    	else {
    		try {
    			return match.getParticipant(participantId).getPlayer().getPlayerId();
    		} catch (Exception e) {
    			return "";
    		}
    	}
    }
    
    /**
     * Returns the match's participant ids as [{ "id": "p_1"},...], or "" when the match is not
     * cached; an empty participant list gives "[]".
     */
    public String GetParticipantIds(String matchId) {
    	TurnBasedMatch match = this.getMatch(matchId);
    	if (match == null)
    		return "";
    	else {
    		ArrayList<String> pids = match.getParticipantIds();
    		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < pids.size(); ++i) {
			if (i != 0)
				sb.append(",");
			sb.append("{ \"id\": \"");
			sb.append(pids.get(i));
			sb.append("\"}");
		}
		sb.append("]");
    		return sb.toString();
    	}
    }
    	
    private TurnBasedMatch getMatch(String id) {
    	return matchCache.get(id);
    }
    
    /**
     * Returns the match id so callers can build their reply in one step. A null match yields ""
     * and is not cached.
     */
    private String putMatch(TurnBasedMatch match) {
    	if (match == null)
    		return "";
    	else {
    		String id = match.getMatchId();
    		matchCache.put(id, match);
    		return id;
    	}
    }
    
    /**
     * Uses setSteps, so value is an absolute step count and not an amount to add. Calling with 3
     * twice leaves the achievement at 3 steps, not 6.
     */
    public void IncrementAchievement(String achId, int value) {
    	try {
    		Games.Achievements.setSteps(getApiClient(), achId, value);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
    
    public void UnlockAchievement(String achId) {
    	try {
    		Games.Achievements.unlock(getApiClient(), achId);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
    
    public void ShowAchievements() {
    	try {
    		// Request code 0 does not match REQ_POST_IMAGE, so the result only reaches the helper
    		// in onActivityResult.
    		Cocos2dxHelper.getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 0);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
    
    public void SubmitScore(String lbId, int score) {
    	try {
    		// Fire-and-forget: the game is not told whether the score was accepted.
    		Games.Leaderboards.submitScore(getApiClient(), lbId, score);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
    }
    
    public void ShowLeaderboards() {
    	try {
    		Cocos2dxHelper.getActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 0);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}
    
    /**
     * Deletes the image at most once per share; a second call finds the path cleared and does
     * nothing.
     */
    private void clearCachedImage() {
    	if (cachedImage != null) {
    		Platform.deleteFile(cachedImage);
    		cachedImage = null;
    	}
    }
    
    /**
     * With no image path, a plain-text post is shared. Otherwise the file is attached as a JPEG
     * stream and remembered in cachedImage, so onActivityResult deletes it after the share screen
     * returns.
     */
    public void SharePost(String message, String imgPath, String url) {
		try {
			PlusShare.Builder share = new PlusShare.Builder(Cocos2dxHelper.getActivity());
			if (imgPath == null || imgPath.length() == 0) {
				share.setType("text/plain");
			} else {
				cachedImage = imgPath;
				share.setType("image/jpeg");
				share.setStream(Uri.fromFile(new File(imgPath)));
			}
	        
	        share.setText(message);
	        // url is parsed even when it is empty; a null url throws and is only logged.
	        share.setContentUrl(Uri.parse(url));
	        Cocos2dxHelper.getActivity().startActivityForResult(share.getIntent(), REQ_POST_IMAGE);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
    }
    
    public void ShareInvite(String message, String deepLink, String contentUrl) {
    	try {
	    	PlusShare.Builder builder = new PlusShare.Builder(Cocos2dxHelper.getActivity());
	
	        // Set call-to-action metadata.
	        builder.addCallToAction("INSTALL_APP", Uri.parse(contentUrl), deepLink);
	
	        // Set the content url.
	        builder.setContentUrl(Uri.parse(contentUrl));
	
	        // Set share text.
	        builder.setText(message);
	
	        Cocos2dxHelper.getActivity().startActivityForResult(builder.getIntent(), 0);
    	} catch (Exception e) {
	   		Platform.printStackTrace(e);
   		}
    }
    
    /**
     * Creates a folder with the given title under the Drive root; the result is only logged and
     * not reported to the game. Unlike most methods, it has no try block, so exceptions reach the
     * caller.
     */
    public void DriveCreateFolder(String title) {
    	MetadataChangeSet metadataChangeSet =
    	        new MetadataChangeSet.Builder()
    	        .setTitle(title)
    	        .build();
    	Drive.DriveApi.getRootFolder(getApiClient())
    	   .createFolder(getApiClient(), metadataChangeSet)
    	   .setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
			@Override
			public void onResult(DriveFolder.DriveFolderResult result) {
				Platform.log("DriveCreateFolder: " + result.getStatus().toString());
				if (result.getStatus().isSuccess()) {
					Platform.log("drive id: " + result.getDriveFolder().getDriveId());
				}
			}
		});
    }
    
    /**
     * The outcome arrives through onConnected, onDisconnected or onConnectionFailed, each of which
     * is forwarded to mCallback.
     */
    public void ConnectLocationService(boolean connect) {
		if (connect)
			mLocationClient.connect();
		else
			mLocationClient.disconnect();
	}
	
	/**
	 * interval and fastInterval are in milliseconds, as LocationRequest expects, and priority is
	 * passed straight through. Each update is delivered to onLocationChanged.
	 */
	public void RequestLocationUpdates(final int interval, int fastInterval, int priority) {
		try {
			LocationRequest request = LocationRequest.create()
				    .setInterval(interval)
				    .setFastestInterval(fastInterval)
				    .setPriority(priority);
			mLocationClient.requestLocationUpdates(request, this);
		} catch (Exception e) {
			Platform.printStackTrace(e);
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Sends the position as "latitude,longitude" in decimal degrees, for example
		// "48.85837,2.29448".
		StringBuffer sb = new StringBuffer();
		String latitude = Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES);
		String longitude = Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES);
		sb.append(latitude);
		sb.append(",");
		sb.append(longitude);
		mCallback.onLocationChanged(sb.toString());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mCallback.onLocationServiceConnected();
	}

	@Override
	public void onDisconnected() {
		mCallback.onLocationServiceDisconnected();
	}

	/**
	 * A failed connection is reported to the game the same way as a disconnect.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mCallback.onLocationServiceDisconnected();
	}
	
	/**
	 * Creates the snapshot named identity if it does not exist (the create flag is true), sets its
	 * cover from the image file at image and stamps the description with the current time. It then
	 * commits, reopens the snapshot to log the cover URI and URL, and discards that second copy.
	 * Success is reported only after all three steps succeed; a failure at any step reports
	 * onCreateSnapshotFailed.
	 */
	public void CreateSnapshot(final String identity, final String image) {
		try {
			Platform.log("######## CreateSnapshot:" + identity + ", " + image);
			Games.Snapshots.open(this.getApiClient(), identity, true).setResultCallback(
				new ResultCallback<Snapshots.OpenSnapshotResult>() {
					@Override
					public void onResult(Snapshots.OpenSnapshotResult result) {
						if (result.getStatus().isSuccess()) {
			                Snapshot snapshot = result.getSnapshot();
			        		// decodeFile returns null for a path it cannot decode, and that null
			        		// is passed on as the cover image.
			        		Bitmap coverImage = BitmapFactory.decodeFile(image);

			        		// Now change the metadata.
			        		SnapshotMetadataChange metadataChange =
			        		        new SnapshotMetadataChange.Builder()
			        		                .setCoverImage(coverImage)
			        		                .setDescription("updated at: " + Calendar.getInstance().getTime())
			        		                .build();
			        		Games.Snapshots.commitAndClose(getApiClient(), snapshot, metadataChange)
			        		.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
			        		        @Override
			        		        public void onResult(Snapshots.CommitSnapshotResult result) {
			        		        	if (!result.getStatus().isSuccess()) {
			        		        		mCallback.onCreateSnapshotFailed(identity);
			        		        		return;
			        		        	}
			        		        	// Reopening by the committed metadata reads the stored
			        		        	// snapshot, so the cover URI and URL logged below are the
			        		        	// values after the commit.
			        		        	Games.Snapshots.open(getApiClient(), result.getSnapshotMetadata()).
										setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
											@Override
											public void onResult(Snapshots.OpenSnapshotResult result) {
												if (result.getStatus().isSuccess()) {
									                Snapshot snapshot = result.getSnapshot();
									                Uri uri = snapshot.getMetadata().getCoverImageUri();
									                String url = snapshot.getMetadata().getCoverImageUrl();
									                Platform.log("#####" + uri);
									                Platform.log("#####" + url);
									                // Discarding closes this read-only copy without
									                // writing, so the data just committed is left as it
									                // is.
									                Games.Snapshots.discardAndClose(getApiClient(), snapshot);
									                mCallback.onCreateSnapshotSuccess(identity);
												} else {
													mCallback.onCreateSnapshotFailed(identity);
												}
		        		        			}
		        		        		});
			        		        }
			        		});
			            } else {
							mCallback.onCreateSnapshotFailed(identity);
						}
					}
				});
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onCreateSnapshotFailed(identity);
		}
		
	}
	
	/**
	 * Opens the snapshot without creating it, so a snapshot that does not exist reports
	 * onDeleteSnapshotFailed. The snapshot's metadata is read after discardAndClose and used to
	 * delete it, and the delete result decides which callback is sent.
	 */
	public void DeleteSnapshot(final String identity) {
		try {
			Platform.log("######## DeleteSnapshot:" + identity);
			Games.Snapshots.open(this.getApiClient(), identity, false).setResultCallback(
				new ResultCallback<Snapshots.OpenSnapshotResult>() {
					@Override
					public void onResult(Snapshots.OpenSnapshotResult result) {
						if (result.getStatus().isSuccess()) {
			                Snapshot snapshot = result.getSnapshot();
			                Games.Snapshots.discardAndClose(getApiClient(), snapshot);
			                Games.Snapshots.delete(getApiClient(), snapshot.getMetadata()).setResultCallback(new ResultCallback<Snapshots.DeleteSnapshotResult>() {
								@Override
								public void onResult(Snapshots.DeleteSnapshotResult deleteResult) {
									if (deleteResult.getStatus().isSuccess()) {
										 mCallback.onDeleteSnapshotSuccess(identity);
									} else {
										mCallback.onDeleteSnapshotFailed(identity);
									}
								}
							});
			            } else {
							mCallback.onDeleteSnapshotFailed(identity);
						}
					}
				});
		} catch (Exception e) {
			Platform.printStackTrace(e);
			mCallback.onDeleteSnapshotFailed(identity);
		}
	}

	/**
	 * Each instance carries the player id and target path of one icon request, which
	 * ImageManager's callback does not supply.
	 */
	private class ImageLoadListener implements ImageManager.OnImageLoadedListener {
        private String playerId;
        private String targetPath;
        public ImageLoadListener(String playerId, String targetPath)
        {
        	this.playerId = playerId;
        	this.targetPath = targetPath;
        	imageListeners.add(this);
        }

        @Override
        public void onImageLoaded(Uri imageUri, Drawable drawable,
                boolean isRequestedDrawable) {
        	try {
	            // Only bitmap drawables can be saved. Any other drawable, including a null one,
	            // reports failure.
	            if (drawable instanceof BitmapDrawable) {
	            	Bitmap b = ((BitmapDrawable)drawable).getBitmap();
	            	// Scales the icon to 64 by 64 and writes it to targetPath before telling the
	            	// game it is ready. The remaining arguments are passed as they stand.
	            	Platform.resizeImage(b, 64, 64, 50, targetPath, true);
	                mCallback.onPlayerIconLoaded(playerId);
	            } else {
	                mCallback.onPlayerIconFailed(playerId);
	            }
        	} catch (Exception e) {
        		Platform.printStackTrace(e);
        		mCallback.onPlayerIconFailed(playerId);
        	}

            // Runs after every branch, including the catch, so each listener leaves imageListeners
            // once its load has been handled.
            imageListeners.remove(this);
        }
    }
}
