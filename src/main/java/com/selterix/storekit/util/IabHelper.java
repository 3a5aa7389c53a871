/*
 * Google Play in-app billing version 3 for StoreKit. startSetup binds the Play Store billing
 * service and keeps it in mService only once isBillingSupported answers OK; every other call
 * checks that field, and dispose clears it. Inventory queries and consumes take a copy of the
 * service, run on a new thread and post their result to the main thread through mHandler. A
 * purchase goes out through launchPurchaseFlow and comes back through handleActivityResult,
 * matched by the stored request code and listener. Every purchase's signature is checked against
 * the app's public key before it counts as a success.
 */
package com.selterix.storekit.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (version 3) for StoreKit: binds the billing service, queries products
 * and owned purchases, runs the purchase flow and consumes purchases. Every purchase's signature is
 * checked against the app's public key; a purchase that does not verify is refused. Queries and
 * consumes run on a background thread and report on the main thread.
 */
public class IabHelper {

	private static final String TAG = "IabHelper";
	/**
	 * Billing API version passed with every service call.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Only managed in-app items are handled; subscriptions are never queried.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Billing response code, and the helper's own codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * The helper's own codes are negative, which keeps them apart from the codes the billing
	 * service returns.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Public so callers can tell a user cancel from other failures.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int IABHELPER_MISSING_TOKEN = -1007;
	private static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Tied to the main looper, so results from background threads reach listeners on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set only after billing v3 support is confirmed; null means not set up, disconnected or
	 * disposed.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// The purchase flow in progress
	private int mRequestCode;
	/**
	 * Non-null only while a buy flow waits for its activity result; together with mRequestCode it
	 * decides whether handleActivityResult claims a result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context keeps the helper from holding an activity, so the binding does
		// not depend on one.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports billing v3 for in-app items. The
	 * listener fails when no service resolves or binds, or billing v3 is not supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The package pins the bind to the Play Store's own service; Android refuses to bind
		// implicit service intents from Android 5.
		intent.setPackage("com.android.vending");

		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then report that the helper is not set up.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				IabResult result;

				if (billing == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service unavailable on device.");
				} else {
					try {
						// A synchronous call into the service; any code other than OK leaves
						// mService null so the helper stays unusable.
						int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						if (response == BILLING_RESPONSE_RESULT_OK) {
							mService = billing;
							result = new IabResult(response, "Setup successful.");
						} else {
							result = new IabResult(response, "Error checking for billing v3 support.");
						}
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
					}
				}
				logDebug("Setup finished: " + result);
				// Reported from the connection callback, which runs on the main thread.
				listener.onIabSetupFinished(result);
			}
		};

		// A device with no service for the intent fails at once; when bindService returns false no
		// connection callback will come, so the failure is reported here.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. The helper is unusable afterwards. */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		// A pending buy flow is forgotten, so a late activity result makes handleActivityResult
		// return false.
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		// A null sku list means only the owned purchases are queried.
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	/**
	 * Finds the owned purchases and, if querySkuDetails, the details of moreSkus. Fails if any
	 * owned purchase's signature does not verify.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Taken before the thread starts, so the worker keeps using the service it saw at call
		// time even if dispose clears the field meanwhile.
		final IInAppBillingService service = mService;

		new Thread(new Runnable() {

			@Override
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;

				try {
					result = queryPurchases(service, inv);
					// Sku details are fetched only after the purchases succeed; with
					// querySkuDetails true but an empty list nothing more is asked.
					if (!result.isFailure() && querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
						result = querySkuDetails(service, inv, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				logDebug("Inventory: " + result);

				final IabResult fResult = result;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// On failure the listener gets null rather than the partly filled
						// inventory.
						listener.onQueryInventoryFinished(fResult, fResult.isFailure() ? null : inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts Google Play's buy flow for sku. The result arrives through handleActivityResult with
	 * requestCode, which reports it to listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (mService == null) {
			// Reported synchronously, before any service call.
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}

		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as OK.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the buy screen starts, so its result can be matched later.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku);
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// The listener was already stored, so it is cleared to keep handleActivityResult from
			// claiming a result for a flow that never started; a RemoteException comes from
			// getBuyIntent before anything is stored.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reports the buy flow's activity result to its listener. Returns false if the result is not
	 * the purchase flow's (another request code, or no flow in progress).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code belongs to the caller, who should handle it elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so each flow reports once and a repeated result returns false.
		mPurchaseListener = null;

		Purchase purchase = null;
		IabResult result;

		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			// The service's own code is passed through to the listener.
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (purchaseData == null || signature == null) {
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
			} else {
				try {
					// Parsed before verification so the failure message can name the sku; the
					// parsed purchase reaches the listener even when verification fails.
					purchase = new Purchase(purchaseData, signature);
					if (verify(purchaseData, signature)) {
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} else {
						result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.mSku);
					}
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes an owned purchase so it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Same snapshot of the service as in queryInventoryAsync.
		final IInAppBillingService service = mService;

		new Thread(new Runnable() {

			@Override
			public void run() {
				IabResult result;

				if (service == null) {
					result = notSetUp();
				} else if (purchase.mToken.length() == 0) {
					result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.mSku);
				} else {
					try {
						int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
						// The service's response code becomes the result code unchanged.
						result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.mSku);
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.mSku);
					}
				}
				logDebug("Consume finished: " + result);

				final IabResult fResult = result;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The purchase is handed back so the caller knows which one the result is
						// for.
						listener.onConsumeFinished(purchase, fResult);
					}
				});
			}
		}).start();
	}

	// Adds the verified owned purchases to inv, page by page.
	private IabResult queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
		if (service == null) {
			return notSetUp();
		}

		// A null continuation token asks for the first page.
		String continueToken = null;

		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}

			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			}

			for (int i = 0; i < purchaseDataList.size(); i++) {
				// Data and signature are paired by index; one signature that fails to verify fails
				// the whole query, even after earlier pages were added.
				if (!verify(purchaseDataList.get(i), signatureList.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned purchase.");
				}
				Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
				// Keyed by sku, so a later purchase of the same sku replaces an earlier one.
				inv.mPurchaseMap.put(purchase.mSku, purchase);
			}

			// Paging ends when the service gives no token or an empty one.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);

		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	// Adds the details of skus that the service lists to inv.
	private IabResult querySkuDetails(IInAppBillingService service, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		Bundle querySkus = new Bundle();
		// Copied because the bundle stores only an ArrayList.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));

		Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
		// The response code matters only when the list is missing; an OK code without a list still
		// becomes a bad response.
		if (detailsList == null) {
			int response = getResponseCode(skuDetails);
			return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying sku details.");
		}

		for (String json : detailsList) {
			SkuDetails details = new SkuDetails(json);
			// Skus the service does not list are simply absent from the map.
			inv.mSkuMap.put(details.getSku(), details);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Sku details query successful.");
	}

	// SHA1withRSA signature of the purchase JSON, checked with the app's X.509 public key.
	private boolean verify(String signedData, String signature) {
		try {
			// The key is decoded and parsed again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any exception, such as a malformed key or signature, counts as not verified, so the
			// purchase is refused instead of the call failing.
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	// RESPONSE_CODE of a reply; absent means OK.
	private static int getResponseCode(Bundle b) {
		// A null bundle is treated like a missing code.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Number) {
			// Any Number is accepted, so an Integer and a Long give the same code.
			return ((Number) o).intValue();
		}
		// A code of any other type is a bad response.
		return IABHELPER_BAD_RESPONSE;
	}

	private static IabResult notSetUp() {
		return new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			// Only when enabled; verification errors are logged whether or not debug logging is
			// on.
			Log.d(TAG, msg);
		}
	}
}
