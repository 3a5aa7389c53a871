// Stand-in for TwitterException (Twitter Kit); it does no real Twitter sign-in.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
	public TwitterException(String detailMessage) {
		super(detailMessage);
	}
}
