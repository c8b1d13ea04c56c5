/*
 * Stand-in for Google Play games services' Games entry point (play-services-games) and the
 * in-memory server behind it, no network. What the server would hold lives in public fields for a
 * run or a test to fill in: the signed-in player and the others here, invitations, matches and
 * snapshots in their APIs, achievements and scores below. reset() empties it all.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Games {
	public static final Api API = new Api("Games");
	public static final Players Players = new Players();
	public static final Invitations Invitations = new Invitations();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
	public static final Snapshots Snapshots = new Snapshots();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();

	/** The player the server signs in. */
	public static Player sMe = new Player("me", "Me", null);
	/** The other players: the ones the signed-in player can invite. */
	public static final List<Player> PLAYERS = new ArrayList<Player>();

	public static void reset() {
		PLAYERS.clear();
		Invitations.invitations.clear();
		TurnBasedMultiplayer.matches.clear();
		Snapshots.saved.clear();
		Snapshots.commitFailure = 0;
		Achievements.unlocked.clear();
		Achievements.steps.clear();
		Leaderboards.scores.clear();
	}

	/** The signed-in player or one of the others; null for an unknown id. */
	public static Player player(String playerId) {
		for (Player p : PLAYERS)
			if (p.getPlayerId().equals(playerId))
				return p;
		return sMe.getPlayerId().equals(playerId) ? sMe : null;
	}

	public static class Achievements {
		public final Set<String> unlocked = new HashSet<String>();
		/** Steps reached by achievement id; setting fewer steps than reached changes nothing. */
		public final Map<String, Integer> steps = new HashMap<String, Integer>();

		public void unlock(GoogleApiClient client, String id) {
			API.check(client);
			unlocked.add(id);
		}

		public void setSteps(GoogleApiClient client, String id, int numSteps) {
			API.check(client);
			Integer reached = steps.get(id);
			steps.put(id, reached == null ? numSteps : Math.max(reached, numSteps));
		}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			API.check(client);
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}

	public static class Leaderboards {
		/** Best score by leaderboard id; a higher score is better. */
		public final Map<String, Long> scores = new HashMap<String, Long>();

		public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			API.check(client);
			Long best = scores.get(leaderboardId);
			if (best == null || score > best)
				scores.put(leaderboardId, score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			API.check(client);
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}
