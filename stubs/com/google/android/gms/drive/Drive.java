/*
 * Stand-in for Google Drive API's Drive entry point (play-services-drive): the signed-in user's
 * Drive lives in memory under DriveApi.root. No network.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Drive {
	public static final Api API = new Api("Drive");
	public static final DriveApi DriveApi = new DriveApi();

	public static class DriveApi {
		public final DriveFolder root = new DriveFolder("root");

		public DriveFolder getRootFolder(GoogleApiClient client) {
			API.check(client);
			return root;
		}
	}
}
