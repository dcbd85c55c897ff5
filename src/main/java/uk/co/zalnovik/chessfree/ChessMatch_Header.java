/*
 * Holds a match's fixed details: version, creator, move length, two settings values and the
 * joiner, with constants giving each field's name as a string.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;

@e_2
public class ChessMatch_Header
{
    /**
     * Stores version as decimal text, so 2 becomes "2", and both settings values start at 0. A
     * null Player leaves j null, which is the same case in which ChessMatch_Data starts as
     * UNJOINED_SEARCHING.
     */
    public ChessMatch_Header(String username, Player pl, int movesLength, int version)
    {
        v = String.valueOf(version);
        c = username;
        ml = movesLength;
        s1 = 0;
        s2 = 0;
        if (pl != null)
            j = pl.A1();
        else
            j = null;
    }

    public ChessMatch_Header()
    {
    }

    public String v = null;        // version of game
    public String c;            // id of match creator
    public int ml;            // move length
    public int s1;            // match settings part 1
    public int s2;            // match settings part 2
    public String j;            // id of match joiner

    public static final String VERSION = "v";
    public static final String CREATOR_ID = "c";
    public static final String MOVELENGTH = "ml";
    public static final String SETTINGS1 = "s1";
    public static final String SETTINGS2 = "s2";
    public static final String JOINER_ID = "j";
}
