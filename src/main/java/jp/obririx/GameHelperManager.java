package jp.obririx;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;

import jp.obririx.pesactionmobile.GameHelper;

/**
 *
 * Example of GPGS Auth handle .
 */
public final class GameHelperManager implements GameHelper.GameHelperListener {
    /** Instance. */
    private static final GameHelperManager sInstance = new GameHelperManager();

    /** Helper. */
    private GameHelper mHelper;

    /** Server auth code obtained after GPGS sign in. */
    private String mAccessToken = "";

    /** ActivityContext. */
    private Activity mActivity = null;

    /**
     * Create.
     * @param activity ActivityContext
     */
    public static void create(final Activity activity) {
        // Only the first call builds the helper. Later calls keep the first Activity and ignore
        // their argument.
        if (null == sInstance.mHelper) {
            sInstance.mActivity = activity;
            sInstance.mHelper = new GameHelper(activity, GameHelper.CLIENT_GAMES);
            sInstance.mHelper.setup(sInstance);
            sInstance.mHelper.enableDebugLog(false);
            // There is no automatic connect on onStart, so sign-in begins only through
            // beginUserInitiatedSignIn or authenticate.
            sInstance.mHelper.setConnectOnStart(false);
        }
    }

    /**
     * Destroy. Nothing to release.
     */
    public static void destroy() { }

    /**
     * Get GameHelper instance.
     * Be careful of memory leaks.
     */
    public static GameHelper getGameHelper() {
        return sInstance.mHelper;
    }

    /** Get ApiClient. */
    public static GoogleApiClient getApiClient() {
        // This and the wrappers below dereference mHelper, so create must have run first.
        return sInstance.mHelper.getApiClient();
    }

    /**
     * Begin login step.
     * @param showAuthUi UI Needed?
     */
    public static void beginUserInitiatedSignIn(final boolean showAuthUi) {
        sInstance.mHelper.beginUserInitiatedSignIn(showAuthUi);
    }

    /**
     * Signout.
     */
    public static void signOut() {
        sInstance.mHelper.signOut();
	// The token is cleared along with the sign-out, so getAccessToken returns "" afterwards.
	sInstance.mAccessToken = "";
    }

    /**
     * debug print for debugger.
     * @param isEnable the print needed
     */
    public static void enableDebugLog(final boolean isEnable) {
        sInstance.mHelper.enableDebugLog(isEnable);
    }

    /**
     * Retry.
     */
    public static void reconnectClient() {
        sInstance.mHelper.reconnectClient();
    }

    /**
     * IF have sign in error.
     * @return true has error
     */
    public static boolean hasSignInError() {
        return sInstance.mHelper.hasSignInError();
    }

    /**
     * Get signin error.
     * @return SignInFailureReason
     */
    public static GameHelper.SignInFailureReason getSignInError() {
        return sInstance.mHelper.getSignInError();
    }

    /**
     * IF complete GPGS Auth.
     * @return is LoggedIn.
     */
    public static boolean isSignedIn() {
        return sInstance.mHelper.isSignedIn();
    }

    /**
     * Player ID.
     * @return playerid:String
     */
    public static String getCurrentPlayerId() {
        return sInstance.mHelper.getCurrentPlayerId();
    }

    /**
     * Retrun the access token for API call.
     * @return accessToken
     */
    public static String getAccessToken() {
        // Returns "" until a server auth code arrives after sign-in, and again after signOut.
        return sInstance.mAccessToken;
    }

    /**
     * If the sign in dialog is open.
     * @return is open:boolean
     */
    public static boolean isSigninDialogOpen() {
        return sInstance.mHelper.isSigninDialogOpen();
    }

    /**
     * Launch.
     * @param activity Activity Context
     * @param showAuthenticationUI Show UI Authking
     */
    public static void authenticate(final Activity activity, final boolean showAuthenticationUI) {
        // Does nothing when already signed in. Otherwise sign-in is started on the UI thread of
        // the given Activity.
        if (!isSignedIn()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    beginUserInitiatedSignIn(showAuthenticationUI);
                }
            });
        }
    }

    /**
     * When the Login from native activity was failed.
     */
    @Override
    public void onSignInFailed() {
    }

    /**
     * When the Login from native activity has been succeeded,
     * get server auth code.
     */
    @Override
    public void onSignInSucceeded() {
        String clientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
        // The auth code is requested asynchronously, so mAccessToken stays unchanged until
        // onResult runs.
        PendingResult<Games.GetServerAuthCodeResult> pendingResult =
                Games.getGamesServerAuthCode(GameHelperManager.getApiClient(), clientId);
        pendingResult.setResultCallback(new ResultCallback<Games.GetServerAuthCodeResult>() {
            /**
             * Result callback.
             * @param getServerAuthCodeResult GetServerAuthCodeResult
             */
            @Override
            public void onResult(final Games.GetServerAuthCodeResult getServerAuthCodeResult) {
                // Each successful sign-in replaces the stored code with the latest result.
                mAccessToken = getServerAuthCodeResult.getCode();
            }
        });
    }
}
