// Stand-in for Play Games' RoomConfig: a(min, max, exclusiveBitMask) builds the auto-match criteria Bundle
// (createAutoMatchCriteria). Builder is only named as a type.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class RoomConfig {
    public static Bundle a(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle b = new Bundle();
        b.putInt("min_automatch_players", minAutoMatchPlayers);
        b.putInt("max_automatch_players", maxAutoMatchPlayers);
        b.putLong("exclusive_bit_mask", exclusiveBitMask);
        return b;
    }

    public static final class Builder {
    }
}
