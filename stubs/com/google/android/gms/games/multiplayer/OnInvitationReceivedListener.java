// Stand-in for Play Games' OnInvitationReceivedListener (registered with Games.l.a).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
