/*
 * Connects Unity scripts to in-app billing through a single shared IabHelper. init creates the
 * helper and starts its asynchronous setup, and m_nStatus tracks that setup. The product, purchase
 * and consume methods each post a helper call to the activity's UI thread. Each call's listener
 * turns the result into a JSON string and sends it to the Unity object and function named by the
 * caller. The JSON "result" is 1 on success and -1 on a failed query or setup; -2 and -3 mark the
 * extra purchase and consume cases. The host activity must forward activity results to
 * handleActivityResult so a launched purchase can finish.
 */
package com.selterix.storekit;

import android.content.Intent;
import android.util.Log;

import com.selterix.storekit.util.IabHelper;
import com.selterix.storekit.util.IabResult;
import com.selterix.storekit.util.Inventory;
import com.selterix.storekit.util.Purchase;
import com.selterix.storekit.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreKit
{
	public static final String kLogTag = "StoreKit";

	/**
	 * Status moves from None to Initializing when init starts setup, then to Ready on success; a
	 * failed setup or dispose sets it back to None.
	 */
	public static final int kStatus_None				= 0;
	public static final int kStatus_Initializing		= 1;
	public static final int kStatus_Ready				= 2;

	/**
	 * Tags the purchase activity; handleActivityResult hands the matching result back to the
	 * helper.
	 */
	public static final int kRequestCode_Purchase 	    = 10001;	

    private int m_nStatus							= kStatus_None;
	private String m_sPublicKey						= null;
    private IabHelper m_helper						= null;

	private StoreKit()
	{
	}

	/**
	 * Returns true only when setup was started by this call; the outcome arrives later as JSON
	 * with result 1 or -1 at the named listener.
	 */
	public boolean init(final String sPublicKey, final String sListenerObjectName, final String sListenerFunctionName)
	{
		boolean	bresult	= false;

		Log.d(kLogTag, "UnityPlayer.currentActivity.packageName = " + UnityPlayer.currentActivity.getPackageName());
		
		// While setup is running or already done, nothing is restarted and false is returned, so
		// repeated init calls from Unity are ignored.
		if (m_nStatus == kStatus_None)
		{
			bresult	= true;

			// Must run before the status is set to Initializing, because dispose resets the status
			// to None whenever it releases a helper.
			dispose();

			m_nStatus		= kStatus_Initializing;
			m_sPublicKey	= sPublicKey;

			m_helper	= new IabHelper(UnityPlayer.currentActivity, m_sPublicKey);

            // enable debug logging (for a production application, you should set this to false).
            m_helper.enableDebugLogging(true);

            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
			m_helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
                public void onIabSetupFinished(IabResult result)
                {
					if (result.isFailure())
					{
		                Log.e(kLogTag, "onIabSetupFinished : " + result);

						// Going back to None lets a later init call retry setup from scratch.
						m_nStatus	= kStatus_None;

						// If building the JSON throws, sJson stays null and that null is what gets
						// sent to Unity.
						String sJson	= null;

						try
						{
							JSONObject jObj	= new JSONObject();

							jObj.put("result", -1);
							jObj.put("errorMsg", result.toString());

							sJson	= jObj.toString();
						}
						catch (JSONException e)
						{
						}

						UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
					}
					else
					{
		                Log.d(kLogTag, "onIabSetupFinished : Success");

						m_nStatus	= kStatus_Ready;

						String sJson	= null;

						try
						{
							JSONObject jObj	= new JSONObject();

							jObj.put("result", 1);

							sJson	= jObj.toString();
						}
						catch (JSONException e)
						{
						}

						UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
					}
		        }
			});
        }

		return bresult;
	}

	/**
	 * Does nothing when no helper exists, so it can be called before init or more than once.
	 */
	public void dispose()
	{
		if (m_helper != null)
		{
			m_helper.dispose();
			m_helper	= null;
			// Without a helper the bridge is no longer ready, so a later init sets up again.
			m_nStatus	= kStatus_None;
		}
	}

    /**
     * Sends {"result":1,"products":[...]} with store details for each requested id, or result -1
     * with errorMsg when the inventory query fails.
     */
    public void getProducts(String sJoinedProductIds, final String sListenerObjectName, final String sListenerFunctionName)
	{
    	final ArrayList<String> productIds			= new ArrayList<String>();

		if (sJoinedProductIds != null)
		{
			// For example, "coins_10/coins_50" gives two ids; String.split drops trailing empty
			// pieces, so "coins_10/coins_50/" also gives two. A null string leaves the list empty.
			String[]		sProductIds	= sJoinedProductIds.split("/");

			for (String sProductId : sProductIds)
			{
				productIds.add(sProductId);
			}
		}

		IabHelper.QueryInventoryFinishedListener listener	= new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if (result.isFailure())
				{
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", -1);
						jObj.put("errorMsg", result.toString());

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
				else
				{
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", 1);

						JSONArray jProducts	= new JSONArray();

						// Walks the ids in the order requested; ids the store returned no details
						// for are skipped, so the array can be shorter than the request.
						for (String sProductId : productIds)
						{
							SkuDetails details	= inventory.getSkuDetails(sProductId);

							if (details != null)
							{
								JSONObject jProduct	= new JSONObject();

								jProduct.put("productId", details.getSku());
								jProduct.put("title", details.getTitle());
								jProduct.put("type", details.getType());
								jProduct.put("price", details.getPrice());
								// Price in millionths of the currency unit, as the billing service
								// reports it; a price of 1.99 arrives as 1990000.
								jProduct.put("priceAmountMicros", details.getPriceAmountMicros());
								jProduct.put("priceCurrencyCode", details.getPriceCurrencyCode());

								jProducts.put(jProduct);

								Log.d(kLogTag, details.toString());
							}
						}

						jObj.put("products", jProducts);

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
			}
		};

		Runnable	action	= new Runnable()
		{
			@Override
			public void run()
			{
				// Only this query passes true with the id list, which is how the inventory carries
				// the SkuDetails read above; the other queries pass false and read only owned
				// purchases.
				m_helper.queryInventoryAsync(true, productIds, listener);
			}
		};

		// The helper call runs on the activity's UI thread, so this method returns at once and the
		// answer comes back through the listener.
		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	/**
	 * Reports whether the given product is owned: result 1 with a purchase object holding the raw
	 * data and signature, or with "purchase" set to an empty string when it is not owned.
	 */
	public void getPurchase(final String sProductId, final String sListenerObjectName, final String sListenerFunctionName)
	{
		IabHelper.QueryInventoryFinishedListener listener	= new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if (result.isFailure())
				{
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", -1);
						jObj.put("productId", sProductId);
						jObj.put("errorMsg", result.toString());

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
				else
				{
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");

					Purchase purchase	= inventory.getPurchase(sProductId);

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", 1);
						jObj.put("productId", sProductId);

						if (purchase != null)
						{
							JSONObject jPurchase	= new JSONObject();

							jPurchase.put("purchaseData", purchase.getOriginalJson());
							jPurchase.put("signature", purchase.getSignature());

							jObj.put("purchase", jPurchase);
						}
						else
						{
							// Unity must check for this empty string, since the key is present in
							// both cases.
							jObj.put("purchase", "");
						}

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
			}
		};

		Runnable	action	= new Runnable()
		{
			@Override
			public void run()
			{
				m_helper.queryInventoryAsync(false, listener);
			}
		};

		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	/**
	 * Sends every owned purchase as raw data plus signature; an inventory with no purchases yields
	 * "purchases":[].
	 */
	public void getAllPurchases(final String sListenerObjectName, final String sListenerFunctionName)
	{
		IabHelper.QueryInventoryFinishedListener listener	= new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if (result.isFailure())
				{
					Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", -1);
						jObj.put("errorMsg", result.toString());

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
				else
				{
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", 1);

						JSONArray jPurchases	= new JSONArray();

						for (Purchase purchase : inventory.getAllPurchases())
						{
							JSONObject jPurchase	= new JSONObject();

							jPurchase.put("purchaseData", purchase.getOriginalJson());
							jPurchase.put("signature", purchase.getSignature());

							jPurchases.put(jPurchase);
						}

						jObj.put("purchases", jPurchases);

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
			}
		};

		Runnable	action	= new Runnable()
		{
			@Override
			public void run()
			{
				m_helper.queryInventoryAsync(false, listener);
			}
		};

		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	/**
	 * Starts the store purchase screen; the developer payload is handed to the helper with the
	 * product id.
	 */
	public void purchase(final String sProductId, final String sDeveloperPayload, final String sListenerObjectName, final String sListenerFunctionName)
	{
		IabHelper.OnIabPurchaseFinishedListener listener	= new IabHelper.OnIabPurchaseFinishedListener()
		{
		    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		    {
				if (result.isFailure())
				{
					Log.e(kLogTag, "onIabPurchaseFinished : " + result.toString());

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						// Default failure code; only the cancel case below changes it.
						int nResult	= -1;

						// A cancelled purchase (-1005) is reported to Unity as -2 rather than -1, so the
						// caller can tell this failure apart from every other purchase failure.
						if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
						{
							nResult	= -2;
						}

						jObj.put("result", nResult);
						jObj.put("productId", sProductId);
						jObj.put("errorMsg", result.toString());

						// A failed purchase may still come with a Purchase object, so its data is
						// added only when present.
						if (purchase != null)
						{
							jObj.put("purchaseData", purchase.getOriginalJson());
							jObj.put("signature", purchase.getSignature());
						}

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
				else
				{
					Log.d(kLogTag, "onIabPurchaseFinished : Success");

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						// Success carries the raw purchase data and signature at the top level of
						// the object, not nested as in the query replies.
						jObj.put("result", 1);
						jObj.put("productId", sProductId);
						jObj.put("purchaseData", purchase.getOriginalJson());
						jObj.put("signature", purchase.getSignature());

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
		    }
		};

		Runnable	action	= new Runnable()
		{
			@Override
			public void run()
			{
				// The listener fires only after the purchase activity returns and the host
				// forwards that result to handleActivityResult.
				m_helper.launchPurchaseFlow(UnityPlayer.currentActivity, sProductId, kRequestCode_Purchase, listener, sDeveloperPayload);
			}
		};

		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	/**
	 * Consumes an owned product in two asynchronous steps: a purchase query, then a consume of the
	 * purchase found. Replies are 1 consumed, -1 query failed, -2 not owned, -3 consume failed.
	 */
	public void consume(final String sProductId, final String sListenerObjectName, final String sListenerFunctionName)
	{
		IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if (result.isFailure())
				{
                    Log.e(kLogTag, "onQueryInventoryFinished : " + result.toString());

					String sJson	= null;

					try
					{
						JSONObject jObj	= new JSONObject();

						jObj.put("result", -1);
						jObj.put("productId", sProductId);
						jObj.put("errorMsg", result.toString());

						sJson	= jObj.toString();
					}
					catch (JSONException e)
					{
					}

					UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
				}
				else
				{
					Log.d(kLogTag, "onQueryInventoryFinished : Success.");

					Purchase purchase	= inventory.getPurchase(sProductId);

					// Nothing owned under this id means there is nothing to consume, so -2 is sent
					// and no consume call is made.
					if (purchase == null)
					{
						String sJson	= null;

						try
						{
							JSONObject jObj	= new JSONObject();

							jObj.put("result", -2);
							jObj.put("productId", sProductId);

							sJson	= jObj.toString();
						}
						catch (JSONException e)
						{
						}

						UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
					}
					else
					{
						// This inner listener reuses the name of the outer query listener; inside
						// this block the name refers to the consume listener.
						IabHelper.OnConsumeFinishedListener listener	= new IabHelper.OnConsumeFinishedListener()
						{
							public void onConsumeFinished(Purchase purchase, IabResult result)
							{
								if (result.isFailure())
								{
									Log.e(kLogTag, "onConsumeFinished : " + result.toString());

									String sJson	= null;

									try
									{
										JSONObject jObj	= new JSONObject();

										jObj.put("result", -3);
										jObj.put("productId", sProductId);
										jObj.put("errorMsg", result.toString());

										sJson	= jObj.toString();
									}
									catch (JSONException e)
									{
									}

									UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
								}
								else
								{
									Log.d(kLogTag, "onConsumeFinished : Success.");

									String sJson	= null;

									try
									{
										JSONObject jObj	= new JSONObject();

										jObj.put("result", 1);
										jObj.put("productId", sProductId);

										sJson	= jObj.toString();
									}
									catch (JSONException e)
									{
									}

									UnityPlayer.UnitySendMessage(sListenerObjectName, sListenerFunctionName, sJson);
								}
							}
						};

						// The consume starts from inside the query callback, so it runs only after
						// the inventory has confirmed ownership.
						m_helper.consumeAsync(inventory.getPurchase(sProductId), listener);
					}
				}
			}
		};

		Runnable	action	= new Runnable()
		{
			@Override
			public void run()
			{
				m_helper.queryInventoryAsync(false, listener);
			}
		};

		UnityPlayer.currentActivity.runOnUiThread(action);
	}

	/**
	 * Returns false when no helper exists so the host can handle the result itself; otherwise the
	 * helper decides from the request code whether the result is its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (m_helper == null)
		{
			return false;
		}

		return m_helper.handleActivityResult(requestCode, resultCode, data);
	}

	private static StoreKit s_instance = null;

	/**
	 * The instance is created on the first call and reused afterwards, so the status and helper
	 * are shared by every caller.
	 */
	public static StoreKit getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new StoreKit();
		}

		return s_instance;
	}
}
