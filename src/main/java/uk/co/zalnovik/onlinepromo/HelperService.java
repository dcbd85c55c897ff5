/*
 * Runs as an Android service, both started and bound, that decides on each start whether to fetch
 * a promotion settings file. It passes that file to a native library, which picks cross-promotion
 * popups, and shows them through OnlinePromoDialog. onStartCommand restores saved counters from
 * SharedPreferences, scans for related installed packages and processes the stored file. Then,
 * depending on a random roll, the time since the last download and a backoff count, it either
 * starts the DownloadFile task or goes straight to postProcessActions. postProcessActions reads
 * parameters and the ad network from the native side and prefetches banner art through
 * DownloadArt. Clients reach GetBanner and the getters through LocalBinder, and GetBanner acts
 * only once a file has been processed with result 1.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.util.EncodingUtils;

public class HelperService extends Service {

    static {
        // Loads the native library when the class is first initialised, before any eng_ method can
        // be called; if the library cannot be found, class initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("onlinepromo");
    }

    /**
     * Values held in mAdNetwork. postProcessActions sets it to ADNETWORK_MOPUB when
     * eng_GetAdNetwork returns 1 and to ADNETWORK_ADMOB for any other result.
     */
    public static final int ADNETWORK_OFF = 0;
    public static final int ADNETWORK_MOPUB = 1;
    public static final int ADNETWORK_ADMOB = 2;

    public static final int STORE_GOOGLEPLAY = 1;
    public static final int STORE_AMAZON = 2;

    /**
     * Results of getMoreGamesSpecialTreatment. The first three string parameters are checked in
     * order, so an app listed in both the first and the second gets NEW.
     */
    public static final int MOREGAMES_TREATMENT_NONE = 0;
    public static final int MOREGAMES_TREATMENT_NEW = 1;
    public static final int MOREGAMES_TREATMENT_UPDATED = 2;
    public static final int MOREGAMES_TREATMENT_SILENTPUSH = 3;

    /**
     * Moments passed to GetBanner and eng_GetBanner. They also index mBannerSeeds,
     * mBannerArtRequired and mBannerArtFiles, which have five slots so that indexes 1 to 4 fit;
     * the loops here never write slot 0.
     */
    public static final int MOMENT_STARTUP = 1;
    public static final int MOMENT_ENDOFWIN = 2;
    public static final int MOMENT_ENDOFGAME = 3;
    public static final int MOMENT_ENDOFPART = 4;

    /**
     * Caller IDs passed to the native side as callerAppID. onStartCommand maps known free package
     * names to these, and any other package keeps 0, which is the same value as GAME_MOVEIT.
     */
    public static final int GAME_MOVEIT = 0;
    public static final int GAME_BACKGAMMON = 1;
    public static final int GAME_CHESS = 2;
    public static final int GAME_GO = 3;
    public static final int GAME_REVERSI = 4;
    public static final int GAME_CHECKERS = 5;
    public static final int GAME_SUDOKU = 6;
    public static final int GAME_FIAL = 7;
    public static final int GAME_SPADES = 8;
    public static final int GAME_HEARTS = 9;
    public static final int GAME_GINRUMMY = 10;
    public static final int GAME_STICKYBLOCKS = 11;
    public static final int GAME_MANCALA = 12;
    public static final int GAME_DOMINOES = 13;
    public static final int GAME_EUCHRE = 14;
    public static final int GAME_SHOGI = 15;
    public static final int GAME_CRIBBAGE = 16;
    public static final int GAME_CHINESECHESS = 17;
    public static final int GAME_SOLITAIRE = 18;
    public static final int GAME_TICTACTOE = 19;
    public static final int GAME_BATTLESHIPS = 20;
    public static final int GAME_CHINESECHECKERS = 21;
    public static final int GAME_DOUDIZHOU = 22;


    /**
     * Indexes taken by GetAIFNETParameter and GetAIFNETStringParameter. They index mParameters and
     * mStringParameters directly, so each slot holds the value of the key at the same position in
     * mParamNames or mStringParamNames; for example, PARAM_KBLK is 19, and mParamNames[19] is
     * "KBLK::".
     */
    public static final int PARAM_MGN = 0;
    public static final int PARAM_MGU = 1;
    public static final int PARAM_MGP = 2;
    public static final int PARAM_OPOP = 3;
    public static final int PARAM_KPOP = 4;
    public static final int PARAM_CPOP = 5;
    public static final int PARAM_SPOP = 6;
    public static final int PARAM_VPOP = 7;
    public static final int PARAM_BPOP = 8;
    public static final int PARAM_HPOP = 9;
    public static final int PARAM_RPOP = 10;
    public static final int PARAM_UPOP = 11;
    public static final int PARAM_EPOP = 12;
    public static final int PARAM_CICO = 13;
    public static final int PARAM_CICOS = 14;
    public static final int PARAM_MGF = 15;
    public static final int PARAM_SPOP2 = 16;
    public static final int PARAM_HPOP2 = 17;
    public static final int PARAM_RPOP2 = 18;
    public static final int PARAM_KBLK = 19;
    public static final int PARAM_CPOPS = 20;
    public static final int PARAM_OPOPS = 21;
    public static final int PARAM_KPOPS = 22;
    public static final int PARAM_SPOPS = 23;
    public static final int PARAM_VPOPS = 24;
    public static final int PARAM_BPOPS = 25;
    public static final int PARAM_HPOPS = 26;
    public static final int PARAM_RPOPS = 27;
    public static final int PARAM_UPOPS = 28;
    public static final int PARAM_EPOPS = 29;
    public static final int PARAM_PAID = 30;
    public static final int PARAM_DATA1 = 31;
    public static final int PARAM_DATA0 = 32;
    /**
     * These four index the string table instead; PARAM_SPADES_AN is 3, the slot filled from the
     * fourth string key, "SPADES_AN::".
     */
    public static final int PARAM_SPADES_AN = 3;
    public static final int PARAM_SPID = 1;
    public static final int PARAM_SPALL = 2;
    public static final int PARAM_SPMASK = 0;

    /**
     * Gates every verbose log call guarded by it, as well as the debug dialog launched at the end
     * of onStartCommand. A few Log.i calls in the download tasks are unguarded and always run.
     */
    private boolean loggingOn = false;

    /**
     * Keys sent to eng_GetParameter. postProcessActions reads key p into mParameters[p], so
     * reordering this array changes what each PARAM_ index returns.
     */
    private static final String[] mParamNames = new String[] {
            "SPMASK::",
            "SPID::",
            "SPALL::",
            "OPOP::",
            "KPOP::",
            "CPOP::",
            "SPOP::",
            "VPOP::",
            "BPOP::",
            "HPOP::",
            "RPOP::",
            "UPOP::",
            "EPOP::",
            "CICO::",
            "CICOS::",
            "MGF::",
            "SPOP2::",
            "HPOP2::",
            "RPOP2::",
            "KBLK::",
            "CPOPS::",
            "OPOPS::",
            "KPOPS::",
            "SPOPS::",
            "VPOPS::",
            "BPOPS::",
            "HPOPS::",
            "RPOPS::",
            "UPOPS::",
            "EPOPS::",
            "PAID::",
            "DATA1::",
            "DATA0::"
    };

    /**
     * Keys sent to eng_GetStringParameter, read in order into mStringParameters.
     * getMoreGamesSpecialTreatment reads slots 0 to 2 of the result as lists of letter codes.
     */
    private static final String[] mStringParamNames = new String[] {
            "MGN::",
            "MGU::",
            "MGP::",
            "SPADES_AN::"
    };


    /**
     * Flat pairs: an even index holds a package name and the next index holds its one-letter code.
     * The loops step by two and skip pairs with an empty code, so the final pair is never checked.
     * Pair k (that is, p/2) is the paid app's slot in the popup counters, and k+32 is its free
     * variant's slot; the 24 coded pairs use slots 0 to 23 and 32 to 55, within the 64-slot
     * arrays.
     */
    public static final String[] appsToCheck = new String[] {
            "uk.co.zalnovik.chess", "c",
            "uk.co.zalnovik.checkers", "k",
            "uk.co.zalnovik.backgammon", "b",
            "uk.co.zalnovik.sudoku", "u",
            "uk.co.zalnovik.go", "g",
            "uk.co.zalnovik.rr", "v",
            "uk.co.zalnovik.fial", "f",
            "uk.co.zalnovik.moveit", "m",
            "uk.co.zalnovik.spades", "s",
            "uk.co.zalnovik.hearts", "h",
            "uk.co.zalnovik.ginrummy", "r",
            "uk.co.zalnovik.stickyblocks", "i",
            "uk.co.zalnovik.mancala", "a",
            "uk.co.zalnovik.dominoes", "d",
            "uk.co.zalnovik.euchre", "e",
            "uk.co.zalnovik.shogi", "j",
            "uk.co.zalnovik.cribbage", "l",
            "uk.co.zalnovik.chinesechess", "n",
            "uk.co.zalnovik.solitaire", "o",
            "uk.co.zalnovik.tictactoe", "t",
            "uk.co.zalnovik.gomoku", "y",
            "uk.co.zalnovik.ships", "w",
            "uk.co.zalnovik.chinesecheckers", "x",
            "uk.co.zalnovik.doudizhou", "z",
            "%22AI Factory Limited%22", ""
    };

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class LocalBinder extends Binder {
        public HelperService getService() {
            // Return this instance so clients can call public methods
            return HelperService.this;
        }
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    private static final int COMMAND_INIT = 0;
    private static final int COMMAND_PROMO_QUERY = 1;

    /**
     * The _Old flag is true when B.current existed at start. The other flag becomes true only
     * after DownloadFile has fully written A.new during this service instance, and it stays set
     * afterwards.
     */
    private boolean mPromoFileAvailable_Old = false;
    private boolean mPromoFileAvailable = false;

    /**
     * Set from getExternalFilesDir only when external storage is mounted. While the promo file
     * fields are null, onStartCommand skips the whole download and art section, and deleteAllArt
     * does nothing while the folder is null.
     */
    private File mRootDataFolder = null;
    private File mPromoFile = null;
    private File mPromoFile_Old = null;

    /**
     * The file last handed to eng_ProcessPromoFile: the stored copy at start, or the new download
     * once DownloadFile succeeds.
     */
    private File mLatestPromoFile = null;

    /**
     * Letter codes of installed related apps, built by findInstalledApps: uppercase for a paid
     * package and lowercase for its free variant.
     */
    private String mAppsInstalled = "";
    /**
     * Sums over all 64 counter slots, recomputed by updateClickedData before each native banner
     * query.
     */
    private int mTotalPopupsShown;
    private int mTotalPopupsClicked;

    /**
     * Letter codes of apps whose popup was clicked at least once, rebuilt by getClickedList; its
     * ASCII bytes replace mClicksMadeByte for eng_GetBanner.
     */
    private String mClicksMade = "";
    private byte[] mClicksMadeByte = new byte[64];
    private byte[] mAppsInstalledByte;

    /**
     * These come from the starting intent's extras. mAdSupport and mCallerAppID go to
     * eng_GetAdNetwork and eng_GetBanner, and mTrackerID and the sample rate are also forwarded to
     * the dialog.
     */
    private String mCallerPackage = null;
    private String mDefaultURL = null;
    private int mAdSupport = 1;
    private String mTrackerID = null;
    private int mCallerAppID = 0;
    private String mAppName = null;
    private double mAnalyticsSampleRate = 100.0;

    private String mBannerText = null;
    private String mCodeText = null;
    private String mButtonText = null;
    private String mGraphic = null;
    private String mAppLink = null;

    /**
     * Five delay values owned by the native side: the first four are stored as delay1 to delay4
     * and the fifth as lastbanner. GetBanner replaces the whole array with eng_GetBanner_Delays
     * after each query.
     */
    private int[] mDelays = new int[5];
    /**
     * Backoff state. The preset doubles on each failed download and halves on each success; the
     * count is set to the preset after a failure and decreases by one for each eligible start that
     * skips downloading because of it.
     */
    private int mBackoffPreset = 0;
    private int mBackoffCount = 0;
    private int mAdNetwork = ADNETWORK_MOPUB;
    /**
     * Wall-clock times in milliseconds. The download time advances only after a newly downloaded
     * file is accepted; the graphic time is reset on every start that has storage.
     */
    private long mLastDownloadTime = 0L;
    private long mLastGraphicRefreshTime = 0L;

    /**
     * Popup counters per slot, paid apps at pair index k and free apps at k+32. This class only
     * reads them from the keys mPopupsShown<n> and mPopupsClicked<n> in the preferences.
     */
    private int[] mPopupsShown = new int[64];
    private int[] mPopupsClicked = new int[64];

    /**
     * Each slot stays -1 until postProcessActions fills it from the native side.
     */
    private int[] mParameters = new int [mParamNames.length];

    private String[] mStringParameters = new String [mStringParamNames.length];

    /**
     * URL prefix for banner art, taken from the processed file; DownloadArt appends each art name
     * to it.
     */
    private String mArtHost = null;
    private Random mSeedGenerator = new Random();
    /**
     * One seed per moment, shared by GetBannerArt and GetBanner, so the art prefetched for a
     * moment and the later banner query use the same seed.
     */
    private int[] mBannerSeeds = new int[5];
    /**
     * Per moment, the graphic name from the last successful GetBannerArt, and the local file it
     * maps to, or null when there is none or the name is not usable.
     */
    private String[] mBannerArtRequired = new String[5];
    private File[] mBannerArtFiles = new File[5];
    /**
     * Set while a DownloadArt task is running, so that postProcessActions and GetBanner do not
     * start a second one.
     */
    private boolean mArtBeingDownloaded = false;

    /**
     * The app's own version code, compared with the version that a banner names.
     */
    private int mVersionCode = 0;

    /**
     * 1 when the device locale's country is US, otherwise 0; passed to eng_GetBanner.
     */
    private int m_territory = 0;

    private Locale m_currentLocale = null;

    /**
     * Stays null unless a TrackerID extra is supplied; trackerSend and its callers check for null
     * before sending.
     */
    public Tracker tracker = null;

    public native int eng_GetShowPopupNow(int percentage, int rollPassed);
    private native int eng_ProcessPromoFile (byte [] name);
    private native int eng_GetTimeBeforeRefreshGraphics ();
    private native int eng_GetTimeBeforeRefresh ();
    /**
     * Returns the download URL as ASCII bytes; onStartCommand converts it into a string with
     * EncodingUtils.
     */
    private native byte [] eng_GetNetHost ();
    private native byte [] eng_GetGraphicHost ();
    private native int eng_GetBanner_Version();
    private native byte [] eng_GetBanner_Text();
    private native byte [] eng_GetBanner_Code();
    private native byte [] eng_GetBanner_Button();
    private native byte [] eng_GetBanner_Link();
    private native byte [] eng_GetBanner_Image ();
    private native int [] eng_GetBanner_Delays ();
    /**
     * Returns 1 when a banner is chosen for these inputs. The eng_GetBanner_ getters then return
     * that choice's text, code, button, link, image, version and delays, so they must be called
     * after this call and before the next one.
     */
    private native int eng_GetBanner (int seed, int callerAppID, int adNetwork, int moment, int[] delays, byte [] appsInstalled, int totalPopupsShown, int totalPopupsClicked, byte [] clicksmade, int terr);
    private native int eng_GetAdNetwork (int adSupport, int callerAppID);
    private native int eng_GetParameter (byte [] name);
    private native byte [] eng_GetStringParameter (byte [] name);

    /**
     * The processed result is 1 when a file was accepted, 0 when processing failed and 2 when the
     * file asks for a reset; these are the three cases the callers branch on.
     */
    private boolean mPromoFileDownloaded = false;
    private int mPromoFileProcessed = 0;
    private boolean mDownloadAborted = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Hands every client the same LocalBinder, whose getService returns this instance.
        return mBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on each start request. It restores saved state, identifies the caller, processes the
     * stored promo file if there is one and then decides whether to download a fresh one. Any
     * exception is caught so the service still returns START_STICKY, and a tracker, if one was
     * already made, records the failure.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A single timestamp serves as "now" for every time comparison and saved time in this
            // call.
            Long startTime = System.currentTimeMillis();

            mVersionCode = 0;
            try {
                // If the package lookup fails, the version code stays 0. Then 0 >= versionNeeded
                // is false for any positive banner version, so version filtering in GetBanner
                // never hides a banner.
                mVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            m_currentLocale = getResources().getConfiguration().locale;
            m_territory = 0;
            if (m_currentLocale != null) {
                // An exact match on the country code: locale en_US gives 1, and en_GB or a locale
                // with no country gives 0.
                if (m_currentLocale.getCountry().contentEquals("US"))
                    m_territory = 1;
            }

            // Mode 0 is Context.MODE_PRIVATE. All stored state in this class uses this one
            // preferences file, named HelperService.
            SharedPreferences settings = getSharedPreferences("HelperService", 0);

            // Written with a leading zero, these are octal literals with the values 1 and 0, so a
            // fresh install starts with delays 1,0,0,0,0.
            mDelays[0] = settings.getInt("delay1", 01);
            mDelays[1] = settings.getInt("delay2", 00);
            mDelays[2] = settings.getInt("delay3", 00);
            mDelays[3] = settings.getInt("delay4", 00);
            mDelays[4] = settings.getInt("lastbanner", 00);
            mBackoffPreset = settings.getInt("backoff_preset", 00);
            mBackoffCount = settings.getInt("backoff_count", 00);
            mAdNetwork = settings.getInt("network", ADNETWORK_MOPUB);
            // The default is one millisecond after now. On a first run, timeSinceDownload is
            // therefore -1, and the negative-gap test makes the download branch eligible straight
            // away.
            mLastDownloadTime = settings.getLong("lastdownloadtime", startTime + 1);
            mLastGraphicRefreshTime = settings.getLong("lastgraphicrefreshtime", startTime);

            // These copies are loaded here but reloaded by updateClickedData before each banner
            // query.
            for (int p = 0; p < mPopupsShown.length; p++)
            {
                mPopupsShown[p] = settings.getInt("mPopupsShown" + String.valueOf(p), 0);
                mPopupsClicked[p] = settings.getInt("mPopupsClicked" + String.valueOf(p), 0);
            }

            // Resets every parameter to -1 on each start, so GetAIFNETParameter reports -1 until
            // postProcessActions reads the file again.
            for (int p = 0; p < mParameters.length; p++)
                mParameters[p] = -1;

            if (loggingOn) Log.i("HelperService", "** Received start id " + startId + ": " + intent);

            if (loggingOn) Log.i("HelperService", "** Delay Values LOADED = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]));
            if (loggingOn) Log.i("HelperService", "** Backoff Preset LOADED = " + String.valueOf(mBackoffPreset));
            if (loggingOn) Log.i("HelperService", "** Backoff Count LOADED = " + String.valueOf(mBackoffCount));

            // A sticky service that the system restarts receives a null intent. Then the caller,
            // storage and file fields are not set in this call: mPromoFile keeps its earlier
            // value, which is null in a new process, and the download section is skipped.
            if (intent != null) {

                if (loggingOn) Log.i("HelperService", "** Intent available...");

                Bundle bundle = intent.getExtras();
                mCallerPackage = (String) bundle.getCharSequence("uk.co.zalnovik.onlinepromo.PackageName");
                mDefaultURL = (String) bundle.getCharSequence("uk.co.zalnovik.onlinepromo.DefaultURL");
                mAdSupport = bundle.getInt("uk.co.zalnovik.onlinepromo.AdSupport");
                mTrackerID = (String) bundle.getCharSequence("uk.co.zalnovik.onlinepromo.TrackerID");
                // Bundle.getDouble gives 0.0 when the extra is missing. The 0.01 threshold then
                // leaves the tracker's own sample rate in place.
                mAnalyticsSampleRate = bundle.getDouble("uk.co.zalnovik.onlinepromo.SampleRate");

                GoogleAnalytics g = GoogleAnalytics.getInstance(this);
                // The tracker is created before findInstalledApps, so the scan results can be sent
                // as events.
                if ((g != null) && (mTrackerID != null))
                {
                    g.getLogger().setLogLevel(2);
                    tracker = g.newTracker(mTrackerID);
                    if (mAnalyticsSampleRate > 0.01f)
                        tracker.setSampleRate(mAnalyticsSampleRate);
                }

                findInstalledApps();

                if (loggingOn) Log.i("HelperService", "** App        = " + mCallerPackage);
                if (loggingOn) Log.i("HelperService", "** Ad Support = " + String.valueOf(mAdSupport));

                // A package that matches none of the names below keeps ID 0 and the name "i".
                mCallerAppID = 0;
                mAppName = "i";

                if (mCallerPackage.contentEquals("uk.co.zalnovik.checkersfree")) {
                    mCallerAppID = GAME_CHECKERS;
                    mAppName = "checkersfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.chessfree")) {
                    mCallerAppID = GAME_CHESS;
                    mAppName = "chessfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.rrfree")) {
                    mCallerAppID = GAME_REVERSI;
                    mAppName = "rrfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.moveitfree")) {
                    mCallerAppID = GAME_MOVEIT;
                    mAppName = "moveitfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.stickyblocksfree")) {
                    mCallerAppID = GAME_STICKYBLOCKS;
                    mAppName = "stickyblocksfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.spadesfree")) {
                    mCallerAppID = GAME_SPADES;
                    mAppName = "spadesfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.heartsfree")) {
                    mCallerAppID = GAME_HEARTS;
                    mAppName = "heartsfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.ginrummyfree")) {
                    mCallerAppID = GAME_GINRUMMY;
                    mAppName = "ginrummyfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.backgammonfree")) {
                    mCallerAppID = GAME_BACKGAMMON;
                    mAppName = "backgammonfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.gofree")) {
                    mCallerAppID = GAME_GO;
                    mAppName = "gofree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.sudokufree")) {
                    mCallerAppID = GAME_SUDOKU;
                    mAppName = "sudokufree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.fialfree")) {
                    mCallerAppID = GAME_FIAL;
                    mAppName = "fialfree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.solitairefree")) {
                    mCallerAppID = GAME_SOLITAIRE;
                    mAppName = "solitairefree";
                }
                else if (mCallerPackage.contentEquals("uk.co.zalnovik.euchrefree")) {
                    mCallerAppID = GAME_EUCHRE;
                    mAppName = "euchrefree";
                }

                mPromoFileAvailable_Old = false;

                String state = Environment.getExternalStorageState();
                boolean mExternalStorageWriteable = false;
                // Only the MEDIA_MOUNTED state counts as writable; read-only and unmounted states
                // leave the files unset.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    mExternalStorageWriteable = true;
                }

                if(mExternalStorageWriteable) {
                    if (loggingOn) Log.i("HelperService", "** External Storage Writeable");
                    try {
                        mRootDataFolder = getExternalFilesDir(null);
                        if (loggingOn) Log.i("HelperService", "** Storage Folder = " + mRootDataFolder.getPath());
                        // A.new is the download target; B.current is the last accepted copy, which
                        // each start processes first.
                        mPromoFile = new File(mRootDataFolder, "A.new");
                        mPromoFile_Old = new File(mRootDataFolder, "B.current");

                        if (mPromoFile_Old.exists()) {
                            if (loggingOn) Log.i("HelperService", "** Old File Detected");
                            mPromoFileAvailable_Old = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (loggingOn) Log.e("HelperService", "** External Storage not writable at the moment");
                }


            }


            // These defaults apply when no stored file was processed: download from the caller's
            // URL, a zero interval so any positive elapsed time qualifies, and a 50 percent
            // chance.
            String mSourceURL = mDefaultURL;
            Long mTimeBetweenDownloads = 0L;
            Long timeSinceDownload = 0L;
            int mPCTChanceOfUpdate = 50;

            if (mPromoFileAvailable_Old) {
                if (loggingOn) Log.i("HelperService", "** Processing Old File");
                mLatestPromoFile = mPromoFile_Old;

                // The file path is passed as ASCII bytes. A result of 1 loads the stored host,
                // interval and chance; 0 and 2 keep the defaults but set the chance to 50.
                mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()));

                if (mPromoFileProcessed == 1) {
                    if (loggingOn) Log.i("HelperService", "** Old File Successfully Processed");
                    mSourceURL = EncodingUtils.getAsciiString (eng_GetNetHost ());
                    // The native value is in minutes; for example, 120 gives 60 * 1000 * 120 =
                    // 7,200,000 ms between downloads.
                    mTimeBetweenDownloads = 60L * 1000L * (long)eng_GetTimeBeforeRefresh();
                    // A negative result means the file lacks this key, and then the chance becomes
                    // 100, so every start may download.
                    mPCTChanceOfUpdate = eng_GetParameter(EncodingUtils.getAsciiBytes("RB::"));
                    if (mPCTChanceOfUpdate < 0) {
                        if (loggingOn) Log.i("HelperService", "** RB not found, so set to 100 ");
                        mPCTChanceOfUpdate = 100;
                    }
                    int mTimeBetweenGraphicsRefreshes = (60 * 1000 * eng_GetTimeBeforeRefreshGraphics ());
                    if (loggingOn) Log.i("HelperService", "** New Net Host = " + mSourceURL);
                    if (loggingOn)
                        Log.i("HelperService", "** Minutes between downloads = " + String.valueOf(mTimeBetweenDownloads / (60 * 1000)));
                }
                else if (mPromoFileProcessed == 0) {
                    if (loggingOn) Log.e("HelperService", "** eng_ProcessPromoFile failed with old version on startup");
                    mPCTChanceOfUpdate = 50;
                }
                else if (mPromoFileProcessed == 2) {
                    if (loggingOn) Log.w("HelperService", "** kill detected");
                    mPCTChanceOfUpdate = 50;
                }
            }

            boolean doDownload = false;

            if (mPromoFile != null) {

                if (loggingOn) Log.i("HelperService", "** Backoff Count = " + String.valueOf(mBackoffCount));

                timeSinceDownload = startTime - mLastDownloadTime;
                Long timeSinceGraphicRefresh = startTime - mLastGraphicRefreshTime;

                if (loggingOn) Log.i("HelperService", "** Current Time = " + startTime);
                if (loggingOn) Log.i("HelperService", "** Last Download Time = " + String.valueOf(mLastDownloadTime));
                if (loggingOn) Log.i("HelperService", "** Time Since Last Update = " + String.valueOf(timeSinceDownload));
                if (loggingOn) Log.i("HelperService", "** Time Between Downloads = " + mTimeBetweenDownloads);
                if (loggingOn) Log.i("HelperService", "** Last Art Refresh Time = " + String.valueOf(mLastGraphicRefreshTime));
                if (loggingOn) Log.i("HelperService", "** Time Since Art Refresh = " + String.valueOf(timeSinceGraphicRefresh));


                // All cached art is deleted on every start with storage and the refresh time is
                // saved. postProcessActions then works out and fetches the art needed for this
                // session.
                deleteAllArt();

                mLastGraphicRefreshTime = startTime;
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
                editor.commit();


                // nextInt(100) gives 0 to 99, so a chance of 50 passes for rolls 0 to 49, a chance
                // of 100 always passes and a chance of 0 never does.
                int randomNumber = mSeedGenerator.nextInt(100);

                doDownload = randomNumber < mPCTChanceOfUpdate;

                if (loggingOn) Log.i("HelperService", "** randomNumber = " + String.valueOf(randomNumber));
                if (loggingOn) Log.i("HelperService", "** PCTChanceOfUpdate = " + String.valueOf(mPCTChanceOfUpdate));

                if (!doDownload) {

                    if (loggingOn) Log.i("HelperService", "** Skipped due to RB percentage value");

                    if (tracker != null) {
                        trackerSend("OnlinePromo", "No Net Download due to RB", null, 0 );
                    }

                    postProcessActions(false);
                }

                else if ((timeSinceDownload > mTimeBetweenDownloads) || (timeSinceDownload < 0)) {

                    // Reached when the interval has passed or the stored time lies in the future
                    // (a negative gap). A nonzero backoff count skips the attempt and decreases by
                    // one, so a count of 4 skips the next four eligible starts.
                    if (mBackoffCount == 0) {

                        if (loggingOn) Log.i("HelperService", "** Execute file download");

                        if (tracker != null) {
                            trackerSend("OnlinePromo", "Attempt Download Of Net File", null, 0 );
                        }

                        // The download runs on an AsyncTask, so onStartCommand returns before it
                        // ends. postProcessActions is then called from DownloadFile.onPostExecute
                        // instead of here.
                        new DownloadFile().execute(mSourceURL);
                    }
                    else {

                        if (loggingOn) Log.i("HelperService", "** Decrease Backoff and post process old file");
                        // postProcessActions ends with saveAllData, which stores the decreased
                        // count.
                        mBackoffCount--;

                        if (tracker != null) {
                            trackerSend("OnlinePromo", "No Net Download due to backoff", null, 0 );
                        }

                        postProcessActions(false);
                    }
                }
                else {

                    if (loggingOn) Log.i("HelperService", "** Not time to update, so process old file");

                    if (tracker != null) {
                        trackerSend("OnlinePromo", "No Net Download due to time gap", null, 0 );
                    }

                    postProcessActions(false);
                }
            }

            Long endTime = System.currentTimeMillis();
            Long tt = endTime - startTime;
            if (loggingOn) Log.i("HelperService", "*************** onStartCommand took " + tt + " millisecs");

        }
        catch(Exception e) {
            e.printStackTrace();

            if (tracker != null) {
                trackerSend("OnlinePromo", "OnStartCommand Exception", null, 0 );
            }
        }


        // A debug-only dialog, launched with empty fields apart from the banner text, whenever
        // verbose logging is on.
        if (loggingOn) {
            Intent promoIntent = new Intent(getBaseContext(), OnlinePromoDialog.class);
            promoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promoIntent.putExtra("uk.co.zalnovik.onlinepromo.BannerText", "DEBUG MODE"+ "\n" + "Needs to be switched off before release (also analytics settings)");
            promoIntent.putExtra("uk.co.zalnovik.onlinepromo.CodeText", "");
            promoIntent.putExtra("uk.co.zalnovik.onlinepromo.ButtonText", "");
            promoIntent.putExtra("uk.co.zalnovik.onlinepromo.AppLink", "");
            promoIntent.putExtra("uk.co.zalnovik.onlinepromo.AppName", "");
            startActivity(promoIntent);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // comes with a null intent, as handled above.
        return START_STICKY;
    }


    /**
     * Downloads the promo file into A.new on a background thread, then processes it, rotates the
     * stored copy and updates the backoff on the main thread.
     */
    private class DownloadFile extends AsyncTask<String, Integer, Long> {

        private long m_startTime;

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }



        /**
         * Returns the number of bytes read, or 0 on any failure or empty response; onPostExecute
         * treats 0 as a failed download.
         */
        protected Long doInBackground(String... urls) {
            int count;
            long totalBytes = 0;
            long totalBytesRead = 0;
            m_startTime = SystemClock.elapsedRealtime();

            // Both flags are cleared first, so a result from an earlier task cannot be mistaken
            // for this one.
            mPromoFileDownloaded = false;
            mDownloadAborted = false;

            try {
                URL url = new URL(urls[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // A reported length of exactly 0 counts as an abort and gives result 0. An unknown
                // length, which URLConnection reports as -1, does not stop the download.
                totalBytes = conection.getContentLength();
                if (totalBytes == 0) {
                    mDownloadAborted = true;
                    totalBytes = 0;
                }
                else {

                    Log.i("HelperService", "AIFNET attempting");

                    if (loggingOn) Log.i("HelperService", "**** Attempting to download " + totalBytes + " bytes from [ " + urls[0] + " ]");

                    // url.openStream opens a second connection for the body; the first connection
                    // is used only to read the length. The try-with-resources closes both streams
                    // even if writing fails.
                    try (InputStream input = new BufferedInputStream(url.openStream());
                         OutputStream output = new FileOutputStream(mPromoFile)) {

                        byte data[] = new byte[1024];
                        while ((count = input.read(data)) != -1) {
                            totalBytesRead += count;
                            publishProgress((int) (totalBytesRead * 100 / totalBytes));
                            output.write(data, 0, count);
                        }

                        // Set only after the read loop reaches end of stream, so a partial
                        // transfer that throws leaves it false.
                        mPromoFileDownloaded = true; //file exists

                        output.flush();
                    }

                }
            } catch (Exception e) {
                if (loggingOn) Log.e("HelperService", "**** Download aborted, or there is a download problem");
                e.printStackTrace();
                mDownloadAborted = true;
                mPromoFileDownloaded = false; //file does not exist
                totalBytesRead = 0;
            }

            return totalBytesRead;
        }


        protected void onPostExecute(Long result) {
            try {
                String  message;

                if (result != 0) {
                    // On success the preset halves with integer division, for example 8 to 4 or 1
                    // to 0; the count is left as it is, normally 0 here, since a download starts
                    // only when the count is 0.
                    mBackoffPreset = mBackoffPreset / 2;
                    float totalSeconds = (float)(SystemClock.elapsedRealtime() - m_startTime) / 1000.0f;
                    message = new String("Download finished. (" + result + " bytes read in " + totalSeconds + " seconds)");
                    if (mPromoFileDownloaded) {
                        mPromoFileAvailable = true;
                        mLatestPromoFile = mPromoFile;

                        if (tracker != null) {
                            trackerSend("OnlinePromo", "Net Download success", String.valueOf((int)totalSeconds), (int)totalSeconds);
                        }

                        Log.i("HelperService", "AIFNET done");
                    }
                }
                else {
                    // On failure the preset goes 0, 1, 2, 4, 8 and so on, and the count is set to
                    // match. After the fourth failure in a row, with no success between, the next
                    // eight eligible starts skip downloading.
                    if (mBackoffPreset == 0)
                        mBackoffPreset = 1;
                    else
                        mBackoffPreset = mBackoffPreset * 2;
                    mBackoffCount = mBackoffPreset;
                    message = new String("Download failed!");

                    if (tracker != null) {
                        trackerSend("OnlinePromo", "Net Download failure", null, 0 );
                    }

                    Log.i("HelperService", "AIFNET fail");
                }

                if (loggingOn) Log.i("HelperService", "****** " + message);
                if (loggingOn) Log.i("HelperService", "****** Backoff Preset = " + String.valueOf(mBackoffPreset));
                if (loggingOn) Log.i("HelperService", "****** Backoff Count = " + String.valueOf(mBackoffCount));


                // This task sets mPromoFileAvailable only after a successful download, and the flag
                // stays set for the service's later starts, so only this task's own download is
                // processed here. After a failed download the stored file, processed at the start,
                // gives this session's settings.
                if (mPromoFileAvailable && mPromoFileDownloaded) {

                    // The new file replaces the settings loaded from the stored copy at start. Its
                    // result decides whether it is kept, discarded in favour of the old copy, or
                    // whether everything is reset.
                    mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mLatestPromoFile.getPath()));

                    if (mPromoFileProcessed == 1) {
                        //good...
                        if (loggingOn) Log.i("HelperService", "****** eng_ProcessPromoFile success");

                        // The old copy is deleted first so the rename can take its name. The next
                        // start then finds the new file as B.current and processes it as the
                        // stored copy.
                        if (mPromoFileAvailable_Old) {
                            mPromoFile_Old.delete();
                            if (loggingOn) Log.i("HelperService", "****** old file deleted");
                        }
                        mPromoFile.renameTo(mPromoFile_Old);
                        // Passing true stamps the last download time, which starts the interval
                        // before the next download.
                        postProcessActions(true);
                    }
                    else if (mPromoFileProcessed == 0) {
                        //bad...
                        if (loggingOn) Log.e("HelperService", "****** eng_ProcessPromoFile failed");
                        if (mPromoFileAvailable_Old) {
                            // The rejected download stays as A.new, and the stored copy is
                            // processed again, so this session runs on the previous settings.
                            mPromoFileProcessed = eng_ProcessPromoFile(EncodingUtils.getAsciiBytes(mPromoFile_Old.getPath()));
                            if (mPromoFileProcessed == 1) {
                                if (loggingOn) Log.i("HelperService", "****** eng_ProcessPromoFile success with old version");
                                postProcessActions(false);
                            }
                            else {
                                if (loggingOn) Log.e("HelperService", "****** eng_ProcessPromoFile failed with old version too");
                            }
                        }
                    }
                    else if (mPromoFileProcessed == 2) {
                        if (loggingOn) Log.w("HelperService", "****** KILL detected");
                        // A result of 2 removes both promo files and all art, then writes fixed
                        // default values to the preferences so the next start begins clean.
                        if (mPromoFileAvailable_Old) {
                            mPromoFile_Old.delete();
                            mPromoFileAvailable_Old = false;
                        }
                        if (mPromoFileAvailable) {
                            mPromoFile.delete();
                            mPromoFileAvailable = false;
                        }
                        deleteAllArt();

                        //set default values...
                        mPromoFileDownloaded = false;
                        mPromoFileProcessed = 0;

                        mDelays[0] = 1;
                        mDelays[1] = 0;
                        mDelays[2] = 0;
                        mDelays[3] = 0;
                        mDelays[4] = 0;
                        // A backoff of 16 means the next 16 eligible starts skip downloading, and
                        // the next failure would set the backoff to 32.
                        mBackoffPreset = 16;
                        mBackoffCount = 16;
                        mAdNetwork = ADNETWORK_MOPUB;
                        // Sets the time 30 days back, 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms,
                        // so the interval check passes as soon as the backoff has run out.
                        mLastDownloadTime = System.currentTimeMillis() - (30L * 24L * 60L * 60L * 1000L);
                        mLastGraphicRefreshTime = System.currentTimeMillis();

                        SharedPreferences settings = getSharedPreferences("HelperService", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("delay1", mDelays[0]);
                        editor.putInt("delay2", mDelays[1]);
                        editor.putInt("delay3", mDelays[2]);
                        editor.putInt("delay4", mDelays[3]);
                        editor.putInt("lastbanner", mDelays[4]);
                        editor.putInt("backoff_preset", mBackoffPreset);
                        editor.putInt("backoff_count", mBackoffCount);
                        editor.putInt("network", mAdNetwork);
                        editor.putLong("lastdownloadtime", mLastDownloadTime);
                        editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
                        editor.commit();
                    }
                }
                else {
                    // Reached after a failed download. postProcessActions(false) does not move the
                    // last download time, and its save stores the new backoff values.
                    postProcessActions(false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Applies the settings of a processed file. It reads the ad network, all numeric and string
     * parameters and the art host, rolls new seeds, works out which art each moment needs and
     * starts one DownloadArt for any art that is missing. The passed flag chooses whether this
     * counts as a new download for the interval; all state is saved at the end whatever happened.
     */
    public void postProcessActions(boolean updateLastDownload) {

        if (mPromoFileProcessed > 0) {

            // The caller's ad support value and app ID decide the network; any result other than 1
            // selects ADNETWORK_ADMOB.
            if (eng_GetAdNetwork(mAdSupport, mCallerAppID) == 1) mAdNetwork = ADNETWORK_MOPUB;
            else  mAdNetwork = ADNETWORK_ADMOB;

            for (int p = 0; p < mParameters.length; p++) {
                mParameters[p] = eng_GetParameter(EncodingUtils.getAsciiBytes(mParamNames[p]));
            }

            for (int p = 0; p < mStringParameters.length; p++) {
                // Each key's bytes go to the native side and the returned ASCII bytes become the
                // slot's string, in the same order as mStringParamNames.
                mStringParameters[p] = EncodingUtils.getAsciiString (eng_GetStringParameter(EncodingUtils.getAsciiBytes(mStringParamNames[p])));
            }

            mArtHost = EncodingUtils.getAsciiString (eng_GetGraphicHost ());

            if (loggingOn) Log.i("HelperService", "****** Art Host: " + mArtHost);

            if (mArtHost != null) {

                boolean needArt = false;

                // Each moment gets a fresh seed, and GetBannerArt asks the native side which
                // banner that seed would give. A graphic name of length 0 or 1 means no art is
                // needed for that moment.
                for (int moment = MOMENT_STARTUP; moment <= MOMENT_ENDOFPART; moment++) {
                    mBannerSeeds[moment] = mSeedGenerator.nextInt();
                    GetBannerArt (moment);

                    if ((mBannerArtRequired[moment] != null) && (mBannerArtRequired[moment].length() > 1)) {
                        mBannerArtFiles[moment] = getArtFile(mBannerArtRequired[moment]);

                        // getArtFile returns null for a name that resolves outside the data
                        // folder, so such a name is never downloaded or shown.
                        if (mBannerArtFiles[moment] == null) {
                            if (loggingOn) Log.w("HelperService", "****** Banner Art name not usable = " + mBannerArtRequired[moment]);
                        }
                        else if (mBannerArtFiles[moment].exists()) {
                            if (loggingOn) Log.i("HelperService", "****** Banner Art already exists = " + mBannerArtFiles[moment].getPath());
                        }
                        else {
                            if (loggingOn) Log.i("HelperService", "****** Banner Art needs to be downloaded = " + mBannerArtRequired[moment]);
                            needArt = true;
                        }
                    }
                    else  {
                         mBannerArtFiles[moment] = null;
                    }
                }

                if (loggingOn) Log.i("HelperService", "****** Random number 1: " + String.valueOf(mBannerSeeds[1]));
                if (loggingOn) Log.i("HelperService", "****** Random number 2: " + String.valueOf(mBannerSeeds[2]));
                if (loggingOn) Log.i("HelperService", "****** Random number 3: " + String.valueOf(mBannerSeeds[3]));
                if (loggingOn) Log.i("HelperService", "****** Random number 4: " + String.valueOf(mBannerSeeds[4]));

                // A single task fetches every moment whose file is missing. It is not started
                // while another art task is still running.
                if (needArt && !mArtBeingDownloaded) new DownloadArt().execute(mArtHost);

            }
            if (loggingOn) Log.i("HelperService", "****** Ad Network Set = " + String.valueOf(mAdNetwork));

            // Only an accepted new download resets the interval clock; fallbacks and skipped
            // downloads leave the old time in place.
            if(updateLastDownload) mLastDownloadTime = System.currentTimeMillis();
        }

        saveAllData();

    }

    /**
     * Stores the network, times, delays and backoff state under the same keys that onStartCommand
     * loads. The popup counters are not written here.
     */
    public void saveAllData() {
        SharedPreferences settings = getSharedPreferences("HelperService", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("network", mAdNetwork);
        editor.putLong("lastdownloadtime", mLastDownloadTime);
        editor.putLong("lastgraphicrefreshtime", mLastGraphicRefreshTime);
        editor.putInt("delay1", mDelays[0]);
        editor.putInt("delay2", mDelays[1]);
        editor.putInt("delay3", mDelays[2]);
        editor.putInt("delay4", mDelays[3]);
        editor.putInt("lastbanner", mDelays[4]);
        editor.putInt("backoff_preset", mBackoffPreset);
        editor.putInt("backoff_count", mBackoffCount);
        editor.commit();
    }

    /**
     * Re-reads every counter from the preferences on each call instead of relying on the copies
     * loaded at start, then rebuilds the clicked list. With counters of 3 and 5 in two slots and
     * zero elsewhere, the shown total becomes 8.
     */
    public void updateClickedData() {
        SharedPreferences settings = getSharedPreferences("HelperService", 0);
        mTotalPopupsShown = 0;
        mTotalPopupsClicked = 0;
        for (int p = 0; p < mPopupsShown.length; p++)
        {
            mPopupsShown[p] = settings.getInt("mPopupsShown" + String.valueOf(p), 0);
            mPopupsClicked[p] = settings.getInt("mPopupsClicked" + String.valueOf(p), 0);
            mTotalPopupsShown += mPopupsShown[p];
            mTotalPopupsClicked += mPopupsClicked[p];
        }
        getClickedList();
        if (loggingOn) {
            for (int p = 0; p < HelperService.appsToCheck.length; p += 2)
            {
                // Logs the paid slot p/2 and the free slot p/2+32 for each pair; for doudizhou,
                // where p is 46, these are slots 23 and 55.
                Log.i("LOAD", HelperService.appsToCheck[p] + ": " + String.valueOf(mPopupsShown[p/2]) + "/" + String.valueOf(mPopupsClicked[p/2]));
                Log.i("LOAD", HelperService.appsToCheck[p] + "free: " + String.valueOf(mPopupsShown[p/2+32]) + "/" + String.valueOf(mPopupsClicked[p/2+32]));
            }
        }
    }


    /**
     * Fetches banner art for each moment whose mapped file is missing, writing each one straight
     * to its file in the data folder.
     */
    private class DownloadArt extends AsyncTask<String, Integer, Long> {

        private long m_startTime;

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected Long doInBackground(String... urls) {
            int count;
            long totalBytes = 0;
            long totalBytesRead = 0;

            // Set on the worker thread when the task starts and cleared in onPostExecute, so the
            // flag is up for the whole download.
            mArtBeingDownloaded = true;

            m_startTime = SystemClock.elapsedRealtime();

            for (int moment = MOMENT_STARTUP; moment <= MOMENT_ENDOFPART; moment++) {
                try {
                    // Moments with no usable art file, or with art already on disk, are skipped
                    // without a request.
                    if ((mBannerArtFiles[moment] != null) && (!mBannerArtFiles[moment].exists())) {
                        // The art name is appended to the host string as it is, with no separator
                        // added.
                        URL url = new URL(urls[0] + mBannerArtRequired[moment]);
                        URLConnection conection = url.openConnection();
                        conection.connect();

                        totalBytes = conection.getContentLength();
                        if (totalBytes == 0) {
                            // nothing to fetch, stop with what has been read so far
                            return totalBytesRead;
                        } else {

                            if (loggingOn)
                                Log.i("HelperService", "**** Attempting to download ART " + totalBytes + " bytes from [ " + url + " ]");

                            try (InputStream input = new BufferedInputStream(url.openStream());
                                 OutputStream output = new FileOutputStream(mBannerArtFiles[moment])) {

                                byte data[] = new byte[1024];
                                while ((count = input.read(data)) != -1) {
                                    totalBytesRead += count;
                                    // Reports a percentage of the current file's length, though
                                    // totalBytesRead keeps counting across all files fetched.
                                    publishProgress((int) (totalBytesRead * 100 / totalBytes));
                                    output.write(data, 0, count);
                                }

                                if (loggingOn) Log.i("HelperService", "**** Downloaded ART: " + url);

                                output.flush();
                            }

                        }
                    }
                } catch (Exception e) {
                    if (loggingOn)
                        Log.e("HelperService", "**** ART Download aborted, or there is a download problem");
                    e.printStackTrace();
                    // A failure on one moment resets the total to 0, so the task reports failure
                    // even if other files arrived. The loop still goes on to the next moment. A
                    // partly written file is removed, so a later check fetches it again.
                    totalBytesRead = 0;
                    if (mBannerArtFiles[moment] != null) mBannerArtFiles[moment].delete();
                }
            }

            return totalBytesRead;
        }


        protected void onPostExecute(Long result) {
            try {
                String message;

                // A result of 0 covers no request, a failure on any moment and an empty response,
                // and all of these are reported as failure.
                if (result != 0) {
                    float totalSeconds = (float) (SystemClock.elapsedRealtime() - m_startTime) / 1000.0f;
                    message = new String("ART Download finished. (" + result + " bytes read in " + totalSeconds + " seconds)");

                    if (tracker != null) {
                        trackerSend("OnlinePromo", "Art Download success", String.valueOf((int)totalSeconds), (int)totalSeconds);
                    }

                }
                else {
                    message = new String("ART Download failed!");

                    if (tracker != null) {
                        trackerSend("OnlinePromo", "Art Download failure", null, 0 );
                    }
                }

                if (loggingOn) Log.i("HelperService", "****** " + message);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Cleared outside the try block, so a reporting error cannot leave the flag set and
            // block later art downloads.
            mArtBeingDownloaded = false;
        }
    }



    /**
     * Builds the installed-app code string by checking, for each coded pair, the paid package and
     * the package named with a "free" suffix. Both must have a launch intent that resolves to an
     * activity. Any exception leaves the string as far as it was built and skips the tracker
     * events and the byte copy.
     */
    private void findInstalledApps() {

        mAppsInstalled = "";

        try {

            Long startTime = System.currentTimeMillis();

            PackageManager pm = getPackageManager();

            for (int p = 0; p < appsToCheck.length; p += 2) {

                // Pairs with an empty code are skipped; only the final pair has one.
                if (appsToCheck[p+1].length() > 0) {

                    // getLaunchIntentForPackage returns null for a package that is not installed
                    // or that has no launcher activity.
                    Intent mainIntent = pm.getLaunchIntentForPackage(appsToCheck[p]);
                    if (mainIntent != null) {
                        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        // A paid package adds its code in uppercase and a free one in lowercase;
                        // with paid chess and free checkers installed, the string is "Ck".
                        if (list.size() > 0)
                            mAppsInstalled = mAppsInstalled + appsToCheck[p+1].toUpperCase();
                    }

                    mainIntent = pm.getLaunchIntentForPackage(appsToCheck[p] + "free");
                    if (mainIntent != null) {
                        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (list.size() > 0)
                            mAppsInstalled = mAppsInstalled + appsToCheck[p+1];
                    }

                }
            }

            Long endTime = System.currentTimeMillis();
            Long tt = endTime - startTime;
            if (loggingOn) Log.i("HelperService", "*************** Counted " + mAppsInstalled.length() + " apps in " + tt + " millisecs");
            if (loggingOn) Log.i("HelperService", "*************** Apps Installed: " + mAppsInstalled);

            if (tracker != null) {
                trackerSend("OnlinePromo", "Num Apps Installed", String.valueOf(mAppsInstalled.length()), mAppsInstalled.length() );
                trackerSend("OnlinePromo", "Apps Installed", mAppsInstalled, mAppsInstalled.length() );
            }

            // These bytes are what eng_GetBanner receives; they are only set when the whole scan
            // completes.
            mAppsInstalledByte = EncodingUtils.getAsciiBytes(mAppsInstalled);

        } catch (Exception e)
        {

        }

    }


    /**
     * Asks the native side whether to show a banner for this moment and, if so, launches
     * OnlinePromoDialog with its content. It then saves the new delays, rolls a new seed and
     * prefetches the art for this moment's next call. It returns 0 without any action until a file
     * has been processed with result 1, and returns 0 on any exception.
     */
    public int GetBanner (int adNetwork, int moment) {

        try {
            int res = 0;

            if (mPromoFileProcessed == 1) {

                // Totals and clicked codes are refreshed first so that the native choice sees the
                // latest counters.
                updateClickedData();

                if (loggingOn) Log.i("HelperService", "** Delay Values USED = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]));

                // The native choice has to happen before the getters below, which read the banner
                // this call picked.
                res = eng_GetBanner(mBannerSeeds[moment], mCallerAppID, adNetwork, moment, mDelays, mAppsInstalledByte, mTotalPopupsShown, mTotalPopupsClicked, mClicksMadeByte, m_territory);

                // Sends totals once the shown count is a positive multiple of ten, for example at
                // 10, 20 or 30.
                if ((tracker != null) && ((mTotalPopupsShown % 10) == 0) && (mTotalPopupsShown > 0)) {
                    trackerSend("OnlinePromo", "Popup totals", String.valueOf(mTotalPopupsShown), mTotalPopupsClicked);
                }


                if (res == 1) {

                    if (loggingOn) Log.i("HelperService", "-- GetBanner: Success! Moment:" + String.valueOf(moment));

                    byte [] byArrayBannerText = eng_GetBanner_Text ();
                    byte [] byArrayCodeText = eng_GetBanner_Code ();
                    byte [] byArrayButtonText = eng_GetBanner_Button();
                    byte [] byArrayGraphic = eng_GetBanner_Image ();
                    byte [] byArrayAppLink = eng_GetBanner_Link();
                    mBannerText = EncodingUtils.getAsciiString (byArrayBannerText);
                    mCodeText = EncodingUtils.getAsciiString (byArrayCodeText);
                    mButtonText = EncodingUtils.getAsciiString (byArrayButtonText);
                    mGraphic = EncodingUtils.getAsciiString (byArrayGraphic);
                    mAppLink = EncodingUtils.getAsciiString(byArrayAppLink);

                    File bannerArtFile = null;
                    boolean bannerNotNeeded = false;

                    // A banner with no text depends entirely on its graphic. If that art is not on
                    // disk, the result becomes 0 and no dialog opens; a graphic named "x.png" with
                    // no local file is treated this way.
                    if ((mBannerText.length() == 0) && (mGraphic != null) && (mGraphic.length() > 1)) {
                        bannerArtFile = getArtFile(mGraphic);
                        if ((bannerArtFile == null) || !bannerArtFile.exists()) {
                            res = 0;
                            bannerNotNeeded = true;
                            if (loggingOn) Log.e("HelperService", "-- Art not found for banner");
                        }
                    }

                    int versionNeeded = eng_GetBanner_Version();
                    // A banner naming version 40 is hidden for an app at version 45 or 40 and
                    // shown for one at 39; version 0 means any app version.
                    if ((versionNeeded != 0) && (mVersionCode >= versionNeeded)) {
                        bannerNotNeeded = true;
                        if (loggingOn) Log.i("HelperService", "-- Banner not for this version");
                    }

                    if (loggingOn) Log.i("HelperService", "-- Banner Text = " + mBannerText);
                    if (loggingOn) Log.i("HelperService", "-- Code Text = " + mCodeText);
                    if (loggingOn) Log.i("HelperService", "-- Button Text = " + mButtonText);
                    if (loggingOn) Log.i("HelperService", "-- Graphic = " + mGraphic);
                    if (loggingOn) Log.i("HelperService", "-- Banner Text = " + mAppLink);
                    if (loggingOn) Log.i("HelperService", "-- Version = " + String.valueOf(versionNeeded));

                    if(!bannerNotNeeded) {
                        Intent promoIntent = new Intent(getBaseContext(), OnlinePromoDialog.class);
                        promoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.BannerText", mBannerText);
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.CodeText", mCodeText);
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.ButtonText", mButtonText);
                        // The Graphic extra is added only when art was looked up and found;
                        // banners with text never carry it.
                        if (bannerArtFile != null)
                            promoIntent.putExtra("uk.co.zalnovik.onlinepromo.Graphic", bannerArtFile.getPath());
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.AppLink", mAppLink);
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.TrackerID", mTrackerID);
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.AppName", mAppName);
                        promoIntent.putExtra("uk.co.zalnovik.onlinepromo.SampleRate", mAnalyticsSampleRate);

                        startActivity(promoIntent);
                    }
                }
                else
                {
                    if (loggingOn) Log.i("HelperService", "-- GetBanner: Not this time! " + String.valueOf(res) + " Moment:" + String.valueOf(moment));
                }

                if (tracker != null) {
                    if (res == 1)
                        trackerSend("OnlinePromo", "Popup Shown", String.valueOf(moment), moment );
                    else  trackerSend("OnlinePromo", "Popup Ignore", String.valueOf(moment), moment );
                }

                // The delays come from the native side after every query, shown or not, and are
                // saved straight away so that a restart keeps them.
                mDelays = eng_GetBanner_Delays();
                if (loggingOn) Log.i("HelperService", "-- Delay Values = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3]) + "," + String.valueOf(mDelays[4]));

                saveAllData();

                // A fresh seed makes the next call for this moment a new draw. The following art
                // lookup uses this same seed, so the art needed for that call is prefetched now.
                mBannerSeeds[moment] = mSeedGenerator.nextInt();
                if (loggingOn) Log.i("HelperService", "****** Random number (end of GetBanner) " + String.valueOf(moment) + ": " + String.valueOf(mBannerSeeds[moment]));

                GetBannerArt (moment);

                if ((mBannerArtRequired[moment] != null) && (mBannerArtRequired[moment].length() > 1)) {
                    mBannerArtFiles[moment] = getArtFile(mBannerArtRequired[moment]);

                    if (mBannerArtFiles[moment] == null) {
                        if (loggingOn) Log.w("HelperService", "****** Banner Art name not usable (end of GetBanner) = " + mBannerArtRequired[moment]);
                    }
                    else if (mBannerArtFiles[moment].exists()) {
                        if (loggingOn) Log.i("HelperService", "****** Banner Art already exists (end of GetBanner) = " + mBannerArtFiles[moment].getPath());
                    }
                    else if (!mArtBeingDownloaded && (mArtHost != null)) {
                        new DownloadArt().execute(mArtHost);
                        if (loggingOn) Log.i("HelperService", "****** Banner Art needs to be downloaded (end of GetBanner) = " + mBannerArtRequired[moment]);
                    }
                    else {
                        if (loggingOn) Log.w("HelperService", "****** Can't download needed art yet (end of GetBanner) = " + mBannerArtRequired[moment]);
                    }
                }
                else  {
                    mBannerArtFiles[moment] = null;
                }
            }
            else {
                if (loggingOn) Log.i("HelperService", "-- GetBanner: mPromoFileProcessed != 1 ");
            }
            return res;
        }
        catch (Exception e) {
            e.printStackTrace();
            if (tracker != null) {
                trackerSend("OnlinePromo", "GetBanner Exception", null, 0 );
            }
        }

        return 0;
    }


    /**
     * Returns the native choice for this moment, using the current seed and counters. It does not
     * refresh counters, show a dialog, change delays or seeds, or save anything, and it returns 0
     * until a file has been processed with result 1.
     */
    public int TestGetBanner (int adNetwork, int moment) {

        try {
            int res = 0;

            if (mPromoFileProcessed == 1) {
                res = eng_GetBanner(mBannerSeeds[moment], mCallerAppID, adNetwork, moment, mDelays, mAppsInstalledByte, mTotalPopupsShown, mTotalPopupsClicked, mClicksMadeByte, m_territory);
            }
            return res;
        }
        catch (Exception e) {
            e.printStackTrace();
            if (tracker != null) {
                trackerSend("OnlinePromo", "GetBanner Exception", null, 0 );
            }
        }

        return 0;
    }

    /**
     * Runs the same native banner choice with the stored seed, always passing ADNETWORK_MOPUB, and
     * records the chosen graphic name for this moment. It returns the native result, and 0 when no
     * file has been processed with result 1 or when an exception occurs.
     */
    private int GetBannerArt (int moment) {

        try {
            int res = 0;

            if (mPromoFileProcessed == 1) {

                updateClickedData();

                if (loggingOn) Log.i("HelperService", "** Delay Values USED (ART) = " + String.valueOf(mDelays[0]) + "," + String.valueOf(mDelays[1]) + "," + String.valueOf(mDelays[2]) + "," + String.valueOf(mDelays[3])+ "," + String.valueOf(mDelays[4]));

                res = eng_GetBanner(mBannerSeeds[moment], mCallerAppID, ADNETWORK_MOPUB, moment, mDelays, mAppsInstalledByte, mTotalPopupsShown, mTotalPopupsClicked, mClicksMadeByte, m_territory);

                if (res == 1) {

                    if (loggingOn) Log.i("HelperService", "-- GetBanner_PreFetchArt: Success! ");

                    byte [] byArrayGraphic = eng_GetBanner_Image();
                    mBannerArtRequired[moment] = EncodingUtils.getAsciiString (byArrayGraphic);

                    if (loggingOn) Log.i("HelperService", "-- Graphic for prefetch = " + mBannerArtRequired[moment] + " Moment=" + String.valueOf(moment));

                }
            }
            else {
                if (loggingOn) Log.i("HelperService", "-- GetBanner_PreFetchArt : mPromoFileProcessed != 1 ");
            }
            return res;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }



    public boolean GetAIFNETDownloadedThisSession () {
        return mPromoFileDownloaded;
    }

    /**
     * Returns -1 for an index outside the table, and also for any slot before postProcessActions
     * has run.
     */
    public int GetAIFNETParameter (int p) {
        if ((p >= 0) && (p < mParameters.length))
            return mParameters[p];
        else
            return -1;
    }

    /**
     * Returns null for an index outside the table, and also for any slot before postProcessActions
     * has run.
     */
    public String GetAIFNETStringParameter (int p) {
        if ((p >= 0) && (p < mStringParameters.length))
            return mStringParameters[p];
        else
            return null;
    }

    public int GetAdNetwork () {
        return mAdNetwork;
    }

    public boolean IsPromoFileAvailable () { return mPromoFileAvailable; }

    /**
     * Maps an art name to a file in the data folder and returns null when the canonical path lands
     * outside it; for example, a name like "../x.png" resolves above the folder and is rejected.
     */
    private File getArtFile (String name) {
        try {
            File base = (mRootDataFolder != null) ? mRootDataFolder : new File("");
            File file = new File(mRootDataFolder, name);
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps a sibling folder from passing the prefix test:
            // "/a/files2/x" starts with "/a/files" but not with "/a/files/".
            if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) return file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes every file in the data folder whose name ends in .jpg, .jpeg, .gif or .png, in any
     * letter case; the promo files A.new and B.current do not match and are kept.
     */
    private void deleteAllArt () {
        if (loggingOn) Log.i("HelperService", "************* deleteAllArt() called ");
        if (mRootDataFolder != null) {
            FilenameFilter fileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String lowercaseName = name.toLowerCase();
                    if (lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg") || lowercaseName.endsWith(".gif")|| lowercaseName.endsWith(".png")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            };
            File [] files = mRootDataFolder.listFiles(fileNameFilter);
            if (files != null) {
                for (int p = 0; p < files.length; p++) {
                    files[p].delete();
                    if (loggingOn) Log.i("HelperService", "************* Art Deleted: " + files[p].getName());
                }
            }
        }
    }

    /**
     * Builds and sends one analytics event from the given fields; nothing is sent when no tracker
     * was created.
     */
    protected void trackerSend (String category, String action, String label, int value)
    {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());
        }
    }

    /**
     * Finds the coded pair whose package name plus "free" equals appName, then checks whether the
     * first, second or third string parameter contains its letter code. For example,
     * "...sudokufree" has code "u", and a first parameter containing "u" gives NEW. Slots that are
     * still null throw inside the try, and the method then returns NONE.
     */
    public int getMoreGamesSpecialTreatment (String appName) {
        try {
            for (int p = 0; p < appsToCheck.length; p += 2) {
                if (appsToCheck[p+1].length() > 0) {
                    if ((appsToCheck[p] + "free").contentEquals(appName)) {
                        if (mStringParameters[0].contains(appsToCheck[p+1])) return HelperService.MOREGAMES_TREATMENT_NEW;
                        if (mStringParameters[1].contains(appsToCheck[p+1])) return HelperService.MOREGAMES_TREATMENT_UPDATED;
                        if (mStringParameters[2].contains(appsToCheck[p+1])) return HelperService.MOREGAMES_TREATMENT_SILENTPUSH;
                        // Stops after the first matching package, so a match with no listed code
                        // returns NONE without checking further pairs.
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return HelperService.MOREGAMES_TREATMENT_NONE;
    }


    /**
     * Rebuilds the clicked code string from the counters, uppercase for a paid slot with clicks
     * and lowercase for a free slot. With one click recorded for free hearts, the string is "h".
     * An exception leaves the previous bytes in mClicksMadeByte.
     */
    private void getClickedList () {
        mClicksMade = "";
        try {
            for (int p = 0; p < appsToCheck.length; p += 2) {
                if (appsToCheck[p+1].length() > 0) {
                    if (mPopupsClicked[p/2] > 0)
                        mClicksMade = mClicksMade + appsToCheck[p+1].toUpperCase();
                    if (mPopupsClicked[p/2+32] > 0)
                        mClicksMade = mClicksMade + appsToCheck[p+1];
                }
            }
            if (loggingOn) Log.i("HelperService", "*************** Apps Clicked: " + mClicksMade);
            mClicksMadeByte = EncodingUtils.getAsciiBytes(mClicksMade);
        } catch (Exception e) {
        }
    }


}
