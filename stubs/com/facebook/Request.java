// Stand-in for Request (Facebook Android SDK 3.x). It does no real Facebook sign-in and reaches no
// Graph API: a request answers with an error, as there is no open session or no graph to ask.
package com.facebook;

import android.os.Bundle;

public class Request {

	private Session mSession;
	private String mGraphPath;
	private Callback mCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
	}

	public void executeAsync() {
		String message;
		if (mSession == null || !mSession.isOpened()) {
			message = "Session is not open";
		} else {
			message = "The stand-in serves no Graph API path: " + mGraphPath;
		}
		// Calls back on this thread before returning, unlike the SDK, which answers later.
		mCallback.onCompleted(new Response(null, new FacebookRequestError(message)));
	}
}
