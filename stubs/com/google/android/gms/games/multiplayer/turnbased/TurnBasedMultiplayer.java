// Stand-in for Play Games' TurnBasedMultiplayer (Games.m), together with the game's server: the matches live in this
// object's memory, so Games.m is the one server of the process. Every call acts for the player of the (connected)
// client passed in, changes the match at once, and hands back a snapshot made for that player; the other participants'
// connected clients hear of the change through their OnTurnBasedMatchUpdateReceivedListener, and invitees through their
// OnInvitationReceivedListener, on the main looper. An invitee joins by taking its turn. A pure auto-match request joins
// a match of the same variant whose creator has passed the turn to the open slot (pending participant null).
// Status codes: 0 OK, 2 client not connected, 6500 not this participant's move, 6501 match over, 6502 match not
// complete (rematch) or already finished, 6505 already rematched, 6506 no such match.
// Calls: a(client) inbox Intent, a(client,min,max,automatch) select-opponents Intent, a(client,listener) register,
// a(client,config) create, a(client,matchId) rematch, a(client,matchId,nextPid) leave during my turn, b finish,
// c leave, d cancel, e load, f(client, matchId, data, pendingParticipantId) take a turn.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TurnBasedMultiplayer {
    static final int OK = 0, NOT_CONNECTED = 2, INVALID_PARTICIPANT_STATE = 6500, INACTIVE_MATCH = 6501,
            INVALID_MATCH_STATE = 6502, ALREADY_REMATCHED = 6505, MATCH_NOT_FOUND = 6506;
    static final int AUTO_MATCHING = 0, ACTIVE = 1, COMPLETE = 2, CANCELED = 4;

    public abstract static class Result implements com.google.android.gms.common.api.Result {
        private final Status status;
        final TurnBasedMatch match;

        Result(int code, TurnBasedMatch match) {
            this.status = new Status(code);
            this.match = match;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    public abstract static class MatchResult extends Result {
        MatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }

        public TurnBasedMatch c() {
            return match;
        }
    }

    public static final class InitiateMatchResult extends MatchResult {
        InitiateMatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }
    }

    public static final class LoadMatchResult extends MatchResult {
        LoadMatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }
    }

    public static final class UpdateMatchResult extends MatchResult {
        UpdateMatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }
    }

    public static final class LeaveMatchResult extends MatchResult {
        LeaveMatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }
    }

    public static final class CancelMatchResult extends Result {
        CancelMatchResult(int code) {
            super(code, null);
        }
    }

    private static final class Seat {
        final String pid, playerId, name;
        final Uri icon;
        int status;

        Seat(String pid, String playerId, String name, Uri icon, int status) {
            this.pid = pid;
            this.playerId = playerId;
            this.name = name;
            this.icon = icon;
            this.status = status;
        }
    }

    private static final class Match {
        final String id;
        final int variant;
        final ArrayList<Seat> seats = new ArrayList<>();
        int status, slots;
        String pending, rematchId;
        byte[] data;

        Match(String id, int variant) {
            this.id = id;
            this.variant = variant;
        }

        Seat seatOf(String playerId) {
            for (Seat s : seats) {
                if (s.playerId.equals(playerId)) return s;
            }
            return null;
        }

        Seat add(String playerId, int status) {
            GoogleApiClient account = GoogleApiClient.accountOf(playerId);
            Seat s = new Seat("p_" + (seats.size() + 1), playerId, account == null ? playerId : account.getDisplayName(),
                    account == null ? null : account.getIconUri(), status);
            seats.add(s);
            return s;
        }

        /** The turn can go to the open auto-match slot (null) or to a participant still in the match. */
        boolean canPassTo(String pid) {
            if (pid == null) return slots > 0;
            for (Seat s : seats) {
                if (s.pid.equals(pid)) return s.status == Participant.STATUS_INVITED || s.status == Participant.STATUS_JOINED;
            }
            return false;
        }
    }

    private final Map<String, Match> matches = new LinkedHashMap<>();
    private int matchCount;

    public Intent a(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX");
    }

    public Intent a(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return new Intent("com.google.android.gms.games.SELECT_OPPONENTS").putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutomatch);
    }

    public void a(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        client.matchListener = listener;
    }

    public synchronized PendingResult<InitiateMatchResult> a(GoogleApiClient client, TurnBasedMatchConfig config) {
        String me = playerOf(client);
        if (me == null) return new PendingResult<>(new InitiateMatchResult(NOT_CONNECTED, null));
        int slots = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt("max_automatch_players");
        if (config.invitees.isEmpty() && slots > 0) {
            for (Match m : matches.values()) {
                if (m.status == AUTO_MATCHING && m.pending == null && m.slots > 0 && m.variant == config.variant
                        && m.seatOf(me) == null) {
                    m.pending = m.add(me, Participant.STATUS_JOINED).pid;
                    if (--m.slots == 0) m.status = ACTIVE;
                    notifyOthers(m, me);
                    return new PendingResult<>(new InitiateMatchResult(OK, snapshot(m, me)));
                }
            }
        }
        Match m = new Match("match_" + (++matchCount), config.variant);
        Seat creator = m.add(me, Participant.STATUS_JOINED);
        for (String invitee : config.invitees) m.add(invitee, Participant.STATUS_INVITED);
        m.slots = slots;
        m.status = slots > 0 ? AUTO_MATCHING : ACTIVE;
        m.pending = creator.pid;
        matches.put(m.id, m);
        invite(m, creator);
        return new PendingResult<>(new InitiateMatchResult(OK, snapshot(m, me)));
    }

    /** Rematch: a new match with the same players, the caller to move first; the others are invited. */
    public synchronized PendingResult<InitiateMatchResult> a(GoogleApiClient client, String matchId) {
        String me = playerOf(client);
        Match old = matches.get(matchId);
        int code = check(me, old);
        if (code == OK && old.status != COMPLETE) code = INVALID_MATCH_STATE;
        if (code == OK && old.rematchId != null) code = ALREADY_REMATCHED;
        if (code != OK) return new PendingResult<>(new InitiateMatchResult(code, null));
        Match m = new Match("match_" + (++matchCount), old.variant);
        Seat creator = m.add(me, Participant.STATUS_JOINED);
        for (Seat s : old.seats) {
            if (!s.playerId.equals(me) && s.status != Participant.STATUS_LEFT) m.add(s.playerId, Participant.STATUS_INVITED);
        }
        m.status = ACTIVE;
        m.pending = creator.pid;
        old.rematchId = m.id;
        matches.put(m.id, m);
        invite(m, creator);
        return new PendingResult<>(new InitiateMatchResult(OK, snapshot(m, me)));
    }

    /** Leave during my turn, passing the turn to nextParticipantId (null: the open auto-match slot). */
    public PendingResult<LeaveMatchResult> a(GoogleApiClient client, String matchId, String nextParticipantId) {
        return new PendingResult<>(leave(client, matchId, true, nextParticipantId));
    }

    /** Finish: on my turn, ends the match; in a completed match, confirms that I have seen the end. */
    public synchronized PendingResult<UpdateMatchResult> b(GoogleApiClient client, String matchId) {
        String me = playerOf(client);
        Match m = matches.get(matchId);
        int code = check(me, m);
        Seat mine = code == OK ? m.seatOf(me) : null;
        if (code == OK && m.status > COMPLETE) code = INACTIVE_MATCH;
        if (code == OK && (mine.status == Participant.STATUS_FINISHED || m.status != COMPLETE && !mine.pid.equals(m.pending))) {
            code = INVALID_PARTICIPANT_STATE;
        }
        if (code == OK) {
            m.status = COMPLETE;
            m.pending = null;
            mine.status = Participant.STATUS_FINISHED;
            notifyOthers(m, me);
        }
        return new PendingResult<>(new UpdateMatchResult(code, snapshot(m, me)));
    }

    /** Leave while it is another participant's turn. */
    public PendingResult<LeaveMatchResult> c(GoogleApiClient client, String matchId) {
        return new PendingResult<>(leave(client, matchId, false, null));
    }

    public synchronized PendingResult<CancelMatchResult> d(GoogleApiClient client, String matchId) {
        String me = playerOf(client);
        Match m = matches.get(matchId);
        int code = check(me, m);
        if (code == OK && m.status >= COMPLETE) code = INACTIVE_MATCH;
        if (code == OK) {
            m.status = CANCELED;
            m.pending = null;
            notifyOthers(m, me);
        }
        return new PendingResult<>(new CancelMatchResult(code));
    }

    public synchronized PendingResult<LoadMatchResult> e(GoogleApiClient client, String matchId) {
        String me = playerOf(client);
        Match m = matches.get(matchId);
        int code = me == null ? NOT_CONNECTED : m == null ? MATCH_NOT_FOUND : OK;
        return new PendingResult<>(new LoadMatchResult(code, code == OK ? snapshot(m, me) : null));
    }

    /** Take my turn: store matchData and pass the turn to pendingParticipantId (null: the open auto-match slot). */
    public synchronized PendingResult<UpdateMatchResult> f(GoogleApiClient client, String matchId, byte[] matchData,
            String pendingParticipantId) {
        String me = playerOf(client);
        Match m = matches.get(matchId);
        int code = check(me, m);
        Seat mine = code == OK ? m.seatOf(me) : null;
        if (code == OK && m.status >= COMPLETE) code = INACTIVE_MATCH;
        if (code == OK && (!mine.pid.equals(m.pending) || !m.canPassTo(pendingParticipantId))) {
            code = INVALID_PARTICIPANT_STATE;
        }
        if (code == OK) {
            m.data = matchData == null ? null : matchData.clone();
            m.pending = pendingParticipantId;
            mine.status = Participant.STATUS_JOINED;
            notifyOthers(m, me);
        }
        return new PendingResult<>(new UpdateMatchResult(code, snapshot(m, me)));
    }

    private synchronized LeaveMatchResult leave(GoogleApiClient client, String matchId, boolean duringTurn, String next) {
        String me = playerOf(client);
        Match m = matches.get(matchId);
        int code = check(me, m);
        Seat mine = code == OK ? m.seatOf(me) : null;
        if (code == OK && m.status >= COMPLETE) code = INACTIVE_MATCH;
        if (code == OK && (mine.pid.equals(m.pending) != duringTurn
                || duringTurn && (!m.canPassTo(next) || mine.pid.equals(next)))) {
            code = INVALID_PARTICIPANT_STATE;
        }
        if (code == OK) {
            if (duringTurn) m.pending = next;
            mine.status = Participant.STATUS_LEFT;
            int remaining = m.slots;
            for (Seat s : m.seats) {
                if (s.status == Participant.STATUS_INVITED || s.status == Participant.STATUS_JOINED) remaining++;
            }
            if (remaining < 2) {
                m.status = CANCELED;
                m.pending = null;
            }
            notifyOthers(m, me);
        }
        return new LeaveMatchResult(code, snapshot(m, me));
    }

    private static String playerOf(GoogleApiClient client) {
        return client.isConnected() ? client.getPlayerId() : null;
    }

    /** The common checks: a connected caller, a known match, and a caller who is still in it. */
    private static int check(String me, Match m) {
        if (me == null) return NOT_CONNECTED;
        if (m == null) return MATCH_NOT_FOUND;
        Seat mine = m.seatOf(me);
        return mine == null || mine.status == Participant.STATUS_LEFT ? INVALID_PARTICIPANT_STATE : OK;
    }

    private static TurnBasedMatch snapshot(Match m, String playerId) {
        if (m == null) return null;
        ArrayList<Participant> participants = new ArrayList<>();
        for (Seat s : m.seats) participants.add(new Participant(s.pid, s.playerId, s.name, s.icon, s.status));
        Seat mine = m.seatOf(playerId);
        int turn;
        if (m.status >= COMPLETE) {
            // In a completed match each participant still in it confirms the end with b(...) on its turn.
            turn = m.status == COMPLETE && mine != null && mine.status <= Participant.STATUS_JOINED ? 1 : 3;
        } else if (mine != null && mine.pid.equals(m.pending)) {
            turn = 1;
        } else {
            turn = mine != null && mine.status == Participant.STATUS_INVITED ? 0 : 2;
        }
        return new TurnBasedMatch(m.id, m.status, turn, m.data, m.slots, participants);
    }

    private static void notifyOthers(Match m, String actor) {
        for (GoogleApiClient c : GoogleApiClient.connectedClients()) {
            final OnTurnBasedMatchUpdateReceivedListener listener = c.matchListener;
            Seat s = m.seatOf(c.getPlayerId());
            if (listener == null || s == null || s.status == Participant.STATUS_LEFT || s.playerId.equals(actor)) continue;
            final TurnBasedMatch snapshot = snapshot(m, s.playerId);
            post(() -> listener.onTurnBasedMatchReceived(snapshot));
        }
    }

    private static void invite(Match m, Seat inviter) {
        final Invitation invitation = new Invitation(
                new Participant(inviter.pid, inviter.playerId, inviter.name, inviter.icon, inviter.status));
        for (GoogleApiClient c : GoogleApiClient.connectedClients()) {
            final OnInvitationReceivedListener listener = c.invitationListener;
            Seat s = m.seatOf(c.getPlayerId());
            if (listener != null && s != null && s.status == Participant.STATUS_INVITED) {
                post(() -> listener.onInvitationReceived(invitation));
            }
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
