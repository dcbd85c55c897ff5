/*
 * Abstract activity base that signs the player into Google Play Games and builds the Games
 * clients. It can also trade the account's server auth code for a Firebase sign-in, and it keeps
 * multiplayer state in step with database references through registered listeners. Control runs
 * onStart → signInSilently (or onActivityResult after the sign-in screen) → onConnected →
 * onSignInSucceeded → getCurrentPlayerSignedIn → firebaseAuthWithPlayGames →
 * loadUserDataFromDatabase, whose user listener then starts the invite and match-list listeners.
 * Every listener goes through the shared registry mReferencesWithListeners, so signing out can
 * detach them all. Settings are saved in the private preferences file "GOOGLE_PLAY_GAMES_2", and
 * the many empty methods are hooks for subclasses.
 */
package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.u_2;
import com.google.firebase.auth.w_2;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;
import com.google.firebase.messaging.FirebaseMessaging;
import com.safedk.android.utils.Logger;

import j0.a_2;
import j0.g;
import j0.i_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the abstract platform queries and override the empty hooks and the view-id
 * getters. Those getters return -1 by default, so every UI update here is wrapped in a null check
 * on findViewById.
 */
public abstract class GooglePlusGameActivity_4 extends AppCompatActivity {

    static final String TAG = "Multiplayer";

    /**
     * ISO3 language code read from the default Locale in onStart, saved by saveMultiplayerToken
     * and passed under LANGUAGE by sendFirebaseTokenToDatabase.
     */
    protected String mDeviceLanguage;
    /**
     * Set when the stored language differs from the current one, or when nothing is stored.
     * Cleared once a token send completes.
     */
    protected boolean mDeviceLanguageNeedsToBeSubmittedDatabase;
    /**
     * Read only by isGoogleSwitchedOn, and there only while no account is signed in.
     */
    protected boolean googlePlusSwitchedOff = false;

    // Request code used to invoke sign in user interactions.
    protected static final int RC_SIGN_IN = 9001;
    /**
     * Result of the player-search screen started by searchPlayer; onActivityResult reads the first
     * returned player.
     */
    protected static final int RC_SEARCH_PLAYERS = 9002;
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_LOOK_AT_MATCHES = 10001;

    // Client used to interact with Google APIs.
    protected GoogleSignInClient mSignInClient = null;
    /**
     * Assigned in onCreate only when isGoogleCompatible() is true, and stays null otherwise.
     */
    protected FirebaseAuth mFirebaseAuth = null;

    public static final int RC_RESOLVE = 5000;
    /**
     * Request code for the achievements and leaderboard screens; onActivityResult has no branch
     * for it, so those results are ignored.
     */
    public static final int RC_UNUSED = 5001;

    public static final int MAX_PLAYER_INFO = 20;
    /**
     * Caps the recent-opponent list in addRecentPlayerToList and loadRecentPlayers;
     * saveRecentPlayers writes slots 0 to 2, which matches this value of 3.
     */
    public static final int MAX_RECENT_OPPONENTS = 3;

    /**
     * Window length in milliseconds for registerDatabaseDownload, compared against
     * SystemClock.uptimeMillis() values.
     */
    public static final int DOWNLOAD_CHECK_TIME_INTERVAL = 10000;

    private static final int MATCH_WAITING_FOR_PLAYERS = 0;
    private static final int MATCH_IN_PROGRESS = 1;
    private static final int MATCH_ABANDONED = 2;
    private static final int MATCH_COMPLETED = 3;

    public static final int CLIENT_GAMES = 0x01;
    public static final int CLIENT_APPSTATE = 0x04;
    /**
     * Bit flags OR-ed into mRequestedClients; getSignInOptions tests only CLIENT_GAMES.
     */
    public static final int CLIENT_SNAPSHOT = 0x08;

    protected int mRequestedClients = CLIENT_GAMES;
    /**
     * isSignedIn depends only on whether this field is non-null. onSignInSucceeded sets it;
     * onSignInFailed and signOut clear it.
     */
    protected GoogleSignInAccount mGoogleSignInAccount = null;
    protected FirebaseUser mFirebaseUser = null;
    protected AchievementsClient mAchievementsClient = null;
    protected LeaderboardsClient mLeaderboardsClient = null;
    protected SnapshotsClient mSnapshotClient = null;
    protected PlayersClient mPlayersClient = null;
    protected ImageManager mImageManager = null;

    /**
     * Three states: -1 means undecided (the onStart default when GetRunCounter_GPG() is not
     * negative), 0 off, 1 on. loadUserDataFromDatabase sends the -1 case to
     * checkForEmptyMatchList_BeforeSignIn.
     */
    protected int mOnlineMultiplayerEnabled = 0;
    /**
     * Leaderboard id that onSignInSucceeded opens when mMoveToAfterSignIn is 3.
     */
    public String mMoveToAfterSignIn_specific;
    protected Player mThisPlayer = null;
    protected String mThisPlayerName = null;
    /**
     * Set only in firebaseAuthWithPlayGames, from the Firebase user's provider entries. Every
     * database method returns early while it is null, and signOut clears it.
     */
    protected String mThisPlayer_GPGId = null;
    /**
     * Filled by imageLoadListener and copied by loadPlayerProfileIconToView; it may stay null if
     * the image fails to load.
     */
    protected Drawable mThisPlayerImage = null;

    protected Player mOpponentPlayer = null;
    protected Player mSearchForPlayer = null;

    /**
     * Player caches keyed by player id (A1()). loadPlayerToHashMap stores null for an id whose
     * load failed or was cancelled, so that id is not requested again.
     */
    public HashMap<String, Player> mAllMatchPlayers = new HashMap<>();
    public HashMap<String, Player> mInvitePlayers = new HashMap<>();
    /**
     * Drawable cache keyed by player id, filled by the loader in loadPlayerProfileIconToView.
     */
    public HashMap<String, Drawable> mPlayerImages = new HashMap<>();


    /**
     * One- to four-letter keys used as segments when chaining references. GAMES_MAIN and GAMES_1
     * share the text "g" but are chained under different parents (the root versus a user's entry).
     */
    public static final String LANGUAGE = "l";
    public static final String USERS = "u";
    public static final String GAMES_MAIN = "g";
    public static final String TOKENS = "t";
    public static final String GAMES_1 =  "g";
    public static final String INVITES_1 = "i";
    public static final String GAMES_3 =  "g3";
    public static final String INVITES_3 = "i3";
    public static final String OPEN = "o";
    public static final String OPEN_ALL = "oall";
    public static final String ONLINE = "on";
    public static final String UID = "uid";

    /**
     * Parallel lists: the player at an index belongs to the id at the same index.
     * loadOpponentPlayersFromRecent and addRecentPlayerToList keep the two the same length.
     */
    public List<String> mRecentPlayers_Ids = new ArrayList<>();
    public List<Player> mRecentPlayers_Players = new ArrayList<>();

    /**
     * At most one listener per reference. registerReferenceListener refuses a second one, and
     * removal looks up the stored listener to pass to h(). Callers rebuild reference chains rather
     * than keep instances, so lookups rely on the reference type's equals and hashCode.
     */
    public HashMap<b_2, i_2> mReferencesWithListeners = new HashMap<>();
    public HashMap<b_2, Long> mReferencesDataUse = new HashMap<>();
    /**
     * References a subclass marks as on hold. removeReferenceListener and
     * removeAllReferenceListeners also drop them from this list.
     */
    private ArrayList<b_2> mReferenceListenersOnHold = new ArrayList<>();
    /**
     * Saved under "mConnectOnStart". It becomes true after a successful sign-in through the
     * sign-in screen and false after a multiplayer sign-out by the user. When true, onStart signs
     * in silently and beginUserInitiatedSignIn tries a silent sign-in before showing the screen.
     */
    private boolean mConnectOnStart = false;
    /**
     * Set when the token broadcast arrives before Firebase sign-in; cleared by
     * sendFirebaseTokenToDatabase.
     */
    private boolean mMultiplayerTokenChanged = false;
    protected boolean mAutoEnableMultiplayer = false;

    /**
     * Cached root chain, created on first use by getDatabaseReference.
     */
    protected b_2 mDatabase = null;

    // local data - from firebase
    public MultiplayerUser mMultiplayerUser_Temp = null;
    /**
     * Match id lists rebuilt by the createMatchListListener handlers; each value is the string
     * "1".
     */
    public HashMap<String, String> mMultiplayerMatchList_1 = null;
    public HashMap<String, String> mMultiplayerMatchList_3 = null;
    public MultiplayerInviteList mMultiplayerInviteList_1 = null;
    public MultiplayerInviteList mMultiplayerInviteList_3 = null;
    /**
     * True once the user's entry has been read with a value. createMatchListListener does nothing
     * while it is false.
     */
    public boolean mUserInDatabase = false;
    /**
     * Raw value read at ".info/serverTimeOffset"; mClockSkewWRTElapsed is derived from it in
     * addServerTimerDelayListener.
     */
    public double mServerTimeOffset = 0.0;
    public long mClockSkewWRTElapsed = 0L;
    /**
     * Counts createUserInDatabase calls made by the user listener; it is reset to 0 on each
     * loadUserDataFromDatabase.
     */
    public int mCreateUserAttempts = 0;
    private b_2 mLastConnectionRef = null;
    /**
     * Per-section counter and window start used by registerDatabaseDownload.
     */
    public HashMap<String, Integer> mDownloadCounter = new HashMap<>();
    public HashMap<String, Long> mDownloadTime = new HashMap<>();
    /**
     * While true, firebaseAuthWithPlayGames returns false without trying. onSignInSucceeded resets
     * it on multiplayer builds.
     */
    public boolean mErrorWithProfile = false;
    public boolean isDoingTurn = false;
    /**
     * Screen to open after sign-in: 1 achievements, 2 all leaderboards, 3 the leaderboard in
     * mMoveToAfterSignIn_specific. onSignInSucceeded resets it to -1.
     */
    public int mMoveToAfterSignIn = -1;
    public Typeface mGoogleFont = null;

