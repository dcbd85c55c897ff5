package uk.co.zalnovik.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the Play Games client. It connects in onStart (a silent sign-in, which works once the user has signed in)
 * and disconnects in onStop, and reports the outcome through onSignInSucceeded / onSignInFailed. A sign-in the
 * user asks for opens the sign-in screen when needed, and its result comes back through onActivityResult.
 */
public abstract class BaseGameActivity extends Activity implements GoogleApiClient.ConnectionCallbacks {

	static final int RC_SIGN_IN = 9001;

	protected int mRequestedClients;
	private GoogleApiClient mClient;
	private boolean mConnectOnStart = true;
	private boolean mUserInitiatedSignIn = false;

	public BaseGameActivity(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	public abstract void onSignInSucceeded();
	public abstract void onSignInFailed();

	protected boolean isGooglePlusCompatible() {
		return true;
	}

	public GoogleApiClient getApiClient() {
		if (mClient == null)
			mClient = new GoogleApiClient(this);
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient != null && mClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if (!isGooglePlusCompatible()) return;
		mConnectOnStart = true;
		if (isSignedIn()) { onSignInSucceeded(); return; }
		mUserInitiatedSignIn = true;
		getApiClient().connect();
	}

	/** Ends the sign-in; the next onStart does not sign in again until the user asks. */
	public void signOut() {
		mConnectOnStart = false;
		getApiClient().signOut();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mConnectOnStart && isGooglePlusCompatible())
			getApiClient().connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mClient != null)
			mClient.disconnect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != RC_SIGN_IN) return;
		if (resultCode == RESULT_OK) {
			getApiClient().signIn();
		} else {
			mConnectOnStart = false;
			onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mUserInitiatedSignIn = false;
		onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(int errorCode) {
		if (mUserInitiatedSignIn) {
			mUserInitiatedSignIn = false;
			startActivityForResult(new Intent("com.google.android.gms.games.SIGN_IN"), RC_SIGN_IN);
		} else {
			onSignInFailed();
		}
	}
}
