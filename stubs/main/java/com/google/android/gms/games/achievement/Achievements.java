/*
 * Stand-in for Play Games' achievements API (see com.google.android.gms.games.Games).
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Has fewer calls than Play Games' interface, which can also reveal achievements and set steps.
 */
public interface Achievements {
	interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();

		void release();
	}

	void unlock(GoogleApiClient client, String id);

	void increment(GoogleApiClient client, String id, int numSteps);

	Intent getAchievementsIntent(GoogleApiClient client);

	PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
}
