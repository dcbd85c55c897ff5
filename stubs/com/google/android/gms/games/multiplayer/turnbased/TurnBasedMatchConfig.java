// Stand-in for Play Games' TurnBasedMatchConfig: e() a builder; a(ArrayList) the invited player ids, a(int) the variant,
// a(Bundle) the auto-match criteria (RoomConfig.a), a() builds.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * TurnBasedMultiplayer reads these fields directly: any invitee stops it joining an open match,
 * and max_automatch_players sets the match's open slots.
 */
public final class TurnBasedMatchConfig {
    final ArrayList<String> invitees;
    final int variant;
    final Bundle autoMatchCriteria;

    private TurnBasedMatchConfig(Builder b) {
        invitees = b.invitees;
        variant = b.variant;
        autoMatchCriteria = b.autoMatchCriteria;
    }

    public static Builder e() {
        return new Builder();
    }

    public static final class Builder {
        private final ArrayList<String> invitees = new ArrayList<>();
        private int variant = -1;
        private Bundle autoMatchCriteria;

        public Builder a(ArrayList<String> playerIds) {
            if (playerIds != null) invitees.addAll(playerIds);
            return this;
        }

        public Builder a(int variant) {
            this.variant = variant;
            return this;
        }

        public Builder a(Bundle autoMatchCriteria) {
            this.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public TurnBasedMatchConfig a() {
            return new TurnBasedMatchConfig(this);
        }
    }
}
