/*
 * Stand-in for Google Play games services' Snapshots API (play-services-games): the signed-in
 * player's saved games, in memory by unique name. Saved games live in Drive, so calls need a
 * client connected with the Drive API too.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
	private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

	public static class OpenSnapshotResult extends Status {
		private final Snapshot mSnapshot;

		OpenSnapshotResult(SnapshotMetadata metadata) {
			super(metadata == null ? STATUS_SNAPSHOT_NOT_FOUND : 0);
			mSnapshot = metadata == null ? null : new Snapshot(metadata);
		}

		public Snapshot getSnapshot() {
			return mSnapshot;
		}
	}

	public static class CommitSnapshotResult extends Status {
		private final SnapshotMetadata mMetadata;

		CommitSnapshotResult(int statusCode, SnapshotMetadata metadata) {
			super(statusCode);
			mMetadata = metadata;
		}

		public SnapshotMetadata getSnapshotMetadata() {
			return mMetadata;
		}
	}

	public static class DeleteSnapshotResult extends Status {
		DeleteSnapshotResult(int statusCode) {
			super(statusCode);
		}
	}

	public final Map<String, SnapshotMetadata> saved = new HashMap<String, SnapshotMetadata>();
	/** A commit the server refuses, as on a network error: while not 0, commits fail with this status code. */
	public int commitFailure = 0;

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
		Games.API.check(client);
		Drive.API.check(client);
		SnapshotMetadata metadata = saved.get(uniqueName);
		if (metadata == null && createIfNotFound)
			saved.put(uniqueName, metadata = new SnapshotMetadata(uniqueName));
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(metadata));
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
		return open(client, metadata.getUniqueName(), false);
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		Games.API.check(client);
		Drive.API.check(client);
		if (commitFailure != 0)
			return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(commitFailure, null));
		SnapshotMetadata metadata = snapshot.getMetadata();
		if (change.mDescription != null)
			metadata.mDescription = change.mDescription;
		saved.put(metadata.getUniqueName(), metadata);
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(0, metadata));
	}

	/** The stand-in's snapshots hold no contents to drop: what is saved stays as it is. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		Games.API.check(client);
		Drive.API.check(client);
	}

	public PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
		Games.API.check(client);
		Drive.API.check(client);
		boolean had = saved.remove(metadata.getUniqueName()) != null;
		return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(had ? 0 : STATUS_SNAPSHOT_NOT_FOUND));
	}
}
