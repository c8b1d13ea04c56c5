/*
 * Stand-in for Google Play games services' SnapshotMetadataChange (play-services-games). The
 * stand-in keeps no cover images: a cover is accepted and dropped.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class SnapshotMetadataChange {
	final String mDescription;

	private SnapshotMetadataChange(Builder builder) {
		mDescription = builder.mDescription;
	}

	public static class Builder {
		private String mDescription = null;

		public Builder setDescription(String description) {
			mDescription = description;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(this);
		}
	}
}
