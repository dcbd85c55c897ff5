package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The engine's rules through ChessGridView's own methods, on the board as ChessFreeActivity starts it.
 * Counts and lines were checked against an independent move generator.
 */
@RunWith(RobolectricTestRunner.class)
public class ChessEngineTest extends ActivityFixture {
    static final String PINNED = "e2e4 e7e5 g1f3 d7d6 f1b5 b8c6 d2d4";
    static final String PROMO = "a2a3 g7g5 h2h4 g5h4 a3a4 h4h3 a4a5 h3g2 a5a6";
    /** White's king on a5 and Black's rook on h5: d5xe6 e.p. would open the rank. */
    static final String EP_PIN = "d2d4 h7h5 d4d5 h5h4 e1d2 h8h5 d2c3 g7g6 c3b4 f7f6 b4a5 e7e5";
    /** 64 plies to a king and a light-squared bishop each: the last one takes the last pawn. */
    static final String BARE = "b1c3 f7f5 f2f3 f5f4 c3b1 e8f7 e1f2 d7d6 a2a3 d6d5 b1c3 d5d4 b2b3 d4c3 d2c3 d8d1 c1f4 d1e2 "
            + "f1e2 h7h6 f4c7 b8a6 e2a6 b7b6 c7b6 a7b6 h2h3 c8h3 a6f1 a8a3 a1a3 h3g2 h1h6 g2f3 h6b6 g7g6 b6g6 f7g6 f2e3 g6g5 "
            + "f1c4 h8h3 g1h3 g5h5 c4g8 e7e6 g8e6 f8a3 e6d7 a3c1 e3d3 c1b2 h3f2 b2c3 f2h1 f3h1 d3c3 h1e4 c3d2 e4c2 d7g4 h5g6 g4e6 c2b3";

    /** A match as the activity sets one up: sides, level, game minutes and move seconds of White and Black. */
    void newMatch(int sides, int level, int wMin, int bMin, int wSec, int bSec) {
        board.stopTimer();
        board.setUpNewMatch(sides, board.getAIDifficulty(level), board.getAIStyle(level), board.getAIType(level), 0, wMin, bMin, wSec, bSec, 0, 0);
    }

    void load(String moves) {
        assertTrue(moves, board.loadMultiplayerMatchFromString(moves.isEmpty() ? "" : line(moves.split(" "))));
    }

    List<int[]> legalList() {
        List<int[]> list = new ArrayList<>();
        for (int i = 0, n = board.eng_generateLegalMoves(); i < n; i++)
            list.add(board.eng_getMoveData(i));
        return list;
    }

    /** The legal-list entry of a move such as "e2e4" (a fifth letter names the promotion piece), or null. */
    int[] legal(String m) {
        for (int[] a : legalList())
            if (a[0] == sq(m.substring(0, 2)) && a[1] == sq(m.substring(2, 4)) && (m.length() < 5 || a[3] / 2 == "pnbrqk".indexOf(m.charAt(4))))
                return a;
        return null;
    }

    /** The move setup the board builds from a legal-list entry (playUserPromotionMove), with the seconds taken. */
    int[] setup(int[] a, int secs) {
        int[] b = new int[16];
        b[0] = a[0]; b[1] = a[1]; b[2] = a[3]; b[3] = secs;
        b[10] = board.eng_getCurrentPlayer();
        return b;
    }

    void apply(String moves, int secs) {
        for (String m : moves.split(" "))
            assertTrue(m, legal(m) != null && board.eng_playUserMove(setup(legal(m), secs)));
    }

    /** Each move, built from its squares (and piece) as a match string gives them, is refused and changes nothing. */
    void refused(String... moves) {
        for (String m : moves) {
            int total = total();
            int[] b = setup(new int[] {sq(m.substring(0, 2)), sq(m.substring(2, 4)), 0, m.length() > 4 ? "pnbrqk".indexOf(m.charAt(4)) * 2 : 0}, 0);
            assertFalse(m, board.eng_isMoveLegal(b) || board.eng_playUserMove(b) || legal(m) != null || total() != total);
        }
    }

    long perft(int depth) {
        List<int[]> moves = legalList();
        long n = depth == 1 ? moves.size() : 0;
        for (int i = 0; depth > 1 && i < moves.size(); i++, board.eng_rewindSingleMove()) {
            assertTrue(board.eng_playUserMove(setup(moves.get(i), 1)));
            n += perft(depth - 1);
        }
        return n;
    }

