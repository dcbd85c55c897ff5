/*
 * Checks TournamentTable.tournamentInitialise. With 16 ids, 3 rounds and teams of 2 it must build
 * 7 matches, rounds 3 down to 1, seat the first-round ones in id order and leave the later ones
 * undefined. With 3 ids where 2 rounds of single players need 4, it must return false and leave
 * every match undefined.
 */
package uk.co.zalnovik.fireballUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A knockout bracket is built and seated; a wrong number of ids is refused. */
public class TournamentTableTest {
    @Test
    public void seatsTheFirstRoundTeamByTeam() {
        TournamentTable table = new TournamentTable();
        int[] ids = new int[16];
        // Ids 100–115: 3 rounds give 4 first-round matches of 2 teams of 2, exactly 4 × 2 × 2 = 16
        // ids.
        for (int i = 0; i < ids.length; i++) ids[i] = 100 + i;

        assertTrue(table.tournamentInitialise(3, 2, ids));

        assertEquals(7, table.mMatches.length);
        int[] rounds = {3, 3, 3, 3, 2, 2, 1};
        for (int i = 0; i < 7; i++) {
            assertEquals(rounds[i], table.mMatches[i].mRound);
            assertEquals(i < 4 ? TournamentTable.MATCH_NOT_STARTED : TournamentTable.MATCH_NOT_DEFINED, table.mMatches[i].mState);
        }
        // Match 0 takes ids 100–103 and match 3 takes 112–115: each match takes the next four ids,
        // first pair to team 1, second pair to team 2.
        assertArrayEquals(new int[]{100, 101}, table.mMatches[0].mPlayers_Team1);
        assertArrayEquals(new int[]{102, 103}, table.mMatches[0].mPlayers_Team2);
        assertArrayEquals(new int[]{112, 113}, table.mMatches[3].mPlayers_Team1);
        assertArrayEquals(new int[]{114, 115}, table.mMatches[3].mPlayers_Team2);
    }

    @Test
    public void wrongNumberOfIdsIsRefused() {
        TournamentTable table = new TournamentTable();

        assertFalse(table.tournamentInitialise(2, 1, new int[]{1, 2, 3}));

        // The matches are still allocated on refusal, 3 for 2 rounds, but none is seated.
        assertEquals(3, table.mMatches.length);
        for (TournamentTable.TournamentMatch match : table.mMatches) {
            assertEquals(TournamentTable.MATCH_NOT_DEFINED, match.mState);
        }
    }
}
