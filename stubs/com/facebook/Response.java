// Stand-in for Response (Facebook Android SDK 3.x); it does no real Facebook sign-in.
package com.facebook;

public class Response {

	private GraphObject mGraphObject;
	private FacebookRequestError mError;

	Response(GraphObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
