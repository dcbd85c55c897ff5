/*
 * Drives ChessFreeActivity through Robolectric and checks what AIFBase and
 * GooglePlusGameActivity_3 do for it, one feature per test. Setup writes the kept promo file,
 * fixes the country and time zone, and wires HelperService so that binding reaches the created
 * instance. launch then builds the activity and hands the service the start intent the activity
 * sent. Helpers read and tap dialogs, wait for the AI, and advance the main looper's clock with
 * idle, which is how timed rules such as the interstitial gap and the watchdog period are reached
 * without real waiting.
 */
package uk.co.zalnovik.aifbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zalnovik.chessfree.ActivityFixture.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import uk.co.zalnovik.chessfree.ChessFreeActivity;
import uk.co.zalnovik.chessfree.ChessGridView;
import uk.co.zalnovik.onlinepromo.HelperService;

/**
 * The jobs AIFBase and GooglePlusGameActivity_3 give the game, through ChessFreeActivity as Android starts
 * it. The user is outside the EU (a SIM from the US and a time zone outside Europe; "UTC" would count as EU) unless a
 * test says otherwise. The promo service is bound and started as Android would, with the promo file an earlier run
 * kept (no download is due: RB 0). Native graphics: BitmapFactory reads a picked file as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseJobsTest {
    /**
     * Its host entries point at localhost, so any fetch it triggered would stay on this machine;
     * the more-games test writes it again with one extra line.
     */
    static final String PROMO = "STATUS 1\nNETHOST http://localhost/config.txt\nARTHOST http://localhost/art/\n"
            + "REFRESH 1440\nARTREFRESH 720\nRB::0\nCPOPS::50\nDATA1::60\nDATA0::1\n";

    /**
     * Captured when the test object is built, before host changes it, so restore can put the
     * JVM-wide default back for later test classes.
     */
    final TimeZone zone = TimeZone.getDefault();
    Application app;
    ServiceController<HelperService> service;
    ActivityController<ChessFreeActivity> controller;
    ChessFreeActivity activity;
    ChessGridView board;

    @Before
    public void host() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Goes under the app's external files directory, which is why storage is reported as
        // mounted first.
        Files.writeString(new File(app.getExternalFilesDir(null), "B.current").toPath(), PROMO);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        sim("us");
        // Created once here; binding returns this instance's binder, so the activity and the test
        // share one service object.
        service = Robolectric.buildService(HelperService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HelperService.class), service.get().onBind(null));
    }

    @After
    public void restore() {
        // Signs out so sign-in state does not carry over; every test must call launch, or activity
        // is still null here.
        activity.getApiClient().signOut();
        TimeZone.setDefault(zone);
    }

    void sim(String country) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(country);
    }

    /** Starts the game (before runs on the new activity ahead of onCreate); the service gets AIFBase's start intent. */
    void launch(Consumer<ChessFreeActivity> before) {
        // get returns the activity before any lifecycle call, which is what lets before set fields
        // that onCreate then reads.
        controller = Robolectric.buildActivity(ChessFreeActivity.class);
        activity = controller.get();
        before.accept(activity);
        controller.setup();
        board = activity.findViewById(R.id.Board);
        idle(100);
        // Robolectric records startService calls rather than running them, so the test delivers
        // the intent itself, with no flags and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
            service.withIntent(started).startCommand(0, 1);
        // Lets work that onStartCommand posted to the main looper run.
        idle(100);
    }

    void launch() {
        launch(a -> { });
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // A menu action may start the AI on another thread; waiting until it has stopped and the
        // game can be saved gives the next step a settled board.
        waitFor(() -> !board.m_aiThinking && board.IsGameSavableNow());
        idle(100);
    }

    /** AIFBase's dialog with this id while shown; null once removed (Robolectric's removeDialog forgets it, undismissed). */
    Dialog shown(int id) {
        Dialog dialog = shadowOf(activity).getDialogById(id);
        // A dialog that still exists but is hidden counts as not shown.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps a dialog's button, which must be laid out where a finger can reach it. */
    static void click(Dialog dialog, int id) {
        View button = dialog.findViewById(id);
        // performClick works even on a zero-size button, so this is what catches a dialog whose
        // layout leaves the button unreachable.
        assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        button.performClick();
        idle(100);
    }

    List<Tracker> trackers() {
        // Every tracker created so far; tests compare sizes before and after a launch to find the
        // one the launch made.
        return GoogleAnalytics.getInstance(app).trackers;
    }

    Intent nextForResult() {
        // Takes the oldest intent started for a result off the queue, so the next call sees the
        // one after it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void privacyForAnEuUser() {
        sim("de");
        launch();
        // Refusing once shows the must-accept notice; after it the privacy dialog returns with
        // Exit, and refusing again finishes the activity.
        assertEquals("No", text(shown(700), R.id.NoButton));
        click(shown(700), R.id.NoButton);
        assertNull(shown(700));
        assertEquals(app.getString(R.string.must_accept), text(shown(701), R.id.Text));
        click(shown(701), R.id.ContinueButton);
        assertEquals("Exit", text(shown(700), R.id.NoButton));
        click(shown(700), R.id.NoButton);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // A fresh launch asks again; accepting turns on interstitials, adds exactly one tracker,
        // and starts and binds the promo service.
        int before = trackers().size();
        launch();
        assertFalse(activity.isInterstialReady());
        click(shown(700), R.id.YesButton);
        assertNull(shown(700));
        assertTrue(activity.isInterstialReady());
        assertEquals(before + 1, trackers().size());
        assertEquals(HelperService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(activity.mBoundService);
    }

    @Test
    public void festiveModeInTheChristmasPeriod() {
        // Set before onCreate so the launch takes the festive path and shows dialog 704, which
        // Maybe dismisses.
        launch(a -> a.isChristmasPeriod = true);
        click(shown(704), R.id.MaybeButton);
        assertNull(shown(704));

        // In the festive period menu 14 offers festive pieces (Yes gives piece type 4); opening it
        // again offers Revert, which restores the earlier type.
        int pieces = board.m_pieceType;
        menu(14);
        click(shown(702), R.id.YesButton);
        assertEquals(4, board.m_pieceType);
        menu(14);
        click(shown(703), R.id.RevertButton);
        assertEquals(pieces, board.m_pieceType);
    }

    /** AIFBase's 1-100 roll, always coming up value. */
    static Random roll(int value) {
        // Only nextInt(bound) is overridden: with the roll formed as nextInt plus one, returning
        // value - 1 makes it exactly value whatever the bound.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return value - 1;
            }
        };
    }

    /** A game against the CPU, ended by resigning: the game-end moment. */
    void resign() {
        menu(100);
        menu(8);
        waitFor(board::isGameOver);
        // Gives the game-end handling time to reach its interstitial decision.
        idle(500);
    }

    /** The stand-in's interstitial opens and closes at once; AIFBase's onInterstitialShown logs each showing. */
    static long interstitialsShown() {
        // Counts log lines with tag AI whose message is exactly this text.
        return ShadowLog.getLogsForTag("AI").stream().filter(l -> l.msg.equals("DID DISPLAY INTERSTITIAL")).count();
    }

    @Test
    public void bannerInTheContainerAndAtMostOneInterstitialAMinute() {
        launch();
        ViewGroup container = activity.findViewById(R.id.AdContainer);
        assertTrue(container.getChildAt(0) instanceof MoPubView);
        // The cast works because this MoPubView is a TextView; the banner must be the container's
        // first child.
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());

        // The promo file's start percentage is 50: a roll of 30 shows, one of 80 does not.
        activity.mRandy = roll(30);
        resign();
        assertEquals(1, interstitialsShown());
        // The second game ends within the same minute, so even a roll of 30 shows nothing.
        resign();
        assertEquals(1, interstitialsShown());
        // Past the minute, 80 is above 50 and still shows nothing; a roll of 30 then shows the
        // second one.
        idle(61_000);
        activity.mRandy = roll(80);
        resign();
        assertEquals(1, interstitialsShown());
        activity.mRandy = roll(30);
        resign();
        assertEquals(2, interstitialsShown());
        assertTrue(activity.isInterstialReady());
    }

    static List<String> hits(Tracker tracker, String type, String field) {
        // Hits are maps of measurement-protocol fields: &t is the hit type, &cd the screen name,
        // &ec the event category.
        return tracker.hits.stream().filter(h -> type.equals(h.get("&t"))).map(h -> h.get(field)).collect(Collectors.toList());
    }

    @Test
    public void pageViewsAndEventsReachTheTracker() {
        int before = trackers().size();
        launch();
        Tracker tracker = trackers().get(before);
        menu(17);
        // Opening more games adds its screen view after Game, and there are twelve Cross Prom
        // events, the same count as the grid's entries.
        assertEquals(List.of("Game", "MoreGames"), hits(tracker, "screenview", "&cd"));
        assertEquals(12, hits(tracker, "event", "&ec").stream().filter("Cross Prom"::equals).count());
    }

    /** The app's own traffic, which Robolectric's TrafficStats does not count. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Static so the test body can move it; it grows like a real per-uid total, and the
         * watchdog sees the growth between checks. Sent bytes stay zero.
         */
        static long bytes;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return 0;
        }
    }

    @Test
    @Config(shadows = UidTraffic.class)
    public void dataWatchdogDropsBannersThenClosesTheAppInTheBackground() {
        // A nonzero starting total; the later steps add to it rather than reset it.
        UidTraffic.bytes = 1_000_000;
        launch();
        ViewGroup container = activity.findViewById(R.id.AdContainer);
        assertEquals(1, container.getChildCount());
        // Checks come every 15 minutes; the first still counts the period before the pause as in the foreground.
        controller.pause();
        idle(15 * 60_000);
        // 50 kB in a background period: under its 100 kB limit, but the banners go.
        UidTraffic.bytes += 50_000;
        idle(15 * 60_000);
        assertEquals(0, container.getChildCount());
        assertFalse(activity.isFinishing());
        // 200 kB in the next: the app closes.
        UidTraffic.bytes += 200_000;
        idle(15 * 60_000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionIsExplainedThenRequestedAndTheAnswerOpensThePicker() {
        launch();
        // With a rationale due, menu 15 shows explanation dialog 705 before any request is made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        menu(15);
        assertEquals(app.getString(R.string.permission_explanation), text(shown(705), R.id.Text));
        click(shown(705), R.id.ContinueButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(401, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);

        // Robolectric never answers a permission request itself, so the result is delivered by
        // hand; a grant leads straight to the image picker.
        activity.onRequestPermissionsResult(401, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    /** The user picks this file as the board's background. */
    void pick(File file) {
        menu(15);
        // Answers the picker's intent with a file URI, as a content picker would.
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void pickedPictureBecomesTheBoardBackgroundAndStaysOverARestart() throws IOException {
        launch();
        // Granted up front, so menu 15 opens the picker without the explanation dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File picture = new File(app.getCacheDir(), "picture.png");
        // A 40 by 30 image in one colour, so the decoded size and any pixel can be checked.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics paint = image.getGraphics();
        paint.setColor(new Color(0x3366CC));
        paint.fillRect(0, 0, 40, 30);
        ImageIO.write(image, "png", picture);
        pick(picture);
        Bitmap background = ((BitmapDrawable) board.getBackground()).getBitmap();
        assertEquals(40, background.getWidth());
        assertEquals(30, background.getHeight());
        // The RGB image has no alpha, so the decoded pixel reads back fully opaque.
        assertEquals(0xFF3366CC, background.getPixel(5, 5));

        controller.pause().stop().destroy();
        shadowOf(app).clearStartedServices();   // the stop's intent, which onStartCommand never gets
        // The new activity must load the saved picture on its own.
        launch();
        assertEquals(0xFF3366CC, ((BitmapDrawable) board.getBackground()).getBitmap().getPixel(5, 5));

        // A file that isn't a picture: the plain board, and the user is told.
        File text = new File(app.getCacheDir(), "notes.txt");
        Files.writeString(text.toPath(), "not a picture");
        pick(text);
        // A failed decode clears the background rather than keeping the earlier picture.
        assertNull(board.getBackground());
        assertEquals(app.getString(R.string.picture_unreadable), ShadowToast.getTextOfLatestToast());
    }

    /** The view is laid out and wholly on the screen. */
    static boolean wholly(View view) {
        Rect seen = new Rect();
        // getGlobalVisibleRect returns the part left after clipping by parents and the window, so
        // equal sizes mean nothing is cut off.
        return view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight();
    }

    @Test
    public void moreGamesGridTicksTheInstalledGameAndOpensTheStore() throws IOException {
        // The promo file marks every other game new.
        Files.writeString(new File(app.getExternalFilesDir(null), "B.current").toPath(), PROMO + "MGN::kbugvfmshrieoty\n");
        launch();
        View grid = activity.findViewById(R.id.MoreGames);
        // Ends as the last index whose name isn't Chess, used for the store check after the loop.
        int other = -1;
        // Each opening starts afresh: the installed game shows its tick, not a badge an earlier opening left.
        for (int opening = 0; opening < 4; opening++) {
            // Each round taps the grid and then reopens it from menu 17.
            grid.performClick();
            shadowOf(activity).clickMenuItem(17);
            // Robolectric's animation runner can't step the badges' endless pulse: it stops before the looper runs.
            for (int tick : activity.crossPromTick)
                activity.findViewById(tick).clearAnimation();
            idle(100);
            assertEquals(View.VISIBLE, grid.getVisibility());
            // All twelve entries need a name, an icon, and to sit wholly on screen.
            for (int i = 0; i < 12; i++) {
                TextView name = activity.findViewById(activity.crossPromText[i]);
                ImageButton icon = activity.findViewById(activity.crossPromButtons[i]);
                assertFalse(name.getText().toString().isEmpty());
                assertNotNull(icon.getDrawable());
                assertTrue(wholly(name) && wholly(icon));
                ImageView tick = activity.findViewById(activity.crossPromTick[i]);
                // Of these games only this one, chess, is installed here.
                if (!name.getText().toString().equals("Chess"))
                    other = i;
                else if (tick.getVisibility() != View.VISIBLE || shadowOf(tick.getDrawable()).getCreatedFromResId() != R.drawable.more_games_tick)
                    throw new AssertionError("opening " + opening + ": no tick on the installed game");
            }
        }
        // The store URI is built from the entry's package stem plus "free", with a referrer naming
        // this game and the cross-promotion campaign.
        activity.findViewById(activity.crossPromButtons[other]).performClick();
        assertEquals("market://details?id=uk.co.zalnovik." + activity.crossProm_Package_Random[other]
                        + "free&referrer=utm_source%3DChessFree%26utm_campaign%3Dcrossprom",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInAndOutWithAchievementsAndLeaderboards() {
        launch();
        View signIn = activity.findViewById(R.id.SignIn), signOut = activity.findViewById(R.id.SignOut);
        TextView greeting = activity.findViewById(R.id.GooglePlusText);
        assertEquals(app.getString(R.string.signed_out_text), greeting.getText().toString());

        // Sign-in opens the games sign-in screen for a result; answering it with RESULT_OK
        // completes the sign-in.
        signIn.performClick();
        idle(100);
        Intent screen = nextForResult();
        assertEquals("com.google.android.gms.games.SIGN_IN", screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        assertEquals(app.getString(R.string.signed_in_text), greeting.getText().toString());

        // Menus 18 and 19 open the achievements and leaderboards screens, each started for a
        // result.
        menu(18);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextForResult().getAction());
        menu(19);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", nextForResult().getAction());

        // Sign-out updates the buttons and text at once, with no idle needed.
        signOut.performClick();
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, signOut.getVisibility());
        assertEquals(app.getString(R.string.signed_out_text), greeting.getText().toString());
    }
}
