package jp.valdelix.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.io.Serializable;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.Utils;

/** レコメンドネットワーク - RecommendNetwork
 *
 *
 */
public class RecommendNetwork implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Single shared instance; the private constructor stops any other from being made. Every
     * public method below is static, so callers never need this instance to show or track ads.
     */
    private static final RecommendNetwork instance = new RecommendNetwork();
    /**
     * Shared core that every static method delegates to. All screens, areas and caches opened here
     * go through this one object for the life of the process.
     */
    private static RecommendNetworkCore coreInstance = new RecommendNetworkCore();

    /*
     * get this instance
     */
    public static RecommendNetwork getInstance() {
        return instance;
    }

    /*
     * prohibit creating
     */
    private RecommendNetwork() {
    }

    /**
     *
     * アプリシリストのオーバーレイビュー
     *
     * A list-model screen is displayed as overlay-screen.
     *
     * @param relativeActivity
     * @param adLocation about below you explain it in openAdScreen.
     * @param webViewListener about below you explain it in openAdScreen.
     * @deprecated
     */
    @Deprecated
    public static void openAppList(Activity relativeActivity, String adLocation, ValdelixWebViewListener webViewListener) {

        // The container is built before the init check because the check takes it. It carries no
        // request code and no ad model, since this overload always shows the LIST model.
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener);

        // When the SDK is not initialised, the method returns here and nothing is opened.
        if (!Utils.initCheck(container))
            return;

        // The list overlay is always shown with the LIST model and MIDDLE vertical alignment,
        // whatever the caller's location.
        coreInstance.openAdScreen(
                relativeActivity
                , AdModel.LIST
                , adLocation
                , AdVerticalAlign.MIDDLE
                , container
                );
    }

    /**
     *
     * アプリシリストのオーバーレイビュー,
     * 結果はコールバックで受信
     *
     * A list-model screen is displayed as overlay-screen.
     *
     * @param relativeActivity
     * @param adLocation about below you explain it in openAdScreen.
     * @param webViewListener about below you explain it in openAdScreen.
     */
    public static void openAppList(Activity relativeActivity, String adLocation, ValdelixWebViewListener3 webViewListener) {

        // Same as the deprecated overload, but the container holds the newer listener type so
        // results come back through its callback.
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener);

        if (!Utils.initCheck(container))
            return;

        coreInstance.openAdScreen(
                relativeActivity
                , AdModel.LIST
                , adLocation
                , AdVerticalAlign.MIDDLE
                , container
                );
    }
    
    /**
     *
     * 広告表示を行う.
     *
     * @param relativeActivity
     * @param adModel list or banner or icon ... ie.
     * @param adLocation  where specify to view the ad ... ie.
     * @param webViewListener
     */
    public static void openAdScreen(Activity relativeActivity, AdModel adModel, String adLocation, ValdelixWebViewListener webViewListener) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, adModel, adLocation, webViewListener);

        // This uses the two-argument initCheck form with a null first argument, unlike
        // openAppList, which passes only the container.
        if (!Utils.initCheck(null, container))
            return;

        // Full-screen ads are always aligned MIDDLE; only openAdArea lets the caller choose the
        // alignment.
        coreInstance.openAdScreen(
                relativeActivity
                , adModel
                , adLocation
                , AdVerticalAlign.MIDDLE
                , container
                );
    }

    /**
     *
     * 広告表示を行う.
     * 結果はコールバックで受信
     *
     * The ad-result is reflected in Callback.
     *
     * @param relativeActivity
     * @param adRequestCode requestCode for more details.
     * @param adModel list or banner or icon ... ie.
     * @param adLocation  where specify to view the ad ... ie.
     * @param webViewListener2
     */
    public static void openAdScreen(Activity relativeActivity, String adRequestCode , AdModel adModel, String adLocation, ValdelixWebViewListener2 webViewListener2) {

        // The request code travels in the container so the listener's callback can be matched to
        // this request.
        ValdelixListenerContainer container = new ValdelixListenerContainer(adRequestCode, adModel, adLocation, webViewListener2);

        if (!Utils.initCheck(null, container))
            return;

        coreInstance.openAdScreen(
                relativeActivity
                , adModel
                , adLocation
                , AdVerticalAlign.MIDDLE
                , container
                );
    }

    /**
     *
     * 広告エリアに広告表示を行う.
     *
     * @param relativeActivity
     * @param relativeView the view that holds the ad-area.
     * @param margin is inner margin of adAreaView.
     * @param adModel list or banner or icon ... ie.
     * @param adLocation  where specify to view the ad ... ie.
     * @param vAlign is vertical position of the ad.
     * @param webViewListener
     * @deprecated
     */
    @Deprecated
    public static void openAdArea(Activity relativeActivity, ViewGroup relativeView, Rect margin, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixWebViewListener webViewListener) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, adModel, adLocation, webViewListener);

        // The version check runs first and short-circuits, so on an unsupported Android version
        // initCheck is never called and nothing is shown.
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        // Ad areas go through the native path, into the caller's ViewGroup, with the given margin
        // and alignment.
        coreInstance.openAdAreaNative(
                relativeActivity
                , relativeView
                , margin
                , adModel
                , adLocation
                , vAlign
                , container
                );
    }

    /**
     *
     * 広告エリアに広告表示を行う.
     * 結果はコールバックで受信
     *
     * The ad-result is reflected in Callback.
     *
     * @param relativeActivity
     * @param relativeView the view that holds the ad-area.
     * @param adRequestCode requestCode for more details.
     * @param margin is inner margin of adAreaView.
     * @param adModel list or banner or icon ... ie.
     * @param adLocation  where specify to view the ad ... ie.
     * @param vAlign is vertical position of the ad.
     * @param webViewListener2
     */
    public static void openAdArea(Activity relativeActivity, ViewGroup relativeView, String adRequestCode, Rect margin, AdModel adModel, String adLocation, AdVerticalAlign vAlign, ValdelixWebViewListener2 webViewListener2) {

        // Same as the deprecated openAdArea, but the container also carries the request code and
        // the newer listener.
        ValdelixListenerContainer container = new ValdelixListenerContainer(adRequestCode, adModel, adLocation, webViewListener2);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        coreInstance.openAdAreaNative(
                relativeActivity
                , relativeView
                , margin
                , adModel
                , adLocation
                , vAlign
                , container
                );
    }

    /**
     *
     * this method close the ad-area.
     *
     * @param relativeActivity
     * @param relativeView the view that holds the ad-area.
     */
    public static void closeAdArea(Activity relativeActivity, ViewGroup relativeView) {

        // Closing needs only initialisation. Unlike opening, there is no Android version check.
        if (!Utils.initCheck())
            return;

        // Both close paths are always called, first the plain one and then the native one, so an
        // area is removed whichever way it was opened.
        coreInstance.closeAdArea(relativeActivity, relativeView);

        coreInstance.closeAdAreaNative(relativeActivity, relativeView);
    }

    /**
     *
     * this method switch visible of the ad-area.
     *
     * @param relativeActivity
     * @param relativeView the view that holds the ad-area.
     * @param visible
     */
    public static void setAdAreaVisible(Activity relativeActivity, ViewGroup relativeView, boolean visible) {

        if (!Utils.initCheck())
            return;

        // This only changes visibility. The area stays attached to relativeView until closeAdArea
        // is called.
        coreInstance.setAdAreaVisible(relativeActivity, relativeView, visible);
    }

    /**
     * openInterstitial.
     *
     * @param relativeActivity
     * @param adLocation  where specify to view the ad ... ie.
     * @param webViewListener
     * @deprecated
     */
    @Deprecated
    public static void openInterstitial(Activity relativeActivity, String adLocation, ValdelixWebViewListener webViewListener) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener);

        // Interstitials require a supported Android version as well as initialisation. Either
        // failure returns silently.
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        coreInstance.openInterstitialNative(relativeActivity, adLocation, 50, container);
    }

    /**
     * openInterstitial.
     *
     * @param relativeActivity
     * @param adLocation  where specify to view the ad ... ie.
     * @param webViewListener
     */
    public static void openInterstitial(Activity relativeActivity, String adLocation, ValdelixWebViewListener2 webViewListener) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        coreInstance.openInterstitialNative(relativeActivity, adLocation, 50, container);
    }

    /**
     * openInterstitialMovie.
     *
     * @param relativeActivity
     * @param adLocation  where specify to view the ad ... ie.
     * @param webViewListener
     */
    public static void openInterstitialMovie(Activity relativeActivity, String adLocation, ValdelixWebViewListener2 webViewListener) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        // The movie interstitial takes the same checks and arguments as openInterstitial, but goes
        // to the movie path in the core.
        coreInstance.openInterstitialMovieNative(relativeActivity, adLocation, 50, container);
    }

    /**
     *
     * アプリシリスト用広告の状態を取得する.
     * 通知は渡し先のリスナーが管理
     *
     * When this processing is completed, returned result is response in the listener.
     *
     * @param handler
     */
    public static void getAppListStatus(ValdelixNetworkHandler handler)
    {
        // getAdStatus repeats this same check, so the handler passes through initCheck twice on
        // this path.
        if (!Utils.initCheck(handler))
            return;

        // This is a shorthand for getAdStatus with the LIST model.
        getAdStatus(AdModel.LIST, handler);
    }

    /**
     *
     * 広告の状態を取得する.
     * 通知は渡し先のリスナーが管理
     *
     * When this processing is completed, returned result is response in the listener.
     *
     * @param adModel list or banner or icon ... ie.
     * @param handler
     */
    public static void getAdStatus(AdModel adModel, ValdelixNetworkHandler handler) {

        if (!Utils.initCheck(handler))
            return;

        // The result is delivered to the handler, not returned. Cached results are kept until
        // clearAdStatusCache is called.
        coreInstance.getAdStatus(adModel, handler);
    }

    /**
     *
     * 上記getXxxxStatus呼び出しのキャッシュデータを破棄する.
     * This method release cache of the getAdStatus.
     */
    public static void clearAdStatusCache() {

        if (!Utils.initCheck())
            return;

        // This drops the cached status so the next getAdStatus call fetches it again.
        coreInstance.clearAdStatusCache();
    }

    /**
     *
     * パッケージをデバイス/端末へインストールされているかをチェックする
     * return true : インストールされている
     * return false : インストールされていない
     *
     * check installed
     * @param packageName
     */
    public static boolean isInstalledAppli(String packageName) {

        // When the SDK is not initialised, false is returned, so false does not prove the package
        // is missing.
        if (!Utils.initCheck())
            return false;

        return coreInstance.isInstalledAppli(packageName);
    }

    /**
     *
     * リンクの未読件数の取得
     * 結果通知はコールバックで受信
     *
     * request to get unread count of ad
     * the unread count is reflected in the callback.
     *
     * @param adModel ad-category
     * @param adLocation where specify to view the ad ... ie.
     * @param handler response to listener
     */
    public static void getUnreadCount(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {

        if (!Utils.initCheck(handler))
            return;

        // The count arrives through the handler. This method itself returns nothing.
        coreInstance.getUnreadCount(adModel, adLocation, handler);
    }

    /**
     *
     * ネイティブ広告用のデータキャッシュ.
     *
     * create cache-data for Native-Ad.
     *
     * @param handler used for the init check only
     */
    public static void makeNativeAdDataCache(ValdelixNetworkHandler handler) {

        if (!Utils.initCheck(handler))
            return;

        // The handler is used only for the init check. The core call takes no arguments, so no
        // result is delivered to it.
        coreInstance.makeNativeAdDataCache();
    }

    /*
     *
     * バナー表示の許可,スキップ済みの広告数取得
     *
     * request the banner display status and the unread count.
     */
    public static void getAdDisplayStatus(AdModel adModel, String adLocation, ValdelixNetworkHandler handler) {

        if (!Utils.initCheck(handler))
            return;

        // The handler receives both the banner display status and the unread count, as held by
        // AdDisplayStatus.
        coreInstance.getAdDisplayStatus(adModel, adLocation, handler);
    }

    /**
     * バナー表示の許可、スキップ済みの広告数取得の結果格納クラス
     * this class is the result-category of unread count
     */
    public static class AdDisplayStatus {

        /**
         * Both fields start at 0 until a setter runs. The constructor is package-private, so only
         * this package creates instances.
         */
        private int banner_display_status = 0;
        private int unread_count = 0;

        AdDisplayStatus() {
        }

        public int getBannerDisplayStatus() {
            return banner_display_status;
        }
        public void setBannerDisplayStatus(int _banner_display_status) {
            this.banner_display_status = _banner_display_status;
        }
        public int getUnreadCount() {
            return unread_count;
        }
        public void setUnreadCount(int _unread_count) {
            this.unread_count = _unread_count;
        }

    }

    /**
     *
     * 動画広告再生.
     *
     * @param relativeActivity
     * @param videoQuery query of the video to play.
     * @param webViewListener
     */
    public static void openVideoView(Activity relativeActivity, String videoQuery, ValdelixWebViewListener2 webViewListener) {

        // Video playback carries no location, model or request code; only the listener is kept.
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, null, webViewListener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        coreInstance.openVideoView(relativeActivity, videoQuery, container);
    }

    /**
     *
     * 動画広告再生.
     *
     * @param relativeActivity
     * @param videoQuery query of the video to play.
     * @param webViewListener
     */
    public static void openVideoActivty(Activity relativeActivity, String videoQuery, ValdelixWebViewListener2 webViewListener) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, null, webViewListener);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        // Same checks as openVideoView, but this goes through the core's activity-based path with
        // a fixed false flag.
        coreInstance.openVideoActivty(relativeActivity, videoQuery, false, container);
    }

    /**
     *
     * clientさん製の広告表示登録.
     *
     * Registered Ad-View of client
     *
     * @param adLocation  where specify to view the ad ... ie.
     * @param appli_id_to app-id to apply application
     * @param creativeId app-id to apply image
     */
    public static void showOwnAd(String adLocation, String appli_id_to, String creativeId) {

        // Registering a client-made ad view does no init or version check here, unlike touchOwnAd.
        coreInstance.showOwnAd(adLocation, appli_id_to, creativeId);
    }

    /**
     *
     * clientさん製の広告表示登録.
     *
     * Registered Ad-View of client
     *
     * @param adLocation  where specify to view the ad ... ie.
     * @param adModel list or banner or icon ... ie.
     * @param appli_id_to app-id to apply application
     * @param creativeId app-id to apply image
     */
    public static void showOwnAd(String adLocation, AdModel adModel, String appli_id_to, String creativeId) {

        // Same as the other showOwnAd, but it also passes the ad model to the core.
        coreInstance.showOwnAd(adLocation, adModel, appli_id_to, creativeId);
    }

    /**
     *
     * clientさん製の広告クリック登録.
     *
     * Touched Ad-View of client
     *
     * @param relativeActivity
     * @param adLocation  where specify to view the ad ... ie.
     * @param appli_id_to app-id to apply application
     * @param creativeId app-id to apply image
     * @param webViewListener2
     */
    public static void touchOwnAd(Activity relativeActivity, String adLocation, String appli_id_to, String creativeId, ValdelixWebViewListener2 webViewListener2) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, adLocation, webViewListener2);

        // Touch registration requires a supported Android version and initialisation. Either
        // failure returns without recording the touch.
        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        coreInstance.touchOwnAd(relativeActivity, adLocation, appli_id_to, creativeId, container);

    }

    /**
     *
     * clientさん製の広告クリック登録.
     *
     * Touched Ad-View of client
     *
     * @param relativeActivity
     * @param adLocation  where specify to view the ad ... ie.
     * @param adModel list or banner or icon ... ie.
     * @param appli_id_to app-id to apply application
     * @param creativeId app-id to apply image
     * @param webViewListener2
     */
    public static void touchOwnAd(Activity relativeActivity, String adLocation, AdModel adModel, String appli_id_to, String creativeId, ValdelixWebViewListener2 webViewListener2) {

        ValdelixListenerContainer container = new ValdelixListenerContainer(null, adModel, adLocation, webViewListener2);

        if (!Utils.isSupportedAndroidVersion() || !Utils.initCheck(container))
            return;

        // Same as the other touchOwnAd, but the model is kept in the container and passed to the
        // core.
        coreInstance.touchOwnAd(relativeActivity, adLocation, adModel, appli_id_to, creativeId, container);

    }
}
