// Stand-in for OnInviteListener (com.sromku:simple-fb); it does no real Facebook sign-in.
package com.sromku.simple.fb.listeners;

import java.util.List;

public interface OnInviteListener {
	void onComplete(List<String> invitedFriends, String requestId);

	void onCancel();

	void onException(Throwable throwable);

	void onFail(String reason);
}
