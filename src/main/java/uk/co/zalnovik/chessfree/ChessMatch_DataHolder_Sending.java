/*
 * Outgoing counterpart of ChessMatch_DataHolder: it has the same fields and keys, but the nested
 * data is a ChessMatch_Data_Sending.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;

@e_2
public class ChessMatch_DataHolder_Sending {
    public ChessMatch_DataHolder_Sending() {
    }

    /**
     * Mirrors the receiving holder: the moves string starts as "0", and the status depends on
     * whether the Player is null.
     */
    public ChessMatch_DataHolder_Sending(Player pl) {
        m = "0";

        d = new ChessMatch_Data_Sending(pl);
    }

    public ChessMatch_Data_Sending d;
    public String m;

    public static final String DATA = "d";
    public static final String MOVESLIST = "m";



}
