/*
 * Stand-in for Play Games' achievement buffer (see com.google.android.gms.games.Games).
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Wraps a given list, while Play Games builds its buffer from service data.
 */
public class AchievementBuffer implements Iterable<Achievement> {
	private List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) {
		mAchievements = achievements;
	}

	@Override
	public Iterator<Achievement> iterator() {
		return mAchievements.iterator();
	}

	public void close() {
		mAchievements = new ArrayList<Achievement>();
	}
}
