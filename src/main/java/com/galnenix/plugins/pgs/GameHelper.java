package com.galnenix.plugins.pgs;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.galnenix.plugins.Platform;

/**
 * Keeps the Play services client of PGSImpl: builds it for the clients asked for, connects it on
 * start unless the player signed out, lets the player resolve a sign-in he asked for, and tells
 * the listener how sign-in ended.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	// Bits of clientsToUse. Snapshots keep their data in Drive, which DriveCreateFolder uses too.
	private static final int CLIENT_GAMES = 0x01;
	private static final int CLIENT_SNAPSHOT = 0x08;

	// Request code of the activity that resolves a failed sign-in
	private static final int RC_RESOLVE = 9001;

	private Activity mActivity;
	private final int mClientsToUse;
	private GoogleApiClient mClient = null;
	private GameHelperListener mListener = null;
	// Cleared by signOut, so the next start does not sign the player in again
	private boolean mConnectOnStart = true;
	// Only a sign-in the player asked for may open an activity to resolve its failure
	private boolean mUserInitiated = false;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mClientsToUse = clientsToUse;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mClientsToUse & CLIENT_GAMES) != 0)
			builder.addApi(Games.API);
		if ((mClientsToUse & CLIENT_SNAPSHOT) != 0)
			builder.addApi(Drive.API);
		mClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		if (mConnectOnStart)
			mClient.connect();
	}

	public void onStop() {
		mClient.disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE)
			return;
		if (responseCode == Activity.RESULT_OK)
			mClient.connect();
		else
			mListener.onSignInFailed();
	}

	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		if (mClient.isConnected()) {
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiated = true;
		mClient.connect();
	}

	public void signOut() {
		mConnectOnStart = false;
		mClient.disconnect();
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mUserInitiated = false;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The client connects again by itself and then calls onConnected.
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Platform.log("GameHelper.onConnectionFailed: " + result);
		boolean resolve = mUserInitiated && result.hasResolution();
		mUserInitiated = false;
		if (resolve) {
			try {
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				Platform.printStackTrace(e);
			}
		}
		mListener.onSignInFailed();
	}
}
