/*
 * Static helpers shared by the SDK: two Volley listeners that only log, string, boolean and int
 * preferences in a private file named after the app package, a connectivity check, two time
 * formats, the SHA-256 request checksum and the device's first non-loopback IPv4 address. The
 * class keeps no state of its own. Each preference call looks the file up again from the Context
 * it is given, so any Context of the same app reaches the same values.
 */
package com.selterix.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/**
 * Preferences (the package-named file SelterixManager reads too), network state, time and the
 * request checksum.
 */
class Util {

	/**
	 * Default success listener for requests whose reply only needs to be logged.
	 */
	public static Response.Listener<String> commonListener = new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			DebugM.d(response);
		}
	};

	/**
	 * Shared error listener; UnitySender passes it with every server command, so a failed request
	 * is only logged and Unity gets no reply for it.
	 */
	public static Response.ErrorListener commonErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			DebugM.e("network error : " + error);
		}
	};

	private static SharedPreferences getPreferences(Context context) {
		// The same name and mode on every call, so all the setters and getters here share one
		// file.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void setAppPreferences(Context context, String sKey, String sValue) {
		// commit() writes synchronously before returning, so the value is stored by the next read,
		// but the calling thread waits for the write.
		getPreferences(context).edit().putString(sKey, sValue).commit();
	}

	public static String getAppPreferencesString(Context context, String sKey, String sDefault) {
		return getPreferences(context).getString(sKey, sDefault);
	}

	public static void setAppPreferencesBoolean(Context context, String sKey, boolean bValue) {
		getPreferences(context).edit().putBoolean(sKey, bValue).commit();
	}

	public static boolean getAppPreferencesBoolean(Context context, String sKey, boolean bDefault) {
		return getPreferences(context).getBoolean(sKey, bDefault);
	}

	public static void setAppPreferencesInt(Context context, String sKey, int nValue) {
		getPreferences(context).edit().putInt(sKey, nValue).commit();
	}

	/**
	 * Counts both null and "" as missing; isNull("") is true while isNull(" ") is false.
	 */
	public static boolean isNull(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which is reported as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Local time as yyyyMMddHHmmss.
	 */
	public static String getCurrentTime() {
		// Uses the device's default time zone and locale and always gives 14 digits, with hours
		// from 00 to 23.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Seconds since the epoch.
	 */
	public static String getTimeStamp() {
		// Integer division drops the milliseconds, so 1700000000999 ms gives "1700000000".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * SHA-256, in lowercase hex, of "cmd|gcd|muid|key|timestamp"; the server computes the same to
	 * check the request. A null part counts as the text "null".
	 */
	public static String getCheckSum(String sCmd, String sGcd, String sMuid, String sKey, String sTimeStamp) {
		String sSource = sCmd + "|" + sGcd + "|" + sMuid + "|" + sKey + "|" + sTimeStamp;
		// A missing SHA-256 provider or UTF-8 charset becomes an unchecked exception, because no
		// request can be signed without the checksum.
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(sSource.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff makes the byte non-negative so each byte gives exactly two
				// digits; a byte of -1 gives "ff", and the 32-byte hash gives 64 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first IPv4 address of this device that is not a loopback one, or "" when there is none.
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// Only a 4-byte address is IPv4; 16-byte IPv6 addresses are skipped.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			// Any failure while listing interfaces is logged and falls through to the empty
			// result.
			DebugM.e("getLocalIpAddress : " + e.getMessage());
		}
		return "";
	}
}
