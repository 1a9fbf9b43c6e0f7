/*
 * Stand-in for Google Play services' availability check (see ConnectionResult).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private GooglePlayServicesUtil() {
	}

	/**
	 * Only presence counts here; the real check also reports an outdated, disabled or invalid Play
	 * services package.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		String message = errorCode == ConnectionResult.SERVICE_MISSING
				? "This app won't run without Google Play services, which are missing from your phone."
				: "Google Play services error " + errorCode + ".";
		return new AlertDialog.Builder(activity)
				.setTitle("Get Google Play services")
				.setMessage(message)
				.setPositiveButton("OK", null)
				.create();
	}
}
