/*
 * Drives ChessFreeActivity through Robolectric as a user would, starting each test from the
 * fixture's fresh launch. Taps hit square centres, menu items are clicked by id, and keys are sent
 * to the board. After each step, settle() waits until the engine has stopped thinking and the game
 * can be saved, so assertions read a quiet board. Pieces are read back as codes, where EMPTY is 16
 * and a black piece is its white code plus one. A nested subclass reports a different package name
 * so that the launch check can be exercised.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The board's jobs and the package check, through ChessFreeActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ChessFreeActivityTest extends ActivityFixture {
    @Test
    public void startShowsTheOpeningPositionPanelsAndClocks() {
        // Each occupied square must also have a floater image drawn, so the 32 pieces are checked
        // both in the engine and on screen.
        int pieces = 0;
        for (int r = 1; r <= 8; r++)
            for (char f = 'a'; f <= 'h'; f++)
                if (piece("" + f + r) != EMPTY) {
                    pieces++;
                    assertTrue(board.getSquare(sq("" + f + r)).floaterImageID >= 0);
                }
        assertEquals(32, pieces);
        assertEquals(ChessGridView.KKing, piece("e1"));
        assertEquals(ChessGridView.KQueen + 1, piece("d8"));
        assertTrue(((TextView) activity.findViewById(R.id.Timer1)).getText().toString().contains(":"));
    }

    @Test
    public void touchMoveIsPlayedAndTheCpuAnswersLegally() {
        // One tap pair plays White's move; the CPU then answers, which is why the test waits for
        // two plies rather than one.
        move("e2", "e4");
        waitFor(() -> total() == 2);
        assertEquals(ChessGridView.KPawn, piece("e4"));
        assertEquals(EMPTY, piece("e2"));
        // The reply's record holds 1 at index 14, matching Black's side number, and the turn has
        // come back to White (0).
        int[] reply = board.eng_getMoveFromHistory(1);
        assertEquals(1, reply[14]);
        assertEquals(0, board.eng_getCurrentPlayer());
    }

    @Test
    public void illegalTapIsRefused() {
        // e2 to e5 is no legal pawn move, so the second tap plays nothing: no ply is recorded and
        // the CPU never replies.
        move("e2", "e5");
        assertEquals(0, total());
        assertEquals(ChessGridView.KPawn, piece("e2"));
        assertEquals(EMPTY, piece("e5"));
    }

    @Test
    public void dpadMovesTheSelectorAndPlays() {
        // The selector goes two steps one way and is pressed, then two steps back and is pressed,
        // which the test expects to play e2e4.
        int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER};
        for (int key : keys) {
            // settle() runs after every key so that each press is handled before the next one
            // arrives.
            board.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            settle();
        }
        waitFor(() -> total() == 2);
        assertEquals(ChessGridView.KPawn, piece("e4"));
    }

    @Test
    public void promotionAsksForThePieceAndPlacesIt() {
        twoPlayers();
        // White's a-pawn takes its way to b7, and Black's last move keeps the a8 rook in place, so
        // b7xa8 is a capturing promotion.
        board.loadMultiplayerMatchFromString(line("a2a4", "b7b5", "a4b5", "a7a6", "b5a6", "c8b7", "a6b7", "b8c6"));
        board.refreshBoardState(false);
        move("b7", "a8");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth entry of the promotion dialog is the one the assertion expects to give a
        // knight.
        shadowOf(dialog).clickOnItem(3);
        settle();
        assertEquals(ChessGridView.KKnight, piece("a8"));
        assertEquals(EMPTY, piece("b7"));
    }

    @Test
    public void castlingMovesTheRookAndEnPassantTakesThePawn() {
        twoPlayers();
        // e5f6 takes en passant straight after f7f5, so the f5 pawn must vanish.
        play("e2e4", "d7d5", "e4e5", "f7f5", "e5f6");
        assertEquals(ChessGridView.KPawn, piece("f6"));
        assertEquals(EMPTY, piece("f5"));
        // Nf3 and Bc4 clear f1 and g1, and the king moving two squares to g1 must also carry the
        // rook from h1 to f1.
        play("g8h6", "g1f3", "b8c6", "f1c4", "d8d7", "e1g1");
        assertEquals(ChessGridView.KKing, piece("g1"));
        assertEquals(ChessGridView.KRook, piece("f1"));
        assertEquals(EMPTY, piece("h1"));
    }

    @Test
    public void checkmateEndsTheGameAndShowsTheResult() {
        twoPlayers();
        // Qh4 is mate, so the dialog is awaited before the result is read.
        play("f2f3", "e7e5", "g2g4", "d8h4");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(board.isGameOver());
        assertEquals(ChessGridView.EGameBlackWin, board.getGameOverState());
        assertEquals("Checkmate: Black wins.", dialogText());
        // Once the game is over, the tapped move is ignored and the history stays at four plies.
        move("a2", "a3");
        assertEquals(4, total());
    }

    @Test
    public void undoReviewAndReplay() {
        twoPlayers();
        play("e2e4", "e7e5", "g1f3");
        // Undo takes back only Nf3, leaving the current ply at 2 of the history.
        activity.findViewById(R.id.Undo).performClick();
        settle();
        assertEquals(EMPTY, piece("f3"));
        assertEquals(ChessGridView.KKnight, piece("g1"));
        assertEquals(2, board.eng_getCurrentMoveInHistory());

        // Two presses of item 9 step back to the start, one press of 10 steps forward to after
        // 1.e4 with e7 still full, and 11 brings e4 back again.
        menu(9);
        menu(9);
        assertEquals(ChessGridView.KPawn, piece("e2"));
        assertEquals(EMPTY, piece("e4"));
        menu(10);
        assertEquals(ChessGridView.KPawn, piece("e4"));
        assertEquals(ChessGridView.KPawn + 1, piece("e7"));

        menu(11);
        assertEquals(ChessGridView.KPawn, piece("e4"));
    }

    @Test
    public void hintIsShownAndNotPlayed() {
        menu(5);
        // Squares start at 21 in the board's numbering, so a hint square of 21 or more means a
        // hint has been set.
        waitFor(() -> board.m_hintSquare1 >= 21);
        settle();
        assertEquals(0, total());
        assertNotEquals(EMPTY, board.eng_getPieceOnBoard(board.m_hintSquare1));
        assertEquals(0, board.eng_getCurrentPlayer());
        // The tutor on a clock is given time to think.
        menu(3);
        // The item is clicked without menu(), which would settle and wait out the thinking; the
        // thinking times are read mid-search, and settle() afterwards lets the search end.
        shadowOf(activity).clickMenuItem(6);
        assertTrue(board.mTargetThinkingTime > board.mTimeIntoMove);
        settle();
    }

    @Test
    public void drawOfferIsAnsweredAndResignationEndsTheGame() {
        // The draw is offered at the start, so the CPU refuses it with a toast; resigning
        // afterwards ends the game with White as the loser.
        menu(7);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The computer rejects.", ShadowToast.getTextOfLatestToast());
        menu(8);
        waitFor(board::isGameOver);
        assertEquals(ChessGridView.EGameWhiteResigned, board.getGameOverState());
    }

    @Test
    public void drawTheCpuAcceptsShowsTheResult() {
        // Black, the CPU, has lost its queen.
        board.loadMultiplayerMatchFromString(line("e2e4", "d7d5", "e4d5", "d8d5", "b1c3", "d5d2", "c1d2", "g8f6"));
        board.refreshBoardState(false);
        menu(7);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The computer accepts.", ShadowToast.getTextOfLatestToast());
        assertEquals(14, board.getGameOverState());
        assertEquals("Draw agreed.", dialogText());
    }

    @Test
    public void flagFallEndsATimedGame() {
        menu(3);
        String before = ((TextView) activity.findViewById(R.id.Timer1)).getText().toString();
        // Looper time stands in for the clock: two minutes must change Timer1's text, and by six
        // minutes White, who never moved, has lost on time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNotEquals(before, ((TextView) activity.findViewById(R.id.Timer1)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals(ChessGridView.EGameBlackWinOnTime, board.getGameOverState());
    }

    @Test
    public void gameSurvivesARestartAndNewGameStartsAfresh() {
        move("e2", "e4");
        waitFor(() -> total() == 2);
        // The activity is torn down fully; with the extra set to 1 the game of two plies comes
        // back, and with 2 a new game starts at ply 0.
        controller.pause().stop().destroy();

        launch(new Intent().putExtra("mStartMode", 1));
        assertEquals(2, total());
        assertEquals(ChessGridView.KPawn, piece("e4"));
        controller.pause().stop().destroy();

        launch(new Intent().putExtra("mStartMode", 2));
        assertEquals(0, total());
        assertEquals(ChessGridView.KPawn, piece("e2"));
    }

    @Test
    public void threeDimensionalBoardRedrawsThePositionAndIsKeptOverARestart() {
        move("e2", "e4");
        waitFor(() -> total() == 2);
        // Item 12 toggles the 3D board, which must redraw the current position: e4 holds an image,
        // and e2, now empty, holds -1.
        menu(12);
        assertTrue(board.m_3d);
        assertTrue(board.getSquare(sq("e4")).floaterImageID >= 0);
        assertEquals(-1, board.getSquare(sq("e2")).floaterImageID);
        controller.pause().stop().destroy();

        // A plain launch keeps both the 3D setting and the game, and toggling back to 2D still
        // shows the e4 pawn.
        launch(new Intent());
        assertTrue(board.m_3d);
        assertEquals(2, total());
        assertTrue(board.getSquare(sq("e4")).floaterImageID >= 0);
        assertEquals(-1, board.getSquare(sq("e2")).floaterImageID);
        menu(12);
        assertFalse(board.m_3d);
        assertTrue(board.getSquare(sq("e4")).floaterImageID >= 0);
    }

    @Test
    public void teachingAidsMarkThreatenedPieces() {
        twoPlayers();
        play("e2e4", "d7d5");
        // After 1...d5, the d5 pawn attacks e4, so the engine flags e4 as threatened and the
        // square gets a highlight.
        assertTrue(board.eng_getThreatenedPiece(sq("e4")) != 0);
        assertTrue(board.getSquare(sq("e4")).highlightImageID >= 0);

        menu(13);
        // The Board view is looked up again after item 13, so the checks read whatever view now
        // holds that id; the game is kept, but the highlight is gone.
        board = activity.findViewById(R.id.Board);
        assertEquals(2, total());
        assertEquals(-1, board.getSquare(sq("e4")).highlightImageID);
    }

    @Test
    public void openingNameAndCpuFaceAreShown() {
        move("e2", "e4");
        waitFor(() -> total() == 2);
        // After the CPU's reply, the face view shows a drawable that was created from a resource.
        assertTrue(shadowOf(((ImageView) activity.findViewById(R.id.AIHappyFace)).getDrawable()).getCreatedFromResId() != 0);

        twoPlayers();
        play("e2e4", "e7e5", "g1f3", "b8c6", "f1b5");
        assertFalse(((TextView) activity.findViewById(R.id.Opening)).getText().toString().trim().isEmpty());
    }

    @Test
    public void newMatchAtALevelTwoPlayersPracticeAndSwapSides() {
        // Item 111 sets the strength to levels_difficultyArray[11], which shows that ids from 100
        // up pick a level.
        shadowOf(activity).clickMenuItem(100 + 11);
        settle();
        assertEquals(ChessGridView.levels_difficultyArray[11], board.m_AIStrength);
        assertTrue(board.isSinglePlayerGame());
        shadowOf(activity).clickMenuItem(99);
        settle();
        assertTrue(board.isCurrentPracticeLevel());
        twoPlayers();
        assertTrue(board.isTwoPlayerGame());

        shadowOf(activity).clickMenuItem(100);
        settle();
        // After item 100 and a side swap, the CPU opens the game, and its first record carries
        // White's 0 at index 14.
        menu(4);
        waitFor(() -> total() == 1);
        assertEquals(0, board.eng_getMoveFromHistory(0)[14]);
    }

    @Test
    public void matchStringIsWrittenAndLoadedBack() {
        twoPlayers();
        play("e2e4", "c7c5", "g1f3");
        String match = board.getMultiplayerMatchString();
        // The fixture's line() writes three characters per move, so three plies make nine
        // characters.
        assertEquals(9, match.length());
        board.loadMultiplayerMatchFromString("0");
        assertEquals(0, total());
        assertTrue(board.loadMultiplayerMatchFromString(match));
        assertEquals(3, total());
        assertEquals(ChessGridView.KKnight, piece("f3"));
        assertEquals(ChessGridView.KPawn + 1, piece("c5"));
    }

    /** This build under another package name: initGoogleServices' check closes it. */
    public static class Repackaged extends ChessFreeActivity {
        @Override
        public String getPackageName() {
            // A different package name is enough for the check run at setup to finish the
            // activity.
            return "uk.co.zalnovik.chessfreex";
        }
    }

    @Test
    public void packageCheckPassesHereAndClosesARepackagedBuild() {
        assertFalse(activity.isFinishing());
        assertTrue(Robolectric.buildActivity(Repackaged.class).setup().get().isFinishing());
    }
}
