/*
 * Stand-in for Google Play games services' LoadMatchesResponse (play-services-games).
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public class LoadMatchesResponse {
	private final List<TurnBasedMatch> mMatches;

	public LoadMatchesResponse(List<TurnBasedMatch> matches) {
		mMatches = matches;
	}

	public TurnBasedMatchBuffer getMyTurnMatches() {
		List<TurnBasedMatch> mine = new ArrayList<TurnBasedMatch>();
		for (TurnBasedMatch m : mMatches)
			if (m.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)
				mine.add(m);
		return new TurnBasedMatchBuffer(mine);
	}

	/** Releases the response's data: buffers asked for later are empty. */
	public void close() {
		mMatches.clear();
	}
}
