package com.push;

import android.content.Context;

/**
 * Stand-in for the push SDK, which no registry serves: it keeps what init is given.
 */
public class PushUtil {

	public static Context context;

	public static String appName;

	public static void init(Context context, String appName) {
		PushUtil.context = context;
		PushUtil.appName = appName;
	}
}
