/*
 * Outgoing form of ChessMatch_Data, with the same status, move data and move number fields, but t
 * is a map of strings instead of a long number.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;
import j0.g;

import java.util.Map;

@e_2
public class ChessMatch_Data_Sending {
    public ChessMatch_Data_Sending() {
    }

    /**
     * These values are taken from ChessMatch_Data, so both classes give a new match the same
     * starting status codes.
     */
    public static final int MATCH_STATUS_UNJOINED_SEARCHING = ChessMatch_Data.MATCH_STATUS_UNJOINED_SEARCHING;
    public static final int MATCH_STATUS_UNJOINED_WAITING = ChessMatch_Data.MATCH_STATUS_UNJOINED_WAITING;

    /**
     * Same starting values as the ChessMatch_Data constructor, except t, which takes g.a instead
     * of 0.
     */
    public ChessMatch_Data_Sending(Player pl)
    {
        md = "0";
        mn = -1;
        t = g.a;
        if (pl != null)
            s = MATCH_STATUS_UNJOINED_WAITING;
        else
            s = MATCH_STATUS_UNJOINED_SEARCHING;
    }

    public int s;       // see above
    public String md;       // move data
    public int mn;      // move number
    public Map<String, String> t;

}
