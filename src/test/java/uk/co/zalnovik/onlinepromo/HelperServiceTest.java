/*
 * Robolectric tests of HelperService as ChessFreeActivity starts and binds it through AIFBase.
 * setUp makes AsyncTasks run inline, mounts external storage, starts a PromoHost on port 80 over a
 * temporary folder and seeds B.current with the sample promo file. It then builds the service and
 * hands its binder to bindService, builds the activity and keeps the service start intent it
 * issued. Each test picks what the host serves with serve and redelivers that intent with start.
 * It reads the outcome through the service, the HelperService preferences, the files folder, or
 * AIFBase's protected getters called by reflection.
 */
package uk.co.zalnovik.onlinepromo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import example.gamehost.PromoHost;
import uk.co.zalnovik.aifbase.AIFBase;
import uk.co.zalnovik.chessfree.ChessFreeActivity;
import uk.co.zalnovik.chessfree.ChessGridView;

/**
 * The promo service as ChessFreeActivity (AIFBase) starts and binds it. Its fixed DefaultURL host is the
 * loopback address in the test hosts file, where the promo host's stand-in serves a folder on port 80. The app holds
 * promo.txt as its accepted file from an earlier run; its RB::100 makes every due start download.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {
    /**
     * Sample files, promo.txt, malformed.txt and kill.txt, that serve copies to the host; setUp
     * seeds promo.txt as the stored file.
     */
    private static final Path DATA = Path.of("src/test/resources/promo");

    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    private PromoHost server;
    private Application app;
    private ServiceController<HelperService> controller;
    private HelperService service;
    private ChessFreeActivity activity;
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so a download completes within startCommand
        // and the looper idle after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is marked mounted before anything asks for getExternalFilesDir, where B.current
        // and the art files live.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = new PromoHost(host.getRoot().toPath(), 80);
        // Copied before the service is created, so the stored file is already there when the
        // service first looks.
        Files.copy(DATA.resolve("promo.txt"), files().resolve("B.current"));
        controller = Robolectric.buildService(HelperService.class).create();
        service = controller.get();
        // Registering this binder before the activity is built makes AIFBase's bindService connect
        // to this same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HelperService.class), service.onBind(null));
        // The privacy notice was accepted on an earlier run, so AIFBase starts and binds the service in onCreate.
        app.getSharedPreferences("ChessFree", 0).edit().putBoolean("mPrivacyAccepted", true).commit();
        activity = Robolectric.buildActivity(ChessFreeActivity.class).setup().get();
        // The captured start intent is reused by start(), so each test runs with exactly the
        // extras the activity chose.
        started = shadowOf(app).getNextStartedService();
        assertEquals("http://www.gamehost.example/nethost/config.txt", started.getCharSequenceExtra("uk.co.zalnovik.onlinepromo.DefaultURL"));
    }

    @After
    public void tearDown() {
        // Stopping the host frees port 80 for the next test's setUp.
        server.stop();
    }

    private Path files() {
        return app.getExternalFilesDir(null).toPath();
    }

    /** The host serves this sample as the promo file, with art for its banners. */
    private void serve(String promoFile) throws Exception {
        // Served layout: nethost/config.txt as the promo file and nethost/art/ for banner images;
        // REPLACE_EXISTING lets a test serve a second file over the first.
        Path net = host.getRoot().toPath().resolve("nethost");
        Files.createDirectories(net.resolve("art"));
        Files.copy(DATA.resolve(promoFile), net.resolve("config.txt"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("src/main/res/drawable/backgammon.png"), net.resolve("art/backgammon_promo.png"), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Path.of("src/main/res/drawable/sudoku.png"), net.resolve("art/sudoku_promo.png"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The service gets the intent AIFBase started it with, the file's day between downloads over. */
    private void start() {
        // With no lastdownloadtime stored, nothing has been downloaded and the start is due
        // anyway; once one exists it is moved back two days, so the once-a-day wait never blocks
        // the next call.
        if (prefs().contains("lastdownloadtime"))
            prefs().edit().putLong("lastdownloadtime", System.currentTimeMillis() - Duration.ofDays(2).toMillis()).commit();
        // startCommand(0, 1) delivers the captured intent with no flags and start id 1; the idle
        // then runs whatever the service posted to the main thread.
        controller.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AIFBase's own (protected) call of that name on the activity. */
    private Object aif(String method, Object... args) throws Exception {
        // Matches AIFBase's declared methods by name only, so the first one found with that name
        // is called and invoke checks the arguments; a name AIFBase lacks throws
        // NoSuchMethodException.
        for (Method m : AIFBase.class.getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(activity, args);
            }
        throw new NoSuchMethodException(method);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("HelperService", 0);
    }

    @Test
    public void downloadedFileGivesTheParameters() throws Exception {
        serve("promo.txt");
        start();
        assertTrue(service.GetAIFNETDownloadedThisSession());
        // The getters now return the values of the served promo.txt, and the same file selects the
        // AdMob network.
        assertEquals(100, aif("GetAIFNETParameter", HelperService.PARAM_CPOP));
        assertEquals(60, aif("GetAIFNETParameter", HelperService.PARAM_DATA1));
        assertEquals("kb", aif("GetAIFNETStringParameter", HelperService.PARAM_MGN));
        assertEquals("", aif("GetAIFNETStringParameter", HelperService.PARAM_MGP));
        assertEquals(HelperService.ADNETWORK_ADMOB, service.GetAdNetwork());
    }

    @Test
    public void failedDownloadBacksOff() throws Exception {
        // Nothing is served yet, so the download fails and backoff_count becomes 1.
        start();
        assertEquals(1, prefs().getInt("backoff_count", 0));
        // The stored file still gives the session its parameters.
        assertEquals(100, aif("GetAIFNETParameter", HelperService.PARAM_CPOP));
        // Once the file is served, the next start must not download yet but must reset
        // backoff_count to 0; only the start after that downloads.
        serve("promo.txt");
        start();
        assertFalse(service.GetAIFNETDownloadedThisSession());
        assertEquals(0, prefs().getInt("backoff_count", -1));
        start();
        assertTrue(service.GetAIFNETDownloadedThisSession());
        // A later failure in the same service keeps the file the last download gave.
        Files.delete(host.getRoot().toPath().resolve("nethost/config.txt"));
        // config.txt is gone, so this start fails, and B.current must still hold promo.txt's exact
        // text.
        start();
        assertEquals(Files.readString(DATA.resolve("promo.txt")), Files.readString(files().resolve("B.current")));
    }

    @Test
    public void artIsFetchedIntoTheFilesFolder() throws Exception {
        serve("promo.txt");
        start();
        // The file saved as backgammon_promo.png must match the drawable the host served under
        // art/ byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/res/drawable/backgammon.png")),
                Files.readAllBytes(files().resolve("backgammon_promo.png")));
    }

    @Test
    public void gameOverBannerOpensTheDialogAndItsButtonTheStore() throws Exception {
        serve("promo.txt");
        start();
        // A game-over message to the activity must start OnlinePromoDialog; the intent it started
        // is used to build that dialog.
        activity.handleMessage(Message.obtain(null, ChessGridView.MESSAGE_CHESS_GAME_OVER));
        ActivityController<OnlinePromoDialog> controller =
                Robolectric.buildActivity(OnlinePromoDialog.class, shadowOf(app).getNextStartedActivity()).setup();
        OnlinePromoDialog dialog = controller.get();
        assertEquals("Try Checkers: free, with 10 levels of play.", ((TextView) dialog.findViewById(R.id.Text)).getText().toString());
        assertEquals("Get it", ((Button) dialog.findViewById(R.id.YesButton)).getText().toString());
        assertEquals(R.drawable.checkers, shadowOf(((ImageView) dialog.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.YesButton).performClick();
        // The Yes button must start a store intent whose referrer names chessfree and the
        // campaign, URL-encoded.
        assertEquals("market://details?id=uk.co.zalnovik.checkersfree&referrer=utm_source%3Dchessfree%26utm_campaign%3Daifnet",
                shadowOf(app).getNextStartedActivity().getDataString());
        // The counters are read only after the dialog is destroyed, so they cover its whole life.
        controller.pause().stop().destroy();
        // Free checkers' slot: checkers is pair 1 of HelperService.appsToCheck, free versions from 32.
        assertEquals(1, prefs().getInt("mPopupsShown33", 0));
        assertEquals(1, prefs().getInt("mPopupsClicked33", 0));
    }

    @Test
    public void popupPercentagesDecideTheInterstitial() throws Exception {
        serve("promo.txt");
        start();
        // Only the first argument changes between the two calls, and with the served percentages
        // it must turn the answer from true to false.
        assertEquals(true, aif("GetShowPopupNow", false, false));
        assertEquals(false, aif("GetShowPopupNow", true, false));
    }

    @Test
    public void rejectedFileKeepsTheStoredOneAndAKillRemovesIt() throws Exception {
        // malformed.txt must be refused, so B.current keeps promo.txt's text and CPOP stays 100.
        serve("malformed.txt");
        start();
        assertEquals(Files.readString(DATA.resolve("promo.txt")), Files.readString(files().resolve("B.current")));
        assertEquals(100, aif("GetAIFNETParameter", HelperService.PARAM_CPOP));

        // kill.txt must remove both B.current and A.new and leave backoff_count at 16.
        serve("kill.txt");
        start();
        assertFalse(Files.exists(files().resolve("B.current")));
        assertFalse(Files.exists(files().resolve("A.new")));
        assertEquals(16, prefs().getInt("backoff_count", 0));
    }
}
