/*
 * Connects the game to the Valdelix SDK for a recommended-apps list ad. The static onCreate
 * initializes the SDK, and onResume and onActivityResult pass lifecycle events through. An
 * instance opens the list and gathers two values asynchronously: startUpdateInformation sets one
 * bit per pending request in m_isCheckingInformation, and each callback clears its own bit on
 * success or failure. Callers poll isCheckingInformation until it is false before reading
 * isValidDisplay and getUnreadCount; the logging helpers have empty bodies, so nothing is logged.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener3;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.obririx.AndroidUtil;

public class ValdeLix
{
	private static final String LOG_TAG    = "PesApplication";
	private static final String LOG_PREFIX = "Valdelix / ";

	// AppliLink管理会社からの提供されたIDが設定されます。
	private static final String APP_ID = "YOUR_VALDELIX_APP_ID";
	// ADL_OTHERはアプリごとに異なるので, アプリごとの場所IDに 修正する
	private static final String AD_LOCATION = "ADL_OTHER";

	private static void LogV(String fmt, Object ... obj)
	{
	}

	private static void LogW(String fmt, Object ... obj)
	{
	}

	private static void LogE(String fmt, Object ... obj)
	{
	}

	static public void onCreate(Context context)
	{
		// MasterBuild must be a decimal integer or parseInt throws; e.g. "1" selects RELEASE and
		// "0" keeps SANDBOX.
		int isMasterBuild = Integer.parseInt(AndroidUtil.getMetaData(context, "MasterBuild"));

		// 環境の選択
		ValdelixConsts.Environment env = ValdelixConsts.Environment.SANDBOX;//SANDBOX / RELEASE
		if( isMasterBuild!=0 )
		{
			env = ValdelixConsts.Environment.RELEASE;
		}
		LogV("Environment = "+env.toString()+" (MasterBuild="+isMasterBuild+")");

		// InitializeはApplicationクラスで1度だけすればよいが、
		// ユーザーIDを設定するタイミングが無いためActivityで行うものとする。
		// なお、実機で動作確認をするときはRELEASEを指定すること。
		ValdelixNetwork.initialize(context, APP_ID, env, new ValdelixNetworkHandler()
		{
			// Initialization success or failure is only logged; nothing here records the outcome
			// for later calls.
			@Override
			public void onSuccess(Object data)
			{
				LogV("Initialize finished successfully.");
			}
			@Override
			public void onFailure(Throwable t)
			{
				LogW("Initialize failed. ("+t.getMessage()+")");
			}
		});
	}

	public static void onResume()
	{
		// Forwards the resume event so the SDK can pick up where it left off.
		ValdelixNetwork.resume();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ValdelixNetwork.handleActivityResult(requestCode, resultCode, data);
	}

	// 引き継ぎのためのユーザIDの登録を行います。（任意設定）
	final public void setUserId(int UserId)
	{
		// The number is sent as its decimal text, e.g. 42 becomes "42".
		String uid = ""+UserId;
		ValdelixNetwork.setUserId(uid);
		LogV("Set UserID : "+uid);
	}

	// おすすめアプリ一覧画面の表示を行います。
	final public void openAppList(Activity activity)
	{
		// Opens the list at AD_LOCATION, the same location getUnreadCount queries, so the count
		// matches this list; the listener below only logs each event.
		LogV("openAppList");

		// List広告を表示します。
		RecommendNetwork.openAppList(activity, AD_LOCATION, new ValdelixWebViewListener3()
		{
			public void onLoaded(ValdelixListenerContainer container)
			{
				LogV("onLoaded");
			}
			public void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable t)
			{
				LogV("onFailed");
				LogV("errorCode = "+errorCode);
				LogV("description = "+description);
				LogV("Throwable = "+t.toString());
			}
			public void onOpened(ValdelixListenerContainer container)
			{
				LogV("onOpened");
			}
			public void onSoundUseStarted(ValdelixListenerContainer container)
			{
				LogV("onSoundUseStarted");
			}
			public void onSoundUseFinished(ValdelixListenerContainer container)
			{
				LogV("onSoundUseFinished");
			}
			public void onFailedOpen(ValdelixListenerContainer container, int errorCode, String description, Throwable t)
			{
				LogV("onFailedOpen");
				LogV("errorCode = "+errorCode);
				LogV("description = "+description);
				LogV("Throwable = "+t.toString());
			}
			public void onClosed(ValdelixListenerContainer container)
			{
				LogV("onClosed");
			}
			public void onClosedWithError(ValdelixListenerContainer container, int errorCode, String description)
			{
				LogV("onClosedWithError");
				LogV("errorCode = "+errorCode);
				LogV("description = "+description);
			}
		});
	}


	// 取得項目ビットフラグ
	private static final int BIT_CHECKING_DISPLAY_VALID = 1 << 0;
	/**
	 * Bit 1 marks the status request and bit 2 the unread count, so both pending gives 3.
	 */
	private static final int BIT_CHECKING_UNREAD_COUNT  = 1 << 1;
	// 取得中の項目
	private int m_isCheckingInformation = 0;
	// おすすめアプリ一覧画面を表示する条件を満たしているか
	private boolean m_isValidDisplay = false;
	// おすすめアプリ一覧画面の未読数
	private int m_unreadCount = 0;

	// 判定に必要な状況を VALDELIX 側から取得する. 取得完了後、X-NEW アイコンの有無を確認可能
	final public void startUpdateInformation(Activity activity)
	{
		// 各種情報の更新
		m_isCheckingInformation =
			BIT_CHECKING_DISPLAY_VALID |
			BIT_CHECKING_UNREAD_COUNT;
		// Results reset before the requests go out, so values from an earlier round never appear
		// while checking.
		m_isValidDisplay = false;
		m_unreadCount = 0;
		
		// 現在のおすすめアプリ一覧画面を表示する条件を満たしているかを取得
		RecommendNetwork.getAppListStatus(new ValdelixNetworkHandler()
		{
			public void onSuccess(Object data)
			{
				LogV("getAppListStatus finished successfully.");
				if( data instanceof Integer )
				{
					int status = (Integer)data;
					LogV("status : "+status);
					// Only status 1 marks the list as valid; any other integer, or data that is
					// not an Integer, leaves it false.
					switch( status )
					{
					case 1:
						//条件を満たしている
						//Badge "New" を設定※実際の表示制御は画面表示時に再チェックすること
						m_isValidDisplay = true;
						break;
					default:
						//何もしない
						break;
					}
				}
				// 状態未確定状態を解除
				m_isCheckingInformation &= ~BIT_CHECKING_DISPLAY_VALID;
			}
			// A failure keeps the defaults, false and 0, but still clears the bit so checking can
			// end.
			public void onFailure(Throwable t)
			{
				LogW("getAppListStatus failed." + t.getMessage());
				// 状態未確定状態を解除
				m_isCheckingInformation &= ~BIT_CHECKING_DISPLAY_VALID;
			}
		});
		
		// 未読数を取得する
		RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST, AD_LOCATION, new ValdelixNetworkHandler()
		{
			public void onSuccess(Object data)
			{
				LogV("getUnreadCount finished successfully.");
				if( data instanceof Integer )
				{
					// Data that is not an Integer leaves the count at 0 while the bit is still
					// cleared.
					m_unreadCount = (Integer)data;
					LogV("unreadCount : "+m_unreadCount);
				}
				// 状態未確定状態を解除
				m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT;
			}
			public void onFailure(Throwable t)
			{
				LogW("getUnreadCount failed." + t.getMessage());
				// 状態未確定状態を解除
				m_isCheckingInformation &= ~BIT_CHECKING_UNREAD_COUNT;
			}
		});
	}

	// 各種情報を取得中かどうか
	final public boolean isCheckingInformation()
	{
		// True while either bit remains, e.g. status done but count pending leaves 2, which still
		// reads as checking.
		return m_isCheckingInformation != 0;
	}
	// おすすめアプリ一覧画面を表示する条件を満たしているかどうか
	final public boolean isValidDisplay()
	{
		return m_isValidDisplay;
	}
	// おすすめアプリ一覧画面の未読数を取得する
	public final int getUnreadCount()
	{
		return m_unreadCount;
	}
}
