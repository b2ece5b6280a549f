/*
 * Binds to the Play Store's billing service, then runs inventory queries, purchases and consumes
 * against it, checking each receipt's RSA signature with the app's public key before handing a
 * Purchase to a listener. startSetup must report response 0 before anything else starts, because
 * flagStartAsync refuses every operation until mSetupDone is set. mAsyncOperation acts as a shared
 * lock: each operation sets it and clears it before calling its listener, and a purchase holds it
 * from launchPurchaseFlow until handleActivityResult sees the matching request code.
 */
package com.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3, type "inapp") over IInAppBillingService. Each purchase
 * must verify against the public key. One async operation runs at a time; results come on the
 * main thread. Negative response codes are the helper's own errors.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	final Context mContext;

	final String mSignatureBase64;

	/**
	 * Query and consume work is posted here, so it runs after the calling method returns, on the
	 * main thread, where listeners also get their results.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	boolean mDebugLog = false;

	boolean mSetupDone = false;

	String mAsyncOperation = null;

	IInAppBillingService mService;

	ServiceConnection mServiceConn;

	/**
	 * Kept so handleActivityResult can tell the purchase screen's result from other activities'
	 * results.
	 */
	int mRequestCode;

	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	IabResult result(int response, String message) {
		IabResult result = new IabResult(response, message);
		if (mDebugLog) {
			Log.d("IabHelper", result.toString());
		}
		return result;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any code other than 0 leaves mSetupDone false, so later operations are
					// refused with -1008.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					response = -1001;
				}
				mSetupDone = response == 0;
				listener.onIabSetupFinished(result(response, "Setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When no service matches the intent, the listener gets response 3 at once, from inside
		// startSetup rather than from onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(result(3, "Billing service unavailable"));
		}
	}

	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Marks the operation running; returns why it is refused, or null. */
	IabResult flagStartAsync(String operation) {
		if (!mSetupDone || mAsyncOperation != null) {
			// For example, a consume started during a query gets "Can't start consume during
			// queryInventory", and before setup "Can't start consume: not set up".
			return result(-1008, "Can't start " + operation + (mSetupDone ? " during " + mAsyncOperation : ": not set up"));
		}
		mAsyncOperation = operation;
		return null;
	}

	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	Purchase verified(String json, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// A malformed key, undecodable signature or receipt JSON lacking productId or
			// purchaseToken all land in the catch and give null, the same as a signature mismatch.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(json.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
		} catch (Exception e) {
			return null;
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		IabResult refused = flagStartAsync("queryInventory");
		if (refused != null) {
			listener.onQueryInventoryFinished(refused, null);
			return;
		}
		mHandler.post(() -> {
			Inventory inventory = new Inventory();
			int response;
			try {
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				response = owned.getInt("RESPONSE_CODE");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The response check skips the loop when Play reported an error; data and
				// signatures are paired by index.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					Purchase purchase = verified(data.get(i), signatures.get(i));
					if (purchase != null) {
						// Unverified receipts are skipped rather than failing the query, so the
						// listener still gets response 0 for the rest.
						inventory.mPurchases.put(purchase.mSku, purchase);
					}
				}
			} catch (Exception e) {
				response = -1001;
			}
			// Cleared before the listener runs so the listener can start the next operation, such
			// as consuming what it found.
			flagEndAsync();
			listener.onQueryInventoryFinished(result(response, "Query inventory"), inventory);
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult refused = flagStartAsync("launchPurchaseFlow");
		if (refused != null) {
			listener.onIabPurchaseFinished(refused, null);
			return;
		}
		int response;
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Returns without flagEndAsync: the purchase stays the running operation until
				// handleActivityResult, so no other operation can start meanwhile.
				return;
			}
		} catch (Exception e) {
			mPurchaseListener = null;
			// -1004 covers both a failed service call and a failed launch of the purchase screen.
			response = -1004;
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result(response, "Buy " + sku), null);
	}

	/** Handles the purchase screen's result; returns false for results that are not its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		flagEndAsync();
		// A cancelled screen gives 1, RESULT_OK with no data gives 6, otherwise the screen's
		// RESPONSE_CODE, taken as 0 when absent.
		int response = resultCode != Activity.RESULT_OK ? 1 : data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = response != 0 ? null
				: verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		// A result the screen reports as 0 but whose receipt fails verification reaches the
		// listener as -1003 with a null purchase.
		listener.onIabPurchaseFinished(result(response == 0 && purchase == null ? -1003 : response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		IabResult refused = flagStartAsync("consume");
		if (refused != null) {
			listener.onConsumeFinished(purchase, refused);
			return;
		}
		mHandler.post(() -> {
			int response;
			try {
				// The purchase token, not the product id, names what is consumed.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
			} catch (Exception e) {
				response = -1001;
			}
			flagEndAsync();
			listener.onConsumeFinished(purchase, result(response, "Consume " + purchase.mSku));
		});
	}
}
