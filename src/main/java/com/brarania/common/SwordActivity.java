package com.brarania.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * The engine's base activity. It keeps the running activity for the static entry points.
 */
public class SwordActivity extends Activity {

	private static Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	public static Context getContext() {
		return context;
	}
}
