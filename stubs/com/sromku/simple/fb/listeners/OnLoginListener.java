// Stand-in for OnLoginListener (com.sromku:simple-fb); it does no real Facebook sign-in.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener {
	void onLogin();

	void onNotAcceptingPermissions(Permission.Type type);

	void onException(Throwable throwable);

	void onFail(String reason);

	void onThinking();
}
