/*
 * Stand-in for Google Play games services' multiplayer Participant (play-services-games): a
 * player's seat in a match or invitation.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant {
	private final String mParticipantId;
	private final Player mPlayer;

	public Participant(String participantId, Player player) {
		mParticipantId = participantId;
		mPlayer = player;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public String getDisplayName() {
		return mPlayer.getDisplayName();
	}

	public Player getPlayer() {
		return mPlayer;
	}
}