    /** The pieces on the squares named, such as "e1 h1". */
    String at(String squares) {
        return Arrays.stream(squares.split(" ")).map(q -> "" + piece(q)).collect(Collectors.joining(" "));
    }

    /** The side to move and the squares; with the history, also both clocks and every record. */
    String game(boolean history) {
        StringBuilder s = new StringBuilder().append(board.eng_getCurrentPlayer());
        for (int q = 21; q <= 98; q++)
            s.append(',').append(board.eng_getPieceOnBoard(q));
        if (history)
            s.append(' ').append(board.eng_getTimeRemaining(0)).append('/').append(board.eng_getTimeRemaining(1));
        for (int i = 0; history && i < total(); i++)
            s.append(Arrays.toString(Arrays.copyOf(board.eng_getMoveFromHistory(i), 15)));
        return s.toString();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Plays n non-capturing moves, of pawns or of pieces, each to a position not seen before. */
    void walk(int n, boolean pawns, Set<String> seen) {
        for (int k = 0; k < n; k++) {
            boolean played = false;
            for (int[] a : legalList()) {
                if (played || (a[2] <= 1) != pawns || board.eng_getPieceOnBoard(a[1]) != EMPTY || a[2] <= 1 && a[0] % 10 != a[1] % 10)
                    continue;
                assertTrue(board.eng_playUserMove(setup(a, 1)));
                if (!(played = seen.add(game(false))))
                    board.eng_rewindSingleMove();
            }
            assertTrue(played);
        }
    }

    @Test
    public void legalMovesAreCountedMarkedSafeAndIllegalOnesRefused() {
        List<int[]> start = legalList();
        assertEquals(20, start.size());
        for (int[] a : start)
            assertTrue(Arrays.toString(a), a[2] == a[3] && (a[7] & 1) == 1);
        refused("e7e5", "e3e4", "d1d2", "g1g3");
        load("e2e4 d7d5");
        assertEquals(31, legalList().size());
        // Qg4 and Ba6 are lost for nothing; exd5 is answered by Qxd5 at no loss.
        assertEquals("0 0 1 1", (legal("d1g4")[7] & 1) + " " + (legal("f1a6")[7] & 1) + " " + (legal("d1h5")[7] & 1) + " " + (legal("e4d5")[7] & 1));
        for (String[] c : new String[][] {{"", "8902"}, {PINNED, "33460"}, {PROMO, "17109"}, {EP_PIN, "22994"}}) {
            load(c[0]);
            assertEquals(c[0], Long.parseLong(c[1]), perft(3));
        }
        // In check: moves that leave it, or walk into it, are refused; so are moves of a pinned knight.
        load("e2e4 e7e5 g1f3 d7d6 f1b5");
        assertTrue(board.eng_getInCheck());
        assertEquals(6, legalList().size());
        refused("a7a6", "g8f6", "e8d7");
        load("e2e4 e7e5 f2f4 d8h4");
        refused("e1f2", "d2d3");
        load(PINNED);
        refused("c6d4", "c6e7");
    }

    @Test
    public void castlingNeedsItsRightsAndSafeSquares() {
        // In check; through an attacked f1; into an attacked g1; the king moved and came back; the rook did.
        for (String l : new String[] {"e2e4 e7e5 g1f3 g8f6 f1c4 f8c5 d2d4 c5b4", "g2g3 b7b6 f1g2 c8a6 g1f3 b8c6 e2e4 g8f6",
                "f2f4 e7e6 g1f3 f8c5 g2g3 g8f6 f1g2 b8c6", "e2e4 e7e5 g1f3 g8f6 f1c4 f8c5 e1e2 e8e7 e2e1 e7e8",
                "e2e4 e7e5 g1f3 g8f6 f1c4 f8c5 h1f1 h8f8 f1h1 f8h8"}) {
            load(l);
            refused("e1g1");
        }
        // The a1 rook was taken where it stood: the black knight there must not castle.
        load("b1c3 b8c6 d2d4 c6d4 c1f4 d4b3 d1d2 b3a1");
        refused("e1c1");
        // b1 is attacked by Bf5, which does not stop the long castling.
        load("d2d4 d7d5 c2c4 c8f5 b1c3 b8c6 c1f4 d8d7 d1a4 e7e6");
        apply("e1c1 e8c8", 1);
        assertEquals("10 6 16 11 7 16", at("c1 d1 a1 c8 d8 a8"));
    }

    @Test
    public void enPassantOnlyOnTheImmediateReplyAndNotIntoCheck() {
        load("e2e4 a7a6 e4e5 d7d5");
        assertNotNull(legal("e5d6"));
        load("e2e4 a7a6 e4e5 d7d5 g1f3 g8f6");
        refused("e5d6");
        load(EP_PIN);
        refused("d5e6");
        load("g1f3 d7d5 g2g3 d5d4 c2c4");
        apply("d4c3", 1);
        assertEquals("1 16 1", at("c3 c4") + " " + board.eng_getPiecesCaptured(ChessGridView.KPawn));
    }

    @Test
    public void promotionIsListedOncePerPieceAndPlaced() {
        load(PROMO);
        List<String> promotions = legalList().stream().filter(a -> a[0] == sq("g2"))
                .map(a -> a[1] + "=" + a[2] + ">" + a[3]).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("21=1>3", "21=1>5", "21=1>7", "21=1>9", "23=1>3", "23=1>5", "23=1>7", "23=1>9"), promotions);
        refused("g2h1k", "g2h1p", "g2g1q");
        assertFalse(board.loadMultiplayerMatchFromString(line((PROMO + " g2h1").split(" "))));
        load(PROMO);
        apply("g2h1r", 1);
        assertEquals("7 16 1", at("h1 g2") + " " + board.eng_getPiecesCaptured(ChessGridView.KRook));
    }

