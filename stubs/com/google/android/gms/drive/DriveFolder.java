/*
 * Stand-in for Google Drive API's DriveFolder (play-services-drive): a folder with its child
 * folders, in memory.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DriveFolder {
	public static class DriveFolderResult extends Status {
		private final DriveFolder mFolder;

		DriveFolderResult(DriveFolder folder) {
			super(0);
			mFolder = folder;
		}

		public DriveFolder getDriveFolder() {
			return mFolder;
		}
	}

	public final String title;
	public final List<DriveFolder> children = new ArrayList<DriveFolder>();
	private final String mDriveId = UUID.randomUUID().toString();

	DriveFolder(String title) {
		this.title = title;
	}

	public String getDriveId() {
		return mDriveId;
	}

	/**
	 * Unlike Drive, which works through the server and can report a failed status, this stub adds
	 * the child at once and always succeeds.
	 */
	public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
		Drive.API.check(client);
		DriveFolder folder = new DriveFolder(changeSet.mTitle);
		children.add(folder);
		return new PendingResult<DriveFolderResult>(new DriveFolderResult(folder));
	}
}
