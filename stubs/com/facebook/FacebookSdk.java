/*
 * Stand-in for the Facebook SDK's initialisation: an ad service, not rebuilt. It only logs.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
	private static boolean _initialized;

	public static boolean isInitialized() {
		return _initialized;
	}

	public static void sdkInitialize(Context context) {
		_initialized = true;
		Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
	}
}
