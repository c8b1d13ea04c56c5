/*
 * Stand-in for Google Play games services' RoomConfig (play-services-games): only the auto-match
 * criteria that turn-based matches take too.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public class RoomConfig {
	public static final String KEY_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt(KEY_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}
}
