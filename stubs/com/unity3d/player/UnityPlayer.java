// Stands in for Unity's com.unity3d.player.UnityPlayer (the Unity Android player, not served
// anywhere): the game's current activity, and UnitySendMessage, which here logs each message to
// Unity under the tag "Unity" as "obj.method: msg".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String obj, String method, String msg) {
		Log.i("Unity", obj + "." + method + ": " + msg);
	}
}
