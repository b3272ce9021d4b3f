package com.zenlelor.iap.Google_v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases that passed the signature check and the
 * listings of the products asked for.
 */
public class Inventory
{
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    /** Returns null for a sku with no listing. */
    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        // This is a copy, so callers cannot change the inventory's list.
        return new ArrayList<Purchase>(mPurchases);
    }

    void addSkuDetails(SkuDetails details)
    {
        // Listings are keyed by sku, so a second listing for the same sku replaces the first.
        mSkuMap.put(details.mSku, details);
    }

    void addPurchase(Purchase purchase)
    {
        mPurchases.add(purchase);
    }
}
