package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChessFreeActivityTest {
    @Test
    public void startShowsTheOpeningPosition() {
        ChessFreeActivity activity = Robolectric.buildActivity(ChessFreeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ChessGridView board = activity.findViewById(R.id.Board);
        int pieces = 0;
        for (int sq = 21; sq <= 98; sq++)
            if (sq % 10 >= 1 && sq % 10 <= 8 && board.eng_getPieceOnBoard(sq) != 16) pieces++;
        assertEquals(32, pieces);
    }
}
