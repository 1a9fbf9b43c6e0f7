/*
 * Stand-in for the Play APK expansion downloader library
 * (com.google.android.vending.expansion.downloader), which is not served: a small working
 * replacement with only the members that the app calls. Expansion files live in the app's obb
 * folder under the name main.<version>.<package>.obb (or patch.).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
	}

	public static String generateSaveFileName(Context context, String fileName) {
		return context.getObbDir() + File.separator + fileName;
	}

	public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(context, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
