/*
 * Stand-in for Google Drive API's MetadataChangeSet (play-services-drive).
 */
package com.google.android.gms.drive;

/**
 * Keeps only the title, unlike the library's change sets.
 */
public class MetadataChangeSet {
	final String mTitle;

	private MetadataChangeSet(String title) {
		mTitle = title;
	}

	public static class Builder {
		private String mTitle = null;

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public MetadataChangeSet build() {
			return new MetadataChangeSet(mTitle);
		}
	}
}
