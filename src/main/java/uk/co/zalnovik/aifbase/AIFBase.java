/*
 * Shared base activity for the free game builds. It decides which banner and full-screen ads to
 * show, and it gates ads and analytics behind a privacy consent check for users judged to be in
 * the EU. While enabled, it also samples the app's own network traffic every 15 minutes and
 * finishes the activity when usage crosses set limits. Subclasses supply ad unit ids, dialog
 * styling, percentages and layout ids through abstract methods, then call AfterOnCreate, which
 * either shows the privacy dialog or runs InitAdAndAnalyticsStuff. That method starts and binds
 * HelperService, whose parameters, once connected, override the built-in defaults used by the Get
 * helpers. The class also fills a more-games grid from five parallel arrays, runs the festive-mode
 * prompts, loads custom backgrounds and saves its own settings.
 */
package uk.co.zalnovik.aifbase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.conversiontracking.MMConversionTracking;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import uk.co.zalnovik.basegameutils.GooglePlusGameActivity_3;
import uk.co.zalnovik.fireballUI.HelperAPIs;
import uk.co.zalnovik.onlinepromo.HelperService;

/**
 * Implements Handler.Callback so that mActivityHandler, created in onCreate, delivers the delayed
 * privacy and interstitial messages to handleMessage. Banner events arrive here because GetAds
 * registers this instance. Interstitial events reach these callbacks only when
 * Get_MoPubInterstitialListeners returns this instance.
 */
