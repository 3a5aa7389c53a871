package com.selterix.sdk;

/**
 * Implemented by the Unity host activity; every reply of the SDK reaches Unity through this one
 * call, naming the receiving object and method.
 */
public interface UnityMessageListener {
	/**
	 * sObj and sMethod pick Unity's receiver; sMsg is "" when a reply carries no data.
	 */
	public void UnitySendMessage(String sObj, String sMethod, String sMsg);
}