    @Test
    public void eachGameEndHasItsCode() {
        load("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6 h5f7");
        assertEquals(ChessGridView.EGameWhiteWin, board.getGameOverState());
        refused("e8e7");
        load("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertEquals(ChessGridView.EGameStaleMateDraw, board.getGameOverState());
        load(BARE.substring(0, BARE.length() - 5));
        assertEquals(ChessGridView.EGameContinues, board.getGameOverState());
        load(BARE);
        assertEquals(ChessGridView.EGameDrawNoEnoughPieces, board.getGameOverState());
        // The knights' return after 2...d5 is a new position (e5xd6 e.p. is gone): the first threefold is after 3.Nf3's third time.
        String knights = " g1f3 b8c6 f3g1 c6b8";
        load("e2e4 g8f6 e4e5 d7d5" + knights + knights);
        assertEquals(ChessGridView.EGameContinues, board.getGameOverState());
        load("e2e4 g8f6 e4e5 d7d5" + knights + knights + " g1f3");
        assertEquals(ChessGridView.EGameDrawRepeat, board.getGameOverState());
        // A pawn move starts the 100 plies again.
        load("e2e4 e7e5");
        Set<String> seen = new HashSet<>();
        walk(60, false, seen);
        walk(1, true, seen);
        walk(99, false, seen);
        assertEquals(ChessGridView.EGameContinues, board.eng_testGameState());
        walk(1, false, seen);
        assertEquals(ChessGridView.EGameDraw50Move, board.eng_testGameState());
    }

    @Test
    public void rewindAndJumpKeepLaterRecordsUntilANewMove() {
        load("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6 h5f7");
        board.eng_rewindSingleMove();
        assertEquals("6/7 1 0", board.eng_getCurrentMoveInHistory() + "/" + total() + " " + piece("f7") + " " + board.eng_testGameState());
        board.repositionGameInReview(0);
        board.eng_rewindSingleMove();
        assertEquals("0 20", board.eng_getCurrentMoveInHistory() + " " + legalList().size());
        board.repositionGameInReview(7);
        assertEquals(ChessGridView.KQueen + " " + ChessGridView.EGameWhiteWin, piece("f7") + " " + board.eng_testGameState());
        board.repositionGameInReview(4);
        assertEquals(7, total());
        apply("g1f3", 1);
        assertEquals("5 -1", total() + " " + board.eng_getMoveFromHistory(5)[0]);
        // The king goes to f1 and back: castling comes back only with the position before that.
        apply("g8f6 e1f1 f8e7 f1e1 e7f8", 1);
        refused("e1g1");
        board.repositionGameInReview(6);
        assertNotNull(legal("e1g1"));
        board.repositionGameInReview(10);
        refused("e1g1");
    }

    @Test
    public void aSaveIsRestoredByReplay() {
        newMatch(2, 0, 10, 10, 0, 0);
        load("e2e4 g8f6 e4e5 d7d5");
        apply("e5d6", 300);
        board.eng_setTimeIntoMove(1, 1200);
        apply("e7d6", 2);
        apply("g1f3 f8e7 f1c4 e8g8 e1g1 d6d5 c4d5 f6d5 d2d4", 1);
        int[] b = setup(legal("d8d6"), 7);
        b[11] = -1234;
        assertTrue(board.eng_playUserMove(b));
        assertEquals("295000/587000", board.eng_getTimeRemaining(0) + "/" + board.eng_getTimeRemaining(1));
        String game = game(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(board.SaveCurrentGame(out, true));
        board = Robolectric.buildActivity(ChessFreeActivity.class).setup().get().findViewById(R.id.Board);
        assertEquals(0, total());
        assertTrue(board.RestoreSavedGame(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(game, game(true));
        refused("e1g1");
        // Another game saved, then the first restored from a stream that hands over four bytes a read.
        newMatch(2, 0, 0, 0, 0, 0);
        load("d2d4 d7d5 c2c4");
        assertTrue(board.SaveCurrentGame(new ByteArrayOutputStream(), true));
        assertTrue(board.RestoreSavedGame(new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 4));
            }
        }));
        assertEquals(game, game(true));
    }

