/*
 * Stand-in for Google Play games services' TurnBasedMultiplayer API (play-services-games): the
 * signed-in player's matches, in memory, changed as the calls say. push(match) is the server
 * sending an updated match: it is kept and handed to the registered listener on the main looper
 * while its client is connected.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Holds the player's matches in memory and answers each call synchronously from them, with no
 * server; push stands in for a server update.
 */
public class TurnBasedMultiplayer {
	/** Status of a call naming a player, invitation or participant the server does not know, or played out of turn. */
	private static final int STATUS_INVALID_OPERATION = 6004;

	public static class InitiateMatchResult extends Status {
		private final TurnBasedMatch mMatch;

		public InitiateMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode);
			mMatch = match;
		}

		public TurnBasedMatch getMatch() {
			return mMatch;
		}
	}

	public static class UpdateMatchResult extends InitiateMatchResult {
		public UpdateMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode, match);
		}
	}

	public static class LoadMatchesResult extends Status {
		private final LoadMatchesResponse mMatches;

		public LoadMatchesResult(List<TurnBasedMatch> matches) {
			super(0);
			mMatches = new LoadMatchesResponse(matches);
		}

		public LoadMatchesResponse getMatches() {
			return mMatches;
		}
	}

	public final List<TurnBasedMatch> matches = new ArrayList<TurnBasedMatch>();
	private OnTurnBasedMatchUpdateReceivedListener mListener = null;
	private GoogleApiClient mListenerClient = null;

	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		Games.API.check(client);
		List<Player> players = new ArrayList<Player>();
		players.add(Games.sMe);
		for (String id : config.mInvitedPlayerIds) {
			Player p = Games.player(id);
			if (p == null)
				return initiated(STATUS_INVALID_OPERATION, null);
			players.add(p);
		}
		Bundle auto = config.mAutoMatchCriteria;
		return initiated(0, new TurnBasedMatch(UUID.randomUUID().toString(), players,
				auto == null ? 0 : auto.getInt(RoomConfig.KEY_MAX_AUTOMATCH_PLAYERS)));
	}

	/** The match of a turn-based invitation has its id; the inviter passed the turn on to me. */
	public PendingResult<InitiateMatchResult> acceptInvitation(GoogleApiClient client, String invitationId) {
		Games.API.check(client);
		Invitation invitation = Games.Invitations.find(invitationId);
		if (invitation == null || invitation.getInvitationType() != Invitation.INVITATION_TYPE_TURN_BASED)
			return initiated(STATUS_INVALID_OPERATION, null);
		Games.Invitations.invitations.remove(invitation);
		return initiated(0, new TurnBasedMatch(invitationId, Arrays.asList(Games.sMe, invitation.getInviter().getPlayer()), 0));
	}

	public void declineInvitation(GoogleApiClient client, String invitationId) {
		Games.API.check(client);
		Games.Invitations.invitations.remove(Games.Invitations.find(invitationId));
	}

	/**
	 * sortOrder is ignored, and a match is listed once per matching entry in matchTurnStatuses, so
	 * a repeated status lists it twice.
	 */
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int sortOrder, int[] matchTurnStatuses) {
		Games.API.check(client);
		List<TurnBasedMatch> found = new ArrayList<TurnBasedMatch>();
		for (TurnBasedMatch m : matches)
			for (int status : matchTurnStatuses)
				if (m.getTurnStatus() == status)
					found.add(m);
		return new PendingResult<LoadMatchesResult>(new LoadMatchesResult(found));
	}

	/** A null pendingParticipantId passes the turn to an auto-match slot. */
	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData, String pendingParticipantId) {
		Games.API.check(client);
		TurnBasedMatch m = find(matchId);
		if (m == null || m.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN
				|| (pendingParticipantId != null && !m.getParticipantIds().contains(pendingParticipantId)))
			return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(STATUS_INVALID_OPERATION, m));
		m.mData = matchData;
		m.mPendingParticipantId = pendingParticipantId;
		return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(0, m));
	}

	/**
	 * Unlike the library, finish and cancel return no result and ignore an unknown match id; they
	 * only change the stored match's status.
	 */
	public void finishMatch(GoogleApiClient client, String matchId) {
		end(client, matchId, TurnBasedMatch.MATCH_STATUS_COMPLETE);
	}

	public void cancelMatch(GoogleApiClient client, String matchId) {
		end(client, matchId, TurnBasedMatch.MATCH_STATUS_CANCELED);
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		Games.API.check(client);
		mListener = listener;
		mListenerClient = client;
	}

	/**
	 * Each push replaces any stored match of the same id; the listener hears it only if its client
	 * is connected at push time.
	 */
	public void push(final TurnBasedMatch match) {
		matches.remove(find(match.getMatchId()));
		matches.add(match);
		if (mListener != null && mListenerClient.isConnected()) {
			final OnTurnBasedMatchUpdateReceivedListener listener = mListener;
			new Handler(Looper.getMainLooper()).post(() -> listener.onTurnBasedMatchReceived(match));
		}
	}

	private PendingResult<InitiateMatchResult> initiated(int statusCode, TurnBasedMatch match) {
		if (match != null)
			matches.add(match);
		return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(statusCode, match));
	}

	private void end(GoogleApiClient client, String matchId, int status) {
		Games.API.check(client);
		TurnBasedMatch m = find(matchId);
		if (m != null)
			m.mStatus = status;
	}

	private TurnBasedMatch find(String matchId) {
		for (TurnBasedMatch m : matches)
			if (m.getMatchId().equals(matchId))
				return m;
		return null;
	}
}
