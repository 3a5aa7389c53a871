// Stand-in for FacebookRequestError (Facebook Android SDK 3.x); it does no real Facebook sign-in.
package com.facebook;

public class FacebookRequestError {

	private String mErrorMessage;

	FacebookRequestError(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
