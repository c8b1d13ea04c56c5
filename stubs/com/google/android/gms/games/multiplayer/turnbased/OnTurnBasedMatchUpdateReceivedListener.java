/*
 * Stand-in for Google Play games services' OnTurnBasedMatchUpdateReceivedListener
 * (play-services-games).
 */
package com.google.android.gms.games.multiplayer.turnbased;

public interface OnTurnBasedMatchUpdateReceivedListener {
	void onTurnBasedMatchReceived(TurnBasedMatch match);

	void onTurnBasedMatchRemoved(String matchId);
}
