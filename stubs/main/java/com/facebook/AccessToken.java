/*
 * Stand-in for the Facebook SDK's access token (see FacebookSdk).
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class AccessToken {
	private static AccessToken sCurrent;
	static final List<AccessTokenTracker> TRACKERS = new ArrayList<AccessTokenTracker>();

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
			for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(TRACKERS)) {
				tracker.onCurrentAccessTokenChanged(old, current);
			}
		}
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
