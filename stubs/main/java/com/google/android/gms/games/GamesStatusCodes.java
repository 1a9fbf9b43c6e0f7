/*
 * Stand-in for Play Games' status codes (see com.google.android.gms.common.ConnectionResult).
 */
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;

	private GamesStatusCodes() {
	}
}
