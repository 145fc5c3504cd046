/*
 * Parses a purchase's JSON once, keeping the raw string and signature unchanged beside the two
 * fields it reads; IabManager.getPurchases builds these. Invalid JSON throws JSONException.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service (API version 3) reports it: its JSON and signature.
 */
public class IabPurchase {
	private final String _originalJson;
	private final String _signature;
	private final String _productId;
	private final String _purchaseToken;

	public IabPurchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		_originalJson = json;
		_signature = signature;
		// optString yields "" for a missing key.
		_productId = o.optString("productId");
		_purchaseToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getProductId() {
		return _productId;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}
}
