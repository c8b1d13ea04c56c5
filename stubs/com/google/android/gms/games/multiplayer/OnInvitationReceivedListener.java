/*
 * Stand-in for Google Play games services' OnInvitationReceivedListener (play-services-games).
 */
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);

	void onInvitationRemoved(String invitationId);
}
