/*
 * Stand-in for the ValdeLix ad SDK's checks (see jp.valdelix.sdk.common.ValdelixConsts): each
 * initCheck is true once the SDK is initialised, and otherwise reports the failure to the handler
 * or to the container's listener and is false.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.os.Build;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

public final class Utils {
	/** The oldest Android version the SDK supports (Ice Cream Sandwich). */
	static final int MIN_SDK_VERSION = 14;
	private static final String NOT_INITIALIZED = "ValdelixNetwork is not initialized.";

	private Utils() {
	}

	public static boolean isSupportedAndroidVersion() {
		return Build.VERSION.SDK_INT >= MIN_SDK_VERSION;
	}

	public static boolean initCheck() {
		return ValdelixNetwork.isInitialized();
	}

	public static boolean initCheck(ValdelixNetworkHandler handler) {
		if (initCheck()) {
			return true;
		}
		if (handler != null) {
			handler.onFailure(new IllegalStateException(NOT_INITIALIZED));
		}
		return false;
	}

	public static boolean initCheck(ValdelixListenerContainer container) {
		if (initCheck()) {
			return true;
		}
		if (container != null && container.listener != null) {
			container.listener.onFailed(container, ValdelixConsts.ERROR_NOT_INITIALIZED, NOT_INITIALIZED,
					new IllegalStateException(NOT_INITIALIZED));
		}
		return false;
	}

	public static boolean initCheck(Context context, ValdelixListenerContainer container) {
		return initCheck(container);
	}
}
