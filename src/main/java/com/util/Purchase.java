package com.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play purchase: its receipt JSON and the signature over it.
 */
public class Purchase {

	final String mOriginalJson;

	final String mSignature;

	final String mSku;

	final String mToken;

	Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		mSignature = signature;
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
