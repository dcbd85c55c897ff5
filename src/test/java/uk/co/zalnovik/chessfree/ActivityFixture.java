package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import uk.co.zalnovik.fireballUI.GridSquareBase;

/** ChessFreeActivity as Android starts it, with the board's squares, moves and the looper at hand. */
public abstract class ActivityFixture {
    static final int EMPTY = 16;

    ActivityController<ChessFreeActivity> controller;
    ChessFreeActivity activity;
    ChessGridView board;

    @Before
    public void start() {
        launch(new Intent());
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(ChessFreeActivity.class, intent).setup();
        activity = controller.get();
        board = activity.findViewById(R.id.Board);
        settle();
    }

    /** Square number in the board's 10-wide numbering (h1=21 ... a8=98) of a square such as "e4". */
    static int sq(String name) {
        return 10 * (name.charAt(1) - '0' + 1) + 8 - (name.charAt(0) - 'a');
    }

    /** The board's match string for moves such as "e2e4" (a fifth letter promotes: q, r, b, n). */
    static String line(String... moves) {
        StringBuilder s = new StringBuilder();
        for (String m : moves) {
            int piece = m.length() > 4 ? "pnbrq".indexOf(m.charAt(4)) * 2 : 0;
            s.append((char) (sq(m.substring(0, 2)) - 21 + 35)).append((char) (sq(m.substring(2, 4)) - 21 + 35)).append((char) (piece + 35));
        }
        return s.toString();
    }

    /** Runs the main looper, with real time (up to about 20 s) for the engine's thread, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(0);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    void settle() {
        waitFor(() -> !board.m_aiThinking && board.IsGameSavableNow());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void tap(String square) {
        GridSquareBase s = board.getSquare(sq(square));
        float x = s.posX + s.sizeX / 2f, y = s.posY + s.sizeY / 2f;
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    void move(String from, String to) {
        tap(from);
        tap(to);
    }

    int total() {
        return board.eng_getTotalMovesInHistory();
    }

    int piece(String square) {
        return board.eng_getPieceOnBoard(sq(square));
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    void twoPlayers() {
        menu(2);
    }

    void play(String... moves) {
        for (String m : moves)
            move(m.substring(0, 2), m.substring(2, 4));
    }

    String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

}
