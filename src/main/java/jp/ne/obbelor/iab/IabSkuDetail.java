/*
 * Parses one product's JSON from IabManager.getSkuDetails and keeps the raw string. Invalid JSON
 * throws JSONException, and missing keys read as "" or 0.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service (API version 3) lists them.
 */
public class IabSkuDetail {
	private final String _originalJson;
	private final String _productId;
	private final long _priceAmountMicros;
	private final String _priceCurrencyCode;

	public IabSkuDetail(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		_originalJson = json;
		_productId = o.optString("productId");
		// A price in millionths of the currency unit: 1.99 is 1990000.
		_priceAmountMicros = o.optLong("price_amount_micros");
		_priceCurrencyCode = o.optString("price_currency_code");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getProductId() {
		return _productId;
	}

	public long getPriceAmountMicros() {
		return _priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return _priceCurrencyCode;
	}
}
