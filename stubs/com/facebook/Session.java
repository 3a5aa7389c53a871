// Stand-in for Session (Facebook Android SDK 3.x). It does no real Facebook sign-in: the stand-in
// SimpleFacebook opens the active session for its stand-in account and closes it on logout.
package com.facebook;

import android.app.Activity;

public class Session {

	private static Session mActiveSession;

	/**
	 * A new session starts opened here, unlike the SDK, where it starts CREATED.
	 */
	private SessionState mState = SessionState.OPENED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession() {
		return mActiveSession;
	}

	/**
	 * Gives the active session if it is open. Otherwise, with allowLoginUI, opens a new active
	 * session (the stand-in's login UI); without it there is no cached token, so null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (mActiveSession == null || !mActiveSession.isOpened()) {
			if (!allowLoginUI) {
				return null;
			}
			mActiveSession = new Session();
		}
		if (callback != null) {
			callback.call(mActiveSession, mActiveSession.mState, null);
		}
		return mActiveSession;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
	}
}
