// Stand-in for OnLogoutListener (com.sromku:simple-fb); it does no real Facebook sign-in.
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {
	void onLogout();

	void onException(Throwable throwable);

	void onFail(String reason);

	void onThinking();
}
