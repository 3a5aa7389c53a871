package com.selterix.storekit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app item: the purchase JSON as Google Play signed it, and its signature.
 */
public class Purchase {

	String mSku;
	String mToken;
	private String mOriginalJson;
	private String mSignature;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);

		// The raw string is kept as received because the signature covers that exact text;
		// re-serialising the parsed object could change it.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// optString gives "" for a missing key; only malformed JSON throws.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
