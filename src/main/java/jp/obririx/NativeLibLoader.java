package jp.obririx;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.AdX.tag.AdXConnect;
import com.google.android.gcm.GCMRegistrar;

import jp.obririx.ExpansionDownloader.DownloaderManager;
import jp.obririx.android.common.ValdeLix;
import jp.obririx.android.common.Facebook;
import jp.obririx.android.common.Tracking;
import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;
import jp.obririx.pesactionmobile.CommonUtilities;

public class NativeLibLoader extends KonamiIabBaseNativeActivity {
	private static final String LOG_TAG = "PesApplication";

	private Handler mHandler;

	private PopupWindow mPopupWindow;
	private static final int SIGN_IN_STATE_NONE = 0;
	private static final int SIGN_IN_STATE_AUTHENTICATION	= 2;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/**
		 * 広告ネットワーク初期化
		 */
		AdXConnect.getAdXConnectInstance(getApplicationContext(), false, 1);
		/**
		 * ディープリンク対応
		 */
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			// Only a non-empty ADXID query parameter is reported as a deep-link launch. Intents
			// with no data, or without the parameter, skip it.
			String adxid = uri.getQueryParameter("ADXID");
			if (adxid != null && adxid.length() > 0) {
				AdXConnect.getAdXConnectEventInstance(getApplicationContext(), "DeepLinkLaunch", adxid, "");
			}
		}

		/**
		 * プッシュ通知対応
		 */
		try {
			//デバイスの検証
			GCMRegistrar.checkDevice(this);
			//マニフェストの検証
			GCMRegistrar.checkManifest(this);
		} catch (Exception e) {
			// Device and manifest check failures are only logged, and registration below still
			// runs.
			Log.d(LOG_TAG, "GCMRegistrar error:" + e);
		}
		final String regId = GCMRegistrar.getRegistrationId(this);// 登録IDの取得

		// An empty registration ID means none is stored yet, so registration is requested.
		// Otherwise the existing ID is handed to CommonUtilities.
		if (regId.equals("")) {
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		} else {
			CommonUtilities.setRegisterId(regId);
		}

		/**
		 * 外部分析初期化
		 */
		//ValdeLix
		ValdeLix.onCreate(getApplicationContext());
		//Tracking
		Tracking.onCreate(this, savedInstanceState);
		//Facebook
		Facebook.onCreate(this);

		/**
		 * GPGSインスタンス生成.
		 */
		GameHelperManager.create(this);

		/*
		 * If 4.4 or more ........ apply immersive.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setImmersiveSticky();
			View decorView = getWindow().getDecorView();
			// The system bars reappear on some user gestures; the listener reapplies immersive
			// mode each time visibility changes.
			decorView.setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							setImmersiveSticky();
						}
					});
		}

		// Created here because onWindowFocusChanged posts to it. Focus events arrive only after
		// onCreate.
		mHandler = new Handler();
		// The screen may sleep by default. AndroidUtil.KeepScreenON can set the flag later.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */

	@Override
	public void onDestroy() {
		// ハンドルの破棄.
		GameHelperManager.destroy();
		Facebook.onDestroy();

		super.onDestroy();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStart()
	 */

	@Override
	protected void onStart() {
		super.onStart();

		// Start a login process.
		GameHelperManager.getGameHelper().onStart(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStop()
	 */

	@Override
	protected void onStop() {
		super.onStop();

		GameHelperManager.getGameHelper().onStop();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		/* Expansionファイルダウンロード関連のハンドリング */
		DownloaderManager.onPause(this);

		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			// Cleared so that a later pause does not dismiss the same window twice.
			mPopupWindow = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/* Expansionファイルダウンロード関連のハンドリング */
		DownloaderManager.onResume(this);

		/* アプリ起動導線(ValdeLix)resume処理 */
		ValdeLix.onResume();

		/* 外部分析 resume処理 */
		Tracking.onResume(this, getIntent());
		/* Facebook resume処理 */
		Facebook.onResume();

		/*
		 * hide system bars
		 */
		hideToolbar();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onNewIntent(android.content
	 * .Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Tracking.onNewIntent(this, intent);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onWindowFocusChanged
	 * (boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			Runnable delayFunc = new Runnable() {
				@Override
				public void run() {
					hideToolbar();
				}
			};
			// The bars are hidden 100 ms after focus returns, rather than straight away.
			mHandler.postDelayed(delayFunc, 100 );
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int,
	 * int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		/* Expansionファイルダウンロード権限確保後の処理 */
		if (PermissionRequest.onActivityResult(requestCode) || DownloaderManager.onActivityResult(requestCode)) {
			// A request code consumed by PermissionRequest or DownloaderManager skips super and
			// the GPGS, ValdeLix and Facebook handlers. PermissionRequest is asked first, and on
			// a match DownloaderManager is not asked.
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);

		/**
		 * GPGSにてハンドリングするActivityの戻り.
		 */
		GameHelperManager.getGameHelper().onActivityResult(requestCode, resultCode, data);
		/* アプリ起動導線(ValdeLix)onActivityResult処理 */
		ValdeLix.onActivityResult(requestCode, resultCode, data);

		/* Facebook onActivityResult処理 */
		Facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The result goes only to PermissionRequest; super is not called.
		PermissionRequest.onRequestPermissionsResult(requestCode, grantResults);
	}

	private void hideToolbar()
	{
		/*
		 * hide system bars depending on the OS version
		 */
		int sdkVersion = Build.VERSION.SDK_INT;
		// API 11 to 13 uses low profile, API 14 to 18 adds fullscreen, and API 19 and above uses
		// immersive sticky. Below API 11 nothing is changed.
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB &&
				sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				sdkVersion < Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} else if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			setImmersiveSticky();
		}
	}

	/*
	 * setImmersiveSticky
	 */
	void setImmersiveSticky() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						// Set the content to appear under the system bars so that the
						// content doesn't resize when the system bars hide and show.
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						// Hide navigation bar
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						// Hide status bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						);
	}

	/* Native libraries */
	static {
		// These run once, when the class is initialised, so the native libraries are loaded before
		// any lifecycle method of this Activity.
		System.loadLibrary("avs2-core");
		System.loadLibrary("afp-core");
		System.loadLibrary("Solution");
	}
}
