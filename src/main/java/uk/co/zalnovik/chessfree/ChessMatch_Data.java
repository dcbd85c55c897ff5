/*
 * Holds a match's status code, move data, move number and a t value, and answers questions about
 * the match by testing the status against fixed code values. Several checks use the numeric order
 * of the codes instead of listing them: codes 0 and 1 mean no opponent yet, 4 and above count as
 * over, and 26 and above count as timer expired. Sorting compares t so that a larger t comes
 * first.
 */
package uk.co.zalnovik.chessfree;

import com.google.android.gms.games.Player;

import j0.e_2;

@e_2
public class ChessMatch_Data implements Comparable<ChessMatch_Data> {

    public ChessMatch_Data() {
    }
    /**
     * A non-null Player starts the match as UNJOINED_WAITING and a null one as UNJOINED_SEARCHING;
     * the move number starts at -1 and t at 0.
     */
    public ChessMatch_Data(Player pl)
    {
        md = "0";
        mn = -1;
        t = 0;
        if (pl != null)
            s = MATCH_STATUS_UNJOINED_WAITING;
        else
            s = MATCH_STATUS_UNJOINED_SEARCHING;
    }

    /**
     * Some checks below test ranges of these values, so the number given to a new code decides
     * which checks include it; for example, any value from 4 upward counts as over.
     */
    public static final int MATCH_STATUS_UNJOINED_SEARCHING = 0;
    public static final int MATCH_STATUS_UNJOINED_WAITING = 1;
    public static final int MATCH_STATUS_INPROGRESS_CREATOR_TURN = 2;
    public static final int MATCH_STATUS_INPROGRESS_JOINER_TURN = 3;
    public static final int MATCH_STATUS_INPROGRESS_CREATOR_LEFT = 4;
    public static final int MATCH_STATUS_INPROGRESS_JOINER_LEFT = 5;

    public static final int MATCH_STATUS_COMPLETE_ = 6;
    public static final int MATCH_STATUS_COMPLETE_PLAYER_LEFT_ = 7;
    public static final int MATCH_STATUS_INVITE_DECLINED = 10;
    public static final int MATCH_STATUS_BOTH_LEFT = 11;

    // Both still connected regular finishes
    public static final int MATCH_STATUS_COMPLETE_CREATOR_WON = 20;
    public static final int MATCH_STATUS_COMPLETE_JOINER_WON = 21;
    public static final int MATCH_STATUS_COMPLETE_DRAW = 22;

    // Player left
    public static final int MATCH_STATUS_COMPLETE_CREATOR_WON_PLAYER_LEFT = 23;
    public static final int MATCH_STATUS_COMPLETE_JOINER_WON_PLAYER_LEFT = 24;
    public static final int MATCH_STATUS_COMPLETE_DRAW_PLAYER_LEFT = 25;

    // A player has run out of time so loses
    public static final int MATCH_STATUS_TIMEREXPIRED_CREATOR_WON = 26;
    public static final int MATCH_STATUS_TIMEREXPIRED_JOINER_WON = 27;
    public static final int MATCH_STATUS_TIMEREXPIRED_CREATOR_WON_PLAYER_LEFT = 28;
    public static final int MATCH_STATUS_TIMEREXPIRED_JOINER_WON_PLAYER_LEFT = 29;

    public static final String STATUS = "s";
    public static final String MOVEDATA = "md";
    public static final String MOVENUMBER = "mn";
    public static final String LASTUPDATED = "t";

    public int s;       // see above
    public String md;       // move data
    public int mn;      // move number
    public long t;

    /**
     * Counts code 5, where the joiner left while the match was in progress, as a creator win
     * alongside the completed and timer-expired creator wins.
     */
    public boolean isMatchWinner_Creator()
    {
        return ((s == MATCH_STATUS_INPROGRESS_JOINER_LEFT) ||
                (s == MATCH_STATUS_COMPLETE_CREATOR_WON) ||
                (s == MATCH_STATUS_COMPLETE_CREATOR_WON_PLAYER_LEFT) ||
                (s == MATCH_STATUS_TIMEREXPIRED_CREATOR_WON) ||
                (s == MATCH_STATUS_TIMEREXPIRED_CREATOR_WON_PLAYER_LEFT));
    }
    /**
     * Mirror of the creator check: code 4, where the creator left while the match was in progress,
     * counts as a joiner win.
     */
    public boolean isMatchWinner_Joiner()
    {
        return ((s == MATCH_STATUS_INPROGRESS_CREATOR_LEFT) ||
                (s == MATCH_STATUS_COMPLETE_JOINER_WON) ||
                (s == MATCH_STATUS_COMPLETE_JOINER_WON_PLAYER_LEFT) ||
                (s == MATCH_STATUS_TIMEREXPIRED_JOINER_WON) ||
                (s == MATCH_STATUS_TIMEREXPIRED_JOINER_WON_PLAYER_LEFT));
    }
    public boolean isMatchWinner_Draw()
    {
        return ((s == MATCH_STATUS_COMPLETE_DRAW) ||
                (s == MATCH_STATUS_COMPLETE_DRAW_PLAYER_LEFT));
    }

