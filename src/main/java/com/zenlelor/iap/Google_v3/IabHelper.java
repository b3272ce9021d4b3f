/*
 * Binds Google Play's billing service and wraps its calls. startSetup binds and checks in-app
 * support, and only then may launchPurchaseFlow, queryInventoryAsync and consumeAsync run. Each of
 * those passes checkSetupDone, then claims the single slot in mAsyncOperation through
 * flagStartAsync. Queries and consumption call the service on a new thread, free the slot, and
 * post the listener call to the handler. The purchase flow keeps its listener in mPurchaseListener
 * until handleActivityResult takes the screen's answer. Purchase JSON becomes Purchase objects
 * only after verifyPurchase checks it against the base64 key, and flagEndAsync unbinds a helper
 * that disposeWhenFinished marked.
 */
package com.zenlelor.iap.Google_v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Drives Google Play's in-app billing service, API version 3, for one-time ("inapp") products.
 * The queries and consumption run on a worker thread and report through the handler given to the
 * constructor; one asynchronous operation runs at a time. Every purchase that Play returns is
 * checked against the app's public key.
 */
public class IabHelper
{
    private static final String DEBUG_TAG = "[NwIAPLib][Java][IabHelper]";

    /**
     * Sent as the API version on every service call, and setup succeeds only if the service
     * supports this version.
     */
    private static final int API_VERSION = 3;
    /**
     * Sent as the item type on the setup, buy, purchase and details calls, so subscriptions are
     * never queried or bought.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    // Google Play's response codes that the helper acts on
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Reported by startSetup, without binding, when nothing on the device answers the bind intent.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own response codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Used when an answer lacks its data lists or its JSON won't parse.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    /**
     * queryPurchases returns this while still adding the purchases that did verify to the
     * inventory.
     */
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    /**
     * Sent on RESULT_CANCELED, and Play's own code is kept as the trigger response.
     */
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * getResponseCode returns this when RESPONSE_CODE is neither an Integer nor a Long.
     */
    private static final int IABHELPER_UNKNOWN_ERROR = -1008;

    // Keys of Google Play's answers
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * A getPurchases answer carries this token when more owned items remain, and queryPurchases
     * sends it back until it comes back empty.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Request key under which querySkuDetails sends the skus it wants listings for.
     */
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /** Set once the service is bound and supports in-app billing. */
    public boolean mSetupDone = false;

    private boolean mDebugLog = false;
    /**
     * Once set, it is never reset: post drops listener calls, flagEndAsync unbinds, and a later
     * startSetup's connection callback returns at once.
     */
    private boolean mDisposed = false;
    /** The running asynchronous operation, or null. */
    private String mAsyncOperation = null;

    private Context mContext;
    private final Handler mHandler;
    private final String mSignatureBase64;
    /**
     * Set on connection and cleared on disconnect and dispose; the operations call it directly and
     * rely on checkSetupDone having passed.
     */
    private IInAppBillingService mService;
    /**
     * Kept so that dispose can unbind the same connection that startSetup bound.
     */
    private ServiceConnection mServiceConn;

