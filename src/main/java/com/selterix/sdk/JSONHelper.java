package com.selterix.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's envelope {"result":1,"message":"success","data":...}, where result 1 is
 * success, and the flat JSON objects Unity sends as parameters.
 */
class JSONHelper {

	/**
	 * A flat object as a map of strings; null or "" gives an empty map, text that is not a JSON
	 * object gives null.
	 */
	public static Map<String, String> getMapFromString(String sJson) {
		// Null or "" gives an empty map, never null.
		if (Util.isNull(sJson))
			return new HashMap<String, String>();
		try {
			return toMap(new JSONObject(sJson));
		} catch (JSONException e) {
			DebugM.e("getMapFromString : " + e.getMessage());
			return null;
		}
	}

	/**
	 * The data object of a successful reply, or null for a failed or unreadable one.
	 */
	public static Map<String, String> getMapFromResponse(String sResponse) {
		JSONObject data = getData(sResponse);
		return data == null ? null : toMap(data);
	}

	/**
	 * The data array of a successful reply, one map per element, or null for a failed or
	 * unreadable one.
	 */
	public static List<Map<String, String>> getListFromResponse(String sResponse) {
		try {
			JSONObject obj = new JSONObject(sResponse);
			// optInt gives 0 when result is missing, so a missing result counts as failure.
			if (obj.optInt("result") != 1)
				return null;
			// A success whose data is not an array gives null; an empty array gives an empty list.
			JSONArray array = obj.getJSONArray("data");
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				// One element that is not an object makes the whole result null.
				list.add(toMap(array.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			DebugM.e("getListFromResponse : " + e.getMessage());
			return null;
		}
	}

	/**
	 * 0 when the text is not JSON or the key is missing or not a number.
	 */
	public static int getIntFromJSONString(String sJson, String sKey) {
		try {
			// Numeric text is read as well, so "result":"1" gives 1.
			return new JSONObject(sJson).optInt(sKey);
		} catch (JSONException e) {
			return 0;
		}
	}

	public static boolean isSuccess(String sResponse) {
		return getIntFromJSONString(sResponse, "result") == 1;
	}

	/**
	 * Builds an envelope; sData must already be JSON, for example an array.
	 */
	public static String toJSONAPIString(String sResult, String sMessage, String sData) {
		// sResult goes in unquoted, so it must be number text like "1"; only the message is
		// quoted.
		return "{\"result\":" + sResult + ",\"message\":" + JSONObject.quote(sMessage) + ",\"data\":" + sData + "}";
	}

	public static String getStringFromMap(Map<String, String> mData) {
		return new JSONObject(mData).toString();
	}

	private static JSONObject getData(String sResponse) {
		try {
			JSONObject obj = new JSONObject(sResponse);
			// A success without a data object gives null, the same as a failure.
			return obj.optInt("result") == 1 ? obj.optJSONObject("data") : null;
		} catch (JSONException e) {
			DebugM.e("getData : " + e.getMessage());
			return null;
		}
	}

	private static Map<String, String> toMap(JSONObject obj) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String sKey = keys.next();
			Object value = obj.opt(sKey);
			// JSON null becomes a Java null, not "null"; other values become their text, so 12
			// gives "12".
			map.put(sKey, value == JSONObject.NULL ? null : String.valueOf(value));
		}
		return map;
	}
}
