// Stand-in for Play Games' Participant: one seat in a match. i() the participant id, f() the display name,
// g() the icon Uri (may be null), b() the status (1 invited, 2 joined, 4 left, 5 finished). playerId is the stand-in's own.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

public final class Participant {
    public static final int STATUS_INVITED = 1, STATUS_JOINED = 2, STATUS_LEFT = 4, STATUS_FINISHED = 5;

    public final String playerId;
    private final String id;
    private final String name;
    private final Uri icon;
    private final int status;

    public Participant(String id, String playerId, String name, Uri icon, int status) {
        this.id = id;
        this.playerId = playerId;
        this.name = name;
        this.icon = icon;
        this.status = status;
    }

    public String i() {
        return id;
    }

    public String f() {
        return name;
    }

    public Uri g() {
        return icon;
    }

    public int b() {
        return status;
    }
}
