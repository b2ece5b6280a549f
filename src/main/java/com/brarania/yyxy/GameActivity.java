/*
 * Lets callers open web pages in a dialog, show a loading spinner and start Google Play purchases
 * by calling static methods with a byte array. Each static entry point wraps its data in a Message
 * for a shared static Handler, which does the UI work on that handler's thread. onCreate starts
 * push, the Facebook SDK and the IabHelper. When setup finishes, the helper queries the inventory.
 * Both an owned item found there and a finished purchase are consumed and passed to
 * JniCallBack.googleRechargeCheck with their receipt JSON and signature. The static fields
 * mHelper, dialog and order_id are shared by every method here.
 */
package com.brarania.yyxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.brarania.common.JniData;
import com.brarania.common.SwordActivity;
import com.brarania.yyxy.thai.R;
import com.push.PushUtil;
import com.util.IabHelper;
import com.util.IabResult;
import com.util.Inventory;
import com.util.Purchase;

public class GameActivity extends SwordActivity {

	/**
	 * Message codes for the handler; codes 3, 4 and 5 (close web view, show loading, hide loading)
	 * are used as plain numbers in the sender methods and in the switch.
	 */
	private static final byte kMsgTypeLogin = 1;

	private static final byte kMsgTypePay	= 2;
	
	private static final byte kMsgTypeGooglePay	= 6;
	
	private static final byte kMsgTypeGetAuthCode	= 7;
	
	/**
	 * Created in onCreate and set to null in onDestroy, so _google_pay and the inventory listener
	 * check it before use.
	 */
	private static IabHelper mHelper     = null;
	
	private static boolean   iap_is_ok 	 = false;
	
	/**
	 * Indexes into this array are fixed in _google_pay's amount switch, and the inventory listener
	 * scans it in this order, so reordering changes which sku an amount buys and which owned item
	 * is handled first.
	 */
	private static String[] skus = {
		"gem_50",
		"gem_90",
		"gem_100",
		"gem_150",
		"gem_300",
		"gem_500",
		"gem_1000",
		"gem_2998",
		"gem_4998",
		"gem_30day"
	};
	
    // Debug tag, for logging
    static String TAG = "GooglePlay";

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
    

