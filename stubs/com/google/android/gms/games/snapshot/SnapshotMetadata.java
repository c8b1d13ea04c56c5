/*
 * Stand-in for Google Play games services' SnapshotMetadata (play-services-games): a saved game's
 * name and description. The stand-in keeps no cover images, so it serves no cover uri or url.
 */
package com.google.android.gms.games.snapshot;

import android.net.Uri;

public class SnapshotMetadata {
	private final String mUniqueName;
	String mDescription = null;

	SnapshotMetadata(String uniqueName) {
		mUniqueName = uniqueName;
	}

	public String getUniqueName() {
		return mUniqueName;
	}

	public String getDescription() {
		return mDescription;
	}

	public Uri getCoverImageUri() {
		return null;
	}

	public String getCoverImageUrl() {
		return null;
	}
}
