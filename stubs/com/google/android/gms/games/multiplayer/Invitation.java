// Stand-in for Play Games' Invitation to a turn-based match: f() is the inviting participant.
package com.google.android.gms.games.multiplayer;

public final class Invitation {
    private final Participant inviter;

    public Invitation(Participant inviter) {
        this.inviter = inviter;
    }

    public Participant f() {
        return inviter;
    }
}
