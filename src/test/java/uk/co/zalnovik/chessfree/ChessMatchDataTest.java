/*
 * Unit tests, run without Android, that fix how ChessMatch_Data sorts raw s values into winner,
 * draw, progress, completion, timer and player-count checks. They also fix what a fresh ChessMatch
 * and ChessMatch_Data hold depending on whether an opponent supplier is given, and the order a
 * sorted list takes. Each case is built through the status helper, so s is the only field that
 * differs unless t is set afterwards.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The match data's status rules and ordering, and how the models start. */
public class ChessMatchDataTest {
    /**
     * Bare match data with only s set, so each predicate is judged on that number alone and every
     * other field keeps its default.
     */
    private static ChessMatch_Data status(int s) {
        ChessMatch_Data d = new ChessMatch_Data();
        d.s = s;
        return d;
    }

    @Test
    public void newMatchWaitsForAGivenOpponentAndSearchesWithout() {
        // The fourth constructor argument is expected back as the text "2" in h.v, and the
        // supplier's value in h.j.
        ChessMatch withOpponent = new ChessMatch("creator", () -> "joiner-id", 4, 2);
        assertEquals("2", withOpponent.h.v);
        assertEquals("joiner-id", withOpponent.h.j);

        ChessMatch_Data waiting = new ChessMatch_Data(() -> "joiner-id");
        assertEquals(ChessMatch_Data.MATCH_STATUS_UNJOINED_WAITING, waiting.s);
        assertEquals("0", waiting.md);
        assertEquals(-1, waiting.mn);
        assertTrue(waiting.isMatchHasNotStarted());

        // A null supplier leaves h.j null and makes new match data start as searching instead of
        // waiting.
        assertNull(new ChessMatch("creator", null, 4, 2).h.j);
        assertEquals(ChessMatch_Data.MATCH_STATUS_UNJOINED_SEARCHING, new ChessMatch_Data(null).s);
    }

    @Test
    public void winnersAndDraws() {
        for (int s : new int[]{5, 20, 23, 26, 28}) assertTrue(status(s).isMatchWinner_Creator());
        for (int s : new int[]{4, 21, 24, 27, 29}) assertTrue(status(s).isMatchWinner_Joiner());
        for (int s : new int[]{22, 25}) assertTrue(status(s).isMatchWinner_Draw());
        // Values from none of the three lists above must pass none of the winner or draw checks,
        // so on these values the checks do not overlap.
        for (int s : new int[]{6, 7, 11}) {
            ChessMatch_Data d = status(s);
            assertFalse(d.isMatchWinner_Creator() || d.isMatchWinner_Joiner() || d.isMatchWinner_Draw());
        }
    }

    @Test
    public void progressCompletionAndOver() {
        assertTrue(status(2).isMatchInProgress());
        assertTrue(status(3).isMatchTimerActiveNow());
        // 4 counts as over but not in progress, and 26 as over and timer-expired yet not
        // completed, so over is a wider set than completed.
        assertFalse(status(4).isMatchInProgress());
        assertTrue(status(4).isMatchOver());
        assertFalse(status(3).isMatchOver());
        assertTrue(status(6).isMatchCompleted());
        assertTrue(status(25).isMatchCompleted());
        assertFalse(status(26).isMatchCompleted());
        assertTrue(status(26).isMatchOver());
        assertTrue(status(26).isMatchTimerExpired());
        assertFalse(status(25).isMatchTimerExpired());
    }

    @Test
    public void oneAndSinglePlayerStates() {
        assertTrue(status(10).isOnlyOnePlayer());
        // 10 passes isOnlyOnePlayer but not isOnlySinglePlayerLeft: the two names test different
        // sets of values.
        assertFalse(status(10).isOnlySinglePlayerLeft());
        assertFalse(status(2).isOnlyOnePlayer());
        for (int s : new int[]{0, 1, 4, 5, 7, 23, 24, 25, 28, 29}) assertTrue(status(s).isOnlySinglePlayerLeft());
        for (int s : new int[]{6, 11, 20, 26}) assertFalse(status(s).isOnlySinglePlayerLeft());
    }

    @Test
    public void sortsNewestFirst() {
        // All three share s = 2, so only t can decide the order; after sorting, the largest t
        // comes first: b (30), then c (20), then a (10).
        ChessMatch_Data a = status(2), b = status(2), c = status(2);
        a.t = 10;
        b.t = 30;
        c.t = 20;
        List<ChessMatch_Data> list = new ArrayList<>(Arrays.asList(a, b, c));
        Collections.sort(list);
        assertEquals(Arrays.asList(b, c, a), list);
        // Two items whose t is equal and whose other fields are otherwise identical compare as 0.
        c.t = 10;
        assertEquals(0, a.compareTo(c));
    }
}
