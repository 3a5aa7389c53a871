package com.selterix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the host with Selterix.getIntentFilter(); tells Selterix of every connectivity
 * change.
 */
public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Sent on every broadcast, even when availability has not changed.
		Selterix.SendConnectMsg(Util.isNetworkAvailable(context));
	}
}
