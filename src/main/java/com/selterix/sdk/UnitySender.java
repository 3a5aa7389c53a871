package com.selterix.sdk;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands replies to Unity through the host's UnityMessageListener, and passes Unity's server
 * commands on to the GDK and LOG addresses.
 */
class UnitySender {
	/**
	 * One instance per process, created by the first getInstance call.
	 */
	private static UnitySender mUnitySender = null;

	private NetworkManager mNetworkManager;
	private UnityMessageListener mUnityMessageListener;

	private UnitySender(NetworkManager networkManager, UnityMessageListener unityMsg) {
		mNetworkManager = networkManager;
		mUnityMessageListener = unityMsg;
	}

	/**
	 * The arguments of the first call are kept; later calls return the same instance.
	 */
	public static UnitySender getInstance(NetworkManager networkManager, UnityMessageListener unityMsg) {
		if (mUnitySender == null)
			mUnitySender = new UnitySender(networkManager, unityMsg);
		return mUnitySender;
	}

	public void sendMsg(String sObj, String sMethod, String sMsg) {
		DebugM.Log("Unity <-", sObj, sMethod, sMsg);
		mUnityMessageListener.UnitySendMessage(sObj, sMethod, sMsg);
	}

	public void sendEmptyMsg(Map<String, String> mMsgData) {
		// A missing obj or method in the map reaches Unity as null.
		sendMsg(mMsgData.get("obj"), mMsgData.get("method"), "");
	}

	/**
	 * Replies with code "1", message "success" and data holding the muid and key as JSON.
	 */
	public void sendMuidMsg(Map<String, String> mMsgData, String sMuid, String sKey) {
		Map<String, String> mUser = new HashMap<String, String>();
		mUser.put("muid", sMuid);
		mUser.put("key", sKey);
		sendMsg(mMsgData.get("obj"), mMsgData.get("method"),
				JSONHelper.toJSONAPIString("1", "success", JSONHelper.getStringFromMap(mUser)));
	}

	public void getGDKMsg(Map<String, String> mData) {
		sendToServer(ServerUrl.URL_GDK.url(), mData);
	}

	public void getLogMsg(Map<String, String> mData) {
		sendToServer(ServerUrl.URL_LOG.url(), mData);
	}

	/**
	 * obj and method name Unity's receiver, so they are taken out before the rest is sent with its
	 * checksum; the server's reply goes to that receiver as it is.
	 */
	private void sendToServer(String sUrl, Map<String, String> mData) {
		// remove rather than get, so obj and method are not sent; the caller's map is changed.
		final String sObj = mData.remove("obj");
		final String sMethod = mData.remove("method");
		mNetworkManager.addGDKParams(mData);
		// Errors are only logged, so on a network failure Unity gets no reply.
		mNetworkManager.getResult(sUrl, mData, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				sendMsg(sObj, sMethod, response);
			}
		}, Util.commonErrorListener);
	}
}
