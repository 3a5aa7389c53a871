// Stand-in for TwitterAuthConfig (Twitter Kit); it only holds the app's key and secret and does no
// real Twitter sign-in.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

	private String mConsumerKey;
	private String mConsumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		// Null key or secret is kept here; Twitter Kit throws.
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}
}
