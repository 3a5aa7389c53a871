package com.selterix.storekit.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: product details and owned purchases, by product id.
 */
public class Inventory {

	/**
	 * Linked maps keep insertion order, so getAllPurchases lists purchases in the order they were
	 * added; a second entry for one id replaces the first.
	 */
	Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	/** Details of a product, or null if it was not listed. */
	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** The purchase of a product, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A copy, so callers can change the list without touching the inventory.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
