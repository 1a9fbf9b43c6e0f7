/*
 * Stand-in for Google Play services' status (see com.google.android.gms.common.ConnectionResult).
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public boolean isSuccess() {
		// Unlike real Status, negative codes aren't success.
		return mStatusCode == 0;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