    /**
     * handleActivityResult ignores answers that carry any other request code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for the screen. handleActivityResult and
     * disposeWhenFinished clear it, so each flow's listener hears at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Stores the handler on whose thread query and consume listeners run, and the key that
     * verifyPurchase decodes on each check. Nothing binds until startSetup is called.
     */
    public IabHelper(Context ctx, Handler handler, String base64PublicKey)
    {
        mContext = ctx;
        mHandler = handler;
        mSignatureBase64 = base64PublicKey;
    }

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        /**
         * inv holds whatever was collected before an error, so it can be partial when result is a
         * failure.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener
    {
        /**
         * info is null when no purchase data came back.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    /**
     * Affects only logDebug; warnings and errors are logged regardless.
     */
    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * Binds Google Play's billing service. The listener hears once the service answers whether it
     * supports in-app billing, or at once when no billing service is on the device.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        // Setting the package limits the match to Play's own billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // With no match, the listener is called synchronously on the caller's thread and nothing
        // is bound.
        if (services == null || services.isEmpty())
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }

        // Android runs these callbacks on the main thread, so the setup listener runs there and
        // not through the handler.
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // If the system reconnects, onServiceConnected runs again and repeats the support
                // check and the listener call.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // A connection that arrives after disposeWhenFinished is ignored, and the listener
                // never hears.
                if (mDisposed)
                    return;
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try
                {
                    // Any non-zero code, including the -1001 set when the call throws, leaves
                    // mSetupDone false, and checkSetupDone then rejects every operation.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the service now, or when the running operation ends. No listener is called after it.
     */
    public synchronized void disposeWhenFinished()
    {
        // Synchronized together with flagStartAsync and flagEndAsync. A worker that ends at the
        // same moment either sees mDisposed and unbinds, or has already freed the slot, in which
        // case this call unbinds.
        logDebug("Disposing.");
        mDisposed = true;
        // A purchase flow waits on the user, not on the service, so it ends here too.
        if (mAsyncOperation == null || mPurchaseListener != null)
            dispose();
        // Cleared after dispose, so a late answer from the purchase screen makes
        // handleActivityResult return false and call no listener.
        mPurchaseListener = null;
    }

    /**
     * Safe to repeat, because a second call finds mServiceConn null and skips the unbind. Clearing
     * mSetupDone makes checkSetupDone reject later operations.
     */
    private void dispose()
    {
        mSetupDone = false;
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
    }

    /**
     * Starts buying a sku. Google Play's purchase screen answers through the activity's
     * onActivityResult, which hands the answer to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
    {
        // The setup check comes before the slot is claimed, so a helper that isn't set up throws
        // IllegalStateException without holding the slot.
        checkSetupDone("launchPurchaseFlow");
        // The slot stays held until handleActivityResult, or until the failure paths below free
        // it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try
        {
            logDebug("Constructing buy intent for " + sku);
            // extraData is sent as the developer payload that Play returns inside the purchase
            // JSON.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle with no RESPONSE_CODE counts as success.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                result = new IabResult(response, "Unable to buy item");
            }
            else
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // The request code and listener are stored before the screen opens, so an answer
                // that comes back quickly still finds them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Returns with the slot still held, and the answer arrives later through the
                // activity.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (IntentSender.SendIntentException e)
        {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path ends here: the slot is freed and the listener is called synchronously
        // with no purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Takes the purchase screen's answer. Returns false when the request code is not the one the
     * purchase flow was launched with.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Copied to a local so the listener can still be called after the field is cleared below.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Returns false for other request codes so the activity can handle them itself. It also
        // returns false when no flow is waiting.
        if (requestCode != mRequestCode || listener == null)
            return false;
        mPurchaseListener = null;
        // The slot is freed before the listener runs, so the listener may start another operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null)
        {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        }
        else
        {
            // getResponseCode reads a null extras bundle as success.
            int responseCode = getResponseCode(data.getExtras());
            // Example: RESULT_OK with code 0 goes to verification, RESULT_OK with code 7 reports
            // 7, RESULT_CANCELED with code 1 reports -1005 with trigger 1, and any other result
            // code reports -1006.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK)
            {
                String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
                String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
                try
                {
                    // With no purchase data, purchase stays null and verifyPurchase returns false,
                    // which gives -1003.
                    if (purchaseData != null)
                        purchase = new Purchase(purchaseData, dataSignature);
                    result = verifyPurchase(purchaseData, dataSignature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                }
                catch (JSONException e)
                {
                    // Invalid JSON throws from the Purchase constructor, so verification never
                    // runs.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                result = new IabResult(responseCode, "Problem purchasing item.");
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.", responseCode);
            }
            else
            {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase result: " + result);
        // Runs on the thread that delivered onActivityResult, not through the handler.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Queries the owned purchases. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // Delegates without listings, so only the owned purchases are fetched.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned purchases and, when querySkuDetails is set, the listings of the owned skus
     * and of moreItemSkus. Only in-app products are sold, so moreSubsSkus is not asked for.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // Both checks throw on the caller's thread, so neither failure ever reaches the listener.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Service calls block, so each query runs on a fresh thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                final Inventory inv = new Inventory();
                int response;
                try
                {
                    // Listings are requested only after the purchase query returns 0, so a -1003
                    // from a bad signature skips them.
                    response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(inv, moreItemSkus);
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                catch (JSONException e)
                {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                        ? "Inventory refresh successful." : "Error refreshing inventory.");
                // If disposal was requested meanwhile, freeing the slot here also unbinds the
                // service.
                flagEndAsync();
                // The call is dropped if the helper is disposed before the handler runs it.
                post(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    /** Consumes a purchase, so that its product can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable()
        {
            public void run()
            {
                int response;
                try
                {
                    // The service consumes by the purchase token; a purchase JSON without
                    // purchaseToken gives an empty token.
                    logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.mToken);
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                        ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                // The slot is freed before posting, just as in the inventory query.
                flagEndAsync();
                post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /** Adds the owned purchases that pass the signature check; -1003 when any fails it. */
    private int queryPurchases(Inventory inv) throws JSONException, RemoteException
    {
        // Set when any item fails, but the loop goes on so verified items from every page still
        // reach inv.
        boolean verificationFailed = false;
        String continueToken = null;
        // Pages through the owned items. The first call passes a null token, and each later call
        // passes the token from the previous answer.
        do
        {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            // All three lists must be present, and an answer missing any of them gives -1002.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
                return IABHELPER_BAD_RESPONSE;

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The data and signature lists are paired by index.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                if (verifyPurchase(purchaseData, signature))
                {
                    inv.addPurchase(new Purchase(purchaseData, signature));
                }
                else
                {
                    Log.w(DEBUG_TAG, "Purchase signature verification failed. Not adding item: " + purchaseData);
                    verificationFailed = true;
                }
            }
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // Example: three owned items with one bad signature add two purchases to inv and return
        // -1003.
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException
    {
        // The owned skus come first, then any of moreSkus not already listed. For example, owned
        // [a] with moreSkus [a, b] sends [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase purchase : inv.getAllPurchases())
            skuList.add(purchase.getSku());
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
                if (!skuList.contains(sku))
                    skuList.add(sku);
        }
        // With nothing to ask for, it returns success without calling the service.
        if (skuList.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        // With no details list, an error code is passed on, but a success code becomes -1002
        // because the data is missing.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST))
        {
            int response = getResponseCode(skuDetails);
            return (response != BILLING_RESPONSE_RESULT_OK) ? response : IABHELPER_BAD_RESPONSE;
        }
        // Each entry is one product's JSON, and a later entry for the same sku replaces the
        // earlier one in inv.
        for (String details : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
            inv.addSkuDetails(new SkuDetails(details));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Checks a purchase's SHA1withRSA signature against the app's base64 X.509 public key. */
    private boolean verifyPurchase(String signedData, String signature)
    {
        // An empty key, data or signature fails the check without throwing.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return false;
        try
        {
            // The key is decoded and parsed again on every call.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact JSON text Play sent, so purchaseData must be the
            // received string, not a re-serialised copy.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Malformed base64, a bad key or a bad signature encoding all end here as a failed
            // check.
            Log.e(DEBUG_TAG, "Signature check failed: " + e);
            return false;
        }
    }

    /** An answer without RESPONSE_CODE means success, as Google Play sends it. */
    private static int getResponseCode(Bundle b)
    {
        // The value is read untyped so that both Integer and Long codes are accepted; a Long 7,
        // for example, returns 7.
        Object o = (b == null) ? null : b.get(RESPONSE_CODE);
        if (o == null)
            return BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Integer)
            return (Integer) o;
        if (o instanceof Long)
            return (int) ((Long) o).longValue();
        // Any other type, such as a String, gives -1008.
        return IABHELPER_UNKNOWN_ERROR;
    }

    /** Runs a listener call on the handler's thread, unless the helper is disposed by then. */
    private void post(final Runnable listenerCall)
    {
        // mDisposed is checked when the runnable runs, not when it is posted, so a disposal
        // between the two drops the call.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                if (!mDisposed)
                    listenerCall.run();
            }
        });
    }

    private void checkSetupDone(String operation)
    {
        // dispose clears mSetupDone, so a disposed helper also fails here.
        if (!mSetupDone)
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * A second operation throws instead of queuing, and the caller can retry once the first one
     * frees the slot.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * When disposeWhenFinished ran during the operation, this is where the service gets unbound.
     */
    private synchronized void flagEndAsync()
    {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        if (mDisposed)
            dispose();
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
            Log.d(DEBUG_TAG, msg);
    }
}
