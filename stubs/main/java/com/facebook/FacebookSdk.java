/*
 * Stand-in for the Facebook SDK (com.facebook), a sign-in service whose login needs Facebook's
 * app and servers. It keeps the current access token on the device alone: the login screen's
 * result makes it, logOut clears it, and with no server a refresh leaves it as it is.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sApplicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context applicationContext) {
		sApplicationContext = applicationContext.getApplicationContext();
	}

	static Context getApplicationContext() {
		return sApplicationContext;
	}
}
