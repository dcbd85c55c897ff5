// Stand-in for Play Games' Games entry point: h achievements, k leaderboards, l invitations, m turn-based multiplayer
// (the stand-in's match server), p players. The screens the Intents name are the Play Games app's, not this build's.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

public final class Games {
    public static final Achievements h = new Achievements();
    public static final Leaderboards k = new Leaderboards();
    public static final Invitations l = new Invitations();
    public static final TurnBasedMultiplayer m = new TurnBasedMultiplayer();
    public static final Players p = new Players();

    public static final class Achievements {
        public Intent a(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }

    public static final class Leaderboards {
        public Intent a(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        public Intent a(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
        }
    }

    public static final class Invitations {
        public void a(GoogleApiClient client, OnInvitationReceivedListener listener) {
            client.invitationListener = listener;
        }
    }

    public static final class Players {
        /** The signed-in player's id, or null while the client is not connected. */
        public String a(GoogleApiClient client) {
            return client.isConnected() ? client.getPlayerId() : null;
        }
    }
}
