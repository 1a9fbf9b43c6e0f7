/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service whose login needs Facebook's
 * app and servers. It keeps the current access token on the device alone, in the app's shared
 * preferences, so that it outlives the process: the login screen's result makes it, logOut clears
 * it, sdkInitialize loads it, and with no server a refresh leaves it as it is.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class FacebookSdk {
	private static Context sApplicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context applicationContext) {
		sApplicationContext = applicationContext.getApplicationContext();
		AccessToken.load(preferences(sApplicationContext));
	}

	static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
	}

	static Context getApplicationContext() {
		return sApplicationContext;
	}
}
