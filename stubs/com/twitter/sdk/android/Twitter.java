// Stand-in for the Twitter kit (com.twitter.sdk.android, Fabric); it does no real Twitter sign-in.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

	private TwitterAuthConfig mAuthConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		mAuthConfig = authConfig;
	}
}
