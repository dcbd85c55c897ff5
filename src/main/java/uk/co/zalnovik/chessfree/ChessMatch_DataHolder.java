/*
 * Pairs a match's ChessMatch_Data with a moves string; the constants give each field's name.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;

@e_2
public class ChessMatch_DataHolder {
    public ChessMatch_DataHolder()
    {
    }
    /**
     * The moves string starts as "0", and the Player only decides the starting status of the
     * nested data.
     */
    public ChessMatch_DataHolder(Player pl)
    {
        m= "0";

        d = new ChessMatch_Data(pl);
    }

    public ChessMatch_Data d;
    public String m;

    public static final String DATA = "d";
    public static final String MOVESLIST = "m";
}