    public boolean m_delayDisconnect = false;
    public boolean m_exitAppAfterDisconnect = false;


    public GooglePlusGameActivity_4() {
        setRequestedClients(CLIENT_GAMES);
    }

    public GooglePlusGameActivity_4(int requestedClients) {
        setRequestedClients(requestedClients);
    }

    /**
     * Sets the requested clients. The preferred way to set the requested clients is via the
     * constructor, but this method is available if for some reason your code cannot do this in the
     * constructor. This must be called before onCreate in order to
     * take effect.
     *
     * @param requestedClients The requested clients, a combination of CLIENT_GAMES,
     *                         CLIENT_APPSTATE or CLIENT_SNAPSHOT.
     */
    protected void setRequestedClients(int requestedClients) {
        // getSignInOptions reads this value, and onCreate builds mSignInClient from those options,
        // which is why the call must come before onCreate.
        mRequestedClients = requestedClients;
    }

    public abstract Activity GetMainActivityContext();

    /**
     * Loader for this player's own icon, started from getCurrentPlayerSignedIn. It stores the
     * drawable even when imageLoaded is false, so mThisPlayerImage can end up null, and then
     * refreshes the UI hook.
     */
    private ImageManager.OnImageLoadedListener imageLoadListener = new ImageManager.OnImageLoadedListener() {
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean imageLoaded) {
            if (!imageLoaded)
            {
                Log.e(TAG, "player image wasn't loaded");
            }

            mThisPlayerImage = drawable;

            updateThisPlayerUI();
        }
    };

    // Wraps startActivityForResult with a log line and ignores a null intent
    public static void safedk_ComponentActivity_startActivityForResult(ComponentActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // counts downloads of a section within the check interval; returns the count once it reaches 10, otherwise 0
    public int registerDatabaseDownload(String section) {
        // Example: the first call for a section at t=0 sets count 1 and window start 0. Nine more
        // calls before t=10000 raise the count to 10; the tenth call sends the alert and returns
        // 10. A call at t=10001 resets the count to 1, because the window start is changed only on
        // a reset.
        long CurrentUpTime = SystemClock.uptimeMillis();

        if (mDownloadCounter.containsKey(section)) {
            if (CurrentUpTime - mDownloadTime.get(section) > DOWNLOAD_CHECK_TIME_INTERVAL) {
                mDownloadCounter.put(section, 1);
                mDownloadTime.put(section, CurrentUpTime);
            } else {
                int number = mDownloadCounter.get(section) + 1;
                mDownloadCounter.put(section, number);

                if (number >= 10) {
                    sendDatabaseDownloadAlert(section, number);
                    return number;
                }

            }
        } else {
            mDownloadCounter.put(section, 1);
            mDownloadTime.put(section, CurrentUpTime);
        }

        return 0;
    }

    /**
     * Hook called each time a section's count reaches 10 or more inside one window, and also from
     * the user listener with a section name and the number 1.
     */
    public void sendDatabaseDownloadAlert(String Section, int number) {

    }

    /**
     * The first call builds the chain from c_2 and caches it, so every later chain starts from the
     * same instance.
     */
    public b_2 getDatabaseReference() {
        if (mDatabase == null) {
            mDatabase = c_2.b().e();
        }

        return mDatabase;
    }

    public String getFirebaseUserId() {

        if (mFirebaseUser != null) {
            return mFirebaseUser.m();
        } else {
            return null;
        }
    }

    /**
     * Listens for this player's entry under INVITES_1. Each change replaces
     * mMultiplayerInviteList_1 with the snapshot read as a MultiplayerInviteList, requests any
     * unknown inviters, and tells the UI unless match data is still loading. Because registration
     * refuses duplicates, calling this again while the listener is attached adds nothing.
     */
    public void loadUserInvitesFromDatabase_1() {
        if (mThisPlayer_GPGId == null) { return; }

        registerReferenceListener(getDatabaseReference().l(INVITES_1).l(mThisPlayer_GPGId), new i_2() {
            @Override
            public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                // The _1 and _3 handlers pass the same section name, so they share one download
                // counter and window.
                registerDatabaseDownload("loadUserInvitesFromDatabase");
                Log.d("AIF_SIGNIN", "Invites Listener  Invites 1 changed");
                mMultiplayerInviteList_1 = dataSnapshot.h(MultiplayerInviteList.class);
                // might need to null mMultiplayerInviteList here first if we switch user
                loadOpponentPlayersFromInvites();

                if (!getStillLoadingMatchData()) {
                    onUserDataUpdated();
                }
            }

            @Override
            public void onCancelled(a_2 databaseError) {
                Log.w("AIF_SIGNIN", "Invites Listener  Invites load onCancelled", databaseError.g());
            }

        });
    }

    /**
     * Same as loadUserInvitesFromDatabase_1, but for the INVITES_3 tree and
     * mMultiplayerInviteList_3.
     */
    public void loadUserInvitesFromDatabase_3() {
        if (mThisPlayer_GPGId == null) { return; }

        registerReferenceListener(getDatabaseReference().l(INVITES_3).l(mThisPlayer_GPGId), new i_2() {
            @Override
            public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                registerDatabaseDownload("loadUserInvitesFromDatabase");
                Log.d("AIF_SIGNIN", "Invites Listener  Invites 3 changed");
                mMultiplayerInviteList_3 = dataSnapshot.h(MultiplayerInviteList.class);
                // might need to null mMultiplayerInviteList here first if we switch user
                loadOpponentPlayersFromInvites();

                if (!getStillLoadingMatchData()) {
                    onUserDataUpdated();
                }
            }

            @Override
            public void onCancelled(a_2 databaseError) {
                Log.w("AIF_SIGNIN", "Invites Listener  Invites load onCancelled", databaseError.g());
            }

        });
    }

    public abstract boolean IsAmazonVersion();
    public abstract boolean UsesMultiplayer();
    public abstract boolean UsesCloudSave();
    public abstract int GetMultiplayerVersion();
    public abstract Handler GetActivityHandler();

    public abstract int GetRunCounter_GPG();

    protected boolean isGoogleCompatible() {
        return !IsAmazonVersion();
    }

    /**
     * A signed-in account always counts as on, a signed-out one counts as on unless
     * googlePlusSwitchedOff is set, and it is never on when isGoogleCompatible() is false.
     */
    protected boolean isGoogleSwitchedOn() {
        if (isGoogleCompatible()) {
            if (isSignedIn()) {
                return true;
            } else {
                return !googlePlusSwitchedOff;
            }
        } else {
            return false;
        }
    }

    /**
     * Only the stored account decides the result; the options built here are not consulted.
     */
    protected boolean isSignedIn() {
        if (isGoogleCompatible()) {
            GoogleSignInOptions signInOptions = getSignInOptions();
            return (mGoogleSignInAccount != null);
        } else {
            return false;
        }
    }

    /**
     * Gets the GoogleSignInOptions object used for the GoogleSignInClient
     *
     * @return The GoogleSignInOptions to use for the GoogleSignInClient
     */
    GoogleSignInOptions getSignInOptions() {
        // Builds new options on every call, starting from GoogleSignInOptions.m. It adds Games.a
        // when the CLIENT_GAMES bit is set and passes the subclass's getFirebaseServerAuthCode()
        // to e() when that is non-null. mSignInClient is built once in onCreate, so later changes
        // affect only the clients made in trySignInSilentlyThenPopup and signInSilently.
        GoogleSignInOptions.Builder signInBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.m);

        if ((mRequestedClients & CLIENT_GAMES) != 0) {
            signInBuilder.d(
                    Games.a);
        }

        if (getFirebaseServerAuthCode() != null) {
            signInBuilder.e(getFirebaseServerAuthCode());
        }

        return signInBuilder.a();
    }

    public void startGame() { }

    /**
     * Clears cached multiplayer data before any attempt. It stores autoEnableMultiplayer for
     * onActivityResult, which turns multiplayer on after a successful screen sign-in. It needs
     * mSignInClient from onCreate.
     */
    public void beginUserInitiatedSignIn(boolean autoEnableMultiplayer) {

        if (isGoogleCompatible()) {
            mAutoEnableMultiplayer = autoEnableMultiplayer;
            Log.d("AIF_SIGNIN", "beginUserInitiatedSignIn");
            clearLocalMultiplayerData();

            // With no earlier successful sign-in, it goes straight to the sign-in screen;
            // otherwise it first tries without showing it.
            if (!mConnectOnStart) {
                // Start the sign in flow:
                Intent intent = mSignInClient.d();
                safedk_ComponentActivity_startActivityForResult(this, intent, RC_SIGN_IN);
            } else {
                trySignInSilentlyThenPopup();
            }
        }
    }

    /**
     * Runs f() on a new client built from the current options. Success connects directly; failure
     * falls back to the sign-in screen under RC_SIGN_IN, so the result still arrives in
     * onActivityResult. Passing the activity to addOnCompleteListener ties the callback to it, so
     * the callback is dropped once the activity stops.
     */
    private void trySignInSilentlyThenPopup() {
        GoogleSignInOptions signInOptions = getSignInOptions();
            GoogleSignInClient signInClient = GoogleSignIn.a(this, signInOptions);

            OnCompleteListener oc = new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    boolean successful = task.isSuccessful();
                    if (successful) {
                        Log.d("AIF_SIGNIN", "signInSilently  Task Success");
                        // The signed in account is stored in the task's result.
                        GoogleSignInAccount signedInAccount = task.getResult();
                        onConnected(signedInAccount);
                    } else {
                        Log.w("AIF_SIGNIN", "signInSilently  Task Fail ", task.getException());
                        Intent intent = mSignInClient.d();
                        safedk_ComponentActivity_startActivityForResult(GooglePlusGameActivity_4.this,intent, RC_SIGN_IN);
                    }
                }
            };

            Task task = signInClient.f()
                    .addOnCompleteListener(this, oc);

    }


    /**
     * Called from onStart only when mConnectOnStart is set. It connects at once only if an account
     * exists, GoogleSignIn.e approves it for the options' H1() value, and N1() is non-null.
     * Otherwise it runs f() on a new client: success connects, and failure calls onDisconnected,
     * which signs out without showing the sign-in screen.
     */
    private void signInSilently() {
        GoogleSignInOptions signInOptions = getSignInOptions();
        GoogleSignInAccount account = GoogleSignIn.c(this);

        if (account != null) {
            String accountID = account.J1();
            Log.d("AIF_SIGNIN", "signInSilently  Account ID:" + accountID);

            String authCode = account.N1();
            Log.d("AIF_SIGNIN", "signInSilently  ServerAuthCode present:" + (authCode != null));

        }

        boolean permissions = GoogleSignIn.e(account, signInOptions.H1());

        boolean hasserverauthcode = (account != null  && (account.N1() != null));

        if (account != null && permissions && hasserverauthcode) {
            onConnected(account);

            Log.d("AIF_SIGNIN", "signInSilently  hasPermissions");

        } else {
            Log.d("AIF_SIGNIN", "signInSilently  doesn't have permissions");

            GoogleSignInClient signInClient = GoogleSignIn.a(this, signInOptions);

            OnCompleteListener oc = new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    boolean successful = task.isSuccessful();
                    if (successful) {
                        Log.d("AIF_SIGNIN", "signInSilently  Task Success");
                        // The signed in account is stored in the task's result.
                        GoogleSignInAccount signedInAccount = task.getResult();

                        onConnected(signedInAccount);
                    } else {
                        // Player will need to sign-in explicitly using via UI.
                        Log.w("AIF_SIGNIN", "signInSilently  Task Fail ", task.getException());

                        onDisconnected();
                    }
                }
            };

            Task task = signInClient.f()
                    .addOnCompleteListener(this, oc);
        }
    }

    // called after the Google sign in completes and we're connected to Google APIs.
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        // Builds the achievements, leaderboards, snapshots and players clients from the account
        // before anything else, because loadOpponentPlayersFromRecent and getCurrentPlayerSignedIn
        // (reached through onSignInSucceeded) use mPlayersClient. Image loads use mImageManager.
        // This method does not store the account; onSignInSucceeded does.
        Log.d("AIF_SIGNIN", "onConnected(): connected to Google APIs");
        mAchievementsClient = Games.a(this, googleSignInAccount);
        mLeaderboardsClient = Games.b(this, googleSignInAccount);
        mSnapshotClient = Games.d(this, googleSignInAccount);
        mPlayersClient = Games.c(this, googleSignInAccount);

        mImageManager = ImageManager.create(this);

        loadOpponentPlayersFromRecent();

        onSignInSucceeded(googleSignInAccount);
    }


    /**
     * Clears three of the clients (mPlayersClient is kept), shows the signed-out UI through
     * onSignInFailed, then calls signOut(false, false), which also signs out of Firebase and
     * detaches every listener.
     */
    private void onDisconnected() {
        Log.d("AIF_SIGNIN", "onDisconnected()");
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        mSnapshotClient = null;
        onSignInFailed();
        signOut(false, false);
    }

    /**
     * Switches the views to the signed-out state. The sign-in button is shown, the sign-out and
     * plus-one buttons are hidden, and the text gets the first string.
     */
    public void onSignInFailed() {
        Log.w("AIF_SIGNIN", "onSignInFailed");

        mGoogleSignInAccount = null;

        if (findViewById(getGooglePlusText_ViewID()) != null) {
            ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
        }

        if (findViewById(getSignInButton_ViewID()) != null) {
            findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
        }

        if (findViewById(getSignOutButton_ViewID()) != null) {
            findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
        }

        if (getPlusOneButton_ViewID() != - 1
                && findViewById(getPlusOneButton_ViewID()) != null) {
            findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
        }
    }

    /**
     * The account is stored first so that the isSignedIn checks before the pending screen jump see
     * true. The views then switch to the signed-in state, and the switch-off checkbox is greyed
     * and disabled so it cannot be used while signed in.
     */
    public void onSignInSucceeded(GoogleSignInAccount signedInAccount) {
        Log.d("AIF_SIGNIN", "onSignInSucceeded");
        mGoogleSignInAccount = signedInAccount;

        if (findViewById(getGooglePlusText_ViewID()) != null) {
            ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
        }

        // show sign-out button, hide the sign-in button
        if (findViewById(getSignInButton_ViewID()) != null) {
            findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
        }

        if (findViewById(getSignOutButton_ViewID()) != null) {
            findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
        }

        if (getPlusOneButton_ViewID() != - 1
                && findViewById(getPlusOneButton_ViewID()) != null) {
            findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
        }


        if (getSwitchOffButton_ViewID() != - 1
                && findViewById(getSwitchOffButton_ViewID()) != null) {
            ((CheckBox) findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
            ((CheckBox) findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
        }

        //  GPG Logging
        processGoogleLogging();

        // if we signed in specially to show a specific screen, show it now
        if (mMoveToAfterSignIn == 1) {
            if (isSignedIn()) {
                showAchievements();
            }
        } else if (mMoveToAfterSignIn == 2) {
            if (isSignedIn()) {
                showAllLeaderboards();
            }
        } else if (mMoveToAfterSignIn == 3) {
            if (isSignedIn()) {
                showLeaderboard(mMoveToAfterSignIn_specific);

            }
        }

        // back to default, so we just sign-in
        mMoveToAfterSignIn = -1;

        // Clearing mErrorWithProfile lets firebaseAuthWithPlayGames try again on this sign-in. The
        // subclass decides whether Firebase follows, and that choice reaches both the UI hook and
        // the player fetch.
        if (UsesMultiplayer()) {
            mErrorWithProfile = false;
            boolean doFirebaseSignIn = shouldSignIntoFirebaseToo();
            updateUIAfterGoogleSignIn(doFirebaseSignIn);

            getCurrentPlayerSignedIn(mGoogleSignInAccount, doFirebaseSignIn);
        }

        if (UsesCloudSave()) {
            loadFromCloud();
        }
    }


    /**
     * Requests the current player with getCurrentPlayer(true). On success with a player, it
     * records the name from r(), starts the icon load with the URI from q(), and signs into
     * Firebase with mGoogleSignInAccount only when asked. A null player is only logged. A failed
     * task shows a dialog with the exception message (or "0") and signs out.
     */
    public void getCurrentPlayerSignedIn(GoogleSignInAccount _googleSignInAccount, boolean alsoSignInFirebase) {

        Task<AnnotatedData<Player>> task =
                mPlayersClient.getCurrentPlayer(true);


        OnCompleteListener cl = new OnCompleteListener<AnnotatedData<Player>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<Player>> task) {

                boolean successful = task.isSuccessful();

                if (successful && task.getResult() != null) {
                    Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Complete");
                    // The signed in account is stored in the task's result.
                    AnnotatedData<Player> ad = task.getResult();
                    mThisPlayer = ad.a();

                    if (mThisPlayer != null) {
                        mThisPlayerName = mThisPlayer.r();

                        Log.d("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player not null");

                        // build image from the player's icon information
                        Uri ImageUri = mThisPlayer.q();
                        mImageManager.loadImage(imageLoadListener, ImageUri);

                        if (alsoSignInFirebase) {
                            firebaseAuthWithPlayGames(mGoogleSignInAccount);
                        }
                    } else {
                        Log.w("AIF_SIGNIN", "getCurrentPlayerSignedIn  Player null");
                    }

                } else {
                    if (task.getException() != null) {
                        showErrorDialog("Error Signing In With Google Play Games. Player data could not be retrieved.", task.getException().getMessage());
                    } else {
                        showErrorDialog("Error Signing In With Google Play Games. Player data could not be retrieved.", "0");
                    }
                    signOut(false, false);
                }
            }
        };

        task.addOnCompleteListener(cl);

    }

    /**
     * Adds to the running total for the reference; an absent key counts as 0. Example: adding 100
     * and then 250 leaves 350.
     */
    public void addDataUsageToReference(b_2 ref, Long dataUsed) {
        long currentDataUsage = 0;
        if (mReferencesDataUse.containsKey(ref)) {
            currentDataUsage = mReferencesDataUse.get(ref);
        }

        mReferencesDataUse.put(ref, currentDataUsage + dataUsed);
    }

    public void logDataUsageOfReferences() { }

    public void logAllReferenceListeners(String location) { }

    /**
     * Attaches listener with c() only when the reference has no listener yet, and records it so
     * removeReferenceListener can later pass the same listener to h(). It returns false without
     * attaching when one is already registered, so callers can repeat registration without
     * stacking duplicates.
     */
    public boolean registerReferenceListener(b_2 ref, i_2 listener) {
        if (!mReferencesWithListeners.containsKey(ref)) {
            mReferencesWithListeners.put(ref, listener);

            ref.c(listener);

            return true;
        } else {
            return false;
        }
    }

    public void putListenerReferenceOnHold(b_2 ref) {
        // ArrayList allows duplicates, so adding the same reference twice needs two removals here,
        // although removeReferenceListener drops one entry.
        mReferenceListenersOnHold.add(ref);
    }

    public boolean isListenerReferenceOnHold(b_2 ref) {
        return mReferenceListenersOnHold.contains(ref);
    }

    public void removeListenerReferenceOnHold(b_2 ref) {
        mReferenceListenersOnHold.remove(ref);
    }

    /**
     * Passes the stored listener to h(), then drops the reference from both the registry and the
     * hold list. It returns false when the reference had no registered listener.
     */
    public boolean removeReferenceListener(b_2 ref) {
        if (mReferencesWithListeners.containsKey(ref)) {
            ref.h(mReferencesWithListeners.get(ref));
            mReferencesWithListeners.remove(ref);
            mReferenceListenersOnHold.remove(ref);
            return true;
        } else {
            return false;
        }
    }

    public void removeAllReferenceListeners() {

        // Each listener is detached during the loop and the map is cleared only after it, because
        // removing entries while iterating the entry set would throw.
        for (HashMap.Entry<b_2, i_2> entry : mReferencesWithListeners.entrySet()) {
            b_2 key = entry.getKey();
            i_2 value = entry.getValue();
            key.h(value);
        }

        mReferencesWithListeners.clear();
        mReferenceListenersOnHold.clear();

    }

    /**
     * Does nothing for an id already in the map, including one stored as null after an earlier
     * failure. Success stores the frozen player under its A1() id and reports it to the hooks.
     * Failure and cancellation store null under the requested id; only failure also calls
     * playerJoinedDuringGameplay. Nothing is stored until a callback runs, so a second call before
     * then starts another load. The method always returns false.
     */
    public boolean loadPlayerToHashMap(HashMap<String, Player> hashMap, String ID) {
        if (!hashMap.containsKey(ID)) {

            final String dictionary_id = ID;
            final HashMap<String, Player> dictionary = hashMap;

            OnSuccessListener sl = new OnSuccessListener<AnnotatedData<Player>>() {
                @Override
                public void onSuccess(AnnotatedData<Player> playerAnnotatedData) {
                    // freeze() gives a copy that stays usable after the result's buffer is
                    // released, so it can be kept in the map.
                    Player otherPlayer = (Player)playerAnnotatedData.a().freeze();
                    dictionary.put(otherPlayer.A1(), otherPlayer);
                    onUserDataUpdated();
                    playerJoinedDuringGameplay(null, otherPlayer.A1());
                }
            };

            OnFailureListener fl = new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "Error while loading player.", e);
                    dictionary.put(dictionary_id, null);
                    onUserDataUpdated();
                    playerJoinedDuringGameplay(null, dictionary_id);
                }
            };

            OnCanceledListener cl = new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.e(TAG, "loadPlayerToHashMap onCanceled");
                    dictionary.put(dictionary_id, null);
                    onUserDataUpdated();
                }
            };

            Task task = mPlayersClient.loadPlayer(ID).addOnSuccessListener(sl)
                                                        .addOnFailureListener(fl)
                                                        .addOnCanceledListener(cl);
        }
        return false;
    }

    protected void updateThisPlayerUI() { }

    public void onUserDataUpdated() { }

    public void playerJoinedDuringGameplay(String roomCode, String gpgID) { }

    // this is to clear any additional multiplayer data
    protected void clearLocalMultiplayerData() {
        // Replaces the registry with an empty map without calling h() on the old listeners.
        // signOutFirebase therefore calls removeAllReferenceListeners before this.
        // mReferenceListenersOnHold is not touched here.
        mAllMatchPlayers = new HashMap<>();
        mInvitePlayers = new HashMap<>();
        mPlayerImages = new HashMap<>();
        mReferencesWithListeners = new HashMap<>();
        mReferencesDataUse = new HashMap<>();

        // local data - from firebase
        mMultiplayerUser_Temp = null;
        mMultiplayerMatchList_1 = null;
        mMultiplayerMatchList_3 = null;
        mMultiplayerInviteList_1 = null;
        mMultiplayerInviteList_3 = null;

        clearLocalMultiplayerData_Specific();
    }

    protected void clearLocalMultiplayerData_Specific() { }

    /**
     * Acts only when the view has no drawable or the player changed, and first shows the fallback
     * avatar. This player's cached icon is used when no Google Play Games id is set yet or the id
     * matches. Other players use the cache, or else an async load that fills the cache. It returns
     * true when an image was set or a load started, and also for this player when the ids differ,
     * leaving the fallback showing. It returns false otherwise.
     */
    public boolean loadPlayerProfileIconToView(ImageView view, Player player, boolean playerChanged, boolean defaultFirst) {
        if (player != null) {

            Drawable currentDrawable = view.getDrawable();
            final String imageKey = player.A1();

            if (currentDrawable == null || playerChanged) {

                // load fallback avatar
                view.setImageResource(R.drawable.fallback_avatar);

                if (player == mThisPlayer) {
                    if (mThisPlayer_GPGId == null || mThisPlayer_GPGId.equals(mThisPlayer.A1())) {
                        if (mThisPlayerImage != null) {
                            // newDrawable().mutate() gives this view its own copy, so state
                            // changes on one view don't reach the cached drawable or other views.
                            view.setImageDrawable(mThisPlayerImage.getConstantState().newDrawable().mutate());
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                else {

                    // load player profile image
                    if (mPlayerImages.get(imageKey) != null) {
                        Drawable drawable = mPlayerImages.get(imageKey);
                        if (drawable != null) {
                            view.setImageDrawable(drawable.getConstantState().newDrawable().mutate());
                            return true;
                        }
                    } else {
                        Uri imageUri = player.q();
                        if (imageUri != null) {
                            // The callback caches the drawable under the player id before setting
                            // a copy, so the next call for this player takes the cache branch
                            // instead of loading again.
                            mImageManager.loadImage(new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean imageLoaded) {
                                    if (!imageLoaded) {
                                        Log.e(TAG, "player image wasn't loaded");
                                    }
                                    if (drawable != null) {
                                        mPlayerImages.put(imageKey, drawable);
                                        Drawable d = drawable.getConstantState().newDrawable().mutate();
                                        view.setImageDrawable(d);
                                    }
                                }
                            }, imageUri);

                            return true;
                        }
                    }
                }
            }

        }

        return false;
    }

    /**
     * Resets the player list to one null slot per id so that results arriving in any order can be
     * placed with set() at their id's index. Example: for ids [A, B, C] the list starts as [null,
     * null, null], and if C loads first only index 2 is filled. Failures leave their slot null.
     */
    public void loadOpponentPlayersFromRecent() {

        if (mRecentPlayers_Ids != null && mRecentPlayers_Ids.size() != 0) {
            mRecentPlayers_Players.clear();
            int index = 0;
            for (int x = 0; x < mRecentPlayers_Ids.size(); x++) {
                mRecentPlayers_Players.add(null);
            }

            for (String gpgID : mRecentPlayers_Ids) {

                final int indexToPutIt = index;
                OnSuccessListener sl = new OnSuccessListener<AnnotatedData<Player>>() {
                    @Override
                    public void onSuccess(AnnotatedData<Player> playerAnnotatedData) {
                        Player otherPlayer = (Player)playerAnnotatedData.a().freeze();
                        mRecentPlayers_Players.set(indexToPutIt, otherPlayer);
                    }
                };

                // Load GPG Player Data
                mPlayersClient.loadPlayer(gpgID).addOnSuccessListener(sl);

                index = index + 1;
            }
        }

    }

    /**
     * Uses each invite map key as the inviter's player id and requests it into mInvitePlayers. Ids
     * already present are skipped by loadPlayerToHashMap, so repeated invite changes don't reload
     * known players.
     */
    public void loadOpponentPlayersFromInvites() {
        if (mMultiplayerInviteList_1 != null && mMultiplayerInviteList_1.i != null) {
            for (HashMap.Entry<String, MultiplayerInvite> entry : mMultiplayerInviteList_1.i.entrySet()) {
                String inviterId = entry.getKey();
                MultiplayerInvite invite = entry.getValue();

                loadPlayerToHashMap(mInvitePlayers, inviterId);

            }
        }
        if (mMultiplayerInviteList_3 != null && mMultiplayerInviteList_3.i != null) {
            for (HashMap.Entry<String, MultiplayerInvite> entry : mMultiplayerInviteList_3.i.entrySet()) {
                String inviterId = entry.getKey();
                MultiplayerInvite invite = entry.getValue();

                loadPlayerToHashMap(mInvitePlayers, inviterId);

            }
        }
    }


    /**
     * Builds a new client from GoogleSignIn.c(this) instead of using mAchievementsClient. Only
     * success is handled, so a failed intent request opens nothing and reports nothing.
     */
    protected void showAchievements() {
        Games.a(this, GoogleSignIn.c(this))
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        safedk_ComponentActivity_startActivityForResult(GooglePlusGameActivity_4.this,intent, RC_UNUSED);
                    }
                });
    }

    /**
     * Same pattern as showAchievements for the list of all leaderboards; failures are ignored.
     */
    protected void showAllLeaderboards() {
        Games.b(this, GoogleSignIn.c(this))
                .getAllLeaderboardsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        safedk_ComponentActivity_startActivityForResult(GooglePlusGameActivity_4.this, intent, RC_UNUSED);
                    }
                });
    }

    /**
     * Opens one leaderboard by id, with the same handling as showAllLeaderboards.
     */
    protected void showLeaderboard(String leaderboardID) {
        Games.b(this, GoogleSignIn.c(this))
                .getLeaderboardIntent(leaderboardID)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        safedk_ComponentActivity_startActivityForResult(GooglePlusGameActivity_4.this, intent, RC_UNUSED);
                    }
                });
    }

    public void processGoogleLogging() { }

    public void onSearchPlayerCompleted() { }

    public void updateUIAfterGoogleSignIn(boolean attemptingToSignInFirebase) { }
    public void updateUIAfterFirebaseSignIn(boolean attemptingToSignInFirebase) { }
    public void updateUIAfterSignOut() { }

    protected void showErrorDialog(String header, String body) {     }

    /**
     * Returns false by default, so multiplayer builds skip Firebase unless a subclass overrides
     * this.
     */
    public boolean shouldSignIntoFirebaseToo() { return false;  }

    /**
     * With the default null, getSignInOptions omits e(), and signInSilently then takes the task
     * path whenever N1() is null.
     */
    protected String getFirebaseServerAuthCode() { return null; }

    public int getGooglePlusText_ViewID() { return -1; }
    public int getGooglePlusText1_StringID() { return -1; }
    public int getGooglePlusText2_StringID() { return -1; }
    public int getSignInButton_ViewID() { return -1; }
    public int getSignOutButton_ViewID() { return -1; }
    public int getPlusOneButton_ViewID() { return -1; }

    public int getSwitchOffButton_ViewID() { return -1; }

    /**
     * Puts the buttons in one of three states: Google off, signed in, or signed out. The asset
     * font is loaded once and cached in mGoogleFont, and only the sign-in button uses it; the
     * sign-out button and text use the typeface and style passed in.
     */
    public void prepareSignInButtons(View.OnClickListener listener, Typeface typeface, int style) {
        if (isGoogleSwitchedOn()) {
            if (mGoogleFont == null) {
                mGoogleFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
            }

            if (findViewById(getSignInButton_ViewID()) != null) {
                ((Button) findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
            }

            if (findViewById(getSignInButton_ViewID()) != null) {
                findViewById(getSignInButton_ViewID()).setOnClickListener(listener);
            }

            if (findViewById(getSignOutButton_ViewID()) != null) {
                findViewById(getSignOutButton_ViewID()).setOnClickListener(listener);
                ((Button) findViewById(getSignOutButton_ViewID())).setTypeface(typeface, style);
            }

            if (isSignedIn()) {
                Log.d("AIF_SIGNIN", "prepareSignInButtons - signed in");

                if (findViewById(getGooglePlusText_ViewID()) != null) {
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(typeface, style);
                }

                if (findViewById(getSignInButton_ViewID()) != null) {
                    findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
                }

                if (findViewById(getSignOutButton_ViewID()) != null) {
                    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
                }

                if (getPlusOneButton_ViewID() != - 1
                        && findViewById(getPlusOneButton_ViewID()) != null) {
                    findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
                }
            } else {
                Log.d("AIF_SIGNIN", "prepareSignInButtons - signed out");

                if (findViewById(getGooglePlusText_ViewID()) != null) {
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
                    ((TextView) findViewById(getGooglePlusText_ViewID())).setTypeface(typeface, style);
                }

                if (findViewById(getSignInButton_ViewID()) != null) {
                    findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
                }

                if (findViewById(getSignOutButton_ViewID()) != null) {
                    findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
                }

                if (getPlusOneButton_ViewID() != - 1
                        && findViewById(getPlusOneButton_ViewID()) != null) {
                    findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
                }
            }
        } else {
            // In the off state the text and sign-out button become INVISIBLE, which keeps their
            // layout space, while the sign-in and plus-one buttons become GONE.
            if (findViewById(getGooglePlusText_ViewID()) != null) {
                findViewById(getGooglePlusText_ViewID()).setVisibility(View.INVISIBLE);
            }

            if (findViewById(getSignInButton_ViewID()) != null) {
                findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
            }

            if (findViewById(getSignOutButton_ViewID()) != null) {
                findViewById(getSignOutButton_ViewID()).setVisibility(View.INVISIBLE);
            }

            if (getPlusOneButton_ViewID() != - 1
                    && findViewById(getPlusOneButton_ViewID()) != null) {
                findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sign-in screen does nothing; the UI and the saved settings stay as they
        // were.
        if (requestCode == RC_SIGN_IN) {

            if (resultCode != RESULT_CANCELED) {

                Task<GoogleSignInAccount> task = GoogleSignIn.d(data);

                try {
                    Log.d("AIF_SIGNIN", "signInManually  Task Success");

                    // The signed in account is stored in the task's result.
                    GoogleSignInAccount signedInAccount = task.getResult(ApiException.class);

                    // Order matters: the multiplayer flag is saved before connecting, so the
                    // sign-in chain that onConnected starts already sees 1 when Firebase data
                    // loads. mConnectOnStart is saved afterwards so the next onStart signs in
                    // silently.
                    if (mAutoEnableMultiplayer) {
                        mOnlineMultiplayerEnabled = 1;
                        saveMultiplayerFlags();
                    }
                    onConnected(signedInAccount);

                    mConnectOnStart = true;
                    saveConnectOnStartSetting();

                } catch (ApiException apiException) {
                    Log.w("AIF_SIGNIN", "signInManually  Task Failure");

                    String message = apiException.getMessage();
                    // A blank exception message falls back to "Sign In Error", so the dialog is
                    // never empty.
                    if (message == null || message.isEmpty()) {
                        message = "Sign In Error";
                    }

                    onDisconnected();

                    new AlertDialog.Builder(this).setMessage(message)
                            .setNeutralButton(android.R.string.ok, null)
                            .show();

                }
            }
        } else if (requestCode == RC_SEARCH_PLAYERS) {
            if (resultCode != RESULT_CANCELED) {
                // Takes the first search result as a frozen copy, then calls the subclass hook.
                // This expects the result intent to hold a non-empty "player_search_results" list.
                if (resultCode == RESULT_OK) {
                    ArrayList<Player> players =
                            data.getParcelableArrayListExtra("player_search_results");

                    mSearchForPlayer = (Player) players.get(0).freeze();

                    String gpgID = mSearchForPlayer.A1();

                    onSearchPlayerCompleted();
                }
            }
        }

    }

    /**
     * Builds the sign-in client and the Firebase handle only when isGoogleCompatible() is true,
     * and loads the saved recent ids so onConnected can request those players.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN", "onCreate  GoogleSignIn.getClient");
            mSignInClient = GoogleSignIn.a(this, getSignInOptions());
            mFirebaseAuth = FirebaseAuth.getInstance();
            loadRecentPlayers();
        }

    }


    /**
     * Signs out of Firebase on every destroy, then saves the multiplayer flag, recent ids and
     * token state before calling super.
     */
    @Override
    protected void onDestroy() {

        if (isGoogleCompatible()) {
            signOutFirebase();
        }

        // to save new flags
        saveMultiplayerFlags();
        saveRecentPlayers();
        saveMultiplayerToken();

        super.onDestroy();
    }

    /**
     * commit() writes the preferences file synchronously, so the value is stored before the method
     * returns.
     */
    protected void saveMultiplayerFlags() {
        SharedPreferences.Editor spe = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE).edit();
        spe.putInt("mOnlineMultiplayerEnabled", mOnlineMultiplayerEnabled);

        spe.commit();
    }

    protected void saveMultiplayerToken() {
        SharedPreferences.Editor spe = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE).edit();

        spe.putBoolean("mMultiplayerTokenChanged", mMultiplayerTokenChanged);
        spe.putString("mDeviceLanguage", mDeviceLanguage);
        spe.putBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", mDeviceLanguageNeedsToBeSubmittedDatabase);

        spe.commit();

    }

    /**
     * Registered in onStart for local "NewToken" broadcasts and unregistered in onStop. If the
     * broadcast arrives before Firebase sign-in, the change is only recorded and saved;
     * sendFirebaseTokenToDatabase clears the record once a send completes.
     */
    private BroadcastReceiver mTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // this can happen before the user is signed in, so we wait until they sign in to actually store the data
            if (isSignedIntoFirebase() && mThisPlayer_GPGId != null) {
                sendFirebaseTokenToDatabase();
            } else {
                mMultiplayerTokenChanged = true;
                saveMultiplayerToken();
            }
        }
    };

    /**
     * Writes slots 2 down to 0. Slots past the list's end get null, which SharedPreferences treats
     * as a removal. Example: ids [A, B] store A in slot 0 and B in slot 1, and remove slot 2.
     */
    protected void saveRecentPlayers() {

        SharedPreferences.Editor spe = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE).edit();

        for (int i = 2; i >= 0; --i) {
            if (i < mRecentPlayers_Ids.size()) {
                spe.putString("mRecentPlayers_Ids_" + String.valueOf(i), mRecentPlayers_Ids.get(i));
            } else {
                spe.putString("mRecentPlayers_Ids_" + String.valueOf(i), null);
            }

        }

        spe.commit();

    }

    /**
     * Reads slots 0 to 2 in order and skips missing ones, so gaps close up: if only slots 0 and 2
     * exist, the list becomes two entries long.
     */
    protected void loadRecentPlayers() {
        SharedPreferences p = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE);

        mRecentPlayers_Ids.clear();

        for (int i = 0; i < MAX_RECENT_OPPONENTS; ++i) {
            String newPlayer = p.getString("mRecentPlayers_Ids_" + String.valueOf(i) ,null);
            if (newPlayer != null) {
                mRecentPlayers_Ids.add(newPlayer);
            }
        }
    }

    /**
     * Keeps the ids in most-recent-first order without duplicates. Example: [A, B, C] plus B gives
     * [B, A, C]; [A, B, C] plus D drops C and gives [D, A, B]. The matching index is also removed
     * from mRecentPlayers_Players, so that list must be as long as the id list.
     */
    public void addRecentPlayerToList(Player player) {
        if (player != null) {
            String ID = player.A1();

            if (mRecentPlayers_Ids.contains(ID)) {
                int i = mRecentPlayers_Ids.indexOf(ID);
                mRecentPlayers_Ids.remove(i);
                mRecentPlayers_Players.remove(i);
            } else {
                if (mRecentPlayers_Ids.size() >= MAX_RECENT_OPPONENTS) {
                    mRecentPlayers_Ids.remove(MAX_RECENT_OPPONENTS - 1);
                    mRecentPlayers_Players.remove(MAX_RECENT_OPPONENTS - 1);
                }
            }

            mRecentPlayers_Ids.add(0, ID);
            mRecentPlayers_Players.add(0, player);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isGoogleCompatible())
 {
     SharedPreferences prefs = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE);
     // Runs on every start: it reloads the saved settings, recomputes the language state and
     // registers the token receiver.
     mConnectOnStart = prefs.getBoolean("mConnectOnStart", false);

     // With nothing stored, a negative GetRunCounter_GPG() gives 0 (off) and anything else gives
     // -1 (undecided). Saving right away stores that default.
     mOnlineMultiplayerEnabled = prefs.getInt("mOnlineMultiplayerEnabled", (GetRunCounter_GPG() < 0) ? 0 : -1);
     saveMultiplayerFlags();

     mMultiplayerTokenChanged = prefs.getBoolean("mMultiplayerTokenChanged", false);
     // The default "not set" never equals an ISO3 code, so a first run marks the language for
     // sending, as the true default above does too.
     String deviceLastLanguage = prefs.getString("mDeviceLanguage", "not set");
     mDeviceLanguageNeedsToBeSubmittedDatabase = prefs.getBoolean("mDeviceLanguageNeedsToBeSubmittedDatabase", true);
     mDeviceLanguage = Locale.getDefault().getISO3Language();
     if (!deviceLastLanguage.equals(mDeviceLanguage)) {
         mDeviceLanguageNeedsToBeSubmittedDatabase = true;
     }

     LocalBroadcastManager.getInstance(this).registerReceiver(mTokenReceiver,
             new IntentFilter("NewToken"));

     // Silent sign-in happens only after a successful sign-in through the screen has saved
     // mConnectOnStart as true.
     if (mConnectOnStart) {
         signInSilently();
     }


 }

    }


    protected void saveConnectOnStartSetting() {
        SharedPreferences.Editor spe = getSharedPreferences("GOOGLE_PLAY_GAMES_2", MODE_PRIVATE).edit();
        spe.putBoolean("mConnectOnStart", mConnectOnStart);
        spe.commit();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isGoogleCompatible()) {
            saveConnectOnStartSetting();
            // onStart registers the token receiver again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTokenReceiver);
        }
    }


    /**
     * Signs out of Firebase first, which detaches listeners and clears cached data. It then starts
     * the Google sign-out and clears the player fields right away, without waiting for the
     * callback. A restart of sign-in happens only when asked and when this is not a user
     * multiplayer sign-out. That case also turns multiplayer off and stops silent sign-in on the
     * next start.
     */
    protected void signOut(boolean signInAgainImmediately, boolean clickMultiplayerUserSignOut) {

        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN", "signOut");

            // this signs out of firebase
            signOutFirebase();

            mSignInClient.signOut().addOnCompleteListener(this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {

                            updateUIAfterSignOut();

                            // Example: deleteFirebaseUser(true) leads to signOut(true, false), so
                            // once the Google sign-out completes, beginUserInitiatedSignIn(false)
                            // starts a fresh sign-in.
                            if (signInAgainImmediately && !clickMultiplayerUserSignOut) {
                                beginUserInitiatedSignIn(false);
                            }
                        }
                    });

            mGoogleSignInAccount = null;
            mThisPlayer = null;
            mThisPlayerName = null;
            mThisPlayer_GPGId = null;
            mThisPlayerImage = null;

            if (clickMultiplayerUserSignOut) {
                mOnlineMultiplayerEnabled = 0;
                saveMultiplayerFlags();

                mConnectOnStart = false;
                saveConnectOnStartSetting();
            }

        }
    }


    public boolean isSignedIntoFirebase() {
        // Both flags require a signed-in Google account; they differ only in whether mFirebaseUser
        // is set.
        return (isSignedIn() && mFirebaseUser != null && mGoogleSignInAccount != null);
    }

    public boolean isSignedIntoGoogleButNotFirebase() {
        return (isSignedIn() && mFirebaseUser == null && mGoogleSignInAccount != null);
    }

    /**
     * Listeners are detached before clearLocalMultiplayerData swaps the registry for an empty map,
     * because afterwards the old listeners could no longer be found. Nothing happens when
     * isGoogleCompatible() is false.
     */
    protected void signOutFirebase() {
        if (isGoogleCompatible()) {
            Log.d("AIF_SIGNIN", "signOut silently");
            removeAllReferenceListeners();
            clearLocalMultiplayerData();
            FirebaseAuth.getInstance().k();
            mFirebaseUser = null;
        }
    }

    /**
     * Returns true when Firebase is already signed in or a sign-in was started. It returns false
     * when mErrorWithProfile is set, when N1() is null, or when u_2.a gives no credential. On
     * success it takes the Google Play Games id from the provider entry whose b1() matches the
     * string in the code, then loads the user's data. On failure it signs out.
     */
    protected boolean firebaseAuthWithPlayGames(GoogleSignInAccount account) {

        if (mFirebaseUser != null) {
            Log.d("AIF_SIGNIN", "firebaseAuthWithPlayGames  Already signed in");
            return true;
        } else if (mErrorWithProfile) {
            return false;
        } else {


            String server_auth_code = account.N1();
            if (server_auth_code != null) {
                AuthCredential authCredential = u_2.a(server_auth_code);

                if (authCredential != null) {


                    mFirebaseAuth.j(authCredential)
                            .addOnCompleteListener(this, new OnCompleteListener<Object>() {

                                @Override
                                public void onComplete(@NonNull Task<Object> task) {

                                    if (task.isSuccessful()) {

                                        Log.d("AIF_SIGNIN", "firebaseAuthWithPlayGames  SignInWithCredential:success");
                                        // Sign in success, update UI with the signed-in user's information
                                        mFirebaseUser = mFirebaseAuth.d();
                                        if (mFirebaseUser != null) {
                                            List<? extends w_2> infos = mFirebaseUser.I1();
                                            for (w_2 info : infos) {

                                                if (info.b1().equals("playgames.google.com")) {
                                                    // This is the only place mThisPlayer_GPGId is set,
                                                    // so every database method depends on this provider
                                                    // entry being found.
                                                    mThisPlayer_GPGId = info.m();
                                                    break;
                                                }
                                            }



                                            // The name is synced only when the Firebase provider
                                            // id equals the current player's A1() id, so a
                                            // different account's name is never copied. L1 is
                                            // called only when r() differs from the player's name.
                                            if (mThisPlayerName != null && mThisPlayer != null) {
                                                if (mThisPlayer_GPGId != null && mThisPlayer_GPGId.equals(mThisPlayer.A1())) {

                                                    if (!mFirebaseUser.r().equals(mThisPlayerName)) {
                                                        // if the GPG and Firebase name don't match up, change the Firebase name to match the GPG name
                                                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.a_2()
                                                                .b(mThisPlayerName).a();

                                                        mFirebaseUser.L1(profileUpdates);
                                                    }
                                                }
                                            }
                                        }


                                        loadUserDataFromDatabase(true);

                                    } else {
                                        Log.w("AIF_SIGNIN", "firebaseAuthWithPlayGames  SignInWithCredential:failure", task.getException());

                                        signOut(false, false);
                                    }
                                }
                            });

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Starts both invite listeners and asks the subclass to load matches for both lists. The user
     * listener calls it once the user entry has been read.
     */
    public void loadOtherDatabaseData_Specific() {
        loadUserInvitesFromDatabase_1();
        loadUserInvitesFromDatabase_3();
        loadMatchesForUser_Specific_1();
        loadMatchesForUser_Specific_3();
    }

    /**
     * Settles the undecided (-1) multiplayer state by reading the user's GAMES_1 list once. If it
     * has children, multiplayer is turned on and loading restarts, now skipping this check. If it
     * is empty, multiplayer is turned off and deleteFirebaseDataAndUser(true) runs. On cancel,
     * multiplayer is assumed on. Each branch removes this listener, which makes it a one-shot
     * read.
     */
    public void checkForEmptyMatchList_BeforeSignIn() {
        if (mThisPlayer_GPGId == null) { return; }

        final b_2 thisUsersGames = getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_1);

        registerReferenceListener(thisUsersGames, new i_2() {
            @Override
            public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                // a user with existing matches is switched on for multiplayer, otherwise the firebase data is removed
                if (dataSnapshot != null && dataSnapshot.d() > 0) {
                    mOnlineMultiplayerEnabled = 1;
                    saveMultiplayerFlags();
                    loadUserDataFromDatabase(true);
                } else {
                    mOnlineMultiplayerEnabled = 0;
                    saveMultiplayerFlags();
                    mUserInDatabase = false;
                    deleteFirebaseDataAndUser(true);
                }

                removeReferenceListener(thisUsersGames);
            }

            @Override
            public void onCancelled(a_2 databaseError) {
                Log.w("AIF_SIGNIN", "checkForEmptyMatchList_BeforeSignIn  User load onCancelled", databaseError.g());
                if (onMultiplayerUserListenerCancelled_ShowMessage()) {
                    // The error code picks the dialog title, and the body carries the code
                    // prefixed with "INITIALLIST_".
                    if (databaseError.f() != -4) {
                        showErrorDialog("Multiplayer Error", "INITIALLIST_" + String.valueOf(databaseError.f()));
                    } else {
                        showErrorDialog("Multiplayer Disconnected", "INITIALLIST_" + String.valueOf(databaseError.f()));
                    }
                }

                removeReferenceListener(thisUsersGames);
                mOnlineMultiplayerEnabled = 1;
                saveMultiplayerFlags();
                loadUserDataFromDatabase(true);
            }

        });
    }

    /**
     * Needs mThisPlayer_GPGId. After a sign-in, an undecided multiplayer state is first settled by
     * checkForEmptyMatchList_BeforeSignIn, which calls back here with the state at 1; otherwise
     * the UI is told and the token is sent. It then starts the server-time listener and listens on
     * the user entry until it reads a value.
     */
    public void loadUserDataFromDatabase(final boolean userSignedIn) {

        Log.d("AIF_SIGNIN", "loadUserDataFromDatabase");
        if (mThisPlayer_GPGId == null) { return; }

        if (userSignedIn) {
            if (mOnlineMultiplayerEnabled == -1) {
                checkForEmptyMatchList_BeforeSignIn();
                return;
            }
            updateUIAfterFirebaseSignIn(true);
            sendFirebaseTokenToDatabase();
        }

        addServerTimerDelayListener();

        mCreateUserAttempts = 0;

        registerReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId), new i_2() {
            @Override
            public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                // registerDatabaseDownload returns either 0 or a count of at least 10. This branch
                // therefore runs once ten downloads of this section land in one window, and it
                // adds an alert telling whether a user was already loaded.
                if (registerDatabaseDownload("loadUserDataFromDatabase") > 5) {
                    if (mMultiplayerUser_Temp == null) {
                        sendDatabaseDownloadAlert("loadUser_UserNull", 1);
                    } else {
                        sendDatabaseDownloadAlert("loadUser_UserExists", 1);
                    }
                }

                mMultiplayerUser_Temp = dataSnapshot.h(MultiplayerUser.class);
                if (mMultiplayerUser_Temp != null) {
                    Log.d("AIF_SIGNIN", "User Listener  Data Changed");

                    // Runs only on the first read with a value since mUserInDatabase was last
                    // false. It copies the Firebase name to USERNAME if the stored one differs,
                    // passes g.a under LAST_ONLINE, and raises VERSION when the stored version is
                    // lower.
                    if (!mUserInDatabase) {
                        FirebaseUser user = mFirebaseUser;
                        if (user != null) {
                            String newName = user.r();
                            if (mMultiplayerUser_Temp.n != null && !mMultiplayerUser_Temp.n.equals(newName)) {
                                getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(MultiplayerUser.USERNAME).s(newName);
                            }
                        }

                        int userVersion = 0;
                        try {
                            // A stored version that is not a number stays 0 and always counts as
                            // older. Example: "abc" gives 0, so VERSION is set to
                            // GetMultiplayerVersion().
                            userVersion = Integer.parseInt(mMultiplayerUser_Temp.v);
                        } catch (NumberFormatException nfe) {
                            // keep version 0 if the stored version isn't a number
                        }

                        getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(MultiplayerUser.LAST_ONLINE).s(g.a);
                        if (userVersion < GetMultiplayerVersion()) {
                            getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(MultiplayerUser.VERSION).s(String.valueOf(GetMultiplayerVersion()));
                        }
                    }

                    // Set before createMatchListListener is called, because that method does
                    // nothing while the flag is false.
                    mUserInDatabase = true;

                    loadOtherDatabaseData_Specific();

                    removeReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId));

                    createMatchListListener();

                } else {
                    Log.d("AIF_SIGNIN", "User Listener  User doesn't exist in database");

                    // Example: the count starts at 0, so four missing reads call
                    // createUserInDatabase with the count going to 1, 2, 3 and 4. A fifth missing
                    // read sees 4 > 3 and detaches the listener instead.
                    if (mCreateUserAttempts > 3) {
                        removeReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId));
                    } else {
                        ++mCreateUserAttempts;
                        mUserInDatabase = false;
                        createUserInDatabase();
                    }

                }
            }

            @Override
            public void onCancelled(a_2 databaseError) {
                Log.w("AIF_SIGNIN", "loadUserDataFromDatabase  User load onCancelled", databaseError.g());
                if (onMultiplayerUserListenerCancelled_ShowMessage()) {
                    if (databaseError.f() != -4) {
                        showErrorDialog("Multiplayer Error", "USER_" + String.valueOf(databaseError.f()));
                    } else {
                        showErrorDialog("Multiplayer Disconnected", "USER_" + String.valueOf(databaseError.f()));
                    }
                }

                // Only this error code detaches the listener; for other codes it stays registered.
                if (databaseError.f() == -3)
                {
                    removeReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId));

                }
            }

        });
    }

    public boolean onMultiplayerUserListenerCancelled_ShowMessage() {
        return true;
    }




    /**
     * A settings value of -1 chooses the INVITES_1 tree and any other value INVITES_3. The invite
     * is keyed by this player's id under the opponent's INVITES entry. A null opponent, as with an
     * open match, creates no invite.
     */
    public void createInviteInDatabase(String gameID, Player opponentPlayer, int settings) {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "createInviteInDatabase: Not Signed In");
            return;
        }

        if (opponentPlayer != null) {
            MultiplayerInvite_Sending invite = new MultiplayerInvite_Sending(gameID, settings);

            if (settings == -1) {
                getDatabaseReference().l(INVITES_1).l(opponentPlayer.A1()).l(MultiplayerInviteList.INVITES).l(mThisPlayer_GPGId).s(invite);
            } else {
                getDatabaseReference().l(INVITES_3).l(opponentPlayer.A1()).l(MultiplayerInviteList.INVITES).l(mThisPlayer_GPGId).s(invite);
            }
        }
    }
    /**
     * Calls p() on the gameID child of this player's INVITES entry in both trees, so the caller
     * doesn't need to know which tree held it.
     */
    public void deleteInviteInDatabase(String gameID) {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "deleteInviteInDatabase: Not Signed In");
            return;
        }

        getDatabaseReference().l(INVITES_1).l(mThisPlayer_GPGId).l(MultiplayerInviteList.INVITES).l(gameID).p();
        getDatabaseReference().l(INVITES_3).l(mThisPlayer_GPGId).l(MultiplayerInviteList.INVITES).l(gameID).p();
    }

    /**
     * The default 0 sends new matches to the GAMES_3 and INVITES_3 side; only -1 selects the _1
     * side.
     */
    public int getCurrentSettingsPreference() {
        return 0;
    }

    /**
     * o() on the GAMES_MAIN chain gives the reference whose m() becomes the match id. The steps
     * are: record the id in this player's match list, let the subclass fill the match data, invite
     * the opponent, and for an open match record the creator's id under the bucket and OPEN_ALL.
     * Example: settings 0 and no opponent give "1" under GAMES_3 and this player's id under OPEN
     * and OPEN_ALL for that match id, with no invite.
     */
    public void createGameInDatabase(Player opponent, long startGameTime) {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "createGameInDatabase: Not Signed In");
            return;
        }

        b_2 reference = getDatabaseReference().l(GAMES_MAIN).o();
        String matchID = reference.m();

        String p1GPGId = mThisPlayer_GPGId;
        String p2GPGId = null;
        if (opponent != null) {
            p2GPGId = opponent.A1();
        }

        if (getCurrentSettingsPreference() == -1) {
            getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_1).l(matchID).s(new String("1"));
        } else {
            getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_3).l(matchID).s(new String("1"));
        }

        addNewGameDataToDatabase(matchID, reference, p1GPGId, opponent);

        createInviteInDatabase(matchID, opponent, getCurrentSettingsPreference());

        String bucket;
        if (opponent != null) {
            bucket = p2GPGId;
        } else {
            bucket = getOpenMatchBucketForNewMatch(startGameTime);
            getDatabaseReference().l(bucket).l(matchID).s(p1GPGId);
            getDatabaseReference().l(OPEN_ALL).l(matchID).s(p1GPGId);
        }

        // Caches the opponent's Player object so it need not be loaded again for this match.
        if (opponent != null) {
            if (!mAllMatchPlayers.containsKey(p2GPGId)) {
                mAllMatchPlayers.put(p2GPGId, opponent);
            }
        }
    }

    public void addNewGameDataToDatabase(String matchID, b_2 reference, String p1GPGId, Player opponent) { }

    /**
     * The default ignores startHour and puts every open match in the OPEN bucket.
     */
    public String getOpenMatchBucketForNewMatch(long startHour) {
        return OPEN;
    }


    /**
     * A null matchKey does nothing. isDualGame picks GAMES_3 instead of GAMES_1, mirroring the
     * settings choice in createGameInDatabase.
     */
    public void addMatchToThisPlayersList(String matchID, String matchKey, boolean isDualGame) {

        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "addMatchToThisPlayersList: Not Signed In");
            return;
        }

        if (matchKey == null) {
            return;
        }

        if (isDualGame) {
            getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_3).l(matchID).s(new String("1"));
        } else {
            getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_1).l(matchID).s(new String("1"));
        }
    }

    /**
     * Calls p() on the id in both lists, since the caller may not know which one holds it.
     */
    public void removeMatchFromPlayersList(String matchID) {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "removeMatchFromPlayersList: Not Signed In");
            return;
        }

        getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_1).l(matchID).p();
        getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_3).l(matchID).p();
    }


    /**
     * Unlike the invite and list methods, this has no sign-in check.
     */
    public void deleteMatchInDatabase(String matchID) {
        b_2 game = getMatchReference(matchID);
        game.p();
    }

    public b_2 getMatchReference(String matchID) {
        return getDatabaseReference().l(GAMES_MAIN).l(matchID);
    }

    /**
     * Needs a non-null mFirebaseUser and mThisPlayer_GPGId. The new entry gets the current
     * multiplayer version, so the version check in the user listener will not raise it afterwards.
     */
    public void createUserInDatabase() {
        Log.d("AIF_SIGNIN", "createUserInDatabase");
        String name = mFirebaseUser.r();                        // this should be the gpg name, since the firebase user name is set to equal that
        MultiplayerUser user = new MultiplayerUser(name, 1000, GetMultiplayerVersion());
        getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).s(user);
    }

    public boolean getStillLoadingMatchData() {
        return false;
    }

    /**
     * Runs only once the user entry exists. It attaches one listener to each of the user's two
     * match lists. Each change discards the old map and builds a new one from the snapshot's child
     * keys (e()) with the value "1", then asks the subclass to load those matches.
     */
    public void createMatchListListener() {

        if (mUserInDatabase) {
            registerReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_1), new i_2() {
                @Override
                public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                    if (mMultiplayerMatchList_1 != null) {
                        // Clearing the old map before dropping it also empties it for any code
                        // that still holds a reference to it.
                        mMultiplayerMatchList_1.clear();
                        mMultiplayerMatchList_1 = null;
                    }
                    mMultiplayerMatchList_1 = new HashMap<>();
                    for (com.google.firebase.database.a_2 singleSnapshot : dataSnapshot.c()) {
                        mMultiplayerMatchList_1.put(singleSnapshot.e(), "1");
                    }

                    // if there is data we launch all the listeners
                    if (mMultiplayerMatchList_1 != null) {
                        loadMatchesForUser_Specific_1();
                    }
                }

                @Override
                public void onCancelled(a_2 databaseError) {
                    Log.w("AIF_SIGNIN", "mMultiplayerMatchList load onCancelled", databaseError.g());
                    if (onMultiplayerUserListenerCancelled_ShowMessage()) {
                        if (databaseError.f() != -4) {
                            showErrorDialog("Multiplayer Error", "USER_" + String.valueOf(databaseError.f()));
                        } else {
                            showErrorDialog("Multiplayer Disconnected", "USER_" + String.valueOf(databaseError.f()));
                        }
                    }


                    if (databaseError.f() == -3)
                    {
                        removeReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_1));

                    }
                }

            });

            registerReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_3), new i_2() {
                @Override
                public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                    if (mMultiplayerMatchList_3 != null) {
                        mMultiplayerMatchList_3.clear();
                        mMultiplayerMatchList_3 = null;
                    }
                    mMultiplayerMatchList_3 = new HashMap<>();
                    for (com.google.firebase.database.a_2 singleSnapshot : dataSnapshot.c()) {
                        mMultiplayerMatchList_3.put(singleSnapshot.e(), "1");
                    }

                    // if there is data we launch all the listeners
                    if (mMultiplayerMatchList_3 != null) {
                        loadMatchesForUser_Specific_3();
                    }
                }

                @Override
                public void onCancelled(a_2 databaseError) {
                    Log.w("AIF_SIGNIN", "mMultiplayerMatchList load onCancelled", databaseError.g());
                    if (onMultiplayerUserListenerCancelled_ShowMessage()) {
                        if (databaseError.f() != -4) {
                            showErrorDialog("Multiplayer Error", "USER_" + String.valueOf(databaseError.f()));
                        } else {
                            showErrorDialog("Multiplayer Disconnected", "USER_" + String.valueOf(databaseError.f()));
                        }
                    }


                    if (databaseError.f() == -3)
                    {
                        removeReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(GAMES_3));

                    }
                }

            });

        }
    }

    public void loadMatchesForUser_Specific_1() { }

    public void loadMatchesForUser_Specific_3() { }


    /**
     * Stores the offset at ".info/serverTimeOffset" and derives mClockSkewWRTElapsed, so
     * elapsedRealtime() plus the skew estimates server time without following later wall-clock
     * changes. Example: offset 250, wall clock 1,000,000 and elapsed 400,000 give 600,250; when
     * elapsed reaches 410,000 the estimate is 1,010,250.
     */
    public void addServerTimerDelayListener() {
        registerReferenceListener(c_2.b().f(".info/serverTimeOffset"), new i_2() {

            @Override
            public void onDataChange(com.google.firebase.database.a_2 snapshot) {
                mServerTimeOffset = snapshot.h(double.class);
                mClockSkewWRTElapsed = (long)mServerTimeOffset + System.currentTimeMillis() - SystemClock.elapsedRealtime();
                Log.d("AIF_SIGNIN", "mServerTimeOffset: " + String.valueOf(mServerTimeOffset));
                Log.d("AIF_SIGNIN", "mClockSkewWRTElapsed: " + String.valueOf(mClockSkewWRTElapsed));
            }

            @Override
            public void onCancelled(a_2 databaseError) {
                Log.d("AIF_SIGNIN", "mServerTimeOffset: onCancelled");
            }
        });
    }

    public void onFirebaseAccountDeleteSuccess() { }

    public void onFirebaseAccountDeleteFailure() { }

    /**
     * Calls F1() on the Firebase user and does nothing if there is none. The success and failure
     * hooks run only when onSignInScreen is false. In both cases it then detaches listeners and
     * signs out, starting sign-in again when onSignInScreen is true.
     */
    protected void deleteFirebaseUser(final boolean onSignInScreen) {
        if (mFirebaseUser != null) {
            mFirebaseUser.F1().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!onSignInScreen) {
                        if (task.isSuccessful()) {
                            onFirebaseAccountDeleteSuccess();
                        } else {
                            onFirebaseAccountDeleteFailure();
                        }
                    }
                    removeAllReferenceListeners();
                    signOut(onSignInScreen, false);
                }

            });
        }
    }

    /**
     * Detaches every listener, then watches the user entry. While it reads as a user, it calls p()
     * on the player's TOKENS entry and stays attached. A read with no user clears mUserInDatabase
     * and goes on to deleteFirebaseUser. silent becomes that method's onSignInScreen. On cancel it
     * reports failure unless silent and signs out.
     */
    protected void deleteFirebaseDataAndUser(final boolean silent) {
        removeAllReferenceListeners();

        registerReferenceListener(getDatabaseReference().l(USERS).l(mThisPlayer_GPGId), new i_2() {
            @Override
            public void onDataChange(com.google.firebase.database.a_2 dataSnapshot) {
                mMultiplayerUser_Temp = dataSnapshot.h(MultiplayerUser.class);
                if (mMultiplayerUser_Temp != null) {
                    // deletes all push token data
                    getDatabaseReference().l(TOKENS).l(mThisPlayer_GPGId).p();
                } else {
                    mUserInDatabase = false;

                    removeAllReferenceListeners();
                    deleteFirebaseUser(silent);
                }
            }

            @Override
            public void onCancelled(a_2 databaseError) {
                Log.w("AIF_SIGNIN", "loadUserDataFromDatabase  User load onCancelled", databaseError.g());
                if (!silent) {
                    onFirebaseAccountDeleteFailure();
                }
                signOut(false, false);
            }

        });
    }

    public void saveGameBeforeLogin() { }

    public void multiplayerResume() { }

    /**
     * Passes the same g.a value under LAST_ONLINE that the first user read uses; it does nothing
     * until Firebase sign-in and the player id are both set.
     */
    public void updateMultiplayerLastOnline() {

        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            return;
        }

        getDatabaseReference().l(USERS).l(mThisPlayer_GPGId).l(MultiplayerUser.LAST_ONLINE).s(g.a);
    }


    /**
     * The default returns null and picks neither byte array; subclasses override it to resolve
     * cloud-save conflicts.
     */
    public byte[] onStateConflict(byte[] serverData, byte[] localData) {
        return null;
    }

    public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
    }

    public void loadFromCloud() {
    }

    /**
     * Asks for the messaging token with FirebaseMessaging.l().o(). Sign-in is checked again inside
     * the callback because it may have changed while the task ran. It passes mDeviceLanguage under
     * LANGUAGE and g.a under the token key beneath "t", the same text as TOKENS. It then clears
     * both pending flags and saves them.
     */
    public void sendFirebaseTokenToDatabase() {
        FirebaseMessaging.l().o()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // this can happen before the user is signed in, so we wait until they sign in to actually store the data
                        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult();

                        getDatabaseReference().l(TOKENS).l(mThisPlayer_GPGId).l(LANGUAGE).s(mDeviceLanguage);
                        getDatabaseReference().l(TOKENS).l(mThisPlayer_GPGId).l("t").l(token).s(g.a);

                        mMultiplayerTokenChanged = false;

                        mDeviceLanguageNeedsToBeSubmittedDatabase = false;

                        saveMultiplayerToken();
                    }
                });
    }

    /**
     * After the sign-in check, builds the same GAMES_MAIN chain as getMatchReference and hands it
     * to the subclass hook, which does nothing by default.
     */
    public void updateMatch_InviteAccepted(String gameID) {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "updateMatch_InviteAccepted: Not Signed In");
            return;
        }

        b_2 matchReference = getDatabaseReference().l(GAMES_MAIN).l(gameID);
        updateMatch_InviteAccepted_Specific(matchReference);
    }

    public void updateMatch_InviteAccepted_Specific(b_2 matchReference) {

    }

    /**
     * Same as updateMatch_InviteAccepted, but hands the chain to the decline hook.
     */
    public void updateMatch_InviteDeclined(String gameID) {
        if (!isSignedIntoFirebase() || mThisPlayer_GPGId == null) {
            Log.e(TAG, "updateMatch_InviteDeclined: Not Signed In");
            return;
        }

        b_2 matchReference = getDatabaseReference().l(GAMES_MAIN).l(gameID);
        updateMatch_InviteDeclined_Specific(matchReference);
    }

    public void updateMatch_InviteDeclined_Specific(b_2 matchReference) {

    }

    /**
     * Needs mPlayersClient, which onConnected sets. A failed intent request is ignored, and the
     * screen's result comes back to onActivityResult under RC_SEARCH_PLAYERS.
     */
    public void searchPlayer() {
        mPlayersClient.getPlayerSearchIntent()
                .addOnCompleteListener(new OnCompleteListener<Intent>() {
                    public void onComplete(@NonNull Task<Intent> task) {
                        if (!task.isSuccessful()) return;
                        Intent theIntent = task.getResult();
                        safedk_ComponentActivity_startActivityForResult(GooglePlusGameActivity_4.this,theIntent, RC_SEARCH_PLAYERS);
                    }
                });

    }


}