    @Test
    public void aMultiplayerStringWithPromotionAndResignationLoads() {
        String resign = "" + (char) 35 + (char) 35 + (char) (ChessGridView.KResign + 35);
        assertTrue(board.loadMultiplayerMatchFromString(line((PROMO + " g2h1r b1c3").split(" ")) + resign));
        String game = game(true), match = board.getMultiplayerMatchString();
        load("");
        assertTrue(board.loadMultiplayerMatchFromString(match));
        assertEquals(game, game(true));
        assertEquals(ChessGridView.EGameBlackResigned, board.getGameOverState());
        assertFalse(board.loadMultiplayerMatchFromString(match + line("e7e5")));
        // A refused move ends the load, the moves before it played.
        assertFalse(board.loadMultiplayerMatchFromString(line("e2e4", "e7e5", "e4e5", "g1f3")));
        assertEquals(2, total());
    }

    @Test
    public void aClockRunsOut() {
        // Black took 50 s of a minute for a move: the flag falls 10 s into the next.
        newMatch(2, 0, 1, 1, 0, 0);
        apply("e2e4", 1);
        apply("e7e5", 50);
        apply("g1f3", 1);
        assertEquals(58000, board.eng_getTimeRemaining(0));
        board.startTimer(0);
        idle(9000);
        assertEquals(ChessGridView.EGameContinues, board.getGameOverState());
        assertTrue(board.eng_getTimeRemaining(1) > 0 && board.eng_getTimeRemaining(1) < 2000);
        idle(2000);
        assertEquals(ChessGridView.EGameWhiteWinOnTime, board.getGameOverState());
        // 10 s a move for White, with minutes left on the clock.
        newMatch(2, 0, 5, 5, 10, 0);
        board.startTimer(0);
        idle(9000);
        assertEquals(ChessGridView.EGameContinues, board.getGameOverState());
        idle(2000);
        assertEquals(ChessGridView.EGameBlackWinOnTime, board.getGameOverState());
        assertTrue(board.eng_getTimeRemaining(0) > 280000);
    }

    @Test
    public void theComputerPlaysALegalMoveAtAWeakAndAStrongLevel() throws InterruptedException {
        for (int level : new int[] {0, 11}) {
            newMatch(0, level, 0, 0, 0, 0);
            load(PROMO);
            Set<String> legal = legalList().stream().map(a -> a[0] + "-" + a[1] + "=" + a[3]).collect(Collectors.toSet());
            long start = System.currentTimeMillis();
            board.startTimer(0);
            assertTrue(board.findAIMove(false, 0, false));
            while (total() < 10 && System.currentTimeMillis() - start < 10000) {
                idle(50);
                Thread.sleep(5);
            }
            int[] c = board.eng_getMoveFromHistory(9);
            assertTrue(level + ": " + Arrays.toString(c), c[14] == 1 && legal.contains(c[0] + "-" + c[1] + "=" + c[3]));
            settle();
        }
    }
}
