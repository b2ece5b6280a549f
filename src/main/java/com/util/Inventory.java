package com.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that Google Play reports as owned, by product id.
 */
public class Inventory {

	final Map<String, Purchase> mPurchases = new HashMap<>();

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
