/*
 * Wraps the Google Play Games achievements API; each call does nothing, or returns -1, unless
 * GameHelperManager reports a signed-in client. unlock, increment and the list screen return at
 * once, while getCurrentPoint blocks on load until results arrive, so it must not run on the main
 * thread, and scans the whole buffer for the given ID.
 */
package jp.obririx.android.common;

import android.app.Activity;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;

import java.util.Iterator;

import jp.obririx.GameHelperManager;

public final class Achievements
{
	/**
	 * 実績の達成状態にする.
	 * @param achievementId 実績ID
	 */
	public static void unlock(String achievementId)
	{
		if (GameHelperManager.isSignedIn())
		{
			Games.Achievements.unlock(GameHelperManager.getApiClient(), achievementId);
		}
	}

	/**
	 * 達成度をインクリメントする.<br>
	 * 達成度がインクリメント可能な実績IDで呼び出すのが前提.
	 * @param achievementId 実績ID
	 * @param point 加算する達成度
	 */
	public static void increment(String achievementId, int point)
	{
		if (GameHelperManager.isSignedIn())
		{
			Games.Achievements.increment(GameHelperManager.getApiClient(), achievementId, point);
		}
	}

	/**
	 * 実績一覧の UI を表示する.<br>
	 * @param activity 結果が返却されるアクティビティ
	 */
	public static void displayAcquiredAchievement(Activity activity)
	{
		if (GameHelperManager.isSignedIn())
		{
			// The list screen's result comes back to the activity's onActivityResult under request
			// code 4000.
			activity.startActivityForResult(Games.Achievements.getAchievementsIntent(GameHelperManager.getApiClient()), 4000);
		}
	}

	/**
	 * 現在の達成度を取得する.<br>
	 * @param  achievementId 取得する実績ID
	 * @return (-1:取得できない場合,それ以外:現在の達成度)
	 */
	public static int getCurrentPoint(String achievementId)
	{
		int point = -1;
		if (GameHelperManager.isSignedIn())
		{
			boolean forceReload = false;
			// With forceReload false the service may answer from cached data.
			PendingResult<LoadAchievementsResult> p = Games.Achievements.load(GameHelperManager.getApiClient(), forceReload);
			// GooglePlay のアチーブメントサービスにアクセスするためにスレッドウェイトする.
			LoadAchievementsResult result = p.await();

			// A non-OK status releases the result and leaves point at -1.
			if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
			{
				result.release();
			}
			else
			{
				AchievementBuffer buffer = result.getAchievements();
				Iterator<Achievement> aIterator = buffer.iterator();
				while (aIterator.hasNext())
				{
					Achievement achievement = aIterator.next();
					// 引数の achievementId に一致する達成度取得
					if (achievementId.equals(achievement.getAchievementId()) &&
						achievement.getType() == Achievement.TYPE_INCREMENTAL )
					{
						// Only incremental achievements give a value; a matching standard
						// achievement leaves -1.
						point = achievement.getCurrentSteps();
					}
				}
				// Both the buffer and the result hold service data and are released once the scan
				// ends.
				buffer.close();
				result.release();
			}
		}
		return point;
	}
}