public abstract class AIFBase
		extends GooglePlusGameActivity_3
		implements Handler.Callback, MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

    /**
     * Permission and request code saved by checkPermission when a rationale should be shown. The
     * BASE_DIALOG_EXPLAIN_PERMISSION dialog reads both: it shows the explanation for the code and
     * then re-issues the request with them.
     */
    protected String mPreviousPermissionExplained = null;
    protected int mPreviousPermissionIDExplained = 0;
    /**
     * Used for permission calls, ad view construction and package checks. Nothing in this class
     * assigns it, so a subclass must set it before any of those paths run.
     */
    protected Activity mActivityContext;
    /**
     * Background limit per 15-minute period: 100,000 bytes of combined received and sent traffic.
     * Reaching it while the last two samples were both taken in the background finishes the
     * activity.
     */
    protected static final long DATA_SINGLE_THRESHOLD_BACKGROUND = 100L * 1000L;
    /**
     * Limit of 5,000,000 bytes for the span covered by the whole ring, just under a day. It
     * applies only when no slot in the ring recorded the app in the foreground.
     */
    protected static final long DATA_96_THRESHOLD_BACKGROUND = 5L * 1000L * 1000L;
    protected static final int DATA_CHECK_PERIOD = 15 * 60 * 1000; // 15 minutes
    protected static final int DATA_PERIODS_LOGGED = 24 * 4; // one day of 15 minute periods
    protected static final boolean SHOW_DATA_LOGGING = false;

    /**
     * Set from the device calendar in onCreate. The code only ever sets it to true.
     */
    protected boolean isChristmasPeriod = false;
    private MoPubInterstitial mInterstitial;
    private MoPubView mMoPubAdView = null;
    private AdView mAdmobAd = null;

    /**
     * A HelperService.ADNETWORK_* value. It is loaded from preferences with MoPub as the default,
     * and GetAdNetwork then refreshes it from the service or forces it off.
     */
    protected int mAdNetwork;
    /**
     * Current festive state. _DontAsk stops the full Christmas prompt once it has been answered
     * Yes or No. _Accepted records a Yes, and only that enables the later revert prompt.
     */
    protected boolean mFestiveMode;
    protected boolean mFestiveMode_DontAsk;
    protected boolean mFestiveMode_Accepted;

    /**
     * Banner height in pixels, set by GetAds to 50 or 90 dp multiplied by mDensityScale.
     */
    protected int mAdHeight = 0;

    /**
     * Consent inputs for GetOkToUseData. mIsEUUser is recomputed from the device on every
     * loadSettings_Base, while mPrivacyAccepted is persisted and set by the privacy dialog's Yes
     * button.
     */
    protected boolean mIsEUUser;
    protected boolean mPrivacyAccepted;

    protected int mGamesSinceLastAd;

    /**
     * Screen size as {width, height} in pixels, read by scaleToScreen and
     * loadBackgroundCustomImage. It starts null, so a subclass must fill it before either runs.
     */
    protected int[] mScreenSize = null;
    protected float mDensityScale = 1.0f;

    protected int mConfigScreenSize = 0;
    protected boolean mInLandscape = false;

    protected Uri mCustomBackgroundPath;

    /**
     * Festive revert state. This class only persists and reloads these values; switchToFestiveMode
     * and switchOffFestiveMode are the hooks that would use them.
     */
    protected boolean mFestiveMode_Basic_Done;
    protected boolean mRevertPopupDone;
    protected int mRevertTo1;
    protected int mRevertTo2;
    protected int mRevertTo3;
    protected int mRevertTo4;
    protected Uri mRevert_CustomBackgroundPath;
    protected Uri mRevert_CustomCardBackPath;

    protected int mConfigDensity = DisplayMetrics.DENSITY_MEDIUM;
    /**
     * Starts at minus the 60-second gap, so the first ShowPopupAd test (uptime minus this value,
     * greater than 60,000) passes as soon as uptime is positive.
     */
    public long mTimeOfLastInterstitial = -60000L;
    protected Bitmap mCustomBackground = null;

    /**
     * Dialog ids built by onCreateDialog_Base. Subclass dialog ids must avoid 700 to 706, or
     * showDialog would reach the wrong builder.
     */
    protected static final int BASE_DIALOG_PRIVACY = 700;
    protected static final int BASE_DIALOG_PRIVACY_MUST_ACCEPT = 701;
    protected static final int BASE_DIALOG_XMAS = 702;
    protected static final int BASE_DIALOG_XMAS_REVERT = 703;
    protected static final int BASE_DIALOG_XMAS_BASIC = 704;
    protected static final int BASE_DIALOG_EXPLAIN_PERMISSION = 705;
    protected static final int BASE_DIALOG_RESTORE_STATS_QUESTION = 706;

    /**
     * View ids for the visible more-games grid, indexed by visible slot. Each array needs at least
     * mTotalCrossPromAds entries before prepareMoreGamesLayout or processMoreGamesIconClick runs.
     */
    protected int[] crossPromSlots;
    protected int[] crossPromButtons;
    protected int[] crossPromTick;
    protected int[] crossPromText;
    /**
     * Number of visible grid slots. With 16 games listed below, slots 12 to 15 are kept off
     * screen.
     */
    protected int mTotalCrossPromAds = 12;
    /**
     * Five parallel arrays describe the same 16 games by index: icon, display name, package
     * suffix, treatment code and installed flag. In this class only swapIcon reorders them, and it
     * moves all five together so each index stays consistent.
     */
    protected int [] crossProm_Images_Random = {R.drawable.chess_256, R.drawable.checkers_256, R.drawable.backgammon_256,
            R.drawable.fourinaline_256, R.drawable.reversi_256, R.drawable.solitaire_256, R.drawable.moveit_256, R.drawable.stickyblocks_256,
            R.drawable.sudoku_256, R.drawable.spades_256, R.drawable.hearts_256, R.drawable.ginrummy_256, R.drawable.go_256, R.drawable.euchre_256,
            R.drawable.xox_256, R.drawable.gomoku_256};
    protected String [] crossProm_Name_Random = {"Chess", "Checkers", "Backgammon",
            "Four in a Line", "Reversi", "Solitaire", "Move it!", "Sticky Blocks", "Sudoku", "Spades", "Hearts", "Gin Rummy", "Go", "Euchre", "Tic Tac Toe", "Gomoku"};
    /**
     * Suffix appended to the shared package prefix. The variants add "free" or "ultimata" to form
     * the store and installed-package ids.
     */
    protected String [] crossProm_Package_Random = {"chess", "checkers", "backgammon",
            "fial", "rr", "solitaire", "moveit", "stickyblocks", "sudoku", "spades", "hearts", "ginrummy", "go", "euchre", "tictactoe", "gomoku"};
    /**
     * Per-game treatment code, where 0 means no treatment. Filled by prepareMoreGamesLayout;
     * positive values pull a game into the visible slots and may add an overlay.
     */
    protected int [] crossProm_Special_Random = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    protected boolean [] crossProm_Installed_Random = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

    /**
     * True between onInterstitialShown and onInterstitialDismissed.
     */
    public boolean mFullScreenAdShowing = false;

    /**
     * mIsBound guards unbinding. mBoundService stays null until onServiceConnected runs
     * asynchronously after binding, and again after a disconnect. In that state every parameter
     * getter below falls back to its built-in default.
     */
    protected boolean mIsBound = false;
    protected HelperService mBoundService = null;
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the bound service to hand back a HelperService.LocalBinder,
            // meaning it runs in this process.
            mBoundService = ((HelperService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };



    /////////////////////INTERSTITIAL MANAGEMENT
    private View.OnClickListener mClickListenerBase = new View.OnClickListener() {
        // Tapping either the loading overlay or its close button dismisses the warning. Both views
        // are wired up in showInterstitialWarning.
        public void onClick(View v) {
            if (v.getId() == R.id.InterstitialLoading) {
                removeInterstitialWarning();
            }
            if (v.getId() == R.id.CloseInterstitialWarning) {
                removeInterstitialWarning();
            }
        }
    };
    /**
     * Set once the must-accept notice has been seen. It turns the privacy dialog's No button into
     * an Exit button. It is not persisted, so it resets with each new activity.
     */
    private boolean mPrivacy_WarnedOnce;

    /**
     * Message ids handled by handleMessage and posted through mActivityHandler.
     */
    protected static final int MESSAGE_SHOW_PRIVACY = 800;
    protected static final int MESSAGE_SHOW_INTERSTITIAL = 801;
    /**
     * Minimum uptime gap between scheduled interstitials: 60,000 ms.
     */
    private static final long TIME_BETWEEN_INTERSTITIALS = 60000L;
    /**
     * Handed to HelperService as its default configuration address in InitAdAndAnalyticsStuff.
     */
    private static final String CONFIG_URL = "http://www.gamehost.example/nethost/config.txt";


    //////////////ANALYTICS
    public boolean mGooglePlayStoreInstalled = false;
    /**
     * Null until onStartAdsAndAnalytics creates it, and null again after onStop. trackerSend and
     * trackerPageLog silently do nothing while it is null.
     */
    private Tracker tracker = null;
    /**
     * Set in onResume and cleared in onPause. It gates interstitial display and is recorded in
     * mRunningLog by the data monitor.
     */
    public boolean mRunningForeground = false;

    //DATA Monitoring
    private final Runnable mRunnable = new Runnable() {public void run() {
        // One data-monitor tick. It stores this app's cumulative byte total, its foreground flag
        // and the network type in the current ring slot, then compares against earlier slots and
        // may finish the activity. It reposts itself only when it reaches the end without
        // finishing.
        long rcvdBytes = 0;
        long xmitBytes = 0;
        // TrafficStats returns totals accumulated for this uid, so usage within a window is always
        // the difference between two slots, never one slot alone.
        rcvdBytes = TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
        xmitBytes = TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);
        // On devices without per-uid counters the tick stops here without reposting, so monitoring
        // ends for the session and the ring is left as seeded.
        if (rcvdBytes == TrafficStats.UNSUPPORTED || xmitBytes == TrafficStats.UNSUPPORTED) {
            return;
        }
        // Cleared on each tick, so a pause set by a heavy foreground period lasts only until the
        // next check.
        mPauseInterstitials = false;
        // Log check
        int networkStatus = getNetworkConnection();
        mNetworkLog[mDataUsageIndex] = networkStatus;
        mRunningLog[mDataUsageIndex] = mRunningForeground;
        mDataUsage[mDataUsageIndex] = rcvdBytes + xmitBytes;
        // Slot arithmetic wraps modulo DATA_PERIODS_LOGGED. With the index at 2, previousSlot is 1
        // (15 minutes back) and historySlot is 2 - 4 + 96 = 94 (one hour back). oldestSlot is 3,
        // which is the oldest slot and lies 95 periods, or 23 h 45 min, back.
        int newSlot = mDataUsageIndex;
        int previousSlot = mDataUsageIndex - 1;
        if (previousSlot < 0) {
            previousSlot += DATA_PERIODS_LOGGED;
        }
        int historySlot = mDataUsageIndex - (DATA_PERIODS_LOGGED/24);
        if (historySlot < 0) {
            historySlot += DATA_PERIODS_LOGGED;
        }
        // This is the oldest slot in the ring, the one the next tick overwrites,
        // so dayUsage covers almost a whole day rather than an hour.
        int oldestSlot = mDataUsageIndex + 1;
        if (oldestSlot > (DATA_PERIODS_LOGGED-1)) {
            oldestSlot = 0;
        }

        // Usage windows are differences of cumulative totals. For example, 10,000,000 now and
        // 9,950,000 one period back give periodUsage = 50,000 bytes. On the first tick every older
        // slot still holds the startup baseline, so all three windows equal the growth since
        // launch.
        long periodUsage = mDataUsage[newSlot] - mDataUsage[previousSlot];
        long hourUsage = mDataUsage[newSlot] - mDataUsage[historySlot];
        long dayUsage = mDataUsage[newSlot] - mDataUsage[oldestSlot];


        boolean isBackground = false;
        // The service value is in megabytes, defaulting to 60 when unset, so the default
        // foreground limit is 60,000,000 bytes per hour.
        long dataLimit = GetDataLimitForHourInFocus() * 1000 * 1000;
        // Counts as background only when both this sample and the previous one were out of the
        // foreground. A single backgrounded sample therefore does not switch to the stricter
        // 100,000-byte limit.
        if (mRunningLog[newSlot] == false && mRunningLog[previousSlot] == false) {
            dataLimit = DATA_SINGLE_THRESHOLD_BACKGROUND;
            isBackground = true;
        }

        boolean isInMobile = false;
        // Mobile counts only when both samples saw a mobile connection. getNetworkConnection
        // reports Wi-Fi whenever Wi-Fi is connected.
        if (mNetworkLog[newSlot] == NETWORK_MOBILE && mNetworkLog[previousSlot] == NETWORK_MOBILE) {
            isInMobile = true;
        }

        // KILL?
        if (isBackground) {
            // In the background KillAppDueToDataUsage always finishes and returns true, so any
            // period at or over 100,000 bytes ends the activity. The reported megabytes are
            // truncated: 150,000 bytes reports 0.
            if (periodUsage >= dataLimit) {
                boolean killed = KillAppDueToDataUsage(isBackground, (int)(periodUsage/(1000L*1000L)), 15, isInMobile); // crude measure, so might not mean app is running for this long
                if (killed) {
                    return;
                }
            }
            // Below the limit, banner views are still torn down while in the background, and the
            // cached interstitial is kept. onResume rebuilds the banners because both fields end
            // up null.
            if (mMoPubAdView != null || mAdmobAd != null) {
                Log.i("AI", "Kill Ad Views due to app in background");
                killAdViews(false); // don't destroy interstitial
            }
        } else {
            // In the foreground the last hour is checked against the full limit. A Wi-Fi overrun
            // is only reported, because KillAppDueToDataUsage finishes only on mobile or in the
            // background, and the tick then carries on.
            if (hourUsage >= (dataLimit)) {
                boolean killed = KillAppDueToDataUsage(isBackground, (int)(hourUsage/(1000L*1000L)), 60, isInMobile);
                if (killed) {
                    return;
                }
            } else if (periodUsage >= (dataLimit/3)) {
                trackerSend("AdsPausedForDataLimit", "Foreground", isInMobile ? "Mobile" : "Wifi", (int) (periodUsage / (1000L * 1000L)));
                mPauseInterstitials = true;
            }
        }

        // day usage checks
        boolean noneRunning = true;
        // The day check needs every slot to show background. Startup seeds all slots as foreground
        // and onResume marks slots too, so this takes a full ring of background ticks, about 24
        // hours.
        for (int l=0;l<DATA_PERIODS_LOGGED;l++) {
            if (mRunningLog[l] == true) {
                noneRunning = false;
                break;
            }
        }
        if (noneRunning) {
            // Passes background as true, so reaching 5,000,000 bytes always finishes the activity,
            // reporting 1440 minutes.
            if (dayUsage >= DATA_96_THRESHOLD_BACKGROUND) {
                boolean killed = KillAppDueToDataUsage(true, (int)(dayUsage/(1000L*1000L)), 24*60, isInMobile);
                if (killed) {
                    return;
                }
            }
        }

        // The index advances only after a full pass. It then points at the slot the next tick
        // overwrites, and onResume relies on this when it writes to the index minus one.
        mDataUsageIndex++;
        if (mDataUsageIndex >= DATA_PERIODS_LOGGED) mDataUsageIndex = 0;
        // The service parameter can switch monitoring off; while unbound, the default of 1 keeps
        // it running.
        if (GetRunningDataTracker() > 0) {
            mDataMonitorHandler.postDelayed(this, DATA_CHECK_PERIOD);
        }
    }};
    /**
     * Created during construction and therefore tied to the constructing thread's looper.
     * onDestroy removes the pending tick and sets it to null.
     */
    private Handler mDataMonitorHandler = new Handler();
    /**
     * Three ring buffers of 96 slots, one slot per 15-minute tick, indexed together by
     * mDataUsageIndex. They hold the cumulative bytes, the foreground flag and the network type.
     */
    private long [] mDataUsage = new long[DATA_PERIODS_LOGGED];
    private boolean [] mRunningLog = new boolean[DATA_PERIODS_LOGGED];
    private int [] mNetworkLog = new int[DATA_PERIODS_LOGGED];
    private int mDataUsageIndex = 0;
    /**
     * Assigned in InitAdAndAnalyticsStuff before the first tick is posted; the tick reads its uid.
     */
    private PackageInfo m_pInfo = null;
    /**
     * Read only by GetPopupAd, so it blocks loading new interstitials but not showing a cached
     * one.
     */
    private boolean mPauseInterstitials = false;
    protected static final int NETWORK_NONE = 0;
    protected static final int NETWORK_WIFI = 1;
    protected static final int NETWORK_MOBILE = 2;
    /**
     * Source for the percentage roll in GetShowPopupNow.
     */
    protected Random mRandy = new Random();


    /**
     * Request codes for checkPermission. The same code is carried into the explanation dialog and
     * the eventual permission result.
     */
    protected static final int MY_PERMISSIONS_REQUEST_SAVE_STATS = 401;
    protected static final int MY_PERMISSIONS_REQUEST_LOAD_STATS = 402;
    protected static final int MY_PERMISSIONS_REQUEST_SAVE_MATCH = 403;
    protected static final int MY_PERMISSIONS_REQUEST_LOAD_MATCH = 404;


    public AIFBase() {
    }

    public AIFBase(int clients) {
        super(clients);
    }

    /**
     * Empties the subclass ad container before destroying the banner views, so no destroyed view
     * stays attached. The interstitial is destroyed only when forceDestroy is true, which
     * onDestroy passes and the data monitor does not.
     */
    protected void killAdViews(boolean forceDestroy) {
        Log.i("AI", "Kill Ad Views");
        if (this.findViewById(Get_AdContainerID()) != null) {
            ((LinearLayout) this.findViewById(Get_AdContainerID())).removeAllViews();
        }
        if (mMoPubAdView != null) {
            mMoPubAdView.destroy();
            mMoPubAdView = null;
        }
        if (mAdmobAd != null) {
            mAdmobAd.destroy();
            mAdmobAd = null;
        }
        if (forceDestroy == true) {
            if (mInterstitial != null) {
                mInterstitial.destroy();
                mInterstitial = null;
            }
        }
    }

    /**
     * Hourly foreground data limit in megabytes, from the service's PARAM_DATA1, where -1 means
     * unset. Returns 60 when the value is unset or no service is bound.
     */
    protected int GetDataLimitForHourInFocus() {
        if (mBoundService != null) {
            int param = mBoundService.GetAIFNETParameter(HelperService.PARAM_DATA1);
            if (param != -1) {
                return param;
            }
        }
        return 60;
    }

    /**
     * Any value above 0 keeps the data-monitor tick reposting. The service's PARAM_DATA0 overrides
     * the default of 1, and 0 or less stops rescheduling after the current tick.
     */
    protected int GetRunningDataTracker() {
        if (mBoundService != null) {
            int param = mBoundService.GetAIFNETParameter(HelperService.PARAM_DATA0);
            if (param != -1) {
                return param;
            }
        }
        return 1;
    }

    /**
     * Returns true only if the permission is already granted. Otherwise the request is
     * asynchronous and the caller must wait for the permission result carrying resultID. When the
     * platform asks for a rationale, the explanation dialog appears first and its Continue button
     * issues the request.
     */
    protected boolean checkPermission(String permission, int resultID) {
        if (ContextCompat.checkSelfPermission(mActivityContext, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivityContext, permission)) {
                mPreviousPermissionExplained = permission;
                mPreviousPermissionIDExplained = resultID;
                showDialog(BASE_DIALOG_EXPLAIN_PERMISSION);
                return false;
            } else {
                ActivityCompat.requestPermissions(mActivityContext, new String[]{permission}, resultID);
                return false;
            }
        } else {
            return true;
        }
    }








    /**
     * Forwards to the bound service. Without one it returns -1, the same unset marker that the
     * other parameter getters test for.
     */
    protected int GetAIFNETParameter(int paramToGet) {
        if (mBoundService != null) {
            return mBoundService.GetAIFNETParameter(paramToGet);
        }
        return -1;
    }

    protected String GetAIFNETStringParameter(int paramToGet) {
        if (mBoundService != null) {
            return mBoundService.GetAIFNETStringParameter(paramToGet);
        }
        return null;
    }

    protected boolean GetAIFNETDownloadedThisSession() {
        if (mBoundService != null) {
            return mBoundService.GetAIFNETDownloadedThisSession();
        }
        return false;
    }





    /**
     * Logging-only callbacks for caching and load failures. A failed load is retried only on the
     * next GetPopupAd call.
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {Log.i("AI", "DID CACHE INTERSTITIAL");}
    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {Log.i("AI", "DID FAIL TO LOAD INTERSTITIAL: " + errorCode.toString());}
    /**
     * A shown interstitial sets the full-screen flag, hides the action bar and drops the loading
     * warning.
     */
    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {Log.i("AI", "DID DISPLAY INTERSTITIAL");mFullScreenAdShowing = true;HideActionBar();removeInterstitialWarning();}
    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {Log.i("AI", "DID CLICK INTERSTITIAL");removeInterstitialWarning();}
    /**
     * Dismissal reverses the shown state and immediately requests the next interstitial, so one
     * can be cached for the following ShowPopupAd.
     */
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {Log.i("AI", "DID DISMISS INTERSTITIAL");removeInterstitialWarning();mFullScreenAdShowing = false;ShowActionBar();GetPopupAd();}
    /**
     * A loaded banner resets the games-since-ad counter, which saveSettings_Base persists.
     */
    public void onBannerLoaded(MoPubView banner) {mGamesSinceLastAd = 0;}
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {}
    public void onBannerClicked(MoPubView banner) {}
    public void onBannerExpanded(MoPubView banner) {}
    public void onBannerCollapsed(MoPubView banner) {}


    /**
     * Cropping is allowed only on API levels 15 to 20 and only in non-Amazon builds.
     * loadBackgroundCustomImage applies EXIF rotation itself only when this returns false.
     */
    protected boolean allowCropping() {
        if (HelperAPIs.getAndroidVersion() < 21) {
            if (HelperAPIs.getAndroidVersion() >= 15 && !IsAmazonVersion()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chance used after the computer's turn. Returns 100 when the screen is too small for banners;
     * otherwise the service value, or the subclass default when the service returns -1. Returns -1
     * when unbound, a case GetShowPopupNow never reaches.
     */
    protected int GetPopupAdPercentage_Start() {
        if (isTooSmallForBannerAds()) {
            return 100;
        }
        if (mBoundService != null) {
            int percentage = mBoundService.GetAIFNETParameter(GetAIFNET_StartPop());
            if (percentage == -1) {
                percentage = GetAIFNET_Default_StartPop();
            }
            return percentage;
        }
        return -1;
    }

    /**
     * The after-hand chance has no subclass default and ignores screen size. An unset service
     * value becomes 0, so the local roll in GetShowPopupNow always fails for it.
     */
    protected int GetPopupAdPercentage_AfterHand() {
        if (mBoundService != null) {
            int percentage = mBoundService.GetAIFNETParameter(GetAIFNET_MidPop());
            if (percentage == -1) {
                percentage = 0;
            }
            return percentage;
        }
        return -1;
    }

    /**
     * General chance, also read by GetAdNetwork: a value above 100 there switches banners off.
     */
    protected int GetPopupAdPercentage() {
        if (isTooSmallForBannerAds()) {
            return 100;
        }
        if (mBoundService != null) {
            int percentage = mBoundService.GetAIFNETParameter(GetAIFNET_Pop());
            if (percentage == -1) {
                percentage = GetAIFNET_Default_Pop();
            }
            return percentage;
        }
        return -1;
    }

    public abstract boolean DoPrivacyPolicy();

    /**
     * Scans all installed packages for the Play Store package and sets the flag at the first
     * match. Amazon builds set it without scanning. Nothing here clears it.
     */
    void CheckGooglePlayInstalled() {
        if (!IsAmazonVersion()) {
            List<PackageInfo> list = getApplication().getPackageManager().getInstalledPackages(8192);
            for (PackageInfo x : list) {
                if (x.packageName.equals("com.android.vending")) {
                    mGooglePlayStoreInstalled = true;
                    return;
                }
            }
        }
        else {
            mGooglePlayStoreInstalled = true;
        }
    }

    /**
     * Rebuilds the banner view for the current network, destroying both existing views first so at
     * most one exists. Heights are 90 or 50 dp times mDensityScale; for example, 90 at 2.0 gives
     * 180 px. Any other network value, or API below 9, leaves the existing fields as they were.
     */
    protected void GetAds() {
        // Refreshes mAdNetwork from the service first. While unbound, the loaded preference value
        // is used.
        GetAdNetwork();
        boolean largeAds = GetLargeAdsOk();
        if (HelperAPIs.getAndroidVersion() >= 9) {
            if (mAdNetwork == HelperService.ADNETWORK_MOPUB) {
                if (mMoPubAdView != null) {
                    mMoPubAdView.destroy();
                    mMoPubAdView = null;
                }
                if (mAdmobAd != null) {
                    mAdmobAd.destroy();
                    mAdmobAd = null;
                }

                mMoPubAdView = new MoPubView(mActivityContext);
                if (mMoPubAdView != null) {
                    if (largeAds) {
                        mAdHeight = (int) (90 * mDensityScale);
                        mMoPubAdView.setAdUnitId(Get_MoPubBannerID_Large());
                    } else {
                        mAdHeight = (int) (50 * mDensityScale);
                        mMoPubAdView.setAdUnitId(Get_MoPubBannerID_Regular());
                    }
                    mMoPubAdView.loadAd();
                    mMoPubAdView.setBannerAdListener(this);
                }
            } else if (mAdNetwork == HelperService.ADNETWORK_ADMOB) {
                if (mMoPubAdView != null) {
                    mMoPubAdView.destroy();
                    mMoPubAdView = null;
                }
                if (mAdmobAd != null) {
                    mAdmobAd.destroy();
                    mAdmobAd = null;
                }

                // AdMob uses BANNER at 50 dp or LEADERBOARD at 90 dp, matching the heights set for
                // the regular and large MoPub unit ids.
                AdSize smallAdSize = AdSize.BANNER;
                mAdHeight = (int) (50 * mDensityScale);
                if (largeAds == true) {
                    smallAdSize = AdSize.LEADERBOARD;
                    mAdHeight = (int) (90 * mDensityScale);
                }
                mAdmobAd = new AdView(mActivityContext);
                mAdmobAd.setAdUnitId(Get_AdmobBannerID());
                mAdmobAd.setAdSize(smallAdSize);
                final AdRequest adRequest = new AdRequest.Builder().build();
                if (adRequest != null && mAdmobAd != null) {
                    mAdmobAd.loadAd(adRequest);
                }
            }
        }
    }

    protected void clearAds(ViewGroup container) {
        if (container != null) {
            container.removeAllViews();
        }
    }
    /**
     * GetAds runs before the container is emptied, then at most one view is added, with MoPub
     * preferred. When neither view exists, for example with the network off, the container is
     * simply left empty. onResume also calls this to restore banners.
     */
    protected void SetupBannerAd(ViewGroup container) {
        if (container != null) {
            GetAds();
            container.removeAllViews();

            if (mMoPubAdView != null) {
                ViewGroup.LayoutParams alignParamsMoPub = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                container.addView(mMoPubAdView, alignParamsMoPub);
            }
            else if (mAdmobAd != null) {
                ViewGroup.LayoutParams alignParamsAdmob = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                container.addView(mAdmobAd, alignParamsAdmob);
            }
        }
        else {
            Log.e("AI", "ad container not found");
        }
    }

    public abstract long GetPKID();
    /**
     * Creates the interstitial for the store variant in the same way as InitAdAndAnalyticsStuff. A
     * null unit id leaves mInterstitial unchanged.
     */
    protected void initInterstitials() {
        if (IsAmazonVersion()) {
            if (Get_MoPubInterstitialID_Amazon() != null) {
                mInterstitial = new MoPubInterstitial(this, Get_MoPubInterstitialID_Amazon());
            }
        }
        else {
            if (Get_MoPubInterstitialID_GooglePlay() != null) {
                mInterstitial = new MoPubInterstitial(this, Get_MoPubInterstitialID_GooglePlay());
            }
        }
        if (Get_MoPubInterstitialListeners() != null) {
            mInterstitial.setInterstitialAdListener(Get_MoPubInterstitialListeners());
        }
    }

    /**
     * Requests a load only for free builds, when an interstitial exists, nothing is cached yet,
     * and the data monitor has not paused loading.
     */
    protected void GetPopupAd() {
        if (IsVersionPaid() == false) {
            if (mInterstitial != null && mPauseInterstitials == false) {
                if (!mInterstitial.isReady()) {
                    Log.i("AI", "TRY TO CACHE INTERSTITIAL");
                    mInterstitial.load();
                }
            }
        }
    }

    /**
     * Schedules rather than shows the ad. A ready ad is posted as MESSAGE_SHOW_INTERSTITIAL after
     * 1800 ms when haptic feedback and screen transitions are both on, otherwise after 20 ms, and
     * handleMessage checks again on delivery. The 60-second gap is measured in uptime and stamped
     * when the message is posted, not when the ad appears. afterComputerTurn takes precedence over
     * afterHuman.
     */
    protected void ShowPopupAd(boolean hapticFeedback, boolean afterComputerTurn, boolean afterHuman) {
        if (IsVersionPaid() == false) {
            if (mInterstitial != null && mRunningForeground == true) {
                long currTime = SystemClock.uptimeMillis();
                boolean showPopupAdNow = GetShowPopupNow(afterComputerTurn, afterHuman);
                if (showPopupAdNow) {
                    if (mInterstitial.isReady()) {
                        if ((currTime - mTimeOfLastInterstitial) > TIME_BETWEEN_INTERSTITIALS) {
                            Log.i("AI", "INTERSTITIAL CACHED, SO SHOW");
                            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_INTERSTITIAL), (hapticFeedback && Get_ScreenTransitions()) ? 1800 : 20);
                            mTimeOfLastInterstitial = SystemClock.uptimeMillis();
                        } else {
                            Log.i("AI", "INTERSTITIAL CACHED, BUT LAST SHOWN TOO RECENTLY");
                        }
                    } else {
                        Log.i("AI", "INTERSTITIAL NOT CACHED YET");
                        // Nothing is cached yet, so this call starts a load for a later call to
                        // use and shows nothing itself.
                        GetPopupAd();
                    }
                } else {
                    Log.i("AI", "DONT SHOW INTERSTITIAL THIS TIME");
                }
            }
        }
    }
    /////////////////////INTERSTITIAL MANAGEMENT

    /******************** AD VIEW ID */
    public abstract String Get_MoPubBannerID_Regular();
    public abstract String Get_MoPubBannerID_Large();
    public abstract String Get_AdmobBannerID();
    public abstract String Get_MoPubInterstitialID_GooglePlay();
    public abstract String Get_MoPubInterstitialID_Amazon();
    /**
     * The returned listener is installed on the interstitial. The shown and dismissed callbacks
     * above run only if it is this instance.
     */
    public abstract MoPubInterstitial.InterstitialAdListener Get_MoPubInterstitialListeners();
    public abstract String Get_InMobiBannerID();
    public abstract String Get_InMobiInterstitialID();
    /**
     * Id of a LinearLayout: killAdViews casts the found view to that type.
     */
    public abstract int Get_AdContainerID();
    /**
     * When true, together with haptic feedback, it also lengthens the interstitial delay to 1800
     * ms.
     */
    public abstract boolean Get_ScreenTransitions();
    public abstract String Get_Analytics_TrackingID();
    /**
     * Must parse as a double, because both InitAdAndAnalyticsStuff and onStartAdsAndAnalytics pass
     * it to Double.parseDouble.
     */
    public abstract String Get_Analytics_SampleRate();
    public abstract String Get_MMTrackingID();
    public abstract String Get_AppName();
    /******************** AD VIEW ID */

    /******************** dialogs */
    public abstract int GetDialogStyle();
    public abstract int GetDialogBackground();
    public abstract Typeface GetFont();
    /**
     * Returns null here, which makes showInterstitialWarning do nothing unless overridden.
     */
    public ViewGroup GetBaseLayoutForAdWarning() {
        return null;
    }
    /**
     * Parameter ids that the percentage getters pass to the service, plus the local defaults used
     * when the service returns -1.
     */
    public abstract int GetAIFNET_Pop();
    public abstract int GetAIFNET_MidPop();
    public abstract int GetAIFNET_StartPop();
    public abstract int GetAIFNET_Default_Pop();
    public abstract int GetAIFNET_Default_StartPop();
    /**
     * True selects the 90 dp banner units in GetAds.
     */
    public abstract boolean GetLargeAdsOk();
    public abstract boolean IsVersionPaid();

    /**
     * Setup that runs after consent. It calls finish() and returns when data use is not allowed.
     * Otherwise it starts conversion tracking, the ad SDKs, the interstitial and the background
     * service, then starts analytics and seeds the data monitor. The privacy Yes button calls it
     * with conversion tracking enabled.
     */
    protected void InitAdAndAnalyticsStuff(boolean includeMillennial) {
        if (GetOkToUseData() == false) {
            finish();
            return;
        }

        if (Get_MMTrackingID() != null && includeMillennial == true) {
            // Conversion tracking runs off the main thread in MMInit.
            new MMInit().execute();
        }
        if (useAppLovin()) {
            AppLovinSdk.b(this);
        }

        if (IsAmazonVersion()) {
            if (Get_MoPubInterstitialID_Amazon() != null) {
                mInterstitial = new MoPubInterstitial(this, Get_MoPubInterstitialID_Amazon());
            }
        }
        else {
            if (Get_MoPubInterstitialID_GooglePlay() != null) {
                mInterstitial = new MoPubInterstitial(this, Get_MoPubInterstitialID_GooglePlay());
            }
        }
        if (Get_MoPubInterstitialListeners() != null) {
            mInterstitial.setInterstitialAdListener(Get_MoPubInterstitialListeners());
        }
        InMobiBannerBase.setInMobiBannerAppId(Get_InMobiBannerID());
        InMobiInterstitialBase.setInMobiInterstitialAppId(Get_InMobiInterstitialID());

        if (IsVersionPaid() == false) {
            if (HelperAPIs.getAndroidVersion() >= 8 && Get_Analytics_TrackingID() != null) {

                // The service receives this package name, the config address, the tracker id and
                // the parsed sample rate as extras, and is then bound. mBoundService stays null
                // until the connection callback runs later, so the getters below still return
                // their defaults.
                Intent intent = new Intent(getApplicationContext(), HelperService.class);
                if (intent != null) {
                    intent.putExtra("uk.co.zalnovik.onlinepromo.PackageName", this.getPackageName());
                    intent.putExtra("uk.co.zalnovik.onlinepromo.AdSupport", 6);
                    intent.putExtra("uk.co.zalnovik.onlinepromo.DefaultURL", CONFIG_URL);
                    intent.putExtra("uk.co.zalnovik.onlinepromo.TrackerID", Get_Analytics_TrackingID());
                    intent.putExtra("uk.co.zalnovik.onlinepromo.SampleRate", Double.parseDouble(Get_Analytics_SampleRate()));
                    this.startService(intent);
                    doBindService();
                }
            }
        }

        // Called here as well as in onStart, because onStart skips it while consent is still
        // missing.
        onStartAdsAndAnalytics();

        if (IsVersionPaid() == false) {
            try {
                // Seeds the data monitor. Every ring slot gets the current cumulative total, a
                // foreground flag and the current network type. The first tick then measures
                // growth from now, and the day check cannot fire until the whole ring has been
                // rewritten.
                m_pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

                // Check for DATA
                long rcvdBytes = 0;
                long xmitBytes = 0;
                rcvdBytes = TrafficStats.getUidRxBytes(m_pInfo.applicationInfo.uid);
                xmitBytes = TrafficStats.getUidTxBytes(m_pInfo.applicationInfo.uid);
                if (rcvdBytes == TrafficStats.UNSUPPORTED || xmitBytes == TrafficStats.UNSUPPORTED) {
                }
                else {
                    int networkStatus = getNetworkConnection();
                    for (int l=0;l<DATA_PERIODS_LOGGED;l++) {
                        mNetworkLog[l] = networkStatus;
                        mRunningLog[l] = true;
                        mDataUsage[l] = (rcvdBytes + xmitBytes);
                    }
                    // The index moves to slot 1, so the first tick, 15 minutes later, writes there
                    // while slot 0 keeps the baseline.
                    mDataUsageIndex++;
                    if (GetRunningDataTracker() > 0) {
                        mDataMonitorHandler.postDelayed(mRunnable, DATA_CHECK_PERIOD);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the app cannot find its own package info, m_pInfo stays null and no tick is
                // posted.
                e.printStackTrace();
            }

        }
    }

    /**
     * The base class initialises AppLovin; a subclass can return false to skip it.
     */
    public boolean useAppLovin() {return true;}

    public boolean IsAmazonUnderground() {
        return false;
    }

    /**
     * Runs the conversion call on an AsyncTask worker thread and produces no result.
     */
    private class MMInit extends AsyncTask<Void, Void, Void> {
        MMInit() {}
        protected Void doInBackground(Void... unused) {
            MMConversionTracking.trackConversion(mActivityContext, Get_MMTrackingID());
            Log.i("AI", "**** MMInit trackConversion done ****");
            return null;
        }
    }

    /**
     * True only while bound and while the service's PARAM_KBLK is positive.
     */
    protected boolean GetStopAdBlocking() {
        return mBoundService != null && mBoundService.GetAIFNETParameter(HelperService.PARAM_KBLK) > 0;
    }
    /**
     * True only while bound and while the service returns a positive value for that parameter.
     */
    protected boolean GetShowPaidLink() {
        return mBoundService != null && mBoundService.GetAIFNETParameter(30) > 0;
    }
    /**
     * Treatment code the service holds for a package, or 0 when unbound. prepareMoreGamesLayout
     * applies only positive values.
     */
    protected int GetSpecialMoreGamesTreatment(String packageName) {
        if (mBoundService != null) {
            return mBoundService.getMoreGamesSpecialTreatment(packageName);
        }
        return 0;
    }
    /**
     * Subclass-provided treatment code for a game package. The service value replaces it when
     * positive.
     */
    public abstract int  getGameSpecificHardcodedPushes(String packageName);

    /**
     * Counts a package as installed only when it has a launch intent that resolves to at least one
     * activity. Packages without a launcher entry therefore read as not installed, and any
     * exception gives false.
     */
    protected static boolean packageIsInstalled (String appUri, Context context) {
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            Intent i = pm.getLaunchIntentForPackage(appUri);
            if (i != null && pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                installed = true;
            }
        } catch (Exception e) {
        }
        return installed;
    }

    /**
     * Text for the explanation dialog, keyed by the request code saved in checkPermission.
     */
    protected abstract String getPermissionExplanation(int code);

    /******************** dialogs */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is created here, so AfterOnCreate and ShowPopupAd depend on onCreate having
        // run first. The Christmas flag uses the device calendar at creation time.
        super.onCreate(savedInstanceState);
        mActivityHandler = new Handler(this);

        CheckGooglePlayInstalled();
        setIsChristmasPeriod();
    }

    /**
     * Meant for free builds: a paid build logs and calls finish(). initGoogleServices can also
     * finish the activity. Consent is requested through a message delayed by 50 ms when a policy
     * applies and has not been accepted. Otherwise ad and analytics setup starts at once, with
     * allowPublish controlling conversion tracking.
     */
    protected void AfterOnCreate(boolean allowPublish) {
        if (IsVersionPaid()) {
            Log.i("AI", "**** PAID VERSIONS SHOULDN'T BE USING THIS CLASS ****");
            this.finish();
        }

        initGoogleServices();

        // mIsEUUser and mPrivacyAccepted must already be loaded by loadSettings_Base for
        // GetOkToUseData to be meaningful here.
        if (IsVersionPaid() == false && DoPrivacyPolicy() && GetOkToUseData() == false) {
            mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_SHOW_PRIVACY), 50);
        }
        else {
            InitAdAndAnalyticsStuff(allowPublish);
        }
    }

    /**
     * Returns false for every message, so the Handler's own handleMessage also runs afterwards.
     * The interstitial case checks readiness and foreground again because either can change during
     * the post delay.
     */
    public boolean handleMessage (Message msg) {
        switch (msg.what) {
            case MESSAGE_SHOW_PRIVACY:
                showDialog(BASE_DIALOG_PRIVACY);
                break;
            case MESSAGE_SHOW_INTERSTITIAL: {
                if (mInterstitial.isReady()) {
                    if (mRunningForeground) {
                        mInterstitial.show();
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Created in onCreate, then emptied of messages and set to null in onDestroy.
     */
    protected Handler mActivityHandler;

    /**
     * Called with the user's answer from the restore-stats dialog before that dialog is removed.
     */
    protected abstract void responseToRestoreOldStats(boolean yes);

    /**
     * Builds a base dialog in two passes. The first switch inflates the layout and applies the
     * background, font and non-cancelable flag; the second sets text and wires the buttons.
     * Unknown ids return null, so callers can fall back to their own dialogs. Buttons call
     * removeDialog, so the next showDialog rebuilds from scratch, which is how the privacy dialog
     * picks up its Exit label.
     */
    protected Dialog onCreateDialog_Base(final int dialogID) {
        Dialog dialog = null;
        switch (dialogID) {
            case BASE_DIALOG_RESTORE_STATS_QUESTION: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_yesno);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
                break;
            }
            case BASE_DIALOG_EXPLAIN_PERMISSION: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_base_prompt);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                dialog.setCancelable(false);
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
                break;
            }
            case BASE_DIALOG_PRIVACY: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_privacy);
                dialog.setCancelable(false);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text_Privacy)).setTypeface(GetFont(), Typeface.BOLD);
                }
                ((TextView) dialog.findViewById(R.id.Text_Privacy)).setMovementMethod(LinkMovementMethod.getInstance()); // make link clickable
                break;
            }
            case BASE_DIALOG_PRIVACY_MUST_ACCEPT: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_privacy_prompt);
                dialog.setCancelable(false);
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackground());
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.ContinueButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
                break;
            }
            case BASE_DIALOG_XMAS: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas);
                dialog.setCancelable(false);
                // Image views are optional in the festive layouts, hence the null checks; the
                // other views are looked up without checks.
                if (dialog.findViewById(R.id.ImageView01) != null) {
                    ((ImageView) dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
                }
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackgroundXmas());
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.NoButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.YesButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
                break;
            }
            case BASE_DIALOG_XMAS_REVERT: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas_revert);
                dialog.setCancelable(false);
                if (dialog.findViewById(R.id.ImageView01) != null) {
                    ((ImageView) dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
                }
                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackgroundXmas());
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text3)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.RevertButton)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.KeepButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
                break;
            }
            case BASE_DIALOG_XMAS_BASIC: {
                dialog = new Dialog(this, GetDialogStyle());
                dialog.setContentView(R.layout.dialog_xmas_basic);
                dialog.setCancelable(false);
                if (dialog.findViewById(R.id.ImageView01) != null) {
                    ((ImageView) dialog.findViewById(R.id.ImageView01)).setImageResource(GetDialogImageXmas());
                }
                if (dialog.findViewById(R.id.ImageView02) != null) {
                    ((ImageView) dialog.findViewById(R.id.ImageView02)).setImageResource(GetDialogImageXmas_Settings());
                }

                ((LinearLayout) dialog.findViewById(R.id.RootView)).setBackgroundResource(GetDialogBackgroundXmas());
                if (GetFont() != null) {
                    ((TextView) dialog.findViewById(R.id.Text1)).setTypeface(GetFont(), Typeface.BOLD);
                    ((TextView) dialog.findViewById(R.id.Text2)).setTypeface(GetFont(), Typeface.BOLD);
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setTypeface(GetFont(), Typeface.BOLD);
                }
                break;
            }
        }
        if (dialog != null) {
            // Cancelling also removes the dialog so it is rebuilt next time. Every base dialog is
            // non-cancelable, so Back does not trigger this.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    AIFBase.this.removeDialog(dialogID);
                }
            });
            switch (dialogID) {
                case BASE_DIALOG_RESTORE_STATS_QUESTION: {
                    ((TextView) dialog.findViewById(R.id.Text)).setText(R.string.restore_stats_question);
                    ((TextView) dialog.findViewById(R.id.YesButton)).setText(R.string.store_stats_question_yes);
                    ((TextView) dialog.findViewById(R.id.NoButton)).setText(R.string.no_thanks);
                    ((Button) dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The subclass decides what to restore; the dialog is removed after
                            // the answer is delivered.
                            responseToRestoreOldStats(true);
                            AIFBase.this.removeDialog(dialogID);
                        }
                    });
                    ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            responseToRestoreOldStats(false);
                            AIFBase.this.removeDialog(dialogID);
                        }
                    });
                    break;
                }
                case BASE_DIALOG_EXPLAIN_PERMISSION:
                    ((TextView) dialog.findViewById(R.id.Text)).setText(getPermissionExplanation(mPreviousPermissionIDExplained));
                    ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {
                        // Removes itself and requests again only if the permission is still not
                        // granted. The result comes back through the permission callback with the
                        // saved request code.
                        public void onClick(View v) {
                            AIFBase.this.removeDialog(dialogID);
                            if (mPreviousPermissionExplained != null) {
                                if (ContextCompat.checkSelfPermission(mActivityContext, mPreviousPermissionExplained) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(mActivityContext, new String[]{mPreviousPermissionExplained}, mPreviousPermissionIDExplained);
                                }
                            }
                        }
                    });
                    break;
                case BASE_DIALOG_PRIVACY:
                    // After one refusal the No button reads Exit and finishes the activity.
                    if (mPrivacy_WarnedOnce) {
                        ((Button) dialog.findViewById(R.id.NoButton)).setText(R.string.exit);
                    }
                    else {
                        ((Button) dialog.findViewById(R.id.NoButton)).setText(R.string.no);
                    }
                    ((Button) dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
                        // Yes records consent and runs the deferred setup with conversion tracking
                        // on. The consent is persisted only when saveSettings_Base is next called.
                        public void onClick(View v) {AIFBase.this.removeDialog(dialogID);mPrivacyAccepted = true;InitAdAndAnalyticsStuff(true);}
                    });
                    ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
                        // The first No swaps to the must-accept notice instead of closing.
                        public void onClick(View v) {
                            if (AIFBase.this.mPrivacy_WarnedOnce) {
                                AIFBase.this.finish();
                            }
                            else {
                                AIFBase.this.removeDialog(dialogID);
                                showDialog(BASE_DIALOG_PRIVACY_MUST_ACCEPT);
                            }
                        }});
                    break;
                // Continue sets the warned flag and reopens the privacy dialog, which now offers
                // Exit instead of No.
                case BASE_DIALOG_PRIVACY_MUST_ACCEPT:
                    ((TextView) dialog.findViewById(R.id.Text)).setText(getString(R.string.must_accept));
                    ((Button) dialog.findViewById(R.id.ContinueButton)).setOnClickListener(new View.OnClickListener() {public void onClick(View v) {AIFBase.this.removeDialog(dialogID);mPrivacy_WarnedOnce = true;showDialog(BASE_DIALOG_PRIVACY);}});
                    break;
                case BASE_DIALOG_XMAS:
                    ((Button) dialog.findViewById(R.id.NoButton)).setOnClickListener(new View.OnClickListener() {
                        // No turns festive mode off and stops the full prompt from being shown
                        // again, then moves past the intro screen.
                        public void onClick(View v) {
                            mFestiveMode_DontAsk = true;
                            mFestiveMode = false;
                            AIFBase.this.removeDialog(dialogID);
                            leaveIntroScreen(true);
                            PostCloseXmasDialog();
                        }
                    });
                    ((Button) dialog.findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener() {
                        // Yes also marks the choice as accepted, which lets showXMasModeDialog
                        // offer the revert prompt later, and calls the switchToFestiveMode hook.
                        public void onClick(View v) {
                            mFestiveMode_DontAsk = true;
                            mFestiveMode_Accepted = true;
                            mFestiveMode = true;
                            switchToFestiveMode();
                            AIFBase.this.removeDialog(dialogID);
                            leaveIntroScreen(true);
                            PostCloseXmasDialog();
                        }
                    });
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() {
                        // Maybe closes without setting any flag, so the full prompt appears again
                        // on the next eligible start.
                        public void onClick(View v) {
                            AIFBase.this.removeDialog(dialogID);
                            leaveIntroScreen(true);
                            PostCloseXmasDialog();
                        }
                    });
                    break;
                case BASE_DIALOG_XMAS_REVERT:
                    ((Button) dialog.findViewById(R.id.RevertButton)).setOnClickListener(new View.OnClickListener() {
                        // Revert turns festive mode off through the hook and stops the revert
                        // prompt from returning.
                        public void onClick(View v) {
                            mRevertPopupDone = true;
                            mFestiveMode = false;
                            switchOffFestiveMode();
                            AIFBase.this.removeDialog(dialogID);
                            PostCloseXmasDialog();
                        }
                    });
                    ((Button) dialog.findViewById(R.id.KeepButton)).setOnClickListener(new View.OnClickListener() {
                        // Keep only marks the revert prompt as done, leaving festive mode on.
                        public void onClick(View v) {mRevertPopupDone = true;AIFBase.this.removeDialog(dialogID);PostCloseXmasDialog();}
                    });
                    break;
                case BASE_DIALOG_XMAS_BASIC:
                    ((Button) dialog.findViewById(R.id.MaybeButton)).setOnClickListener(new View.OnClickListener() {
                        // Marks the first-startup prompt as done so it is not shown again.
                        public void onClick(View v) {mFestiveMode_Basic_Done = true;AIFBase.this.removeDialog(dialogID);leaveIntroScreen(true);}
                    });
                    break;
            }
        }
        return dialog;
    }

    /**
     * Festive dialogs fall back to the normal background; the image ids and the festive hooks
     * below are defaults for subclasses to override.
     */
    public int GetDialogBackgroundXmas() {return GetDialogBackground();}
    public int GetDialogImageXmas() {return 0;}
    public int GetDialogImageXmas_Settings() {return 0;}
    public void switchToFestiveMode() {}
    public void switchOffFestiveMode() {}
    /**
     * Data use is allowed outside the EU, or after acceptance. An EU user who has not pressed Yes
     * gets false, which makes InitAdAndAnalyticsStuff finish and onStart skip analytics.
     */
    protected boolean GetOkToUseData() {
        return !mIsEUUser || mPrivacyAccepted;
    }
    public void leaveIntroScreen(boolean includeMillennial) {
    }
    public void PostCloseXmasDialog() {
    }
    /**
     * Inflates the loading overlay into the subclass layout and wires both views to
     * mClickListenerBase. They are found through the activity, so that layout must be part of the
     * content view.
     */
    public void showInterstitialWarning() {
        if (GetBaseLayoutForAdWarning() != null) {
            ViewGroup layout = GetBaseLayoutForAdWarning();
            getLayoutInflater().inflate(R.layout.interstitial_loading, layout);
            findViewById(R.id.InterstitialLoading).setOnClickListener(mClickListenerBase);
            findViewById(R.id.CloseInterstitialWarning).setOnClickListener(mClickListenerBase);
        }
    }
    /**
     * Empty here, although the click listener and the interstitial callbacks call it.
     */
    public void removeInterstitialWarning() {
    }

    /**
     * Maps the tapped view to its visible slot by comparing it against the first 12 button ids; an
     * unmatched id falls back to slot 0. It then opens the store page for that slot's game, unless
     * the game is this app.
     */
    protected void processMoreGamesIconClick(int viewId) {
        int cellTapped = 0;
        if (viewId == crossPromButtons[0]) {cellTapped = 0;}
        if (viewId == crossPromButtons[1]) {cellTapped = 1;}
        if (viewId == crossPromButtons[2]) {cellTapped = 2;}
        if (viewId == crossPromButtons[3]) {cellTapped = 3;}
        if (viewId == crossPromButtons[4]) {cellTapped = 4;}
        if (viewId == crossPromButtons[5]) {cellTapped = 5;}
        if (viewId == crossPromButtons[6]) {cellTapped = 6;}
        if (viewId == crossPromButtons[7]) {cellTapped = 7;}
        if (viewId == crossPromButtons[8]) {cellTapped = 8;}
        if (viewId == crossPromButtons[9]) {cellTapped = 9;}
        if (viewId == crossPromButtons[10]) {cellTapped = 10;}
        if (viewId == crossPromButtons[11]) {cellTapped = 11;}

        Intent i = new Intent("android.intent.action.VIEW");
        // With suffix "chess", these become the prefix plus "chessfree" and the prefix plus
        // "chess". The free id is the default store target and is swapped for the full id when the
        // full package is installed.
        String currentPackage = "uk.co.zalnovik." + crossProm_Package_Random[cellTapped] + "free";
        String fullPackage = "uk.co.zalnovik." + crossProm_Package_Random[cellTapped];
        String storeString = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[cellTapped] + "free";
        if (IsAmazonVersion()) {
            storeString = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[cellTapped] + "free";
        }
        if (IsAmazonUnderground()) {
            currentPackage = "uk.co.zalnovik." + crossProm_Package_Random[cellTapped] + "ultimata";
            fullPackage = "uk.co.zalnovik." + crossProm_Package_Random[cellTapped] + "ultimata";
        }
        boolean skip = false;
        // Tapping this app's own entry does nothing, whichever variant is running.
        if (currentPackage.contentEquals(mActivityContext.getPackageName()) || fullPackage.contentEquals(mActivityContext.getPackageName())) {
            skip = true;
        }
        if (packageIsInstalled(fullPackage, mActivityContext)) {
            storeString = "market://details?id=uk.co.zalnovik." + crossProm_Package_Random[cellTapped];
            if (IsAmazonVersion()) {
                storeString = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[cellTapped];
            }
        }
        // The Underground variant overrides any earlier choice of store link.
        if (IsAmazonUnderground()) {
            storeString = "amzn://apps/android?p=uk.co.zalnovik." + crossProm_Package_Random[cellTapped] + "ultimata";
        }

        if (skip == false) {
            if (tracker != null) {
                trackerSend("Cross Prom", "Icon click", storeString, 0);
            }
            if (tracker != null && crossProm_Special_Random[cellTapped] > 0) {
                trackerSend("Cross Prom", "Icon click_" + String.valueOf(crossProm_Special_Random[cellTapped]), storeString, 0);
            }
            // The referrer carries utm_source set to the app name and utm_campaign set to
            // crossprom, encoded with %3D and %26 so both fit inside one referrer value.
            i.setData(Uri.parse(storeString + "&referrer=utm_source%3D" + Get_AppName() + "%26utm_campaign%3Dcrossprom"));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When no app can handle the link, startActivity throws. The exception is swallowed,
            // so the tap simply does nothing.
            try {
                startActivity(i);
            }
            catch (Exception e) {
                // Couldn't open intent in default market!
            }
        }
    }


    /******************** dialogs */

    public void swapIcon(int slotA, int slotB) {
        // Swaps two slots across all five parallel arrays. Swapping only some of them would pair
        // an icon with the wrong name or package. Equal indices leave everything unchanged.
        int temp = crossProm_Images_Random[slotA];
        crossProm_Images_Random[slotA] = crossProm_Images_Random[slotB];
        crossProm_Images_Random[slotB] = temp;

        String tempStr = crossProm_Name_Random[slotA];
        crossProm_Name_Random[slotA] = crossProm_Name_Random[slotB];
        crossProm_Name_Random[slotB] = tempStr;

        tempStr = crossProm_Package_Random[slotA];
        crossProm_Package_Random[slotA] = crossProm_Package_Random[slotB];
        crossProm_Package_Random[slotB] = tempStr;

        int tempInt = crossProm_Special_Random[slotA];
        crossProm_Special_Random[slotA] = crossProm_Special_Random[slotB];
        crossProm_Special_Random[slotB] = tempInt;

        boolean tempBool = crossProm_Installed_Random[slotA];
        crossProm_Installed_Random[slotA] = crossProm_Installed_Random[slotB];
        crossProm_Installed_Random[slotB] = tempBool;
    }

    /**
     * Refreshes the installed flags and treatment codes for all 16 games, then shuffles them and
     * pulls flagged games into the 12 visible slots. It applies store-specific ordering, then
     * binds icons, names, overlays and animations to the visible buttons.
     */
    protected void prepareMoreGamesLayout() {
        int gamesToShowTicksOnCount = 0;
        for (int t=0;t<crossProm_Images_Random.length;t++) {
            String basePackage = "uk.co.zalnovik." + crossProm_Package_Random[t];
            // Reset on each call so a game uninstalled since the last call loses its tick.
            crossProm_Installed_Random[t] = false;
            if (IsAmazonUnderground()) {
                if (AIFBase.packageIsInstalled(basePackage+"ultimata", this)) {
                    crossProm_Installed_Random[t] = true;
                }
            } else {
                if (AIFBase.packageIsInstalled(basePackage, this)) {
                    crossProm_Installed_Random[t] = true;
                } else if (AIFBase.packageIsInstalled(basePackage + "free", this)) {
                    crossProm_Installed_Random[t] = true;
                }
                else {
                    // Only games that are not installed get a fresh treatment: the subclass's
                    // hardcoded value, replaced by the service value for the free package when
                    // that is positive. Installed games keep whatever code they already held.
                    crossProm_Special_Random[t] = getGameSpecificHardcodedPushes(basePackage);
                    int specialTreatment = GetSpecialMoreGamesTreatment(basePackage+"free");
                    if (specialTreatment > 0) {
                        crossProm_Special_Random[t] = specialTreatment;
                    }
                }
            }

            // The running app's own entry always gets code 3, overriding the values above.
            if (getPackageName().contentEquals(basePackage)) {
                crossProm_Special_Random[t] = 3;
            }
            else if (getPackageName().contentEquals(basePackage + "free")) {
                crossProm_Special_Random[t] = 3;
            }

            if (crossProm_Special_Random[t] > 0) {
                gamesToShowTicksOnCount++;
            }
        }

        Random randomGen = new Random();
        // 32 random pair swaps, twice the number of entries. A pair can repeat or name the same
        // index twice, so the result is a loose shuffle.
        for (int a=0;a<crossProm_Images_Random.length*2;a++) {
            int one = randomGen.nextInt(crossProm_Images_Random.length);
            int two = randomGen.nextInt(crossProm_Images_Random.length);
            swapIcon(one, two);
        }
        // For each off-screen slot (12 to 15) holding a flagged game, swaps it with the first
        // visible slot whose code is 0. Flagged games are shown while room exists; if every
        // visible slot is flagged, the game stays hidden.
        for (int s=mTotalCrossPromAds;s<crossProm_Images_Random.length;s++) {
            if (crossProm_Special_Random[s] > 0) {
                for (int t=0;t<mTotalCrossPromAds;t++) {
                    if (crossProm_Special_Random[t] == 0) {
                        swapIcon(s, t);
                        break;
                    }
                }
            }
        }

        // On Amazon builds each of three named games is swapped in turn into the last, off-screen
        // slot. Each swap moves the previous occupant of that slot into the vacated index.
        if (IsAmazonVersion()) {
            for (int i=0;i<crossProm_Images_Random.length-1;i++) {
                if (crossProm_Package_Random[i].contentEquals("stickyblocks")) {
                    swapIcon(i, crossProm_Images_Random.length-1);
                    break;
                }
            }
            for (int i=0;i<crossProm_Images_Random.length-1;i++) {
                if (crossProm_Package_Random[i].contentEquals("tictactoe")) {
                    swapIcon(i, crossProm_Images_Random.length-1);
                    break;
                }
            }
            for (int i=0;i<crossProm_Images_Random.length-1;i++) {
                if (crossProm_Package_Random[i].contentEquals("gomoku")) {
                    swapIcon(i, crossProm_Images_Random.length-1);
                    break;
                }
            }
        }

        // Needs crossPromButtons, crossPromText and crossPromTick to hold at least
        // mTotalCrossPromAds view ids.
        for (int t=0;t<mTotalCrossPromAds;t++) {
            ImageButton button = ((ImageButton) findViewById(crossPromButtons[t]));
            button.setImageResource(crossProm_Images_Random[t]);
            button.setOnClickListener(getOnClickListener());
            ((TextView) findViewById(crossPromText[t])).setText(crossProm_Name_Random[t]);
            if (GetFont() != null) {
                ((TextView) findViewById(crossPromText[t])).setTypeface(GetFont(), Typeface.BOLD);
            }

            boolean doAnimation = false;
            if (crossProm_Installed_Random[t] == true) {
                findViewById(crossPromTick[t]).setVisibility(View.VISIBLE);
                // ImageView alpha on a 0 to 255 scale: 70 dims installed games, while 255 restores
                // full opacity for the others.
                button.setAlpha(70);
                doAnimation = false;
            }
            else if (crossProm_Special_Random[t] == HelperService.MOREGAMES_TREATMENT_NEW) {
                findViewById(crossPromTick[t]).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(crossPromTick[t])).setImageResource(R.drawable.icon_overlay_new);
                button.setAlpha(255);
                doAnimation = true;
            }
            else if (crossProm_Special_Random[t] == HelperService.MOREGAMES_TREATMENT_UPDATED) {
                findViewById(crossPromTick[t]).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(crossPromTick[t])).setImageResource(R.drawable.icon_overlay_new_version);
                button.setAlpha(255);
                doAnimation = true;
            }
            else {
                findViewById(crossPromTick[t]).setVisibility(View.INVISIBLE);
                button.setAlpha(255);
                doAnimation = false;
            }

            if (tracker != null) {
                // Logs each visible icon with its treatment code and package suffix.
                trackerSend("Cross Prom", "Icon show_" + String.valueOf(crossProm_Special_Random[t]), crossProm_Package_Random[t], 0);
            }

            if (doAnimation == true) {
                // The overlay fades from 1 to 0 and shrinks to 90 percent about its centre, each
                // over 1000 ms and repeating forever in reverse, so the badge pulses.
                AnimationSet set = new AnimationSet(true);
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(1000);
                animation.setStartTime(0L);
                animation.setStartOffset(0);
                animation.setFillBefore(false);
                animation.setFillAfter(false);

                animation.setRepeatCount(-1);
                animation.setRepeatMode(Animation.REVERSE);
                set.addAnimation(animation);

                animation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(1000);
                animation.setStartTime(0L);
                animation.setStartOffset(0);
                animation.setFillBefore(false);
                animation.setFillAfter(false);
                animation.setRepeatCount(-1);
                animation.setRepeatMode(Animation.REVERSE);
                set.addAnimation(animation);

                animation.setRepeatCount(-1);
                animation.setRepeatMode(Animation.REVERSE);
                set.setStartTime(0L);
                ((ImageView) findViewById(crossPromTick[t])).startAnimation(set);
            }
        }
    }

    /**
     * Fits the bitmap to the screen width while keeping its aspect ratio. For example, a 2000x1000
     * bitmap on a 1080-wide screen gives an aspect of 2.0 and a 1080x540 result. forceScale is
     * passed as the filter flag.
     */
    public Bitmap scaleToScreen(Bitmap bitmap, boolean forceScale) {
        float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        bitmap = Bitmap.createScaledBitmap(bitmap, mScreenSize[0], (int) (mScreenSize[0] / aspectRatio), forceScale);
        return bitmap;
    }

    /**
     * Calendar months are zero-based: 11 is December, 10 November and 0 January. The window is
     * therefore 29 November to 2 January inclusive, in the device's default time zone.
     */
    protected void setIsChristmasPeriod() {
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

        if (month == 11) {
            isChristmasPeriod = true;
        }
        else if (month == 10) {
            if (day >= 29) {
                isChristmasPeriod = true;
            }
        }
        else if (month == 0) {
            if (day <= 2) {
                isChristmasPeriod = true;
            }
        }
    }


    /**
     * Chooses at most one festive prompt and returns whether one was shown. On first startup it
     * shows the basic prompt until that is done. On later starts it shows the full prompt until
     * answered Yes or No, or, after a Yes, the revert prompt until answered. The revert branch
     * does not check isChristmasPeriod, so it can appear after the season.
     */
    protected boolean showXMasModeDialog(boolean fromFirstStartup) {
        if (isChristmasPeriod == true && mFestiveMode_DontAsk == false && mFestiveMode == false && fromFirstStartup == true && mFestiveMode_Basic_Done == false) {
            showDialog(BASE_DIALOG_XMAS_BASIC);
            return true;
        }
        else if (isChristmasPeriod == true && mFestiveMode_DontAsk == false && mFestiveMode == false && fromFirstStartup == false) {
            showDialog(BASE_DIALOG_XMAS);
            return true;
        }
        else if (mRevertPopupDone == false && mFestiveMode == true && fromFirstStartup == false && mFestiveMode_Accepted == true) {
            showDialog(BASE_DIALOG_XMAS_REVERT);
            return true;
        }
        return false;
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        // Restarts analytics, which onStop drops, only once consent allows it.
        super.onStart();
        if (GetOkToUseData()) {
            onStartAdsAndAnalytics();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops pending work before teardown: handler messages, the data-monitor tick, and all ad
        // views including the interstitial. For free builds on API 8 and up it then unbinds and
        // stops HelperService.
        super.onDestroy();
        if (mActivityHandler != null) {
            mActivityHandler.removeCallbacksAndMessages(null);
            mActivityHandler = null;
        }

        if (mDataMonitorHandler != null && mRunnable != null) {
            mDataMonitorHandler.removeCallbacks(mRunnable);
        }
        mDataMonitorHandler = null;

        killAdViews(true);
        if (IsVersionPaid() == false) {
            if (HelperAPIs.getAndroidVersion() >= 8) {
                doUnbindService();
                Intent intent = new Intent(getApplicationContext(), HelperService.class);
                stopService(intent);
            }
        }
    }

    @Override
    protected void onStop() {
        // Dropping the tracker makes trackerSend a no-op until onStart recreates it.
        super.onStop();
        if (IsVersionPaid() == false) {
            if (tracker != null) {
                tracker = null;
            }
        }
    }

    /**
     * Requests an interstitial and creates the analytics tracker once per start;
     * Get_Analytics_SampleRate must parse as a double.
     */
    protected void onStartAdsAndAnalytics() {
        GetPopupAd();
        if (IsVersionPaid() == false) {
            if (tracker == null && Get_Analytics_TrackingID() != null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                if (analytics != null) {
                    tracker = analytics.newTracker(Get_Analytics_TrackingID());
                    analytics.getLogger().setLogLevel(2);
                    double sampleRate = Double.parseDouble(Get_Analytics_SampleRate());
                    tracker.setSampleRate(sampleRate);
                }
            }
        }
    }

    protected MoPubInterstitial getInterstitial() {
        return mInterstitial;
    }

    /**
     * False when no interstitial has been created.
     */
    protected boolean isInterstialReady() {
        if (mInterstitial != null) {
            return mInterstitial.isReady();
        }
        return false;
    }

    /**
     * Default false. A subclass returning true turns banners off in GetAdNetwork and forces the
     * start and general chances to 100.
     */
    protected boolean isTooSmallForBannerAds() {
        return false;
    }
    /**
     * Decides the banner network: off for screens too small for banners, otherwise the service's
     * choice, switched off when the general chance exceeds 100. While unbound, mAdNetwork keeps
     * its loaded or previous value.
     */
    protected int GetAdNetwork() {
        if (isTooSmallForBannerAds()) {
            mAdNetwork = HelperService.ADNETWORK_OFF;
            return mAdNetwork;
        }
        if (mBoundService != null) {
            mAdNetwork = mBoundService.GetAdNetwork();
            if (GetPopupAdPercentage() > 100) {
                mAdNetwork = HelperService.ADNETWORK_OFF;
            }
        }
        return mAdNetwork;
    }

    /**
     * mIsBound is set as soon as the bind is requested, before the connection completes, so
     * doUnbindService unbinds even if onServiceConnected never ran.
     */
    protected void doBindService() {
        bindService(new Intent(this, HelperService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    protected void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
            mBoundService = null;
        }
    }


    @Override
    protected void onPause() {
        // Cleared before super, so ShowPopupAd and handleMessage stop showing interstitials once
        // paused.
        mRunningForeground = false;
        super.onPause();
    }



    @Override
    protected void onResume() {
        mRunningForeground = true;
        // Marks the slot the monitor wrote most recently (the index minus one, with 0 wrapping to
        // 95) as foreground. A resume between ticks then counts as running for the background
        // tests.
        int newSlot = mDataUsageIndex - 1;
        if (newSlot < 0) {
            newSlot += DATA_PERIODS_LOGGED;
        }
        mRunningLog[newSlot] = mRunningForeground;

        // Both banner fields are null before the first setup or after the monitor's background
        // teardown; in either case the banners are rebuilt in the subclass container.
        if (mMoPubAdView == null && mAdmobAd == null) {
            Log.i("AI", "mNeedToRestoreAds set to true");
            if (IsVersionPaid() == false) {
                if (this.findViewById(Get_AdContainerID()) != null) {
                    Log.i("AI", "SetupBannerAd on restore");
                    SetupBannerAd(((ViewGroup) this.findViewById(Get_AdContainerID())));
                }
            }
        }

        super.onResume();
    }

    public void runAfterAIFNETConnect(){}

    /**
     * Writes the base state into the caller's editor and leaves committing to the caller. A null
     * path is written with putString(null), which removes the key, so loading then reads the null
     * default.
     */
    public void saveSettings_Base(SharedPreferences.Editor editor) {
        editor.putInt("adNetwork", mAdNetwork);
        editor.putBoolean("mPrivacyAccepted", mPrivacyAccepted);

        editor.putInt("mGamesSinceLastAd", mGamesSinceLastAd);
        editor.putBoolean("mFestiveMode", mFestiveMode);
        editor.putBoolean("mFestiveMode_DontAsk", mFestiveMode_DontAsk);
        editor.putBoolean("mFestiveMode_Basic_Done", mFestiveMode_Basic_Done);
        editor.putBoolean("mRevertPopupDone", mRevertPopupDone);
        editor.putBoolean("mFestiveMode_Accepted", mFestiveMode_Accepted);

        editor.putInt("mRevertTo1", mRevertTo1);
        editor.putInt("mRevertTo2", mRevertTo2);
        editor.putInt("mRevertTo3", mRevertTo3);
        editor.putInt("mRevertTo4", mRevertTo4);
        if (mRevert_CustomBackgroundPath != null) {
            editor.putString("revert_customBackground", mRevert_CustomBackgroundPath.toString());
        }
        else {
            editor.putString("revert_customBackground", null);
        }
        if (mRevert_CustomCardBackPath != null) {
            editor.putString("revert_customCardBack", mRevert_CustomCardBackPath.toString());
        }
        else {
            editor.putString("revert_customCardBack", null);
        }
    }
    /**
     * EU status is recomputed from the device on every load rather than saved. An unset ad network
     * defaults to MoPub.
     */
    public void loadSettings_Base(SharedPreferences savedSettings) {
        mIsEUUser = isInEU();

        mPrivacyAccepted = savedSettings.getBoolean("mPrivacyAccepted", false);
        mAdNetwork = savedSettings.getInt("adNetwork", HelperService.ADNETWORK_MOPUB);
        mGamesSinceLastAd = savedSettings.getInt("mGamesSinceLastAd", 0);
        mFestiveMode = savedSettings.getBoolean("mFestiveMode", false);
        mFestiveMode_DontAsk = savedSettings.getBoolean("mFestiveMode_DontAsk", false);
        mFestiveMode_Basic_Done = savedSettings.getBoolean("mFestiveMode_Basic_Done", false);
        mRevertPopupDone = savedSettings.getBoolean("mRevertPopupDone", false);
        // The default is the festive mode just loaded, so a save without this key treats an active
        // festive mode as accepted. This read must stay after the mFestiveMode read.
        mFestiveMode_Accepted = savedSettings.getBoolean("mFestiveMode_Accepted", mFestiveMode);

        mRevertTo1 = savedSettings.getInt("mRevertTo1", 0);
        mRevertTo2 = savedSettings.getInt("mRevertTo2", 0);
        mRevertTo3 = savedSettings.getInt("mRevertTo3", 0);
        mRevertTo4 = savedSettings.getInt("mRevertTo4", 0);
        try {
            mRevert_CustomBackgroundPath = null;
            String getPathString = savedSettings.getString("revert_customBackground", null);
            if (getPathString != null) {
                mRevert_CustomBackgroundPath = Uri.parse(getPathString);
            }
            mRevert_CustomCardBackPath = null;
            getPathString = savedSettings.getString("revert_customCardBack", null);
            if (getPathString != null) {
                mRevert_CustomCardBackPath = Uri.parse(getPathString);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    public abstract View.OnClickListener getOnClickListener();

    public abstract void HideActionBar();
    public abstract void ShowActionBar();

    /**
     * Reports an overrun as an analytics event. The category is KilledDueToDataUsage on mobile and
     * HighDataUsage otherwise; the label is the window length in minutes and the value is in
     * megabytes. It finishes the activity and returns true on mobile or in the background. For
     * example, 70 MB in 60 minutes in the foreground on Wi-Fi sends HighDataUsage,
     * Foreground_NotMobile, "60", 70 and returns false.
     */
    protected boolean KillAppDueToDataUsage(boolean background, int mega, int minutes, boolean inMobile) {
        String mobileText = "NotMobile";
        String action = "HighDataUsage";
        if (inMobile) {
            mobileText = "Mobile";
            action = "KilledDueToDataUsage";
        }
        if (background) {
            trackerSend(action, "Background_" + mobileText, String.valueOf(minutes), mega);
        }
        else {
            trackerSend(action, "Foreground_" + mobileText, String.valueOf(minutes), mega);
        }
        if (inMobile || background) {
            finish();
            return true;
        }
        return false;
    }

    // --- Network Connection ---
    protected int getNetworkConnection() {
        // Wi-Fi wins when both networks are connected. Returns NETWORK_NONE when neither is
        // connected or the connectivity service is unavailable.
        boolean isConnectedWifi = false;
        boolean isConnectedMobile = false;
        ConnectivityManager connectivityManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null) {
                isConnectedWifi = wifiNetwork.isConnected();
            }

            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetwork != null) {
                isConnectedMobile = mobileNetwork.isConnected();
            }
        }
        if (isConnectedWifi) {
            return NETWORK_WIFI;
        }
        if (isConnectedMobile) {
            return NETWORK_MOBILE;
        }
        return NETWORK_NONE;
    }

    /**
     * Rolls 1 to 100 and counts a hit when the roll is at or below the chosen percentage. For
     * example, a percentage of 30 hits on rolls 1 to 30, 100 always hits and 0 never does. Returns
     * false while unbound.
     */
    protected boolean GetShowPopupNow(boolean afterComputerTurn, boolean afterHuman) {
        if (mBoundService != null) {
            int percentageToUse;
            if (afterComputerTurn) {
                percentageToUse = GetPopupAdPercentage_Start();
            }
            else if (afterHuman) {
                percentageToUse = GetPopupAdPercentage_AfterHand();
            }
            else {
                percentageToUse = GetPopupAdPercentage();
            }
            boolean percentageShow = false;
            int popupRand = mRandy.nextInt(100) + 1;
            if (popupRand <= percentageToUse) {
                percentageShow = true;
            }
            // The service receives the percentage and the local hit and makes the final decision;
            // only a return of 1 shows an ad.
            int popupAdChance = mBoundService.eng_GetShowPopupNow(percentageToUse, percentageShow == true ? 1 : 0);
            if (popupAdChance == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces mCustomBackground, recycling the previous bitmap first. A null Uri just clears it.
     * Images taken through the sampling path are downscaled, optionally rotated from EXIF, and
     * stored as a screen-width copy.
     */
    protected void loadBackgroundCustomImage(Uri imageURI, Boolean storedCopy) throws IOException {
        if (mCustomBackground != null) {
            mCustomBackground.recycle();
        }
        mCustomBackground = null;
        if (imageURI != null) {
            // The sampling path runs for stored copies and for any picture outside the app's
            // external files directory. A non-stored Uri already inside that directory is decoded
            // directly at full size.
            boolean pick = storedCopy;
            if (storedCopy == false) {
                File filesDir = getExternalFilesDir(null);
                if (imageURI.toString().contains(filesDir.toString())) {
                }
                else {
                    pick = true;
                }
            }
            if (pick) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                try (InputStream bounds = getContentResolver().openInputStream(imageURI)) {
                    BitmapFactory.decodeStream(bounds, null, o);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // An unreadable source returns here, leaving mCustomBackground null after the
                    // old bitmap was recycled.
                    return;
                }
                int longerSide = o.outHeight;
                if (o.outWidth > o.outHeight) {
                    longerSide = o.outWidth;
                }
                int dimens = mScreenSize[0];
                if (mScreenSize[1] > dimens) {
                    dimens = mScreenSize[1];
                }
                // The sample size is the image's longer side divided by the screen's longer side,
                // using integer division. For example, a 6000x4000 photo on a 1080x1920 screen
                // gives 3, which rounds up to 4 and decodes at 1500x1000. Values from 3 to 64
                // round up to the next power of two, 1 and 2 stay, and results of 0 are clamped to
                // 1.
                int scale = longerSide / dimens;
                o.inSampleSize = scale;
                if (o.inSampleSize < 1) {o.inSampleSize = 1;}
                if (o.inSampleSize > 2) {
                    int divide = 2;
                    int multiply = 4;
                    for (int i = 0; i < 5; i++) {
                        if (o.inSampleSize > divide && o.inSampleSize <= multiply) {
                            o.inSampleSize = multiply;
                            break;
                        }
                        divide *= 2;
                        multiply *= 2;
                    }
                }
                // Decode bitmap with inSampleSize set
                o.inJustDecodeBounds = false;
                try (InputStream picture = getContentResolver().openInputStream(imageURI)) {
                    mCustomBackground = BitmapFactory.decodeStream(picture, null, o);
                }

                // EXIF rotation is applied only when cropping is unavailable. The path comes from
                // the MediaStore DATA column, and rotate stays 0 when no path is found.
                if (allowCropping() == false) {
                    String imagePath = getRealPathFromURI(this, imageURI);
                    int rotate = 0;
                    if (imagePath != null) {
                        rotate = getExifRotation(imagePath);
                    }
                    if (rotate != 0 && imagePath != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);
                        mCustomBackground = Bitmap.createBitmap(mCustomBackground, 0, 0, mCustomBackground.getWidth(), mCustomBackground.getHeight(), matrix, true);
                    }
                }

                // The stored copy is scaled to screen width, written out, and
                // mCustomBackgroundPath then points to it. The in-memory bitmap stays at its
                // decoded size.
                if (mCustomBackground != null) {
                    storeImage(mCustomBackground);
                }
            }
            else {
                // Files already inside the app's directory are decoded without sampling or
                // rotation.
                try (InputStream picture = getContentResolver().openInputStream(imageURI)) {
                    mCustomBackground = BitmapFactory.decodeStream(picture, null, null);
                }
            }
        }
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. Returns null when
     * the query gives no cursor, and the cursor is closed on every path out.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Overwrites the same file on every call, so only the latest stored background exists.
     * Failures are logged and leave mCustomBackgroundPath unchanged.
     */
    private void storeImage(Bitmap image) {
        File pictureFile = new File(getExternalFilesDir(null), "custombackground.tmp");
        if (pictureFile == null) {
            Log.d("AI", "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            image = scaleToScreen(image, true);
            FileOutputStream fos = new FileOutputStream(pictureFile);
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            image.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
            mCustomBackgroundPath = Uri.fromFile(pictureFile);
        } catch (FileNotFoundException e) {
            Log.d("AI", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("AI", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF rotate tags. Returns 0 for normal, missing or
     * mirrored orientations, and for any exception, including a file ExifInterface cannot open.
     */
    public static int getExifRotation(String imgPath) {
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            String orientationTag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int rotationParam = 0;
            if (!TextUtils.isEmpty(orientationTag)) {
                int orientation = Integer.parseInt(orientationTag);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        rotationParam = 0;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationParam = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationParam = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationParam = 270;
                        break;

                    default:
                        break;
                }
            }
            return rotationParam;
        }
        catch (Exception e) {
        }
        return 0;
    }

    /**
     * Defaults to 4; the service value replaces it unless it is -1. The else branch sets the same
     * default again.
     */
    protected int GetMoreGamesFrequency() {
        int freq = 4;
        if (mBoundService != null) {
            int rFreq = mBoundService.GetAIFNETParameter(HelperService.PARAM_MGF);
            if (rFreq != -1) {
                freq = rFreq;
            }
        }
        else {
            freq = 4;
        }
        return freq;
    }
    /**
     * Sends a screen-view hit under the given name; does nothing without a tracker.
     */
    protected void trackerPageLog(String name) {
        if (tracker != null) {
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }
    /**
     * Sends one event hit; the call is dropped when the tracker is null, for example before
     * consent or after onStop.
     */
    protected void trackerSend(String category, String action, String label, int value) {
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }
    /**
     * Derives a value from the package name by shifting the running long left one bit and OR-ing
     * in each character code, then finishes the activity when the result differs from GetPKID. For
     * "ab" this gives 97, then 194 | 98 = 226. After 64 shifts the earliest bits fall off the top
     * of the long.
     */
    protected void initGoogleServices() {
        String name = getPackageName();
        long product = 0;
        for (int t=0;t<name.length();t++) {
            char thing = name.charAt(t);
            product = product << 1;
            product = product | thing;
        }
        if (GetPKID() != product) {
            Log.e("AI", "Google Services Failed To Initialise");
            finish();
        }
    }

    /**
     * Decides EU status from four device sources in order: SIM country, network country, the
     * default time zone and the calendar's time zone. The first match returns true. Any failure
     * along the way is also treated as EU, so consent is asked.
     */
    protected boolean isInEU() {
        boolean eu = false;
        List<String> ecList = new ArrayList<>();
        ecList.add("AT");
        ecList.add("BE");
        ecList.add("BG");
        ecList.add("HR");
        ecList.add("CY");
        ecList.add("CZ");
        ecList.add("DK");
        ecList.add("EE");
        ecList.add("FI");
        ecList.add("FR");
        ecList.add("GF");
        ecList.add("PF");
        ecList.add("TF");
        ecList.add("DE");
        ecList.add("GR");
        ecList.add("HU");
        ecList.add("IE");
        ecList.add("IT");
        ecList.add("LV");
        ecList.add("LT");
        ecList.add("LU");
        ecList.add("MT");
        ecList.add("NL");
        ecList.add("PL");
        ecList.add("PT");
        ecList.add("RO");
        ecList.add("SK");
        ecList.add("SI");
        ecList.add("ES");
        ecList.add("SE");
        ecList.add("ES");
        ecList.add("GB");

        // Tracks whether the latest source could not be read. Each block sets it, and its final
        // value decides the fallback result.
        boolean getFail = true;
        try {
            // The country code must be exactly two letters. An empty SIM country skips the loop
            // but still clears getFail.
            String country = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
            if (country != null && country.length() == 2) {
                country = country.toUpperCase();
                for (int t=0;t<ecList.size();t++) {
                    if (ecList.get(t).equalsIgnoreCase(country)) {
                        getFail = false;
                        Log.i("AI", "is EU User (sim)");
                        return true;
                    }
                }
            }
            getFail = false;
        }
        catch (Exception e) {
            getFail = true;
        }
        try {
            TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // The network country is consulted only on non-CDMA phones.
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String country = manager.getNetworkCountryIso();
                if (country != null && country.length() == 2) {
                    country = country.toUpperCase();
                    for (int t=0;t<ecList.size();t++) {
                        if (ecList.get(t).equalsIgnoreCase(country)) {
                            getFail = false;
                            Log.i("AI", "is EU User (net)");
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            getFail = true;
        }

        try {
            TimeZone tz = TimeZone.getDefault();
            String timeZ = tz.getID().toLowerCase();
            // Ids of at least 10 characters are lowercased and checked for "euro", so
            // "Europe/Paris" matches. A shorter id such as "UTC" sets getFail, which makes the
            // method return true.
            if (timeZ != null && timeZ.length() >= 10) {
                if (timeZ.contains("euro") == true) {
                    getFail = false;
                    Log.i("AI", "is EU User (time)");
                    return true;
                }
            }
            else {
                getFail = true;
            }
        }
        catch (Exception e) {
            getFail = true;
        }
        try {
            // The same test again, using the time zone reported by the default Calendar.
            String timeZ = Calendar.getInstance().getTimeZone().getID().toLowerCase();
            if (timeZ != null && timeZ.length() >= 10) {
                if (timeZ.contains("euro") == true) {
                    getFail = false;
                    Log.i("AI", "is EU User (time)");
                    return true;
                }
            }
            else {
                getFail = true;
            }
        }
        catch (Exception e) {
            getFail = true;
        }

        // A failure or a short time-zone id in the last checks counts as EU. eu is never set to
        // true, so getting here without a failure returns false. For example, SIM and network "us"
        // with "America/New_York" return false.
        if (getFail) {
            Log.i("AI", "is EU User (err)");
            return true;
        }
        return eu;
    }

}
