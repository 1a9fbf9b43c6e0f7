/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served. The push
 * service itself is not rebuilt: register() answers at once with the registration broadcast that
 * the service would send, carrying an id made for that sender and this install.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_INSTALL_ID = "installId";

	private GCMRegistrar() {
	}

	/**
	 * Only the package is looked up here; the real library also throws when the device's API level
	 * is below 8.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
		}
	}

	public static void checkManifest(Context context) {
		String packageName = context.getPackageName();
		String permission = packageName + ".permission.C2D_MESSAGE";
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPermissionInfo(permission, 0);
			PackageInfo info = packageManager.getPackageInfo(packageName,
					PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
			boolean used = false;
			if (info.requestedPermissions != null) {
				for (String requested : info.requestedPermissions) {
					used |= permission.equals(requested);
				}
			}
			if (!used) {
				throw new IllegalStateException("Application does not use permission " + permission);
			}
			if (info.receivers != null) {
				for (ActivityInfo receiver : info.receivers) {
					if (GCMBroadcastReceiver.class.getName().equals(receiver.name)
							&& PERMISSION_SEND.equals(receiver.permission)) {
						return;
					}
				}
			}
			throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_SEND);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * Whatever is stored is returned; the real library gives an empty id once the app's version
	 * differs from the one saved with the id.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		SharedPreferences preferences = preferences(context);
		String installId = preferences.getString(PROPERTY_INSTALL_ID, null);
		if (installId == null) {
			installId = UUID.randomUUID().toString();
			preferences.edit().putString(PROPERTY_INSTALL_ID, installId).commit();
		}
		String senders = String.join(",", senderIds);
		String registrationId = UUID.nameUUIDFromBytes((senders + "/" + installId).getBytes()).toString();
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
