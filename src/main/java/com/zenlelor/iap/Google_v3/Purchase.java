/*
 * Parses the purchase JSON once, when constructed, and keeps the raw text and its signature
 * alongside the product id, developer payload and purchase token. The token is package-visible so
 * that consumption can send it.
 */
package com.zenlelor.iap.Google_v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play returns it: its JSON and that JSON's signature.
 */
public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mDeveloperPayload;
    final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Invalid JSON throws JSONException, and a missing field becomes an empty string through
        // optString.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
