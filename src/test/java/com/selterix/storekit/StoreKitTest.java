/*
 * Tests StoreKit against BillingService from com.selterix.stubs, bound in-process through
 * Robolectric's shadows. StoreKit's answers are read as log lines tagged Unity, whose JSON bodies
 * unity() parses in order. setUp clears StoreKit's singleton by reflection, resets
 * BillingService's static products and purchases, and creates a fresh RSA public key for init.
 * ready() must run before any test that needs the service bound.
 */
package com.selterix.storekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.selterix.stubs.BillingService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreKitTest {

	private Activity mActivity;
	private String mKey;
	/**
	 * Index of the next Unity log line to read. Each unity() call moves it past exactly one
	 * message.
	 */
	private int mRead;
	private StoreKit mKit;

	@Before
	public void setUp() throws Exception {
		// The singleton would otherwise carry its bound state from one test into the next, because
		// getInstance reuses s_instance.
		Field instance = StoreKit.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		mKit = StoreKit.getInstance();

		BillingService.reset();
		// Prices are in micros (millionths of a unit), so 990000 is 0.99 and matches the price
		// string "$0.99".
		BillingService.setProducts(product("a", "$0.99", 990000), product("b", "$1.99", 1990000));
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Published as UnityPlayer.currentActivity; this activity's package manager and
		// intent-sender requests are the ones the tests inspect.
		UnityPlayer.currentActivity = mActivity;

		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		// The X.509-encoded public key as one unwrapped Base64 line. No purchase in the tests is
		// signed with its private half.
		mKey = Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private static String product(String id, String price, long micros) {
		return "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + price + "\",\"title\":\"T" + id
				+ "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}";
	}

	// Installs the stand-in billing service for the BIND intent, then inits StoreKit.
	private void ready() throws Exception {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = BillingService.class.getName();
		// The package manager must resolve the BIND intent to the service, and bindService must
		// hand back BillingService's binder. Without both, init reports the failure seen in
		// initFailsWithoutBillingService.
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", BillingService.class.getName()),
				Robolectric.setupService(BillingService.class).onBind(intent));

		assertTrue(mKit.init(mKey, "Store", "OnInit"));
		// A result of 1 is the setup message ready() requires.
		assertEquals(1, unity().getInt("result"));
	}

	// The next message Unity gets, waiting for the helper's thread and the main looper.
	private JSONObject unity() throws Exception {
		// There are 500 rounds with a 10 ms sleep each, so waiting gives up after about five
		// seconds of sleeping plus idling.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
			if (logs.size() > mRead) {
				String msg = logs.get(mRead++).msg;
				// The JSON body is everything after the first ": " in the log message.
				return new JSONObject(msg.substring(msg.indexOf(": ") + 2));
			}
			Thread.sleep(10);
		}
		fail("no message to Unity");
		// Unreachable, because fail throws, but Java requires a return here.
		return null;
	}

	@Test
	public void initReadyOnceThenDisposeUnbinds() throws Exception {
		ready();
		// A second init while already set up returns false.
		assertFalse(mKit.init(mKey, "Store", "OnInit"));

		mKit.dispose();
		// dispose unbinds exactly one connection, after which init succeeds again.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertTrue(mKit.init(mKey, "Store", "OnInit")); // set up again after dispose
		assertEquals(1, unity().getInt("result"));
	}

	@Test
	public void initFailsWithoutBillingService() throws Exception {
		// Before init, even the purchase request code is not handled.
		assertFalse(mKit.handleActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_CANCELED, null));

		// init still returns true when no billing service can be bound. The failure arrives
		// afterwards as result -1 with an error message.
		assertTrue(mKit.init(mKey, "Store", "OnInit"));
		JSONObject reply = unity();
		assertEquals(-1, reply.getInt("result"));
		assertTrue(reply.getString("errorMsg").length() > 0);
	}

	@Test
	public void getProductsInOrderAskedWithoutUnknownIds() throws Exception {
		ready();
		// The ids are separated by slashes. "x" is not a product, so it is dropped, and the others
		// come back in the order asked: b, then a.
		mKit.getProducts("b/x/a", "Store", "OnProducts");

		JSONArray products = unity().getJSONArray("products");
		assertEquals(2, products.length());
		assertEquals("b", products.getJSONObject(0).getString("productId"));
		assertEquals(1990000, products.getJSONObject(0).getLong("priceAmountMicros"));
		assertEquals("a", products.getJSONObject(1).getString("productId"));
	}

	@Test
	public void nothingOwnedUnpaid() throws Exception {
		ready();
		mKit.getPurchase("a", "Store", "OnPurchase");
		// When nothing is owned, getPurchase answers an empty string, getAllPurchases an empty
		// list, and consume a result of -2.
		assertEquals("", unity().getString("purchase"));

		mKit.getAllPurchases("Store", "OnPurchases");
		assertEquals(0, unity().getJSONArray("purchases").length());

		mKit.consume("a", "Store", "OnConsume");
		assertEquals(-2, unity().getInt("result"));
	}

	@Test
	public void purchaseWithBadSignatureRefused() throws Exception {
		ready();
		// The signature was not made with mKey, so checking the purchase fails and getAllPurchases
		// reports an error.
		BillingService.givePurchase("{\"productId\":\"a\",\"purchaseToken\":\"t1\"}",
				Base64.encodeToString(new byte[128], Base64.NO_WRAP));

		mKit.getAllPurchases("Store", "OnPurchases");
		JSONObject reply = unity();
		assertEquals(-1, reply.getInt("result"));
		assertTrue(reply.getString("errorMsg").contains("-1003"));
	}

	@Test
	public void purchaseCanceledByUserGivesMinus2() throws Exception {
		ready();
		mKit.purchase("a", "payload", "Store", "OnBuy");
		// The purchase is started through an intent sender request on the activity.
		assertNotNull(shadowOf(mActivity).getLastIntentSenderRequest());
		// A result for any other request code is not StoreKit's to handle, so it returns false.
		assertFalse(mKit.handleActivityResult(1, Activity.RESULT_OK, null));

		// A canceled purchase result is handled and answers -2 along with the product id.
		assertTrue(mKit.handleActivityResult(StoreKit.kRequestCode_Purchase, Activity.RESULT_CANCELED, null));
		JSONObject reply = unity();
		assertEquals(-2, reply.getInt("result"));
		assertEquals("a", reply.getString("productId"));
	}
}