	/**
	 * Holds the order id of the latest Google purchase request as text; it is passed as the last
	 * argument of launchPurchaseFlow.
	 */
	static String order_id = "";

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread on which this class is
	 * first initialized; the _-prefixed methods run there.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case kMsgTypeLogin:
					_showLogin((String) msg.obj);
				break;
				case kMsgTypePay:
					_pay((String) msg.obj);
				break;
				case 3:
					WebViewActivity.closeWebView();
				break;
				case 4:
					_showLoading();
				break;
				case 5:
					_hideLoading();
				break;
				case kMsgTypeGooglePay:
					_google_pay((JniData.RechargeData) msg.obj);
				break;
				case kMsgTypeGetAuthCode:
					_getAuthCode((String) msg.obj);
				break;
				default:
					break;
			}
		}
	};

	private static ProgressDialog dialog = null;

    
	/**
	 * Dismisses any earlier spinner first, so repeated calls leave only one on screen; it cannot
	 * be cancelled by the user, so it stays until hideLoading runs.
	 */
	private static void _showLoading(){
		_hideLoading();
		
		dialog = ProgressDialog.show(getContext(),null,"Auto login ...");
		dialog.setCancelable(false);
	}

	/**
	 * The field is not reset after dismissing, so a later call dismisses the same dialog again.
	 */
	private static void _hideLoading(){
		if(null != dialog)
		{
			dialog.dismiss();
		}
	}

	/**
	 * Opens the page with a close button, at the reduced size (90% wide, 60% high).
	 */
	private static void _getAuthCode(String url){
		WebViewActivity.openUrl(getContext(), url, true, false);
	}

	/**
	 * Opens the page without a close button, at the reduced size, so the page itself or
	 * closeWebView must close it.
	 */
	private static void _showLogin(String url){
		WebViewActivity.openUrl(getContext(), url, false, false);
	}

	/**
	 * Opens the page with a close button, at full screen size.
	 */
	private static void _pay(String url){
		WebViewActivity.openUrl(getContext(), url, true, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * 初始化推送
		 */

		PushUtil.init(this, getString(R.string.yyxy_app_name));
		
		FacebookSdk.sdkInitialize(getContext());
		
		/*---------------------
		 * 初始化google支付
		 * --------------------*/
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAugvdbSB1viKMN4j+vhdDqjh1oNuhNrW3EhBXNxalNoHtq9R9cKZhEENVjwK2wj7F/BFYolotVG3MA4pxKns14dG0rnb8KCLsRQPhY46jxZTOIquTnisk0MifPyfXTjuOOYJ+VbmvHDasgeySNZOYDF3z2nqP5uM/l+ArDuIJe6jickF/AQdglb2M1K/W3kl6mhK2ap030ZvCtRGA5P6S5tNSIf7jxNckC72dKA2qJGzi9O6ZOJ0I6bCKYtseb9qUdAgeA2UfysQnysxmMIkWAKLKWOtwW8kXSbz0zyiLcA6HLA06FZlCwA3XndK3++vF9jVw92PCDE7OX5zleY5yxwIDAQAB";

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper((Activity)getContext(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        
        // Setup is asynchronous; the callback logs a failure but still marks billing ready and
        // queries the inventory in both cases.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                	Log.d(TAG, "Problem setting up In-app Billing: " + result);
                }

                iap_is_ok = true;
            	// Look for purchases that are still owned and have not been consumed yet
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        // Binds a billing service connection; mServiceConn stores the interface in mService once
        // connected.
        Intent serviceIntent = new Intent ("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.brarania.yyxy");
        bindService (serviceIntent,mServiceConn,Context.BIND_AUTO_CREATE);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(getContext());

	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(getContext());
		
	}
	
	/**
	 * Disposes the helper, then unbinds only if the service connected, since mService is non-null
	 * only between the connection callbacks.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
	
	/**
	 * The bytes are decoded with the platform default charset.
	 */
	public static void showLogin(byte [] byteData){
		String url = new String(byteData);
		Message msg = new Message();
		msg.what = kMsgTypeLogin;
		msg.obj = url;
		handler.sendMessage(msg);
	}

	public static void pay(byte [] byteData){
		String url = new String(byteData);
		Message msg = new Message();
		msg.what = kMsgTypePay;

		msg.obj = url;
		handler.sendMessage(msg);
	}

	
	/**
	 * If the bytes cannot be parsed, the exception is printed and nothing is posted, so no
	 * purchase starts and no callback follows.
	 */
	public static void google_pay(byte [] byteData){
		try
		{
			JniData.RechargeData data = JniData.RechargeData.parseFrom(byteData);
			Message msg = new Message();
			msg.what = kMsgTypeGooglePay;
			msg.obj = data;
			handler.sendMessage(msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void getAuthCode(byte [] byteData)
	{
		String url = new String(byteData);
		Message msg = new Message();
		msg.what = kMsgTypeGetAuthCode;
		msg.obj = url;
		handler.sendMessage(msg);
	}


	public static void closeWebView(){
		handler.sendEmptyMessage(3);
	}

	public static void showLoading(){
		handler.sendEmptyMessage(4);
	}

	public static void hideLoading(){
		handler.sendEmptyMessage(5);
	}

	/**
	 * Runs on the handler thread; it does nothing if the helper has already been disposed.
	 */
	private static void _google_pay(JniData.RechargeData data) {
	
        if (mHelper != null) {
            // Clears the helper's in-progress async flag, so a new purchase flow can start even if
            // an earlier operation did not finish.
            mHelper.flagEndAsync();
            
            // Concatenating with an empty string turns the numeric order id into the text kept in
            // order_id.
            order_id = data.getOrderId()+"";
            //TODO: 暂时只支持固定金额
            int money = data.getRechargeMoney();
            // Each amount picks a sku by index. For example, 300 selects skus[4], "gem_300", and
            // 600 selects skus[9], "gem_30day". An amount with no case, such as 200, starts no
            // purchase.
            switch (money) {
            case 50:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[0], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 90:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[1], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 100:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[2], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 150:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[3], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 300:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[4], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 500:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[5], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 600:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[9], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 1000:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[6], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 2998:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[7], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            case 4998:
            	mHelper.launchPurchaseFlow((Activity)getContext(), skus[8], RC_REQUEST,
                        mPurchaseFinishedListener, order_id);
            	break;
            }
		}
	}

	
    /**
     * Only logs the result; the receipt has already been handed to native code by the caller of
     * consumeAsync.
     */
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    	public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
            }
        }
    };

	 // Listener that's called when we finish querying the items and subscriptions we own
    static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	// Scans skus in array order, consumes the first one owned and reports it to native code,
    	// then returns. At most one item is handled per query; any other owned items wait for the
    	// next query.
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	Log.d(TAG, "Query inventory finished.");
        	
            if (result.isFailure()) {
                return;
            }

            // Consume the first owned item and hand it to the game for verification
            for(int i = 0 ; i < skus.length;i++)
            {
            	if(inventory.hasPurchase(skus[i]))
            	{
            		Purchase ownedPurchase = inventory.getPurchase(skus[i]);
            		if (mHelper != null && ownedPurchase != null) {
            			mHelper.consumeAsync(ownedPurchase, mConsumeFinishedListener);
            			JniCallBack.googleRechargeCheck(ownedPurchase.getOriginalJson(), ownedPurchase.getSignature());
            		}
            		return;
            	}
            }
        }
    };
    
    /**
     * On failure it returns without consuming or reporting. On success the item is consumed and
     * its receipt JSON and signature are passed to native code.
     */
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                return;
            }

            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            JniCallBack.googleRechargeCheck(purchase.getOriginalJson(),purchase.getSignature());
        }
    };
    
    /**
     * The helper handles results from its own purchase flow (RC_REQUEST); other results go to the
     * superclass. mHelper is dereferenced here without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
        	super.onActivityResult(requestCode, resultCode, data);	
        }
    }

    private static void showMessage(String title, String message) {
        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message)
                .setPositiveButton("确定", null).show();
    }
    
    
    /**
     * Set and cleared only by mServiceConn's callbacks.
     */
    static IInAppBillingService mService;
    
    ServiceConnection mServiceConn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
    };
}
