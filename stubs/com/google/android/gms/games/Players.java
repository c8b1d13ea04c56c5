/*
 * Stand-in for Google Play games services' Players API (play-services-games): the signed-in
 * player and the players Games holds, the invitable ones a page at a time.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;

public class Players {
	public static class LoadPlayersResult extends Status {
		private final PlayerBuffer mPlayers;

		public LoadPlayersResult(List<Player> players) {
			super(0);
			mPlayers = new PlayerBuffer(players);
		}

		public PlayerBuffer getPlayers() {
			return mPlayers;
		}
	}

	/** Where the next page of invitable players starts. */
	private int mNextPage = 0;

	public Player getCurrentPlayer(GoogleApiClient client) {
		Games.API.check(client);
		return Games.sMe;
	}

	public String getCurrentPlayerId(GoogleApiClient client) {
		return getCurrentPlayer(client).getPlayerId();
	}

	public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
		Games.API.check(client);
		Player player = Games.player(playerId);
		List<Player> found = player == null ? Collections.<Player>emptyList() : Collections.singletonList(player);
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(found));
	}

	/**
	 * forceReload is ignored here, and every result has a success status, where the library's
	 * results can fail.
	 */
	public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize, boolean forceReload) {
		mNextPage = 0;
		return loadMoreInvitablePlayers(client, pageSize);
	}

	public PendingResult<LoadPlayersResult> loadMoreInvitablePlayers(GoogleApiClient client, int pageSize) {
		Games.API.check(client);
		int size = Games.PLAYERS.size();
		int from = Math.min(mNextPage, size);
		mNextPage = Math.min(from + pageSize, size);
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(Games.PLAYERS.subList(from, mNextPage)));
	}
}
