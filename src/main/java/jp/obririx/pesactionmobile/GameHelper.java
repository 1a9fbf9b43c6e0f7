/*
 * Runs Google Play Games sign-in around one GoogleApiClient. setup must come first, since onStart,
 * onStop and the sign-in calls all use the client it builds. Each attempt goes through connect,
 * which sets mConnecting; a connection, a failure or a cancelled sign-in screen clears it. A
 * failed connection with a resolution opens the sign-in screen when mShowAuthUi allows it, and the
 * activity must pass its results to onActivityResult, which reconnects on RESULT_OK or records a
 * failure. Outcomes reach the listener as onSignInSucceeded or onSignInFailed, with the reason
 * kept for getSignInError.
 */
package jp.obririx.pesactionmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Owns the GoogleApiClient for the Games API and runs the sign-in: a failed connection that has a
 * resolution opens it (the sign-in dialog) when the UI is allowed, and its result comes back
 * through onActivityResult; any other failure becomes the sign-in error.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = "GameHelper";

	/** Client request flag: the Games API. */
	public static final int CLIENT_GAMES = 0x01;

	/** Request code of the resolution (sign-in) screen. */
	static final int RC_RESOLVE = 9001;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	/** Why a sign-in failed: the Play services error code, and the resolution's result code. */
	public static class SignInFailureReason {
		public static final int NO_ACTIVITY_RESULT_CODE = -100;
		int mServiceErrorCode;
		int mActivityResultCode;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode) {
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		public int getServiceErrorCode() {
			return mServiceErrorCode;
		}

		public int getActivityResultCode() {
			return mActivityResultCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ", activityResultCode:" + mActivityResultCode + ")";
		}
	}

	private final Activity mActivity;
	private final int mRequestedClients;
	private GoogleApiClient mGoogleApiClient;
	private GameHelperListener mListener;
	private boolean mDebugLog = false;
	/**
	 * When true, onStart connects by itself if the client is not yet connected.
	 */
	private boolean mConnectOnStart = true;
	/**
	 * When false, a resolvable failure is reported as a failure instead of opening the sign-in
	 * screen.
	 */
	private boolean mShowAuthUi = true;
	/**
	 * Makes beginUserInitiatedSignIn ignore calls while an attempt is under way.
	 */
	private boolean mConnecting = false;
	private boolean mSigninDialogOpen = false;
	private SignInFailureReason mSignInFailureReason;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		debugLog("Setup: requested clients " + mRequestedClients);
		// This object receives both the connection and the failure callbacks.
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
	}

	public void enableDebugLog(boolean enabled) {
		mDebugLog = enabled;
	}

	public void setConnectOnStart(boolean connectOnStart) {
		mConnectOnStart = connectOnStart;
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public void onStart(Activity activity) {
		if (mConnectOnStart && !mGoogleApiClient.isConnected()) {
			connect();
		}
	}

	public void onStop() {
		mConnecting = false;
		mGoogleApiClient.disconnect();
	}

	/**
	 * Already connected reports success at once; an attempt under way is left alone; otherwise the
	 * old error is cleared and a new attempt starts.
	 */
	public void beginUserInitiatedSignIn(boolean showAuthUi) {
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
			return;
		}
		if (mConnecting) {
			return;
		}
		mShowAuthUi = showAuthUi;
		mSignInFailureReason = null;
		connect();
	}

	public void signOut() {
		if (isSignedIn()) {
			Games.signOut(mGoogleApiClient);
		}
		mGoogleApiClient.disconnect();
	}

	public void reconnectClient() {
		mGoogleApiClient.disconnect();
		connect();
	}

	public boolean hasSignInError() {
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError() {
		return mSignInFailureReason;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public String getCurrentPlayerId() {
		return Games.Players.getCurrentPlayerId(mGoogleApiClient);
	}

	public boolean isSigninDialogOpen() {
		return mSigninDialogOpen;
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		mSigninDialogOpen = false;
		if (responseCode == Activity.RESULT_OK) {
			connect();
		} else {
			// Example: the user dismisses the sign-in screen, the result is RESULT_CANCELED (0),
			// and the reason becomes (SIGN_IN_REQUIRED, 0).
			mConnecting = false;
			fail(new SignInFailureReason(ConnectionResult.SIGN_IN_REQUIRED, responseCode));
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		debugLog("Connected as " + getCurrentPlayerId());
		mConnecting = false;
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects straight away without touching mConnecting or the listener.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		debugLog("Connection failed: " + result);
		if (result.hasResolution() && mShowAuthUi) {
			try {
				// Set before the call and cleared if it throws, so isSigninDialogOpen is true only
				// while a started screen awaits its result.
				mSigninDialogOpen = true;
				result.startResolutionForResult(mActivity, RC_RESOLVE);
				return;
			} catch (IntentSender.SendIntentException e) {
				mSigninDialogOpen = false;
			}
		}
		mConnecting = false;
		// NO_ACTIVITY_RESULT_CODE marks that no sign-in screen produced a result.
		fail(new SignInFailureReason(result.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
	}

	private void connect() {
		mConnecting = true;
		mGoogleApiClient.connect();
	}

	private void fail(SignInFailureReason reason) {
		mSignInFailureReason = reason;
		mListener.onSignInFailed();
	}

	private void debugLog(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
