// Stands in for Google Play's in-app billing service (billing v3, served by the Play Store app,
// which is not here): a local Service a test or the example binds for the BIND intent. It lists the
// products it is given, answers unpaid (it owns nothing and every buy flow ends with the user's
// cancel) and owns a purchase only when a test gives it one with givePurchase.
package com.selterix.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends Service {

	// Billing v3 response codes
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_UNAVAILABLE = 4;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	private static final int RESPONSE_ITEM_NOT_OWNED = 8;

	// product id -> details JSON; product id -> {purchase JSON, signature, token}
	private static Map<String, String> mProducts = new LinkedHashMap<String, String>();
	private static Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

	/** Forgets every product and purchase. */
	public static synchronized void reset() {
		mProducts.clear();
		mOwned.clear();
	}

	/** Lists products, each given as its details JSON (productId, type, price, title, ...). */
	public static synchronized void setProducts(String... detailsJson) throws JSONException {
		mProducts.clear();
		for (String json : detailsJson) {
			mProducts.put(new JSONObject(json).getString("productId"), json);
		}
	}

	/** Makes a purchase (JSON with productId and purchaseToken) owned, as signed by signature. */
	public static synchronized void givePurchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOwned.put(o.getString("productId"), new String[] { json, signature, o.optString("purchaseToken") });
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	private static synchronized Bundle skuDetails(Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		Bundle b = response(RESPONSE_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	private static synchronized Bundle purchases() {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			items.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = response(RESPONSE_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	private static synchronized int consume(String token) {
		for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
			if (e.getValue()[2].equals(token)) {
				mOwned.remove(e.getKey());
				return RESPONSE_OK;
			}
		}
		return RESPONSE_ITEM_NOT_OWNED;
	}

	private Bundle buyIntent(String sku) {
		synchronized (BillingService.class) {
			if (!mProducts.containsKey(sku)) {
				return response(RESPONSE_ITEM_UNAVAILABLE);
			}
			if (mOwned.containsKey(sku)) {
				return response(RESPONSE_ITEM_ALREADY_OWNED);
			}
		}
		Intent intent = new Intent(this, BuyActivity.class).putExtra("sku", sku);
		Bundle b = response(RESPONSE_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Only "inapp" at API 3 or later is supported here; Play also supports "subs".
				return apiVersion >= 3 && "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				return skuDetails(skusBundle);
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				return buyIntent(sku);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				// One page with every owned item, whatever the type or continuationToken. Play
				// pages long lists with INAPP_CONTINUATION_TOKEN.
				return purchases();
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return consume(purchaseToken);
			}
		};
	}

	/** The buy flow: the user cancels it, so the host's activity result is RESULT_CANCELED. */
	public static class BuyActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
