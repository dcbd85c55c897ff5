/*
 * Adds Google Play Games sign-in UI handling and turn-based multiplayer on top of
 * BaseGameActivity. When sign-in succeeds, it updates the sign-in views, runs any action queued in
 * mMoveToAfterSignIn, registers this activity as the invitation and match-update listener, and
 * calls the multiplayer and cloud hooks. Match requests (quick match, rematch, cancel, leave,
 * load, finish) go through the Games API, and each result comes back to an overloaded
 * processResult. That handler checks the status with checkStatusCode, then stores the match in
 * mMatch and refreshes the board. The shared state is mMatch and isDoingTurn, and most
 * game-specific steps are empty hooks for subclasses to override.
 */
package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

import java.util.ArrayList;
import uk.co.zalnovik.fireballUI.HelperAPIs;

/**
 * Subclasses must implement the three abstract flags and override the view and string ID getters
 * and the empty hooks. Without the hook overrides, match results change only mMatch and
 * isDoingTurn.
 */
public abstract class GooglePlusGameActivity_3  extends BaseGameActivity implements
			OnInvitationReceivedListener,
			OnTurnBasedMatchUpdateReceivedListener {

	/**
	 * onActivityResult dispatches on these two codes. onCheckGamesClicked uses RC_LOOK_AT_MATCHES
	 * and onStartMatchClicked uses RC_SELECT_PLAYERS.
	 */
	static final int RC_LOOK_AT_MATCHES = 10001;
	static final int RC_SELECT_PLAYERS = 10000;
	static final String TAG = "Multiplayer";
	
	/**
	 * Passes 1 as clientsToUse to BaseGameActivity.
	 */
	public GooglePlusGameActivity_3() {
		super(1);
	}
	public GooglePlusGameActivity_3(int clientsToUse) {
		super(clientsToUse);
	}
	
	// is it a special version of the game which should not have Google+ functionality?
	public abstract boolean IsAmazonVersion(); 
	/**
	 * UsesMultiplayer gates listener registration and multiplayerResume in onSignInSucceeded.
	 * UsesCloudSave gates the loadFromCloud call there.
	 */
	public abstract boolean UsesMultiplayer();
	public abstract boolean UsesCloudSave();

	// Google Play Games Services needs a User Interface:

	public OnInvitationReceivedListener getOnInvitationReceivedListener() { return null; }
	/**
	 * Defaults to null, so a subclass that needs either object must override this.
	 */
	public RoomConfig.Builder makeBasicRoomConfigBuilder() { return null; }

	// Google Services needs a pair of Sign In Buttons (-1 means not present):

	public int getSignInButton_ViewID() { return -1; }
	/**
	 * Only the +1 and switch-off IDs are compared with -1 before lookup. The other IDs go straight
	 * to findViewById, and their views are touched only when it returns non-null.
	 */
	public int getSignOutButton_ViewID() { return -1; }
	public int getPlusOneButton_ViewID() { return -1; }
	public int getGooglePlusText_ViewID() { return -1; }
	public int getSwitchOffButton_ViewID() { return -1; }
	/**
	 * Text1 is shown in the signed-out state (onSignInFailed and prepareSignInButtons). Text2 is
	 * shown once signed in.
	 */
	public int getGooglePlusText1_StringID() { return -1; }
	public int getGooglePlusText2_StringID() { return -1; }
	
	// Google Services - can this version of the game handle Google+?
	
	@Override
	protected boolean isGooglePlusCompatible()
	{
		// IsAmazonVersion is checked before the cached flag, so it wins even after the cache has
		// been set.
		if (IsAmazonVersion()) return false;
		// Once set true, the cache skips the version lookup on every later call; nothing here
		// resets it.
		if (googlePlusCompatible) return true;
		// Any version value of 9 or more both caches and returns true.
		if (HelperAPIs.getAndroidVersion() >= 9)
		{ 
			googlePlusCompatible = true; return true; 
		}
		return false;
	}
	
	/**
	 * Returns true only when compatible and either signed in or not switched off. An active
	 * sign-in overrides googlePlusSwitchedOff. For example, compatible, not signed in and switched
	 * off gives false.
	 */
	protected boolean isGooglePlusSwitchedOn()
	{
		if (!isGooglePlusCompatible()) return false;
		if (isSignedIn()) return true;
		if (!googlePlusSwitchedOff) return true;
		return false;
	}	
	/**
	 * Cache written only by isGooglePlusCompatible.
	 */
	protected boolean googlePlusCompatible = false;
	
	/**
	 * Read by isGooglePlusSwitchedOn, where it has no effect while signed in.
	 */
	protected boolean googlePlusSwitchedOff = false;
	
	public void processGoogleLogging() 
	{
		// optional function to enable game-specific logging of successful Google Services log-on.
	}
	
	public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
	}

	/**
	 * The default returns null as the merge result.
	 */
	public byte[] onStateConflict(byte[] serverData, byte[] localData) {
		return null;
	}
	
	protected String mNetworkMessage = null;

	protected boolean mRecapMoveInProgress = false;
	
	/**
	 * Switches the views to the signed-in state, then greys and disables the switch-off checkbox.
	 * It then runs at most one queued action, and finally starts multiplayer listening and the
	 * cloud load as the flags allow.
	 */
	@Override
	public void onSignInSucceeded() {

        // Set the greeting appropriately on main menu
		
        if (findViewById(getGooglePlusText_ViewID()) != null)
        {
	        ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
        }
        if (findViewById(getSignInButton_ViewID()) != null)
        {
	        // The sign-in button is hidden and the sign-out button shown, mirroring
	        // onSignInFailed.
	        findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
        }
    	if (findViewById(getSignOutButton_ViewID()) != null)
        {
    	    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
        }
    	// The +1 button is looked up only when its ID is not -1.
    	if (getPlusOneButton_ViewID() != -1)
    		if (findViewById(getPlusOneButton_ViewID()) != null)
            {
    			findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
            }
    	// disable

    	if (getSwitchOffButton_ViewID() != -1)
    		if (findViewById(getSwitchOffButton_ViewID()) != null)
            {
    			((CheckBox)findViewById(getSwitchOffButton_ViewID())).setTextColor(Color.GRAY);
    			((CheckBox)findViewById(getSwitchOffButton_ViewID())).setEnabled(false);
            }
    	// Called after the views are updated and before any queued action runs.
    	processGoogleLogging();
    	// Values 1 to 6 choose the deferred action, and each case re-checks isSignedIn. Cases 1 to
    	// 3 launch intents from the Games API under RC_UNUSED, which onActivityResult leaves to
    	// the superclass. Cases 4 to 6 call the match, quick-match and check-games handlers.
    	if (mMoveToAfterSignIn == 1)
    	{
    	    if (isSignedIn()) 
    	    	startActivityForResult(Games.h.a(getApiClient()), RC_UNUSED);
    	}
    	else
    	if (mMoveToAfterSignIn == 2)
    	{
    	    if (isSignedIn()) 
    	    {
    	    	startActivityForResult(Games.k.a(getApiClient()), RC_UNUSED);
    	    }
    	}
    	else
    	if (mMoveToAfterSignIn == 3)
    	{
    	    if (isSignedIn()) 
    	    {
    	    	// Case 3 is the only one that uses mMoveToAfterSignIn_specific.
    	    	startActivityForResult(Games.k.a(getApiClient(), mMoveToAfterSignIn_specific), RC_UNUSED);
    	    }
    	}
    	else
    	if (mMoveToAfterSignIn == 4)
    	{
    	    if (isSignedIn()) 
    	    {
    	    	onStartMatchClicked();    	    	
    	    }
    	}
    	else
    	if (mMoveToAfterSignIn == 5)
    	{
    	    if (isSignedIn()) 
    	    {
    	    	onQuickMatchClicked();    	    	
    	    }
    	}
    	else
    	if (mMoveToAfterSignIn == 6)
    	{
    	    if (isSignedIn()) 
    	    {
    	    	onCheckGamesClicked();
    	    }
    	}
    	// Reset after every branch, so a queued action runs at most once per sign-in.
    	mMoveToAfterSignIn = -1;
    	if (UsesMultiplayer())
    	{
			// register listener so we are notified if we receive an invitation to play
			// while we are in the game
			Games.l.a(getApiClient(), this);
			// register listener so we are notified if a turn-based match is updated
			// while we are in the game
			Games.m.a(getApiClient(), this);
			// Runs only after both listeners are registered.
			multiplayerResume();
    	}
    	if (UsesCloudSave())
    	{
    		loadFromCloud();
    	}
    	
	}
	
	public void loadFromCloud()
	{
		
	}
	
	public void multiplayerResume()
	{
		
	}

	public void saveGameBeforeLogin()
	{
		
	}
	
	/**
	 * Set true only where the match's g() value equals 1. It is cleared as soon as a rematch,
	 * cancel, leave or finish request is sent, before its result arrives.
	 */
	public boolean isDoingTurn = false;
	
	/**
	 * Called whenever turn state changes without a full match update, so the game can lock or
	 * unlock input.
	 */
	public void updateBoardLockMultiplayer()
	{
		
	}
	
	/**
	 * Maps the signed-in player's ID through mMatch.a to a participant ID, then returns its index
	 * in mMatch.v(), or -1 if absent. For example, with list [A, B] and own ID B, the result is 1.
	 * mMatch must be non-null.
	 */
	public int getMultiplayerMyParticipantSlot()
	{
        // get my id
        String playerId = Games.p.a(getApiClient());
		String myParticipantId = mMatch.a(playerId);
		ArrayList<String> participantIds = mMatch.v();
		for (int i = 0; i < participantIds.size(); i++)
		{
			if (participantIds.get(i).equals(myParticipantId))
				return i;
		}
		return -1;
	}

	public int getMultiplayerParticipantCount()
	{
		// Counts the same ID list used for slots, so it also needs mMatch set.
		return mMatch.v().size();
	}

	/**
	 * Reads the participant objects from mMatch.l(), not the ID list. It returns "You" for the
	 * player's own entry when youDisplayFlag is set, otherwise p.f(). It returns null when there
	 * is no match or n is past the end. For example, with two participants, n = 2 fails the check
	 * 2 <= 1 and yields null.
	 */
	public String getMultiplayerPlayerName(int n, boolean youDisplayFlag)
	{
		if (mMatch != null)
		{
	        // get my id
	        String playerId = Games.p.a(getApiClient());
			String myParticipantId = mMatch.a(playerId);
			ArrayList<Participant> participants = mMatch.l();

			if (n <= participants.size() - 1) 
			{
				Participant p = participants.get(n);
				if (TextUtils.equals(p.i(), myParticipantId) && youDisplayFlag) return "You"; else
				{
					return p.f();
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the ID after the player's own in mMatch.v(). When the player is last, it wraps to
	 * the first ID unless mMatch.t() is above zero, in which case it returns null. For example,
	 * with [A, B, C] and own ID C, n becomes 3, which is not below 3. If t() is 0, the result is
	 * A.
	 */
	public String getNextParticipantId()
	{
		Log.d(TAG, "getNextParticipantId ORIGINAL");

        // get the playerId from the PlayerId
        String playerId = Games.p.a(getApiClient());
        
        //	determine which participant you are
		String myParticipantId = mMatch.a(playerId);

		//	access the list of participants
		ArrayList<String> participantIds = mMatch.v();

		//	determine which position you are in
		int i, n = -1;
		for (i = 0; i < participantIds.size(); i++)
		{
			if (participantIds.get(i).equals(myParticipantId))
			{
				// No break, so if several entries match, the last one decides n.
				n = i+1;
			}
		}
		if (n < participantIds.size())
		{
			return participantIds.get(n);
		}
		else
		if (mMatch.t() > 0)
		{
			// auto-match
			return null;				
		}
		return participantIds.get(0);
	}
	/**
	 * Same search as getNextParticipantId, but it returns an index and always wraps to 0 with no
	 * t() check. For [A, B], own A gives 1 and own B gives 0. If the own ID is absent, n stays -1
	 * and is returned, because -1 is below any size.
	 */
	public int getNextParticipantIndex()
	{
		Log.d(TAG, "getNextParticipantIndex");

        // get the playerId from the PlayerId
        String playerId = Games.p.a(getApiClient());
        
        //	determine which participant you are
		String myParticipantId = mMatch.a(playerId);

		//	access the list of participants
		ArrayList<String> participantIds = mMatch.v();

		//	determine which position you are in
		int i, n = -1;
		for (i = 0; i < participantIds.size(); i++)
		{
			if (participantIds.get(i).equals(myParticipantId))
			{
				n = i+1;
			}
		}
		if (n < participantIds.size())
		{
			return n;
		}
		else return 0;
	}

	/**
	 * Same bounds rule as getMultiplayerPlayerName, returning null when there is no match or n is
	 * past the end.
	 */
	public Uri getMultiplayerPlayerSmallAvatar(int n)
	{
		if (mMatch != null)
		{
			ArrayList<Participant> participants = mMatch.l();

			if (n <= participants.size() - 1) 
			{
				Participant p = participants.get(n);
				return p.g();
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 when there is no match or n is past the end; otherwise returns the participant's
	 * b() value.
	 */
	public int getMultiplayerPlayerStatus(int n)
	{
		if (mMatch != null)
		{
			ArrayList<Participant> participants = mMatch.l();

			if (n <= participants.size() - 1) 
			{
				Participant p = participants.get(n);
				return p.b();
			}
		}
		return 0;
	}
	
	/**
	 * Starts an image load into iv only when an avatar URI exists and the view either has no
	 * drawable or force is set. Returns whether a load was started. ImageManager loads
	 * asynchronously, so the image may appear after this returns.
	 */
	public boolean showPlayerProfileIcon(ImageView iv, int n, boolean force)
	{
        ImageManager im = ImageManager.create(this);   
        Drawable drawable = iv.getDrawable();
        
        Uri avatarSmall = getMultiplayerPlayerSmallAvatar(n);
		
		if ((avatarSmall != null) && ((drawable == null) || force))
        {
			im.loadImage(iv, avatarSmall);		            
			return true;
        }
        return false;
	}
	
	/**
	 * Passed as the variant in both the quick-match and the selected-players match configs.
	 */
	public int getMultiplayerVariant_Specific()
	{
		return 0;
	}

	/**
	* Opens the built-in player selection UI for a new match.
	*/
	public void onStartMatchClicked()
	{
		Log.d(TAG, "onStartMatchClicked");

		// Without sign-in the click only logs. onSignInSucceeded can replay it when
		// mMoveToAfterSignIn is 4.
		if (!isSignedIn())
		{
			Log.d(TAG, "onStartMatchClicked NOT SIGNED IN");
			return;
		}

		// select exactly one opponent, auto-match allowed
		Intent i = Games.m.a(getApiClient(), 
				1, 1, true);

		// The chosen players come back in the RC_SELECT_PLAYERS branch of onActivityResult.
		startActivityForResult(i, RC_SELECT_PLAYERS);
	}

	/*
	* Starts a match against one auto-matched opponent.
	* */
	public boolean onQuickMatchClicked()
	{
		// Returns true once the request is sent, not when the match exists. The result reaches
		// processResult(InitiateMatchResult) asynchronously.
		Log.d(TAG, "onQuickMatchClicked");

		if (!isSignedIn())
		{
			Log.d(TAG, "onQuickMatchClicked NOT SIGNED IN");
			return false;
		}

		// The arguments are 1, 1 and 0L, the same shape onActivityResult builds from the min and
		// max extras.
		Bundle autoMatchCriteria = RoomConfig.a(1, 1, 0L); 
		TurnBasedMatchConfig tbmc = TurnBasedMatchConfig.e()
				.a(getMultiplayerVariant_Specific()).a(autoMatchCriteria).a();

		// Start the match
		ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> cb = new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
			@Override
			public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
				processResult(result);
			}
		};
		Games.m.a(getApiClient(), tbmc).setResultCallback(cb);

		return true;
	}

	/**
	* Handles the result of starting a match.
	*/
	private void processResult(TurnBasedMultiplayer.InitiateMatchResult result)
	{
		// Handles results from quick match, rematch and selected-player starts. After the status
		// passes, a match whose n() is non-null goes through updateMultiplayerMatch, which also
		// stores mMatch. Otherwise startMultiplayerMatch receives it; this path does not assign
		// mMatch.
		Log.d(TAG, "TurnBasedMultiplayer.InitiateMatchResult");

		TurnBasedMatch match = result.c();

		// The match is passed along so that showErrorMessage can refer to it on failure.
		if (!(checkStatusCode(match, result.getStatus().getStatusCode()))) {
			return;
		}
		// turn status 1: my turn
		isDoingTurn = (match.g() == 1);

		if (match.n() != null)
		{
			updateMultiplayerMatch(match, true);
			return;
		}
		startMultiplayerMatch(match);
		updateBoardLockMultiplayer();
	}

	/**
	 * Sends a rematch request for m's c() value and clears isDoingTurn straight away. The result
	 * handler may set it again from the new match.
	 */
	public void rematch(TurnBasedMatch m)
	{
		Log.d(TAG, "REMATCH");

		// Rematch
		Games.m.a(getApiClient(), 
				m.c()).setResultCallback(
						new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
							@Override
							public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) 
							{
								processResult(result);
							}
						});

		isDoingTurn = false; 
		Log.d(TAG, "rematch");
	}
	/**
	* Cancel the given match.
	*/
	public void cancelMatch()
	{
		Log.d(TAG, "cancelMatch");

		// With no current match, it does nothing, and no request or state change happens.
		if (mMatch == null) return;

		// Cancel the match
		Games.m.d(getApiClient(), 
				mMatch.c()).setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
					@Override
					public void onResult(TurnBasedMultiplayer.CancelMatchResult result) {
						processResult(result);
					}
				});

		// Cleared before the cancel result arrives.
		isDoingTurn = false;
	}

	/**
	* Leave the given match.
	*/
	public void leaveMatch()
	{
		Log.d(TAG, "leaveMatch");

		if (mMatch == null) return;

		// Leave the match; on my turn the turn is passed to the next participant
		if (mMatch.g() == 1)
		{
			// May be null when the player is last and mMatch.t() is above zero, and that null is
			// passed on to the leave call.
			String nextParticipantId = getNextParticipantId();

			Games.m.a(getApiClient(), 
					mMatch.c(), nextParticipantId).setResultCallback(
							new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
								@Override
								public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
									processResult(result);
								}
							});

		} else {
			// Leave the match
			Games.m.c(getApiClient(), 
					mMatch.c()).setResultCallback(
							new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
								@Override
								public void onResult(TurnBasedMultiplayer.LeaveMatchResult result) {
									processResult(result);
								}
							});
		}
		// Cleared whichever leave branch ran, before the result arrives.
		isDoingTurn = false;
	}

	public void loadMatch(String matchID)
	{
		Log.d(TAG, "loadMatch");

		// The result goes to processResult(LoadMatchResult), which ignores it unless
		// testMatchNeedsToBeUpdated is overridden to return true.
		Games.m.e(getApiClient(), 
				matchID).setResultCallback(
						new ResultCallback<TurnBasedMultiplayer.LoadMatchResult>() {
							@Override
							public void onResult(TurnBasedMultiplayer.LoadMatchResult result) {
								processResult(result);
							}
						});
	}

	public void finishMatch()
	{
		Log.d(TAG, "finishMatch");

		if (mMatch == null) return;

		// isDoingTurn is recomputed from the stored match, so a stale flag cannot allow a finish
		// out of turn.
		isDoingTurn = (mMatch.g() == 1);   
		// Check that it is my turn 
		if (!isDoingTurn) 
		{
			Log.d(TAG, "finishMatch not done - wasn't your turn");
			return;
		}

		// The result is handled by processResult(UpdateMatchResult).
		Games.m.b(getApiClient(), 
				mMatch.c()).setResultCallback(
						new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
							@Override
							public void onResult(TurnBasedMultiplayer.UpdateMatchResult result) {
								processResult(result);
							}
						});

		isDoingTurn = false; 
		Log.d(TAG, "finishMatch done, as it was your turn");
	}

	/**
	 * Checks testMatchNeedsToBeUpdated before the status code. With the base version returning
	 * false, every update result is dropped. On my turn it does a full update through
	 * updateMultiplayerMatch; otherwise it only stores the match and relocks the board.
	 */
	public void processResult(TurnBasedMultiplayer.UpdateMatchResult result)
	{
		Log.d(TAG, "TurnBasedMultiplayer.UpdateMatchResult");

		TurnBasedMatch match = result.c(); 

		if (!testMatchNeedsToBeUpdated(match)) return;

		if (!(checkStatusCode(match, result.getStatus().getStatusCode()))) return;

		isDoingTurn = (match.g() == 1);
		if (isDoingTurn) 
			updateMultiplayerMatch(match, false); 
		else 
		{
			mMatch = match;
			updateBoardLockMultiplayer();
		}
	}	
	
	/**
	 * Same flow as the update handler, except that a null match is passed to checkStatusCode, so
	 * showErrorMessage receives null on a failed load.
	 */
	private void processResult(TurnBasedMultiplayer.LoadMatchResult result)
	{
		Log.d(TAG, "TurnBasedMultiplayer.LoadMatchResult");

		// Check if we need to get a new match
		TurnBasedMatch match = result.c();  

		if (!testMatchNeedsToBeUpdated(match)) return; 
		if (!(checkStatusCode(null, result.getStatus().getStatusCode()))) return;

		// determine if it's my turn or their turn
		isDoingTurn = (match.g() == 1);

		if (isDoingTurn)
		{

			updateMultiplayerMatch(match, false);

		} else {
			// not my turn, so go into "wait for turn" state
			mMatch = match;

			updateBoardLockMultiplayer();
		}
	}

	/**
	 * Restores the signed-out views. The switch-off checkbox is left as onSignInSucceeded or the
	 * layout set it.
	 */
	@Override
	public void onSignInFailed() {
    	// Sign-in failed, allow user to try again
        if (findViewById(getGooglePlusText_ViewID()) != null)
        {
	        ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
        }
        if (findViewById(getSignInButton_ViewID()) != null)
        {
	        findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
        }
    	if (findViewById(getSignOutButton_ViewID()) != null)
        {
    	    findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
        }
    	if (getPlusOneButton_ViewID() != -1)
    		if (findViewById(getPlusOneButton_ViewID()) != null)
            {
    			findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
            }
	}

	/**
	 * A value of -1 means nothing is queued. onSignInSucceeded consumes values 1 to 6 and then
	 * resets this field.
	 */
	public int mMoveToAfterSignIn = -1;
	public String mMoveToAfterSignIn_specific;
	
	/**
	 * Loaded lazily from assets on the first prepareSignInButtons call and reused after that.
	 */
	public Typeface mGoogleFont = null;
	
	/**
	 * Does nothing unless the game is Google+ compatible. Both buttons get the same listener, so
	 * it must tell them apart by view ID. The sign-in button uses mGoogleFont, while the sign-out
	 * button and the text use the caller's font and style. Visibility then follows the current
	 * sign-in state, as in onSignInSucceeded and onSignInFailed.
	 */
	public void prepareSignInButtons(View.OnClickListener listener, Typeface font, int fontStyle)
	{
	    if (isGooglePlusCompatible())
		{
	    	if (mGoogleFont == null)
	    		mGoogleFont = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
	        // Set up the Sign in button click handlers
			if (findViewById(getSignInButton_ViewID()) != null)
			{
		    	((Button)findViewById(getSignInButton_ViewID())).setTypeface(mGoogleFont, Typeface.NORMAL);
			}

			if (findViewById(getSignInButton_ViewID()) != null)
			{
				findViewById(getSignInButton_ViewID()).setOnClickListener(listener);
			}
			if (findViewById(getSignOutButton_ViewID()) != null)
			{
				findViewById(getSignOutButton_ViewID()).setOnClickListener(listener);
				((Button)findViewById(getSignOutButton_ViewID())).setTypeface(font, fontStyle);				
			}

	        // Unlike onSignInSucceeded, this leaves the switch-off checkbox and the logging hook
	        // untouched.
	        if (isSignedIn())
	        {
		        if (findViewById(getGooglePlusText_ViewID()) != null)
		        {
			        ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText2_StringID());
			        ((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(font, fontStyle);
		        }
		        if (findViewById(getSignInButton_ViewID()) != null)
		        {
			        findViewById(getSignInButton_ViewID()).setVisibility(View.GONE);
		        }
		    	if (findViewById(getSignOutButton_ViewID()) != null)
		        {
		    	    findViewById(getSignOutButton_ViewID()).setVisibility(View.VISIBLE);
		        }
		    	if (getPlusOneButton_ViewID() != -1)
		    		if (findViewById(getPlusOneButton_ViewID()) != null)
		            {
		    			findViewById(getPlusOneButton_ViewID()).setVisibility(View.VISIBLE);
		            }
			} else
			{
		        if (findViewById(getGooglePlusText_ViewID()) != null)
		        {
			        ((TextView)findViewById(getGooglePlusText_ViewID())).setText(getGooglePlusText1_StringID());
			        ((TextView)findViewById(getGooglePlusText_ViewID())).setTypeface(font, fontStyle);
		        }
		        if (findViewById(getSignInButton_ViewID()) != null)
		        {
			        findViewById(getSignInButton_ViewID()).setVisibility(View.VISIBLE);
		        }
		    	if (findViewById(getSignOutButton_ViewID()) != null)
		        {
		    	    findViewById(getSignOutButton_ViewID()).setVisibility(View.GONE);
		        }
		    	if (getPlusOneButton_ViewID() != -1)
		    		if (findViewById(getPlusOneButton_ViewID()) != null)
		            {
		    			findViewById(getPlusOneButton_ViewID()).setVisibility(View.GONE);
		            }
			}
		}

	}	
	   
	@Override
	public void onInvitationReceived(Invitation invitation) {
		Log.d(TAG, "onInvitationReceived");
		
        // The message ends with the string from invitation.f().f(). The toast appears top-centred,
        // as with the other listener toasts.
        Toast toast = Toast.makeText(this, 
                "An invitation has arrived from " + 
                		invitation.f().f(), TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
	}

	/**
	* Called when an invitation to play a match is withdrawn.
	*/
	@Override
	public void onInvitationRemoved(String invitationID) {
		Log.d(TAG, "onInvitationRemoved");

        Toast toast = Toast.makeText(this, 
                "An invitation was removed.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
		
	}
	
	/**
	 * The toast is shown for every update. The board is refreshed only when
	 * testMatchNeedsToBeUpdated returns true, which the base version never does.
	 */
	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match) {
	    // A turn has been received from another player

		Log.d(TAG, "onTurnBasedMatchReceived ----------------------------------------------------------------");

        Toast toast = Toast.makeText(this, 
                "A match was updated.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
		
		// Check if we need to get a new match
		if (testMatchNeedsToBeUpdated(match))
		{
			updateMultiplayerMatch(match, false);
			return;
		}
	}

	@Override
	public void onTurnBasedMatchRemoved(String matchID) {
		Log.d(TAG, "onTurnBasedMatchRemoved");

        Toast toast = Toast.makeText(this, 
                "A match was removed.", TOAST_DELAY);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
	}

	/**
	 * Unlike the other handlers, this is not gated by testMatchNeedsToBeUpdated. After a passing
	 * status, it clears the turn, relocks the board and runs the end-of-match hook.
	 */
	private void processResult(TurnBasedMultiplayer.CancelMatchResult result)
	{
	      Log.d(TAG, "TurnBasedMultiplayer.CancelMatchResult");

		// Check if match was cancelled
		if (!(checkStatusCode(null, result.getStatus().getStatusCode()))) {
			return;
		}

	      isDoingTurn = false;

		  updateBoardLockMultiplayer();
		  testForEndOfMatch_Specific();
	}
	
	/**
	 * Gated first by testMatchNeedsToBeUpdated and then by the status. On success it only clears
	 * the turn and relocks; mMatch is not replaced.
	 */
	private void processResult(TurnBasedMultiplayer.LeaveMatchResult result)
	{
	      Log.d(TAG, "TurnBasedMultiplayer.LeaveMatchResult");

		// Check if we need to get a new match
		TurnBasedMatch match = result.c();
		if (!(testMatchNeedsToBeUpdated(match))) {
			return;
		}

		// Check if match was left successfully
		if (!(checkStatusCode(match, result.getStatus().getStatusCode()))) {
			return;
		}

	      isDoingTurn = false;

		  updateBoardLockMultiplayer();
	}

	/**
	* Called when we get an activity result from 
	* either 
	* - the "Select match" UI, or 
	* - the "Select players" UI.
	*/
	@Override
    public void onActivityResult(int requestCode, int responseCode,
        Intent intent) 

	{
		Log.d(TAG, "onActivityResult Start");

        // The superclass sees every result first; only the two multiplayer codes are handled
        // further here.
        super.onActivityResult( requestCode, responseCode, intent );

        if (requestCode == RC_LOOK_AT_MATCHES) 
        {
			if (responseCode != Activity.RESULT_OK)
			{
	            // user canceled
				Log.d(TAG, "onActivityResult RC_LOOK_AT_MATCHES, USER CANCELLED ");
			}
			else
			{
            
			// Returning from the 'Select Match' dialog
	        
	        TurnBasedMatch match = intent.getParcelableExtra("turn_based_match");

	        if (match != null) 
	        {
				// This uses the same branch rule as processResult(InitiateMatchResult): a null n()
				// starts the match, otherwise it is updated with matchStarted true.
				if (match.n() == null)
				{
					// Set before startMultiplayerMatch so the hook sees the turn state.
					isDoingTurn = (match.g() == 1);
					startMultiplayerMatch(match);
					updateBoardLockMultiplayer();
				}
				else
				{
					updateMultiplayerMatch(match, true);							
				}
	        }

			Log.d(TAG, "onActivityResult RC_LOOK_AT_MATCHES = " + match);
			} 
		} else 
		if (requestCode == RC_SELECT_PLAYERS) // Returning from "Select players" dialog
		{
			if (responseCode != Activity.RESULT_OK)
			{
	            // user canceled
				Log.d(TAG, "onActivityResult RC_SELECT_PLAYERS, USER CANCELLED ");
			}
			else
			{
				// get the invitee list
				final ArrayList<String> invitees = intent.getStringArrayListExtra("players");

				// get automatch criteria
				Bundle autoMatchCriteria = null;  

				int minAutoMatchPlayers = intent.getIntExtra(
						"min_automatch_players",0);
				int maxAutoMatchPlayers = intent.getIntExtra(
						"max_automatch_players",0);

				// Criteria are built only when the minimum is above zero. For example, min 1 and
				// max 1 gives RoomConfig.a(1, 1, 0L), while min 0 leaves null, so only the
				// invitees are used.
				if (minAutoMatchPlayers > 0) 
				{
					autoMatchCriteria = 
							RoomConfig.a(
									minAutoMatchPlayers,maxAutoMatchPlayers,0L);
				} 
				else {
					autoMatchCriteria = null;
				}

				// create the match
				TurnBasedMatchConfig tbmc = 
						TurnBasedMatchConfig.e()
						.a(invitees)
						.a(getMultiplayerVariant_Specific())
						.a(autoMatchCriteria)
						.a();

				// Start the match					
				ResultCallback<TurnBasedMultiplayer.InitiateMatchResult> 
				cb = new  ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
							@Override
							public void onResult(TurnBasedMultiplayer.InitiateMatchResult result) {
								processResult(result);
							}
				};
			
				Games.m.a(getApiClient(), tbmc).setResultCallback(cb);
				
				Log.d(TAG, "onActivityResult RC_SELECT_PLAYERS");
				// The wait UI is shown after the request is sent; the match arrives later in
				// processResult(InitiateMatchResult).
				showUIPleaseWait_Specific();
			}
		}
    }

	public void showUIPleaseWait_Specific()
	{
		
	}
	
	public void startMultiplayerMatch(TurnBasedMatch match)
	{
		
	}
	
	public void testForEndOfMatch_Specific()
	{
		
	}

	/**
	 * turnFlag is true only from the case 1 path of updateMultiplayerMatch.
	 */
	public void updateMultiplayerMatch_Specific(TurnBasedMatch match, boolean turnFlag, boolean matchStarted)
	{
		
	}
	
	/**
	 * mMatch is assigned first because finishMatch reads mMatch, not m. For example, with f() 2
	 * and g() 2, finishMatch returns at its turn check. checkMatchStatus then passes and the case
	 * 2 path refreshes the view.
	 */
	public void updateMultiplayerMatch(TurnBasedMatch m, boolean matchStarted)
	{
	    // Update the state of the board, and let the user know whats going on.
		mMatch = m;

		Log.d(TAG, "--updateMultiplayerMatch");
    
		// match status 2: complete, turn status 3: complete. This player finishes a completed
		// match here, before checkMatchStatus, which counts status 2 as not finished.
		if ((m.f() == 
				2) && (m.g() != 3))
		{
			finishMatch();
		}

		// Check if match has ended.
		if (!(checkMatchStatus(m)))
		{
			testForEndOfMatch_Specific();
			Log.d(TAG, "--updateMultiplayerMatch returned early");
			return;
		}

	    // Check whose turn it is NOW
		switch (m.g()) 
		{
	    
			case 1:

				Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_MY_TURN");
	  
				// It's my turn. Let the player make their move.
		  
				isDoingTurn = (
						m.g() == 1);

				updateMultiplayerMatch_Specific(m, true, matchStarted);
	    		  	    		  
				Log.d(TAG, "--updateMultiplayerMatch: TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN");
		  
				break;

			case 2:	

				Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_THEIR_TURN");
		  
				// It is not my turn. Just update the game view so that it shows
				// what the other player has done so far.

				updateMultiplayerMatch_Specific(m, false, matchStarted);

				isDoingTurn = false;
				break;
	    
			// The invited case only locks the board and never calls
			// updateMultiplayerMatch_Specific.
			case 0:
    	  
				Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_INVITED");

				// put gameboard into "wait for turn state"
				updateBoardLockMultiplayer();
				
				isDoingTurn = false;
    	  		break;
				
			case 3:
				
				Log.d(TAG, "--updateMultiplayerMatch, MATCH_TURN_STATUS_COMPLETE");
		  		
				updateMultiplayerMatch_Specific(m, false, matchStarted);
					
				isDoingTurn = false; 
				
				break;
		      	
		    default:
		    	break;    
		}

	}
		
	/**
	 * Returns false here, which makes the update, load and leave handlers and
	 * onTurnBasedMatchReceived stop early until a subclass overrides it.
	 */
	public boolean testMatchNeedsToBeUpdated(TurnBasedMatch m)
	{
		return false;
	}
	
    /**
     * Returns false only for match status values 4 and 3. Values 0 and 2 clear isDoingTurn but
     * still return true. Any other value leaves isDoingTurn untouched.
     */
    public boolean checkMatchStatus(TurnBasedMatch m)
    {
    	boolean matchNotFinished;
    	Log.d(TAG, "----checkMatchStatus");
    	int matchStatus = m.f();
    	int turnStatus = m.g();

    	switch(matchStatus)
    	{
			case 4:
			{
				Log.d(TAG, "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_CANCELED");

				matchNotFinished = false;
				isDoingTurn = false;
				break;
			}
			case 3:
			{
				Log.d(TAG, "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_EXPIRED");

				matchNotFinished = false;
				isDoingTurn = false;
				break;
			}
				
			case 0:
			{
				Log.d(TAG, "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING");

				matchNotFinished = true;
				isDoingTurn = false;
				break;
			}
				
			case 2:
			{
				Log.d(TAG, "----checkMatchStatus, TurnBasedMatch.MATCH_STATUS_COMPLETE");

				isDoingTurn = false;

				matchNotFinished = true;
				break;
			}
	   	
			default:
			{
				matchNotFinished = true;
				break;
			}
    	}
    	
    	return matchNotFinished;
    }

	/**
	 * The dialog cannot be cancelled by back or an outside tap, and its OK button adds no action
	 * of its own. The created dialog replaces any earlier one in mAlertDialog.
	 */
	public void showWarning(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// set title
		builder.setTitle(title).setMessage(message);

		// set dialog message
		builder.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}

	/**
	 * Empty hook that checkStatusCode calls with a text for every code it rejects.
	 */
	public void showErrorMessage(TurnBasedMatch match, int statusCode,
			String message) {
	}
	
    /**
     * Returns true only for codes 0 and 5. Every other code reports a message through
     * showErrorMessage and returns false, which makes the calling handler return. For example,
     * 6501 reports "This match is inactive." and returns false, while an unlisted code reports
     * "Unexpected status".
     */
    protected boolean checkStatusCode(TurnBasedMatch match, int statusCode) {
        Log.d(TAG, "checkStatusCode");
        switch (statusCode) {
            case 0:
		          Log.d(TAG, "checkStatusCode, STATUS_OK");
		          return true;

            case 5:
		          Log.d(TAG, "checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_DEFERRED");
                    // This is OK; the action is stored by Google Play Services and will
                    // be dealt with later.
                    return true;

            case 6:
		          Log.d(TAG, "checkStatusCode, STATUS_NETWORK_ERROR_OPERATION_FAILED");
                showErrorMessage(match, statusCode,
                        "Network error: Operation failed");
                break;

            case 2:	            
		          Log.d(TAG, "checkStatusCode, STATUS_CLIENT_RECONNECT_REQUIRED");
                showErrorMessage(match, statusCode,
                        "Games client reconnect required");

                break;

            case 1:
		          Log.d(TAG, "checkStatusCode, STATUS_INTERNAL_ERROR");
                showErrorMessage(match, statusCode, "Internal error");
                break;
                
            case 6501:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_INACTIVE_MATCH");
                showErrorMessage(match, statusCode, "This match is inactive.");
                break;
                
            case 6507:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_LOCALLY_MODIFIED");
                showErrorMessage(
                        match,statusCode,
                        "This match has locally-modified data.  This operation "
                                + "cannot be performed until the match is sent to the server.");
                break;
                
            case 6500:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE");
                showErrorMessage(match, statusCode,
                        "Invalid participant - move possibly made out of turn");
                break;
                
            case 6505:
                Log.d(TAG, "checkStatusCode, STATUS_MATCH_ERROR_ALREADY_REMATCHED");                
                showErrorMessage(match, statusCode,
                        "This rematch has already been started!");
                break;
                
            case 6001:
                Log.d(TAG, "checkStatusCode, STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER");
            	showErrorMessage(match, statusCode,
                        "Anyone you invite must be a trusted tester");
            	break;

            default: 
          Log.d(TAG, "checkStatusCode, default");
            	
                showErrorMessage(match, statusCode,	"Unexpected status");
                Log.d(TAG, "Did not have warning or string to deal with: "
                        + statusCode);

        }

        return false;
    }

    private AlertDialog mAlertDialog;
	
	/**
	 * RC_UNUSED is used for the intents launched after sign-in, whose results are not handled in
	 * this class.
	 */
	public static final int RC_RESOLVE = 5000, RC_UNUSED = 5001; // Request codes used to invoke
	// sign in user interactions.
        
    static final int TOAST_DELAY = 2000;

	/**
	 * The current match, set by updateMultiplayerMatch and the not-my-turn branches of the update
	 * and load handlers. The slot, count and next-participant helpers read it without a null
	 * check.
	 */
	public TurnBasedMatch mMatch;

	public void onCheckGamesClicked() { 
		
		Log.d(TAG, "onCheckGamesClicked");
		
        if (!isSignedIn()) 
        {
			Log.d(TAG, "onCheckGamesClicked NOT SIGNED IN");
        	return;
        }
        
		// The selected match comes back in the RC_LOOK_AT_MATCHES branch of onActivityResult.
		startActivityForResult(Games.m.a(getApiClient()), RC_LOOK_AT_MATCHES); 
    }

    public void startGame() 
    {
    }
	
}
