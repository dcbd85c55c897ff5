// Stand-in for Play Games' TurnBasedMatch: one player's snapshot of a match on the stand-in server (TurnBasedMultiplayer).
// c() the match id, f() the match status (0 auto-matching, 1 active, 2 complete, 3 expired, 4 cancelled), g() the turn
// status for the player it was made for (0 invited, 1 my turn, 2 their turn, 3 complete), n() the match data (null
// before the first turn), t() the open auto-match slots, v()/l() the participant ids/participants, a(playerId) that
// player's participant id.
package com.google.android.gms.games.multiplayer.turnbased;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public final class TurnBasedMatch implements Parcelable {
    private final String id;
    private final int status;
    private final int turnStatus;
    private final byte[] data;
    private final int slots;
    private final ArrayList<Participant> participants;

    TurnBasedMatch(String id, int status, int turnStatus, byte[] data, int slots, ArrayList<Participant> participants) {
        this.id = id;
        this.status = status;
        this.turnStatus = turnStatus;
        this.data = data;
        this.slots = slots;
        this.participants = participants;
    }

    public String a(String playerId) {
        for (Participant p : participants) {
            if (p.playerId.equals(playerId)) return p.i();
        }
        return null;
    }

    public ArrayList<String> v() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant p : participants) ids.add(p.i());
        return ids;
    }

    public ArrayList<Participant> l() {
        return new ArrayList<>(participants);
    }

    public int t() {
        return slots;
    }

    public String c() {
        return id;
    }

    public int f() {
        return status;
    }

    public int g() {
        return turnStatus;
    }

    public byte[] n() {
        return data == null ? null : data.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(status);
        out.writeInt(turnStatus);
        out.writeByteArray(data);
        out.writeInt(slots);
        out.writeInt(participants.size());
        for (Participant p : participants) {
            out.writeString(p.i());
            out.writeString(p.playerId);
            out.writeString(p.f());
            out.writeString(p.g() == null ? null : p.g().toString());
            out.writeInt(p.b());
        }
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            String id = in.readString();
            int status = in.readInt();
            int turnStatus = in.readInt();
            byte[] data = in.createByteArray();
            int slots = in.readInt();
            ArrayList<Participant> participants = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                String pid = in.readString(), playerId = in.readString(), name = in.readString(), icon = in.readString();
                participants.add(new Participant(pid, playerId, name, icon == null ? null : Uri.parse(icon), in.readInt()));
            }
            return new TurnBasedMatch(id, status, turnStatus, data, slots, participants);
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
