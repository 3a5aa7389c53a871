/*
 * Parses one product's JSON once, at construction, into fields and keeps the raw text for
 * toString; optString and optLong give an empty string or 0 for a missing key instead of throwing,
 * so only text that is not a JSON object makes the constructor throw.
 */
package com.selterix.storekit.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as getSkuDetails lists them.
 */
public class SkuDetails {

	private String mJson;
	private String mSku;
	private String mType;
	private String mPrice;
	private long mPriceAmountMicros;
	private String mPriceCurrencyCode;
	private String mTitle;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);

		mJson = json;
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		// Price in millionths of the currency unit, so 1990000 stands for 1.99.
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public long getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
