/*
 * Stand-in for Google Play games services' TurnBasedMatchConfig (play-services-games).
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only invitees and auto-match criteria, read straight from fields by this stub's
 * TurnBasedMultiplayer.
 */
public class TurnBasedMatchConfig {
	final List<String> mInvitedPlayerIds;
	final Bundle mAutoMatchCriteria;

	private TurnBasedMatchConfig(Builder builder) {
		mInvitedPlayerIds = builder.mInvitedPlayerIds;
		mAutoMatchCriteria = builder.mAutoMatchCriteria;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<String> mInvitedPlayerIds = new ArrayList<String>();
		private Bundle mAutoMatchCriteria = null;

		public Builder addInvitedPlayers(List<String> playerIds) {
			mInvitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			mAutoMatchCriteria = autoMatchCriteria;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(this);
		}
	}
}
