/*
 * Stand-in for Google Play games services' InvitationBuffer (play-services-games).
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class InvitationBuffer extends DataBuffer<Invitation> {
	public InvitationBuffer(List<Invitation> invitations) {
		super(invitations);
	}
}
