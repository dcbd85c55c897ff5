/*
 * Outgoing form of ChessMatch: it has the same header and online flags, but uses the sending data
 * holder and adds a version field at the top level.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;

@e_2
public class ChessMatch_Sending {
    public ChessMatch_Sending() {
    }

    /**
     * One version argument is written twice, as text here and again inside the header, so the two
     * copies match when an object is built this way. The Player also sets both the header's joiner
     * and the data's starting status.
     */
    public ChessMatch_Sending(String username, Player pl, int movesLength, int version)
    {
        v = String.valueOf(version);
        h = new ChessMatch_Header(username, pl, movesLength, version);
        dh = new ChessMatch_DataHolder_Sending(pl);
        co = false;
        jo = false;
    }

    public static final String VERSION = "v";
    public String v = null;
    public ChessMatch_Header h = null;
    public ChessMatch_DataHolder_Sending dh = null;
    public boolean co;
    public boolean jo;

    public static final String HEADER = "h";
    public static final String DATA_HOLDER = "dh";
    public static final String CREATOR_ONLINE = "co";
    public static final String JOINER_ONLINE = "jo";
}
