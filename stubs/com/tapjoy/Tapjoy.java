/*
 * Stand-in for the Tapjoy ad tracker: an ad service, not rebuilt. It only logs what it is given.
 */
package com.tapjoy;

import android.util.Log;

public class Tapjoy {
	public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
		Log.i("Tapjoy", "trackPurchase " + skuDetails + " " + purchaseData + " " + dataSignature + " " + campaignId);
	}
}
