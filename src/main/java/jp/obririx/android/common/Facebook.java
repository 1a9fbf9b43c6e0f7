/*
 * Wraps Facebook login for the game. The static onCreate initializes the SDK and registers a login
 * callback on a shared CallbackManager, so it must run before onActivityResult forwards results
 * there. Instances hold no state of their own; they act on the SDK's current AccessToken and the
 * static flag set by openLoginScreen, which any of the three callback outcomes clears, letting
 * callers poll whether the login screen is still pending.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class Facebook
{
	private static final String LOG_TAG = "PesApplication";
	private static final String LOG_PRE = "Facebook / ";

	private static void LogV(String fmt, Object ... obj)
	{
	}

	private static void LogE(String fmt, Object ... obj)
	{
	}

	private static CallbackManager callbackManager;
	private static AccessTokenTracker tracker;
	/**
	 * Static, so it is shared across instances; true from openLoginScreen until success, cancel or
	 * error.
	 */
	private static boolean isOpenLoginScreen = false;

	public static void onCreate(Activity activity)
	{
		LogV("onCreate");
		// Facebook sdkの初期化
		FacebookSdk.sdkInitialize(activity.getApplicationContext());

		// AccessTokenが無い場合は、AccessTokenの変更を監視する
		if (AccessToken.getCurrentAccessToken() == null)
		{
			LogV("Create tracker");
			// A tracker is made only when no token exists at startup; it stops itself on the first
			// change, so it reacts once.
			tracker = new AccessTokenTracker()
			{
				@Override
				protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
				{
					LogV("onCurrentAccessTokenChanged");
					tracker.stopTracking();
					AccessToken.refreshCurrentAccessTokenAsync();
				}
			};
		}

		// ログイン結果のコールバックを受け取るためのマネージャを作成
		callbackManager = CallbackManager.Factory.create();

		// ログイン処理後のコールバック設定
		LoginManager.getInstance().registerCallback(
			callbackManager,
			new FacebookCallback<LoginResult>(){
				// 成功時
				@Override
				public void onSuccess( LoginResult loginResult )
				{
					LogV("FacebookCallback success");
					// AccessTokenを更新
					AccessToken.refreshCurrentAccessTokenAsync();
					isOpenLoginScreen = false;
				}

				// キャンセル時
				@Override
				public void onCancel()
				{
					LogV("FacebookCallback cancel");
					AccessToken.refreshCurrentAccessTokenAsync();
					isOpenLoginScreen = false;
				}

				// エラー発生時
				@Override
				public void onError( FacebookException exception )
				{
					LogE("FacebookCallback error");
					LogE(exception.toString());
					AccessToken.refreshCurrentAccessTokenAsync();
					isOpenLoginScreen = false;
				}
			}
		);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Needs callbackManager from onCreate, or this throws NullPointerException.
		LogV("onActivityResult");
		// LoginActivityの実行結果を受け取る
		callbackManager.onActivityResult( requestCode, resultCode, data );
	}

	public static void onResume()
	{
		LogV("onResume");
		AccessToken.refreshCurrentAccessTokenAsync();
	}

	public static void onDestroy()
	{
		LogV("onDestroy");
		// tracker stays null when a token already existed at onCreate.
		if(tracker!=null)
		{
			// 解放する
			tracker.stopTracking();
		}
	}

	public Facebook()
	{
		LogV("Constructor");
	}

	public void openLoginScreen(Activity activity)
	{
		// Asks only for public_profile; the outcome returns through onActivityResult to the
		// registered callback.
		LogV("openLoginScreen");
		// ログイン画面に遷移する
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
		// フラグを設定する
		isOpenLoginScreen = true;
	}

	public boolean isOpenLoginScreen()
	{
		return isOpenLoginScreen;
	}

	public boolean isLoggedIn()
	{
		LogV("isLoggedIn");
		// ログイン済みの場合、AccessTokenがnull以外になる
		return (AccessToken.getCurrentAccessToken() != null);
	}

	public void logOut()
	{
		LogV("logOut");
		// ログアウトする
		LoginManager.getInstance().logOut();
	}

	public String getId()
	{
		LogV("getId");
		// AccessTokenが残っている場合のみIdを取得
		AccessToken token = AccessToken.getCurrentAccessToken();
		// With no token, both this and getAccessToken return an empty string, not null.
		return (token!=null) ? token.getUserId() : "";
	}

	public String getAccessToken()
	{
		LogV("getAccessToken");
		// AccessTokenが残っている場合のみTokenを取得
		AccessToken token = AccessToken.getCurrentAccessToken();
		return (token!=null) ? token.getToken() : "";
	}
}