    /**
     * Range test: any code at or above 26 returns true, which covers all four timer-expired codes,
     * 26 to 29.
     */
    public boolean isMatchTimerExpired()
    {
        return (s >= MATCH_STATUS_TIMEREXPIRED_CREATOR_WON);
    }
    /**
     * Gives the same answer as isMatchInProgress, so the timer counts as active only for codes 2
     * and 3.
     */
    public boolean isMatchTimerActiveNow()
    {
        return isMatchInProgress();
   }
    public boolean isMatchInProgress()
    {
        return ((s == MATCH_STATUS_INPROGRESS_CREATOR_TURN) ||
                (s == MATCH_STATUS_INPROGRESS_JOINER_TURN));
    }
    /**
     * Codes 20 to 25 by range, plus 6 and 7; the timer-expired codes 26 to 29 and codes 10 and 11
     * return false.
     */
    public boolean isMatchCompleted() {
        return ((s >= MATCH_STATUS_COMPLETE_CREATOR_WON) && (s <= MATCH_STATUS_COMPLETE_DRAW_PLAYER_LEFT)) || (s == MATCH_STATUS_COMPLETE_) || (s == MATCH_STATUS_COMPLETE_PLAYER_LEFT_);
    }
    /**
     * Everything from 4 upward counts, so this includes the left-in-progress codes 4 and 5, invite
     * declined (10), both left (11) and timer expiry; for example, 3 gives false and 4 gives true.
     */
    public boolean isMatchOver() { return (s >= MATCH_STATUS_INPROGRESS_CREATOR_LEFT); }
    /**
     * Differs from isMatchHasNotStarted only by also accepting code 10.
     */
    public boolean isOnlyOnePlayer()
    {
        return ((s <= MATCH_STATUS_UNJOINED_WAITING) || (s == MATCH_STATUS_INVITE_DECLINED)); // waiting or searching for an opponent, or invite declined
    }
    public boolean isMatchHasNotStarted()
    {
        return (s <= MATCH_STATUS_UNJOINED_WAITING); // waiting or searching for an opponent
    }
    /**
     * True for 0, 1, 4, 5, 7, 23, 24, 25, 28 and 29; it is false for codes 2, 3, 6, 10, 11, 20 to
     * 22, 26 and 27.
     */
    public boolean isOnlySinglePlayerLeft()
    {
        return ((s == MATCH_STATUS_UNJOINED_SEARCHING) || (s == MATCH_STATUS_UNJOINED_WAITING) || (s == MATCH_STATUS_INPROGRESS_CREATOR_LEFT) || (s == MATCH_STATUS_INPROGRESS_JOINER_LEFT) || (s == MATCH_STATUS_COMPLETE_JOINER_WON_PLAYER_LEFT) || (s == MATCH_STATUS_COMPLETE_CREATOR_WON_PLAYER_LEFT) || (s == MATCH_STATUS_COMPLETE_DRAW_PLAYER_LEFT) || (s == MATCH_STATUS_COMPLETE_PLAYER_LEFT_) || (s == MATCH_STATUS_TIMEREXPIRED_CREATOR_WON_PLAYER_LEFT) || (s == MATCH_STATUS_TIMEREXPIRED_JOINER_WON_PLAYER_LEFT));
    }
    /**
     * Orders by t, largest first: with t values 100 and 50, the object with 100 returns -1 against
     * the other and sorts ahead of it, and equal t values return 0.
     */
    @Override
    public int compareTo(ChessMatch_Data o) {
        if (o.t== t)
            return 0;
        else if (o.t> t)
            return 1;
        else return -1;
    }
}
