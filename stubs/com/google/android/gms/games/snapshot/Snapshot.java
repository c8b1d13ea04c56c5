/*
 * Stand-in for Google Play games services' Snapshot (play-services-games): an opened saved game.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
	private final SnapshotMetadata mMetadata;

	Snapshot(SnapshotMetadata metadata) {
		mMetadata = metadata;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}
}
