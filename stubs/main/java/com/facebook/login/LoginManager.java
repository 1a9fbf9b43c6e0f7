/*
 * Stand-in for the Facebook SDK's login manager (see com.facebook.FacebookSdk). It starts the
 * Facebook app's login screen for result with the SDK's request code; the result makes the
 * current token (RESULT_OK with "user_id" and "access_token"), cancels, or carries an "error".
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final String EXTRA_ERROR = "error";
	private static final LoginManager sInstance = new LoginManager();

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
				if (error != null) {
					callback.onError(new FacebookException(error));
				} else if (resultCode == Activity.RESULT_OK && data != null) {
					AccessToken token = new AccessToken(data.getStringExtra(EXTRA_USER_ID),
							data.getStringExtra(EXTRA_ACCESS_TOKEN));
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("Unexpected login result " + resultCode));
				}
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent("com.facebook.katana.ProxyAuth");
		intent.setPackage("com.facebook.katana");
		intent.putStringArrayListExtra("scope", new ArrayList<String>(permissions));
		// Only the Facebook app's login screen is started here; the real SDK falls back to a web
		// login when that app is missing.
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
