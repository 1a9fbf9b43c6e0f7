/*
 * Stand-in for Google Play services (com.google.android.gms), a sign-in service that is not
 * served. It answers from the device's state: Play services is there when the package
 * com.google.android.gms is installed, and the player is the first account of type com.google.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int mErrorCode;
	private final Intent mResolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (mResolution == null) {
			throw new IntentSender.SendIntentException("No resolution for " + mErrorCode);
		}
		activity.startActivityForResult(mResolution, requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + mErrorCode + ", resolution=" + mResolution + "}";
	}
}
