/*
 * Stand-in for the expansion downloader library's record of the files that Google Play announced
 * for this install (see ..Helpers): their name and size, as the licensing answer gives them.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadsDB {
	private static final String NAME = "DownloadsDB";

	public static void updateFile(Context context, String fileName, long fileSize) {
		prefs(context).edit().putString("fileName", fileName).putLong("fileSize", fileSize).commit();
	}

	public static String getFileName(Context context) {
		return prefs(context).getString("fileName", null);
	}

	public static long getFileSize(Context context) {
		return prefs(context).getLong("fileSize", -1);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
