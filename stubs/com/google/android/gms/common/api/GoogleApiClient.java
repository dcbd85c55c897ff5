// Stand-in for Play services' GoogleApiClient, the Play Games connection: a plain in-process sign-in service.
// A client speaks for one player. connect() succeeds once that player has signed in (signIn(), which stands in for
// the sign-in screen accepting) and fails with SIGN_IN_REQUIRED before that; signOut() ends the sign-in.
// Results go to the ConnectionCallbacks on the main looper. The device's user is DEVICE_PLAYER_ID.
package com.google.android.gms.common.api;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
    public static final String DEVICE_PLAYER_ID = "device_player";
    public static final int SIGN_IN_REQUIRED = 4;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionFailed(int errorCode);
    }

    private static final Set<String> signedIn = new HashSet<>();
    private static final Map<String, GoogleApiClient> accounts = new HashMap<>();
    private static final List<GoogleApiClient> connected = new ArrayList<>();

    private final String playerId;
    private final String displayName;
    private final Uri iconUri;
    private final ConnectionCallbacks callbacks;
    private boolean isConnected;
    /** Set by Games.l.a / Games.m.a; a disconnect drops them, as Play services does. */
    public OnInvitationReceivedListener invitationListener;
    public OnTurnBasedMatchUpdateReceivedListener matchListener;

    /** The device's user. */
    public GoogleApiClient(ConnectionCallbacks callbacks) {
        this(DEVICE_PLAYER_ID, "Me", null, callbacks);
    }

    public GoogleApiClient(String playerId, String displayName, Uri iconUri, ConnectionCallbacks callbacks) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconUri = iconUri;
        this.callbacks = callbacks;
    }

    public void connect() {
        synchronized (GoogleApiClient.class) {
            if (isConnected) return;
            isConnected = signedIn.contains(playerId);
            if (isConnected) connected.add(this);
        }
        final boolean ok = isConnected;
        if (callbacks != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ok) {
                    if (isConnected) callbacks.onConnected(null);
                } else {
                    callbacks.onConnectionFailed(SIGN_IN_REQUIRED);
                }
            });
        }
    }

    public void disconnect() {
        synchronized (GoogleApiClient.class) {
            isConnected = false;
            connected.remove(this);
        }
        invitationListener = null;
        matchListener = null;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /** The sign-in screen accepted this player: remember the sign-in, then connect. */
    public void signIn() {
        synchronized (GoogleApiClient.class) {
            signedIn.add(playerId);
            accounts.put(playerId, this);
        }
        connect();
    }

    public void signOut() {
        synchronized (GoogleApiClient.class) {
            signedIn.remove(playerId);
        }
        disconnect();
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    /** The client a player last signed in with (its name and icon), or null for one who never signed in. */
    public static synchronized GoogleApiClient accountOf(String playerId) {
        return accounts.get(playerId);
    }

    /** The clients connected now, for the game's server to notify. */
    public static synchronized List<GoogleApiClient> connectedClients() {
        return new ArrayList<>(connected);
    }
}
