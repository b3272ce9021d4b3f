/*
 * Parses one listing's JSON into its sku, display price, price in micros and currency code;
 * Inventory keys listings by the package-visible sku.
 */
package com.zenlelor.iap.Google_v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing, read from an entry of Google Play's DETAILS_LIST.
 */
public class SkuDetails
{
    final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        // Missing fields read as empty strings or 0. Prices come in micros, so 0.99 is 990000.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getPrice()
    {
        return mPrice;
    }

    public long getPriceAmountMicros()
    {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return mPriceCurrencyCode;
    }
}
