/*
 * Answers billing calls from an in-memory map of owned products and signs each purchase with an
 * RSA key pair generated per instance, whereas Google Play signs with one fixed key per app.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (API version 3), not rebuilt. It answers unpaid until
 * a test calls setPaid(true); then its purchase screen's result carries a purchase signed with its
 * own RSA key, and the product stays owned until consumed.
 */
public class InAppBillingService extends IInAppBillingService.Stub {

	private final Context context;

	private final KeyPair keys;

	private final Map<String, String[]> owned = new LinkedHashMap<>();

	private boolean paid = false;

	public InAppBillingService(Context context) throws Exception {
		this.context = context;
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public String getPublicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		// Throws, where the real service returns a bundle of product details.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("packageName", packageName)
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	/** The purchase screen's result data for the screen's intent: cancelled unless paid. */
	public Intent purchase(Intent screen) throws Exception {
		if (!paid) {
			return new Intent().putExtra("RESPONSE_CODE", 1);
		}
		String sku = screen.getStringExtra("productId");
		String token = "token." + sku + "." + System.nanoTime();
		String json = new JSONObject().put("orderId", "GPA." + System.nanoTime())
				.put("packageName", screen.getStringExtra("packageName")).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", screen.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes(StandardCharsets.UTF_8));
		String[] purchase = {json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP), token};
		owned.put(sku, purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0])
				.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(purchase -> purchase[2].equals(purchaseToken)) ? 0 : 8;
	}
}
