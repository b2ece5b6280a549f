/*
 * Runs GameActivity under Robolectric on a 1280x720dp screen, with the Play billing bind intent
 * routed to an in-process InAppBillingService and the native receipt callback captured by
 * ShadowJniCallBack. setUp builds a fresh billing service and clears the captured receipt before
 * each test; tests call start() to build and resume the activity, then drive GameActivity's static
 * entry points and drain the main looper with idle() so posted work runs. Web dialog tests check
 * the loaded URL, window size and close button; billing tests check which product the purchase
 * screen was asked for and whether a receipt reached the native side.
 */
package com.brarania.yyxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.function.Consumer;

import com.android.vending.billing.InAppBillingService;
import com.brarania.common.JniData;
import com.brarania.yyxy.thai.R;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.push.PushUtil;
import com.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class GameActivityTest {

	Application application;

	InAppBillingService play;

	ActivityController<GameActivity> controller;

	GameActivity activity;

	@Before
	public void setUp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		// Declared unbindable so a bind to this action fails instead of reaching a service.
		shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		play = new InAppBillingService(application);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Any bind to this intent connects to the in-process service, so IabHelper's setup
		// succeeds as if the Play Store were installed.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), play);
		// The captured values are static and outlive a test, so they are cleared here lest an
		// earlier purchase satisfy a later assertion.
		ShadowJniCallBack.receipt = ShadowJniCallBack.signature = null;
	}

	void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		// setup() runs create through resume; idling then runs whatever the activity posted to the
		// main looper meanwhile.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The entry points take the URL as bytes; the latest dialog belongs to this call only if the
	 * call opened or reused one.
	 */
	static Dialog open(Consumer<byte[]> call, String url) {
		call.accept(url.getBytes());
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static void assertWeb(Dialog dialog, String url, int width, int height, int closeVisibility) {
		assertTrue(dialog.isShowing());
		assertEquals(url, shadowOf((WebView) dialog.findViewById(R.id.sword_webview)).getLastLoadedUrl());
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		assertEquals(width, lp.width);
		assertEquals(height, lp.height);
		assertEquals(closeVisibility, dialog.findViewById(R.id.sword_webview_close).getVisibility());
	}

	static void back(Dialog dialog) {
		// Only the key-down event is sent, which is what the dialog's onKeyDown handles.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void awaitLog(String text) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because the log lines may come from
		// other threads; the final assert fails the test if the text never appears.
		for (int i = 0; i < 100 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(text)); i++) {
			Thread.sleep(50);
		}
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text)));
	}

	IntentSenderRequest googlePay(long orderId, int money) {
		// The order id and amount go in as a serialized RechargeData message; the result is null
		// when no purchase screen was launched.
		GameActivity.google_pay(JniData.RechargeData.newBuilder().setOrderId(orderId).setRechargeMoney(money).build().toByteArray());
		idle();
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	@Test
	public void startInitsPushFacebookAndBillingAndEventsFollowResumeAndPause() throws Exception {
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		start();
		assertEquals("yyxy", PushUtil.appName);
		assertTrue(FacebookSdk.isInitialized());
		controller.pause();
		AppEventsLogger.deactivateApp(activity);
		awaitLog("Suspend for inactive app");
		ShadowLog.clear();
		controller.resume();
		AppEventsLogger.activateApp(activity);
		awaitLog("Resume for active app");
	}

	@Test
	public void showLoginOpensSmallDialogThatBackDoesNotClose() {
		start();
		Dialog dialog = open(GameActivity::showLogin, "http://localhost/login");
		// 1152x432 is 90% of the 1280 width and 60% of the 720 height; the login dialog hides its
		// close button and ignores back.
		assertWeb(dialog, "http://localhost/login", 1152, 432, View.GONE);
		back(dialog);
		assertTrue(dialog.isShowing());
	}

	@Test
	public void payOpensFullDialogThatItsButtonCloses() {
		start();
		Dialog dialog = open(GameActivity::pay, "http://localhost/pay");
		// The pay dialog fills the whole 1280x720 window and shows its close button.
		assertWeb(dialog, "http://localhost/pay", 1280, 720, View.VISIBLE);
		dialog.findViewById(R.id.sword_webview_close).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void getAuthCodeBackGoesBackThenCloses() {
		start();
		Dialog dialog = open(GameActivity::getAuthCode, "http://localhost/auth");
		assertWeb(dialog, "http://localhost/auth", 1152, 432, View.VISIBLE);
		WebView web = dialog.findViewById(R.id.sword_webview);
		shadowOf(web).pushEntryToHistory("http://localhost/auth");
		// A link followed inside the web view loads in the same view, so with two history entries
		// the first back goes back rather than closing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/next");
		assertEquals("http://localhost/next", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://localhost/next");
		back(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		back(dialog);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void oneWebDialogAtATimeAndCloseWebViewClosesIt() {
		start();
		Dialog first = open(GameActivity::showLogin, "http://localhost/login");
		Dialog second = open(GameActivity::pay, "http://localhost/pay");
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		GameActivity.closeWebView();
		idle();
		assertFalse(second.isShowing());
		// Opening after a close reuses the same dialog object, even with an empty URL.
		assertSame(second, open(GameActivity::showLogin, ""));
	}

	@Test
	public void loadingShowsOneDialogAndHides() {
		start();
		GameActivity.showLoading();
		idle();
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		GameActivity.showLoading();
		idle();
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A second showLoading replaces the first dialog rather than stacking two.
		assertFalse(first.isShowing());
		assertEquals("Auto login ...", shadowOf(second).getMessage());
		GameActivity.hideLoading();
		idle();
		assertFalse(second.isShowing());
	}

	@Test
	public void googlePayBuysTheAmountsProductAndUnpaidReportsNothing() throws Exception {
		start();
		IntentSenderRequest request = googlePay(42, 50);
		// 10001 is the request code the activity's purchase uses; amount 50 asks for gem_50 and
		// the order id travels as the developer payload string.
		assertEquals(10001, request.requestCode);
		Intent screen = shadowOf(application).getNextStartedActivity();
		assertEquals("gem_50", screen.getStringExtra("productId"));
		assertEquals("42", screen.getStringExtra("developerPayload"));
		// The unpaid service answers cancelled, so no receipt is reported, and the purchase lock
		// is released so the next google_pay can launch; amount 600 then asks for gem_30day.
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, play.purchase(screen));
		idle();
		assertNull(ShadowJniCallBack.receipt);
		googlePay(43, 600);
		assertEquals("gem_30day", shadowOf(application).getNextStartedActivity().getStringExtra("productId"));
	}

	@Test
	public void paidPurchaseThatTheAppKeyRefusesIsNotReported() throws Exception {
		start();
		// The purchase is signed with the service's own key, not the key the activity verifies
		// with, so nothing is reported and the product stays owned.
		play.setPaid(true);
		IntentSenderRequest request = googlePay(7, 100);
		Intent data = play.purchase(shadowOf(application).getNextStartedActivity());
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
		idle();
		assertNull(ShadowJniCallBack.receipt);
		assertTrue(play.owns("gem_100"));
	}

	@Test
	public void verifiedPurchaseIsConsumedAndReported() throws Exception {
		start();
		play.setPaid(true);
		// Built with the service's public key, so the purchase verifies; GameActivity's listener
		// then consumes it and passes receipt and signature to the native side.
		IabHelper helper = new IabHelper(activity, play.getPublicKey());
		helper.startSetup(result -> {});
		idle();
		helper.launchPurchaseFlow(activity, "gem_50", 10001, GameActivity.mPurchaseFinishedListener, "42");
		Intent data = play.purchase(shadowOf(application).getNextStartedActivity());
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, data));
		idle();
		assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), ShadowJniCallBack.receipt);
		assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), ShadowJniCallBack.signature);
		assertFalse(play.owns("gem_50"));
	}

	@Test
	public void ownedProductIsConsumedAndReportedOnlyWhenItVerifies() throws Exception {
		play.setPaid(true);
		// Bought before start, so the product is already owned when the activity queries
		// inventory; the activity's own helper rejects it, and only a helper with the service's
		// key reports and consumes it.
		Intent data = play.purchase(new Intent().putExtra("productId", "gem_90"));
		start();
		assertNull(ShadowJniCallBack.receipt);
		assertTrue(play.owns("gem_90"));
		IabHelper helper = new IabHelper(activity, play.getPublicKey());
		helper.startSetup(result -> helper.queryInventoryAsync(GameActivity.mGotInventoryListener));
		idle();
		assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), ShadowJniCallBack.receipt);
		assertFalse(play.owns("gem_90"));
	}

	@Test
	public void unlistedAmountAndJunkBytesStartNothing() {
		start();
		// Bytes that do not parse as RechargeData and an amount with no product both end without a
		// purchase screen.
		GameActivity.google_pay(new byte[] {8});
		assertNull(googlePay(1, 7));
	}

	@Test
	public void withoutPlayStartSurvivesAndGooglePayStartsNothing() {
		// With the billing bind refused, start must not crash and google_pay must not launch a
		// purchase.
		shadowOf(application).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		start();
		assertNull(googlePay(1, 50));
	}

	@Test
	public void destroyUnbindsBilling() {
		start();
		controller.pause().stop().destroy();
		// Exactly one connection, the billing one bound at start, is unbound on destroy.
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
	}
}
