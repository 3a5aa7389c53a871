// Stand-in for SessionState (Facebook Android SDK 3.x); it does no real Facebook sign-in.
package com.facebook;

public enum SessionState {
	/**
	 * Only two states; the SDK's enum also has CREATED, OPENING and others.
	 */
	OPENED, CLOSED
}
