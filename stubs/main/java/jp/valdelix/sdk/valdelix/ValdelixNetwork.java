/*
 * Stand-in for the ValdeLix ad SDK's entry point (see jp.valdelix.sdk.common.ValdelixConsts): it
 * records the app id and environment and keeps what it is given.
 */
package jp.valdelix.sdk.valdelix;

import android.content.Context;
import android.content.Intent;

import jp.valdelix.sdk.common.ValdelixConsts.Environment;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * initialize only stores its arguments and tells the handler of success at once, and isInitialized
 * is then true only if the app id given was not null.
 */
public final class ValdelixNetwork {
	private static Context sContext;
	private static String sAppId;
	private static Environment sEnvironment;
	private static String sUserId;
	private static boolean sResumed;
	private static Intent sLastResult;

	private ValdelixNetwork() {
	}

	public static void initialize(Context context, String appId, Environment environment, ValdelixNetworkHandler handler) {
		sContext = context.getApplicationContext();
		sAppId = appId;
		sEnvironment = environment;
		handler.onSuccess(null);
	}

	public static boolean isInitialized() {
		return sAppId != null;
	}

	public static Context getContext() {
		return sContext;
	}

	public static String getAppId() {
		return sAppId;
	}

	public static Environment getEnvironment() {
		return sEnvironment;
	}

	public static void resume() {
		sResumed = true;
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		sLastResult = data;
	}

	public static void setUserId(String userId) {
		sUserId = userId;
	}

	public static String getUserId() {
		return sUserId;
	}
}
