/*
 * Stand-in for Google Play's in-app billing v3 service and its purchase screen (a host, not
 * rebuilt). It holds the store listing that its host gives it and the purchases it has sold. Its
 * purchase screen answers unpaid (RESULT_CANCELED with RESPONSE_CODE 1); only payNextPurchase, which
 * a test calls with its own key, makes the next answer paid and signed.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    /** Details entries by sku. */
    private final Map<String, String> listing = new LinkedHashMap<String, String>();
    /** Owned purchases by token: sku, purchase JSON, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String buyingSku;
    private String buyingPayload;
    private PrivateKey signingKey;
    private int orders;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void list(String sku, String price, long priceAmountMicros, String currencyCode, String title,
            String description) throws JSONException {
        listing.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode)
                .put("title", title).put("description", description).toString());
    }

    /** Makes the purchase screen's next answer paid, its purchase signed with this key. */
    public synchronized void payNextPurchase(PrivateKey key) {
        signingKey = key;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // In this stub, any type but "inapp" gets 3 (billing unavailable). Google Play also
        // answers 0 for "subs" where subscriptions are supported.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (listing.containsKey(sku)) {
                details.add(listing.get(sku));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            skus.add(purchase[0]);
            data.add(purchase[1]);
            signatures.add(purchase[2]);
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return answer(7);
            }
        }
        buyingSku = sku;
        buyingPayload = developerPayload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // 8: the item is not owned
        return (owned.remove(purchaseToken) != null) ? 0 : 8;
    }

    /**
     * The purchase screen's answer to the last BUY_INTENT: puts its data in the given intent and
     * returns its result code.
     */
    public synchronized int answerPurchase(Intent data) throws GeneralSecurityException, JSONException {
        if (signingKey == null) {
            data.putExtra(RESPONSE_CODE, 1);
            return Activity.RESULT_CANCELED;
        }
        orders++;
        String token = "token." + orders;
        String json = new JSONObject().put("orderId", "order." + orders).put("packageName", context.getPackageName())
                .put("productId", buyingSku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyingPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey);
        signer.update(json.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        signingKey = null;
        owned.put(token, new String[] { buyingSku, json, signature });
        data.putExtra(RESPONSE_CODE, 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        return Activity.RESULT_OK;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt(RESPONSE_CODE, responseCode);
        return answer;
    }
}
