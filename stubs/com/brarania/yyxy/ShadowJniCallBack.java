package com.brarania.yyxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game's side of JniCallBack under Robolectric: it keeps the receipts it
 * receives.
 */
@Implements(JniCallBack.class)
public class ShadowJniCallBack {

	public static String receipt;

	public static String signature;

	@Implementation
	protected static void googleRechargeCheck(String receipt, String signature) {
		ShadowJniCallBack.receipt = receipt;
		ShadowJniCallBack.signature = signature;
	}
}
