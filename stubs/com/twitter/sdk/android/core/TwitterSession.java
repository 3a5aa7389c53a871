// Stand-in for TwitterSession (Twitter Kit), a signed-in Twitter user; it does no real Twitter
// sign-in.
package com.twitter.sdk.android.core;

public class TwitterSession {

	private long mUserId;
	private String mUserName;

	/** Builds a stand-in user (for TwitterAuthClient.setStandInAccount). */
	public TwitterSession(long userId, String userName) {
		mUserId = userId;
		mUserName = userName;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getUserName() {
		return mUserName;
	}
}
