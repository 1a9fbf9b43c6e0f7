/*
 * Stand-in for the Facebook SDK's token tracker (see FacebookSdk): it tracks from its
 * construction until stopTracking.
 */
package com.facebook;

public abstract class AccessTokenTracker {
	public AccessTokenTracker() {
		AccessToken.TRACKERS.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		AccessToken.TRACKERS.remove(this);
	}
}
