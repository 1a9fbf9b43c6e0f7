/*
 * Stand-in for the AdX ad-tracking SDK (com.AdX.tag), which is not served. It has the two calls
 * that the app makes, and each logs what it would report; the tracking server is not rebuilt.
 */
package com.AdX.tag;

import android.content.Context;
import android.util.Log;

public class AdXConnect {
	private static final String TAG = "AdXConnect";

	public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
		Log.i(TAG, "launch " + context.getPackageName() + (update ? " update" : " install") + " log level " + logLevel);
	}

	public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
		Log.i(TAG, "event " + event + " data " + data + " currency " + currency + " from " + context.getPackageName());
	}
}
