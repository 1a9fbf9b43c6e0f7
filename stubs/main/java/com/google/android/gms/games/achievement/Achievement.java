/*
 * Stand-in for a Play Games achievement (see com.google.android.gms.games.Games).
 */
package com.google.android.gms.games.achievement;

/**
 * Returns its constructor's values; Play Games declares Achievement as an interface.
 */
public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String mId;
	private final int mType;
	private final int mCurrentSteps;

	public Achievement(String id, int type, int currentSteps) {
		mId = id;
		mType = type;
		mCurrentSteps = currentSteps;
	}

	public String getAchievementId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}
}
