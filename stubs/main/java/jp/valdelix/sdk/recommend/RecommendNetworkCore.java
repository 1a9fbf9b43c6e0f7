/*
 * Stand-in for the ValdeLix ad SDK's core (see jp.valdelix.sdk.common.ValdelixConsts). With no ad
 * server, every screen, area, interstitial and video reports through the container's listener
 * that no ad could be loaded; status and unread-count calls answer 0; nothing is ever shown.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.ViewGroup;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

/**
 * Each call answers at once on the caller's thread and reads none of the activity, view, location,
 * query or id arguments. The only work is done by the container's listener, the handler and the
 * installed-package lookup.
 */
class RecommendNetworkCore {
	private static final String NO_AD = "No ad could be loaded: there is no ad server.";

	private void noAd(ValdelixListenerContainer container) {
		if (container.listener != null) {
			container.listener.onFailed(container, ValdelixConsts.ERROR_NO_AD, NO_AD, new IllegalStateException(NO_AD));
		}
	}

	void openAdScreen(Activity activity, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer container) {
		noAd(container);
	}

	void openAdAreaNative(Activity activity, ViewGroup view, Rect margin, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixListenerContainer container) {
		noAd(container);
	}

	void closeAdArea(Activity activity, ViewGroup view) {
	}

	void closeAdAreaNative(Activity activity, ViewGroup view) {
	}

	void setAdAreaVisible(Activity activity, ViewGroup view, boolean visible) {
	}

	void openInterstitialNative(Activity activity, String adLocation, int percent, ValdelixListenerContainer container) {
		noAd(container);
	}

	void openInterstitialMovieNative(Activity activity, String adLocation, int percent, ValdelixListenerContainer container) {
		noAd(container);
	}

	void getAdStatus(AdModel adModel, ValdelixNetworkHandler handler) {
		handler.onSuccess(0);
	}

	void clearAdStatusCache() {
	}

	/**
	 * This is a real lookup: it is true only when the package manager of the context kept by
	 * ValdelixNetwork.initialize knows the package.
	 */
	boolean isInstalledAppli(String packageName) {
		try {
			ValdelixNetwork.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	void getUnreadCount(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {
		handler.onSuccess(0);
	}

	void makeNativeAdDataCache() {
	}

	void getAdDisplayStatus(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {
		handler.onSuccess(new RecommendNetwork.AdDisplayStatus());
	}

	void openVideoView(Activity activity, String videoQuery, ValdelixListenerContainer container) {
		noAd(container);
	}

	void openVideoActivty(Activity activity, String videoQuery, boolean flag, ValdelixListenerContainer container) {
		noAd(container);
	}

	void showOwnAd(String adLocation, String appliIdTo, String creativeId) {
	}

	void showOwnAd(String adLocation, AdModel adModel, String appliIdTo, String creativeId) {
	}

	void touchOwnAd(Activity activity, String adLocation, String appliIdTo, String creativeId, ValdelixListenerContainer container) {
		noAd(container);
	}

	void touchOwnAd(Activity activity, String adLocation, AdModel adModel, String appliIdTo, String creativeId, ValdelixListenerContainer container) {
		noAd(container);
	}
}
