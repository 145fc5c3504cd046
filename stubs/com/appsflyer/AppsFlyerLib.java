/*
 * Stand-in for the AppsFlyer ad tracker: an ad service, not rebuilt. It only logs what it is given.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyerLib", "trackEvent " + eventName + " " + eventValues);
	}
}
