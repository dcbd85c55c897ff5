/*
 * Checks the two buttons of the home-screen widget made from layout_widget. After one move is
 * played and the activity destroyed, each button click must start ChessFreeActivity with its own
 * mStartMode and flags. The resume intent, launched afresh, must bring total() back to 2. The
 * new-game intent, delivered to the running activity through newIntent, must bring total() to 0
 * and put the pawn back on e2.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The widget's two buttons open the game to resume it or to start a new one. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends ActivityFixture {
    @Test
    public void buttonsOpenTheGameInResumeAndNewGameModes() {
        move("e2", "e4");
        // total() reaching 2 after the one human move is the state the resume button has to bring
        // back.
        waitFor(() -> total() == 2);
        // The activity is torn down first, so the resume launch starts from a new activity, not
        // the one that held the game.
        controller.pause().stop().destroy();
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(Widget.class, R.layout.layout_widget));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ComponentName game = new ComponentName(RuntimeEnvironment.getApplication(), ChessFreeActivity.class);
        int newGameFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;

        widget.findViewById(R.id.Widget_Resume).performClick();
        Intent resume = app.getNextStartedActivity();
        assertEquals(game, resume.getComponent());
        assertEquals(1, resume.getIntExtra("mStartMode", 0));
        // Resume must set neither SINGLE_TOP nor CLEAR_TOP, while new game must set both, which
        // routes it to an existing activity's onNewIntent.
        assertEquals(0, resume.getFlags() & newGameFlags);
        launch(resume);
        assertEquals(2, total());

        widget.findViewById(R.id.Widget_NewGame).performClick();
        Intent newGame = app.getNextStartedActivity();
        assertEquals(game, newGame.getComponent());
        assertEquals(2, newGame.getIntExtra("mStartMode", 0));
        assertEquals(newGameFlags, newGame.getFlags() & newGameFlags);
        controller.newIntent(newGame);
        settle();
        assertEquals(0, total());
        assertEquals(ChessGridView.KPawn, piece("e2"));
    }
}
