/*
 * Stand-in for the Facebook SDK's access token (see FacebookSdk).
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public final class AccessToken {
	private static AccessToken sCurrent;
	static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_TOKEN = "token";

	private final String mUserId;
	private final String mToken;

	public AccessToken(String userId, String token) {
		mUserId = userId;
		mToken = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken current) {
		AccessToken old = sCurrent;
		sCurrent = current;
		if (old != current) {
			Context context = FacebookSdk.getApplicationContext();
			if (context != null) {
				SharedPreferences.Editor kept = FacebookSdk.preferences(context).edit().clear();
				if (current != null) {
					kept.putString(KEY_USER_ID, current.mUserId).putString(KEY_TOKEN, current.mToken);
				}
				kept.apply();
			}
			for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(TRACKERS)) {
				tracker.onCurrentAccessTokenChanged(old, current);
			}
		}
	}

	/** The token kept on the device, or none, becomes the current one. */
	static void load(SharedPreferences kept) {
		String userId = kept.getString(KEY_USER_ID, null);
		sCurrent = userId == null ? null : new AccessToken(userId, kept.getString(KEY_TOKEN, null));
	}

	/** Without Facebook's server there is nothing to refresh from: the token stays as it is. */
	public static void refreshCurrentAccessTokenAsync() {
	}

	public String getUserId() {
		return mUserId;
	}

	public String getToken() {
		return mToken;
	}
}
