/*
 * Top-level record of one chess match: a header, a data holder and two online flags, with
 * constants naming each field.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;

@e_2
public class ChessMatch {
    public ChessMatch() {
    }
    /**
     * The same Player goes to both parts, so a non-null Player sets the joiner in the header and
     * gives the nested data an unjoined-waiting status; both online flags start false.
     */
    public ChessMatch(String username, Player pl, int movesLength, int version)
    {
        h = new ChessMatch_Header(username, pl, movesLength, version);
        dh = new ChessMatch_DataHolder(pl);
        co = false;
        jo = false;
    }

    public ChessMatch_Header h = null;
    public ChessMatch_DataHolder dh = null;
    public boolean co;
    public boolean jo;

    public static final String HEADER = "h";
    public static final String DATA_HOLDER = "dh";
    public static final String CREATOR_ONLINE = "co";
    public static final String JOINER_ONLINE = "jo";
}
