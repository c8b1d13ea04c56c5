/*
 * Stand-in for Google Play games services' Invitations API (play-services-games): the signed-in
 * player's pending invitations, in memory. push(invitation) is the server sending a new one: it
 * is kept and handed to the registered listener on the main looper while its client is connected.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

public class Invitations {
	public static class LoadInvitationsResult extends Status {
		private final InvitationBuffer mInvitations;

		public LoadInvitationsResult(List<Invitation> invitations) {
			super(0);
			mInvitations = new InvitationBuffer(invitations);
		}

		public InvitationBuffer getInvitations() {
			return mInvitations;
		}
	}

	public final List<Invitation> invitations = new ArrayList<Invitation>();
	private OnInvitationReceivedListener mListener = null;
	private GoogleApiClient mListenerClient = null;

	public PendingResult<LoadInvitationsResult> loadInvitations(GoogleApiClient client) {
		Games.API.check(client);
		return new PendingResult<LoadInvitationsResult>(new LoadInvitationsResult(invitations));
	}

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		Games.API.check(client);
		mListener = listener;
		mListenerClient = client;
	}

	public void push(final Invitation invitation) {
		invitations.add(invitation);
		if (mListener != null && mListenerClient.isConnected()) {
			final OnInvitationReceivedListener listener = mListener;
			new Handler(Looper.getMainLooper()).post(() -> listener.onInvitationReceived(invitation));
		}
	}

	/** The invitation with this id, or null. */
	public Invitation find(String invitationId) {
		for (Invitation i : invitations)
			if (i.getInvitationId().equals(invitationId))
				return i;
		return null;
	}
}
