/*
 * Stand-in for Facebook's AppEventsLogger: an ad service, not rebuilt. It only logs what it is
 * given.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Log.i("AppEventsLogger", "logEvent " + eventName + " " + valueToSum + " " + parameters);
	}
}
