/*
 * Declares the native methods through which Java reports events to native code; GameActivity calls
 * googleRechargeCheck with the purchase receipt and signature.
 */
package com.brarania.yyxy;

public class JniCallBack {
	public static native void initSdkSuccess();
	
	public static native void googleRechargeCheck(String receipt, String signature);

	public static native void loginSuccess(String account_id);

	public static native void logoutSuccess();

	public static native void exitGame();
}
