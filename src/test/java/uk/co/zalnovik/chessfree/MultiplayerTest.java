/*
 * Robolectric tests that play turn-based matches in ChessFreeActivity through ActivityFixture's
 * activity, board, move, settle and waitFor, with a second GoogleApiClient, bob, as the opponent.
 * Each test starts with signInBoth, directly or through startMatchWithBob: it signs the activity
 * in by answering its sign-in screen, signs bob in and passes Games.m.a a listener that stores
 * each match it is given in bobsView. Tests then pick menu items, play board moves, wait for
 * bobsView or the activity's mMatch to reach expected values, and feed bob's moves back through
 * bobPlays. signOut in @After signs both clients out.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** Turn-based multiplayer and invitations through ChessFreeActivity, the test acting as the other player on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest extends ActivityFixture {
    /**
     * Stays null when a test fails before signInBoth creates it, which is why signOut checks it.
     */
    private GoogleApiClient bob;
    private TurnBasedMatch bobsView;

    @After
    public void signOut() {
        activity.getApiClient().signOut();
        if (bob != null)
            bob.signOut();
    }

    private void signInBoth() {
        activity.findViewById(R.id.SignIn).performClick();
        settle();
        // Sign-in opens a screen for a result; handing RESULT_OK back completes it, and only then
        // is isSignedIn awaited.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        waitFor(activity::isSignedIn);
        settle();
        bob = new GoogleApiClient("bob", "Bob", null, null);
        bob.signIn();
        Games.m.a(bob, new OnTurnBasedMatchUpdateReceivedListener() {
            public void onTurnBasedMatchReceived(TurnBasedMatch match) {
                bobsView = match;
            }

            public void onTurnBasedMatchRemoved(String matchId) {
            }
        });
    }

    /** The human starts a match against Bob through the select-players screen, whose answer the host hands back. */
    private void startMatchWithBob() {
        signInBoth();
        // Item 20 must start the SELECT_OPPONENTS screen; the answer names bob in the players
        // list, as a picker's result would.
        shadowOf(activity).clickMenuItem(20);
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", select.getAction());
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("players", new ArrayList<>(Collections.singletonList("bob"))));
        settle();
        assertTrue(board.isMultiplayerGame());
    }

    /** Bob plays his move on top of what the server holds and passes the turn back. */
    private void bobPlays(String move) {
        // The move is appended as one line to the bytes bobsView.n() returns, so the data keeps
        // every earlier move in order with the new one last.
        String data = new String(bobsView.n()) + line(move);
        Games.m.f(bob, bobsView.c(), data.getBytes(), bobsView.a(GoogleApiClient.DEVICE_PLAYER_ID));
        settle();
    }

    @Test
    public void matchWithAChosenOpponentIsPlayedToTheEnd() {
        startMatchWithBob();
        move("f2", "f3");
        // Waits until bob's view has g() equal to 1, then checks that its bytes are exactly the
        // first move's line.
        waitFor(() -> bobsView != null && bobsView.g() == 1);
        assertEquals(line("f2f3"), new String(bobsView.n()));
        // After the human's move the board stays locked until data comes back from bob.
        assertTrue(board.isBoardLocked());

        bobPlays("e7e5");
        assertEquals(ChessGridView.KPawn + 1, piece("e5"));
        assertFalse(board.isBoardLocked());
        move("g2", "g4");
        waitFor(() -> bobsView.n().length == 9);
        // After f3, e5 and g4, the queen move d8h4 is checkmate, so the game must end as a Black
        // win.
        bobPlays("d8h4");

        waitFor(() -> activity.mMatch.f() == 2);
        // The end shows on the board's own state and in the dialog text, not only in mMatch.
        assertTrue(board.isGameOver());
        assertEquals(ChessGridView.EGameBlackWin, board.getGameOverState());
        assertEquals("Checkmate: Black wins.", dialogText());
    }

    @Test
    public void rematchWaitsForTheEndAndARefusedMoveKeepsTheBoardLocked() {
        startMatchWithBob();
        // Item 23 chosen mid-match must not replace the match: the move that follows still reaches
        // bob as the only line of data.
        shadowOf(activity).clickMenuItem(23);
        settle();
        move("f2", "f3");
        waitFor(() -> bobsView != null && bobsView.g() == 1);
        assertEquals(line("f2f3"), new String(bobsView.n()));

        // Bob's queen can't pass its own pawn: the board refuses the match's data.
        bobPlays("d8d1");
        // With the refused data the board stays locked, and a Black move tried locally leaves e5
        // empty.
        assertTrue(board.isBoardLocked());
        move("e7", "e5");
        assertEquals(EMPTY, piece("e5"));
    }

    @Test
    public void invitationIsAnnounced() {
        signInBoth();
        Games.m.a(bob, TurnBasedMatchConfig.e().a(new ArrayList<>(Collections.singletonList(GoogleApiClient.DEVICE_PLAYER_ID)))
                .a(0).a());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An invitation has arrived from Bob", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notMyTurnLocksTheBoardAndACancelledMatchStops() {
        startMatchWithBob();
        assertFalse(board.isBoardLocked());
        move("e2", "e4");
        // Once bob has the match after e2e4, the board is locked, so d2d4 is ignored and the
        // history still holds one move.
        waitFor(() -> bobsView != null);
        assertTrue(board.isBoardLocked());
        move("d2", "d4");
        assertEquals(1, board.eng_getTotalMovesInHistory());

        // Item 24 must take bob's view to f() == 4 while the board stays locked.
        shadowOf(activity).clickMenuItem(24);
        settle();
        waitFor(() -> bobsView.f() == 4);
        assertTrue(board.isBoardLocked());
    }

    @Test
    public void finishedMatchIsRematched() {
        startMatchWithBob();
        move("e2", "e4");
        waitFor(() -> bobsView != null);
        // The first match's c() is saved so the test can show that the rematch yields a different
        // one.
        String first = activity.mMatch.c();
        // bob acts on the match through Games.m.b; the test waits for the activity's mMatch to
        // reach f() 2 and then g() 3 before choosing item 23.
        Games.m.b(bob, bobsView.c());
        waitFor(() -> activity.mMatch.f() == 2);
        // The player confirms the end Bob made: its own turn status is complete too.
        waitFor(() -> activity.mMatch.g() == 3);

        shadowOf(activity).clickMenuItem(23);
        settle();
        // The rematch gives the activity a new match with an empty history and an unlocked board,
        // so it accepts a move at once.
        assertNotEquals(first, activity.mMatch.c());
        assertEquals(0, board.eng_getTotalMovesInHistory());
        assertFalse(board.isBoardLocked());
    }
}
