/*
 * Parses one item's details from the store's JSON, keeping the SKU, the title, the currency code
 * and the price in micros, which getFloatPrice scales down. Missing keys give empty strings or 0
 * rather than an exception, so details without a price read as 0.
 */
package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store reports them in JSON.
 */
public class SkuDetails
{
	String mSku;
	long mPriceAmountMicros;
	String mPriceCurrencyCode;
	String mTitle;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
	}
	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	// 1990000 micros give 1.99.
	public float getFloatPrice() { return mPriceAmountMicros / 1000000f; }
}
