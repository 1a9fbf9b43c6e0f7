/*
 * Stand-in for Play Games (see com.google.android.gms.common.ConnectionResult). The player is the
 * connected Google account; achievements are kept per player in memory; the server auth code is
 * made from the player and the client id.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Games {
	public interface Players {
		String getCurrentPlayerId(GoogleApiClient client);
	}

	public interface GetServerAuthCodeResult extends Result {
		String getCode();
	}

	public static final Players Players = new Players() {
		@Override
		public String getCurrentPlayerId(GoogleApiClient client) {
			// Gives the account name, not a Games player id as the real API does, and null when
			// not connected.
			return client.isConnected() ? client.getAccountName() : null;
		}
	};

	public static final com.google.android.gms.games.achievement.Achievements Achievements =
			new com.google.android.gms.games.achievement.Achievements() {
		private final Map<String, Map<String, Achievement>> mByPlayer = new HashMap<String, Map<String, Achievement>>();

		private synchronized Map<String, Achievement> of(GoogleApiClient client) {
			String player = client.getAccountName();
			Map<String, Achievement> achievements = mByPlayer.get(player);
			if (achievements == null) {
				achievements = new LinkedHashMap<String, Achievement>();
				mByPlayer.put(player, achievements);
			}
			return achievements;
		}

		@Override
		public void unlock(GoogleApiClient client, String id) {
			Map<String, Achievement> achievements = of(client);
			synchronized (this) {
				if (!achievements.containsKey(id)) {
					achievements.put(id, new Achievement(id, Achievement.TYPE_STANDARD, 0));
				}
			}
		}

		@Override
		public void increment(GoogleApiClient client, String id, int numSteps) {
			Map<String, Achievement> achievements = of(client);
			synchronized (this) {
				Achievement old = achievements.get(id);
				// Steps are added with no cap; the real API stops at the achievement's total steps
				// and unlocks it there.
				int steps = (old == null ? 0 : old.getCurrentSteps()) + numSteps;
				achievements.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, steps));
			}
		}

		@Override
		public Intent getAchievementsIntent(GoogleApiClient client) {
			client.getAccountName();
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
		}

		@Override
		public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
			final Status status = new Status(client.isConnected()
					? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
			final AchievementBuffer buffer;
			synchronized (this) {
				buffer = new AchievementBuffer(client.isConnected()
						? new ArrayList<Achievement>(of(client).values()) : new ArrayList<Achievement>());
			}
			return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
				@Override
				public Status getStatus() {
					return status;
				}

				@Override
				public AchievementBuffer getAchievements() {
					return buffer;
				}

				@Override
				public void release() {
					buffer.close();
				}
			});
		}
	};

	private Games() {
	}

	public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
		// The real code comes from Google's server and is single-use; here the same player and
		// client id always give the same code.
		final String code = UUID.nameUUIDFromBytes((client.getAccountName() + "|" + serverClientId).getBytes()).toString();
		return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
			@Override
			public Status getStatus() {
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			@Override
			public String getCode() {
				return code;
			}
		});
	}

	public static PendingResult<Status> signOut(GoogleApiClient client) {
		client.disconnect();
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}
}
