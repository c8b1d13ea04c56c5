/*
 * Stand-in for Google Play games services' TurnBasedMatch (play-services-games): a match as the
 * server holds it, so every holder sees its latest state.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class TurnBasedMatch {
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_CANCELED = 4;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	private final String mMatchId;
	private final ArrayList<Participant> mParticipants = new ArrayList<Participant>();
	private final int mAutoMatchSlots;
	/** Whose turn it is; null while the turn waits for an auto-matched player. */
	String mPendingParticipantId = "p_1";
	byte[] mData = null;
	int mStatus = MATCH_STATUS_ACTIVE;

	/** The players become participants p_1, p_2...; the first one takes the first turn. */
	public TurnBasedMatch(String matchId, List<Player> players, int autoMatchSlots) {
		mMatchId = matchId;
		for (Player p : players)
			mParticipants.add(new Participant("p_" + (mParticipants.size() + 1), p));
		mAutoMatchSlots = autoMatchSlots;
	}

	/** The stand-in's matches are not backed by a buffer, so the frozen match is the match itself. */
	public TurnBasedMatch freeze() {
		return this;
	}

	public String getMatchId() {
		return mMatchId;
	}

	public byte[] getData() {
		return mData;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getTurnStatus() {
		if (mStatus != MATCH_STATUS_ACTIVE)
			return MATCH_TURN_STATUS_COMPLETE;
		boolean mine = mPendingParticipantId != null
				&& getParticipant(mPendingParticipantId).getPlayer().getPlayerId().equals(Games.sMe.getPlayerId());
		return mine ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
	}

	public Participant getParticipant(String participantId) {
		for (Participant p : mParticipants)
			if (p.getParticipantId().equals(participantId))
				return p;
		throw new IllegalStateException("Participant " + participantId + " is not in match " + mMatchId);
	}

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant p : mParticipants)
			ids.add(p.getParticipantId());
		return ids;
	}

	public int getAvailableAutoMatchSlots() {
		return mAutoMatchSlots;
	}
}
