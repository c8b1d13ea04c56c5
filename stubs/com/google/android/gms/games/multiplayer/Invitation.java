/*
 * Stand-in for Google Play games services' multiplayer Invitation (play-services-games). A
 * turn-based invitation's id is the id of the match it invites to.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Invitation {
	public static final int INVITATION_TYPE_REAL_TIME = 0;
	public static final int INVITATION_TYPE_TURN_BASED = 1;

	private final String mInvitationId;
	private final Participant mInviter;
	private final int mInvitationType;

	public Invitation(String invitationId, Player inviter, int invitationType) {
		mInvitationId = invitationId;
		mInviter = new Participant("p_1", inviter);
		mInvitationType = invitationType;
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	public Participant getInviter() {
		return mInviter;
	}

	public int getInvitationType() {
		return mInvitationType;
	}
}
