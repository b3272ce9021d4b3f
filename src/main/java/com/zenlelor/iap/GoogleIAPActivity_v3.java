/*
 * Connects the app's purchase manager (IAPManager) to in-app billing through IabHelper, and to the
 * Google Play licensing library for a sandbox check. Initialize must run first, because it stores
 * the activity and loads the saved per-product state. After that, the purchase, restore,
 * product-state and payload-validation entry points each create and set up the shared helper on
 * first use. Each then starts an asynchronous query, purchase or consumption whose listener
 * reports to IAPManager and its native callbacks. Ownership counts are rebuilt from the store
 * inventory and saved back to SharedPreferences. One-time purchases with a developer payload wait
 * in a static map until PlatformPurchaseCallback consumes them.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.zenlelor.iap.Google_v3.IabHelper;
import com.zenlelor.iap.Google_v3.IabResult;
import com.zenlelor.iap.Google_v3.Inventory;
import com.zenlelor.iap.Google_v3.Purchase;
import com.zenlelor.iap.Google_v3.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LicenseCheckerCallback so that the checker started in isApplicationInSandbox reports
 * back through allow, dontAllow and applicationError. Each of these ends in
 * IAPManager.isApplicationInSandboxCallback, although dontAllow may first start another check.
 */
public class GoogleIAPActivity_v3 implements LicenseCheckerCallback
{
    private static final String DEBUG_TAG = "[NwIAPLib][Java][GoogleIAPActivity_v3]";
    
    /**
     * Name of the private SharedPreferences file. Each key is a product id from m_pIAPIids, and
     * each value is that product's count from m_pProducstState, written by SavePrefs and read by
     * LoadPrefs.
     */
    private static final String IAP_GOOGLE_V3_PREFS = "IAP_GOOGLE_V3";

    private static final byte[] SALT = new byte[] { 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Budget of license checks: isApplicationInSandbox decrements it before each check, and
     * dontAllow retries only while it is above zero. Starting at 2, the first check leaves 1. A
     * RETRY then starts a second check that leaves 0, and a further RETRY reports sandbox true, so
     * at most two checks run per instance.
     */
    private int m_nLicenseValidationAttempts = 2;
    /**
     * Busy flag shared by RestorePurchases and ValidateTransactionsForPayloads: while it is set, a
     * second call to either one returns at once. Their setup and query listeners clear it when
     * they finish and on the failure paths shown.
     */
    private boolean m_bRestoringPurchases = false;
    /**
     * Set after a successful helper setup and cleared by CleanupIABHelper.
     * PlatformPurchaseCallback consumes nothing while it is false.
     */
    private boolean m_bIsInitSuccess = false;
    private LicenseChecker mChecker;

    /**
     * Prices parallel to m_pIAPIids, null until the first successful getProductsDetails query.
     * GetPricingInfo forwards them only once they exist.
     */
    private String[] m_pIAPPrices = null;
    private String[] m_pIAPIids = null;
    private String m_szCurrency = null;
    /**
     * Per-product ownership counts, indexed like m_pIAPIids. RestoreProduct adds one for each
     * owned maintained purchase of that id, and RestorableProductsCallback treats any value above
     * zero as restorable.
     */
    private int[] m_pProducstState = null;
    
    /**
     * Receives the result of each purchase flow started in MakeRequestPurchase and maps the
     * billing response to a status for IAPManager.PurchaseResponse. Only response 0 stores or
     * consumes the purchase.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (AppConfig.isDebugEnabled())
                Log.d(DEBUG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // Empty defaults because purchase is checked for null below; with no purchase, every
            // status is reported under an empty product name.
            String szProductName = new String("");
            String szReceipt     = new String("");
            String szDeveloperPayload = new String("");
            String szSignature = new String("");
            if (purchase != null)
            {
              szProductName = purchase.getSku();
              szReceipt = purchase.getOriginalJson();
              szDeveloperPayload = purchase.getDeveloperPayload();
              szSignature = purchase.getSignature();
            }
            
            if (result.getResponse() == 0)
            {
                // Maintained products are not consumed here.
                // One-time products with a dev payload are kept in the map and consumed later,
                // once the transaction has been validated; those without a dev payload are consumed right away.
                IAPManager.IAPProductData product = IAPManager.getProductById(szProductName);
                // An unknown SKU is only logged; the receipt callback and status 2 further down
                // are still sent for it.
                if (product == null)
                {
                    if (AppConfig.isDebugEnabled())
                        Log.e(DEBUG_TAG, "consumeProduct: product not found " + szProductName);
                }
                else
                {
                    if (product.isMaintained)
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "consumeProduct: product is maintained " + szProductName);
                    }
                    else
                    {
                        // A purchase without a payload gives PlatformPurchaseCallback no key to
                        // find it by, so it is consumed now. Exceptions from consumeProduct, such
                        // as an async operation already in progress, are only logged.
                        if ((szDeveloperPayload == null) || szDeveloperPayload.isEmpty())
                        {
                            try
                            {
                                consumeProduct(purchase);
                            }
                            catch(Exception e)
                            {
                                Log.e(DEBUG_TAG, Log.getStackTraceString(e));
                            }
                        }
                        else if (!m_ToBeConsumedItems.containsKey(szDeveloperPayload))
                        {
                            // The first purchase stored for a payload is kept, and a repeated
                            // payload does not replace it. It is stored before the receipt goes to
                            // native code, so the map entry exists by the time the receipt is
                            // handed on.
                            m_ToBeConsumedItems.put(szDeveloperPayload, purchase);
                        }
                    }
                }

                if (IAPManager.isNativeEnabled())
                    IAPManager.nativePurchaseReceiptCallback(szReceipt, szProductName, szSignature);
                // Status 2 is sent for every response-0 result, whether the product was found,
                // maintained, consumed or stored.
                IAPManager.PurchaseResponse(szProductName, 2);
            }
            else if (result.getResponse() == -1005)
            {
              // A trigger response of 7 under -1005 is handled exactly like a plain response 7
              // below; any other -1005 result reports status 0.
              if (result.getTriggerResponse() == 7)
              {
                  // Tell the manager that this item has already been purchased
                  IAPManager.PurchaseResponse(szProductName, 9);
                  
                  // The item is already owned, so force a restore to deliver it to the user.
                  IAPManager.nativeForceRestorePurchases();
              }
              else
              {
                  IAPManager.PurchaseResponse(szProductName, 0);
              }
            }
            else if (result.getResponse() == -1003)
            {
                IAPManager.PurchaseResponse(szProductName, 6);
            }
            else if (result.getResponse() == 7)
            {
              // Tell the manager that this item has already been purchased
              IAPManager.PurchaseResponse(szProductName, 9);
              // The item is already owned, so force a restore to deliver it to the user.
              IAPManager.nativeForceRestorePurchases();
            }
            else
            {
                // Tell the manager that a generic error has occurred.
                IAPManager.PurchaseResponse(szProductName, 5);
            }
        }
    };

    /**
     * Created in Initialize with the no-argument constructor, so it is bound to the calling
     * thread's Looper. It is passed to every IabHelper this class creates.
     */
    Handler    mHandler;
    private Activity m_MainActivity = null;
    /**
     * One helper shared by all entry points and listeners. The listeners test it for null to
     * detect that CleanupIABHelper ran while their request was pending.
     */
    IabHelper mHelper = null;
    
    // Purchases waiting to be consumed, keyed by developer payload
    static Map<String, Purchase> m_ToBeConsumedItems = Collections.synchronizedMap(new HashMap<String, Purchase>());

    /**
     * Stores the activity that later supplies preferences, string resources and the helper's
     * context, and creates the Handler. When IAPManager has no product list, the market is
     * disabled and LoadPrefs is skipped, leaving m_pIAPIids and m_pProducstState null.
     */
    public void Initialize(Activity activity)
    {
        if(AppConfig.isDebugEnabled())
           Log.d(DEBUG_TAG,"[GoogleIAPActivity_v3] Initialize()");
            
        m_MainActivity = activity;

        mHandler = new Handler();
        
        m_pIAPIids = IAPManager.getIAPList();
        if (m_pIAPIids == null)
        {
            AppConfig.s_bDisableMarket = true;
            return;
        }
        
        LoadPrefs();
    }

    /**
     * CleanupIABHelper runs first, so pending listeners see a null helper and return early. Cached
     * ids, prices and states are dropped, while the static m_ToBeConsumedItems map is left as is.
     */
    public void CleanUp()
    {
        CleanupIABHelper();
        m_MainActivity = null;
        mHandler = null;
        
        m_pIAPPrices = null;
        m_pIAPIids = null;
        m_pProducstState = null;
    }

    /**
     * Fills each IAPManager product's title, description and price from string resources named
     * reduced_id plus _title, _description or _price, then sends all details to IAPManager in one
     * call. A missing resource leaves that field unchanged. The lookups use m_MainActivity, so
     * Initialize must have run.
     */
    public void InitProductInfos()
    {
        String[] ids = new String[IAPManager.getProducts().size()];
        String[] localIds = new String[IAPManager.getProducts().size()];
        String[] titles = new String[IAPManager.getProducts().size()];
        String[] descriptions = new String[IAPManager.getProducts().size()];
        String[] prices = new String[IAPManager.getProducts().size()];
        
        int currentProduct = 0;
        // all_ok is sticky: once any product lacks a field it stays false, later products are not
        // copied, and setAllIAPProductDetails is skipped. With three products where the second has
        // no price, only index 0 is filled and nothing is sent.
        boolean all_ok = true;
        
        for(IAPManager.IAPProductData product : IAPManager.getProducts())
        {
            int id_title = IAPManager.getIdentifier(product.reduced_id + "_title", "string");
            if(id_title == 0)
            {
                if (!IAPManager.isNativeEnabled())
                    Log.e(DEBUG_TAG,"String " + product.reduced_id + "_title not found. Make sure you added strings_iap _products.xml in res/values folder");
            }
            else
            {
                product.title = m_MainActivity.getString(id_title);
            }
            
            int id_description = IAPManager.getIdentifier(product.reduced_id + "_description", "string");
            if(id_description == 0)
            {
                if (!IAPManager.isNativeEnabled())
                    Log.e(DEBUG_TAG,"String " + product.reduced_id + "_description not found. Make sure you added strings_iap _products.xml in res/values folder");
            }
            else
            {
                product.description = m_MainActivity.getString(id_description);
            }
            
            int id_price = IAPManager.getIdentifier(product.reduced_id + "_price", "string");
            if(id_price == 0)
            {
                if (!IAPManager.isNativeEnabled())
                    Log.e(DEBUG_TAG,"String " + product.reduced_id + "_price not found. Make sure you added strings_iap _products.xml in res/values folder");
            }
            else
            {
                product.price = m_MainActivity.getString(id_price);
            }
            

            if(all_ok && product.reduced_id != null &&
                product.id != null &&
                product.title != null &&
                product.description != null &&
                product.price != null)
            {
                all_ok = true;
            }
            else
            {
                all_ok = false;
            }
            
            if (all_ok)
            {
                localIds[currentProduct] = product.reduced_id;
                ids[currentProduct] = product.id;
                titles[currentProduct] = product.title;
                descriptions[currentProduct] = product.description;
                prices[currentProduct] = product.price;
                currentProduct++;
            }
        }        
            
        // Send the products setup to IAPManager
        if (all_ok)
        {
            // Reached only when every product passed the check, so currentProduct equals the
            // product count and no array slot is null.
            IAPManager.setAllIAPProductDetails(ids, localIds, prices, titles, descriptions, " ", " ");
        }
        else
        {
            if (AppConfig.isDebugEnabled())
                Log.e(DEBUG_TAG, "IAP Products not set up properly");
        }
        
        if (AppConfig.isDebugEnabled())
        {
            for(int i = 0; i< IAPManager.getProducts().size(); i++)
            {
                IAPManager.IAPProductData product = IAPManager.getProducts().get(i);
               
                Log.v(DEBUG_TAG,"PRODUCTS["+i+"].id="+product.id);
                Log.v(DEBUG_TAG,"PRODUCTS["+i+"].reduced_id="+product.reduced_id);
                Log.v(DEBUG_TAG,"PRODUCTS["+i+"].title="+product.title);
                Log.v(DEBUG_TAG,"PRODUCTS["+i+"].description="+product.description);
                Log.v(DEBUG_TAG,"PRODUCTS["+i+"].price="+product.price);                
            }
        }        
    }
    
    // Loads previous state of user purchases
    private void LoadPrefs()
    {
        // Set when stored values cannot be read; the state array is then zero-filled.
        boolean bShouldInit = false;

        // Mode 0 is Context.MODE_PRIVATE. Counts are read by product id with 0 as the default, so
        // a product that was never saved starts at 0.
        SharedPreferences settings = m_MainActivity.getSharedPreferences(IAP_GOOGLE_V3_PREFS, 0);
        if ( settings != null )
        {
            if (m_pIAPIids != null)
            {
                // An existing array is reused, which relies on its length still matching
                // m_pIAPIids.
                if (m_pProducstState == null)
                    m_pProducstState = new int[m_pIAPIids.length];
                for (int i = 0; i < m_pIAPIids.length; i++)
                {
                    m_pProducstState[i] = settings.getInt(m_pIAPIids[i], 0);
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"LoadPrefs: m_pProducstState["+i+"] = "+m_pProducstState[i]);
                }
            }
            else// Something is wrong, nothing was previously stored
                bShouldInit = true;
        }
        else// Something is wrong, nothing was previously stored
            bShouldInit = true;
        
        if (bShouldInit)
        {
            if (m_pProducstState == null)
                m_pProducstState = new int[m_pIAPIids.length];
            for (int i = 0; i < m_pIAPIids.length; i++)
                m_pProducstState[i] = 0;
        }
        
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"LoadPrefs: Loading IAP Purchase Data: bShouldInit = "+bShouldInit);
    }

    // Saves the product state values
    private void SavePrefs() 
    {
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"SavePrefs: Saving IAP Purchase data");
        // Writes the current count of every product under its id. commit() finishes the write
        // before returning.
        SharedPreferences settings = m_MainActivity.getSharedPreferences(IAP_GOOGLE_V3_PREFS, 0);
        if(settings != null)
        {
          SharedPreferences.Editor spEdit = settings.edit();
          if (m_pIAPIids != null)
          {
              for (int i = 0; i < m_pIAPIids.length; i++)
                  spEdit.putInt(m_pIAPIids[i], m_pProducstState[i]);
          }
          spEdit.commit();
        }
    }
    
    /**
     * Rebuilds ownership of maintained products. Without a connection it reports from the locally
     * saved counts. Otherwise it makes sure the helper is set up and queries the inventory in
     * getPurchasesToRestore, whose listener clears the busy flag when it finishes.
     */
    public void RestorePurchases()
    {
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"RestorePurchases()");
        if (m_bRestoringPurchases)
        {
            if (AppConfig.isDebugEnabled())
                Log.d(DEBUG_TAG,"RestorePurchases() failed, still busy!");
            return;
        }

        m_bRestoringPurchases = true;
        
        // Offline path: reports the saved counts and clears the busy flag at once, without any
        // billing call.
        if (!IAPManager.isConnected())
        {
            RestorableProductsCallback();
            m_bRestoringPurchases = false;
            return;
        }

        if(!checkAccountsPresent())
        {
            IAPManager.onRestoreFailed();
            m_bRestoringPurchases = false;
            return;
        }
        // The helper is created lazily by whichever entry point runs first. Later calls reuse it
        // and skip setup; a helper whose setup failed is dropped, so the next call sets up again.
        if (mHelper == null)
        {
            String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
            mHelper = new IabHelper(m_MainActivity, mHandler, base64EncodedPublicKey);
            mHelper.enableDebugLogging(AppConfig.isDebugEnabled());
            try
            {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "Setup finished.");
    
                        // On a failed setup only the busy flag is cleared before the helper is
                        // dropped; IAPManager gets no restore result from this path.
                        if (!result.isSuccess())
                        {
                            // Oh noes, there was a problem.
                            if (AppConfig.isDebugEnabled())
                                Log.d(DEBUG_TAG, "Problem setting up in-app billing: " + result);
                            m_bRestoringPurchases = false;
                            CleanupIABHelper();
                            return;
                        }
    
                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null)
                        {
                            if (AppConfig.isDebugEnabled())
                                Log.d(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                            m_bRestoringPurchases = false;
                            return;
                        }
    
                        // mSetupDone is read straight from the helper, as a second check after a
                        // success result.
                        if (!mHelper.mSetupDone)
                        {
                            // setup failed.
                            if (AppConfig.isDebugEnabled())
                                Log.d(DEBUG_TAG, "mHelper setup failed.");
                            m_bRestoringPurchases = false;
                            return;
                        }
                        
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "connectToService successful.");
    
                        // Set before the query, so from here on PlatformPurchaseCallback can
                        // consume stored purchases.
                        m_bIsInitSuccess = true;
                        getPurchasesToRestore();
                    }
                });
            }
            catch(IllegalArgumentException exception)
            {
                if (AppConfig.isDebugEnabled())
                  Log.d(DEBUG_TAG, Log.getStackTraceString(exception));
                // Only IllegalArgumentException from startSetup is caught here. mHelper stays
                // assigned, so later calls skip setup and go straight to getPurchasesToRestore.
                m_bRestoringPurchases = false;
            }
        } else
            getPurchasesToRestore();
    }
    
    /**
     * Offline restore: for each maintained product id it reports status 7 when the saved count is
     * above zero, and 3 otherwise. With native enabled it also sends a restore transaction for
     * each owned one. Non-maintained products are skipped.
     */
    private void RestorableProductsCallback()
    {
        if ((m_pIAPIids != null) && (m_pProducstState != null))
        {
            for (int i = 0; i < m_pIAPIids.length; i++)
            {
                IAPManager.IAPProductData product = IAPManager.getProductById(m_pIAPIids[i]);
                if (product == null)
                {
                    if (AppConfig.isDebugEnabled())
                        Log.e(DEBUG_TAG, "[NwIAPLib][Java][GoogleIAPActivity_v3]/ RestorableProductsCallback - Could not get product for id: " + m_pIAPIids[i]);
                }
                else if (product.isMaintained)
                {
                    IAPManager.PurchaseResponse(m_pIAPIids[i], m_pProducstState[i] > 0 ? 7 : 3);
                    if (AppConfig.isNativeEnabled() && m_pProducstState[i] > 0) //if we have restorable products on the local -> restore them up to the managed level
                        IAPManager.nativeRestoreTransactionCallback(m_pIAPIids[i]);
                }
            }
        } else if (AppConfig.isDebugEnabled())
            Log.e(DEBUG_TAG, "[NwIAPLib][Java][GoogleIAPActivity_v3]/ RestorableProductsCallback - Local Purchase Restore failed");
    }
    
    /**
     * Queries owned purchases and rebuilds m_pProducstState from them. Maintained purchases are
     * restored and their receipts gathered. Unconsumed one-time purchases are consumed unless
     * their payload is still waiting in the map for PlatformPurchaseCallback. The counts are then
     * saved and the receipts passed to native code.
     */
    private void getPurchasesToRestore()
    {
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"getPurchasesToRestore()");
        try
        {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
                {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"getPurchasesToRestore finished.");
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) 
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.e(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                        m_bRestoringPurchases = false;
                        return;
                    }
        
                    if (result.isFailure())
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.e(DEBUG_TAG, "Failed to query inventory: " + result);
                        m_bRestoringPurchases = false;
                        return;
                    }
                    
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"getPurchasesToRestore was successful.");

                    // Reset the product states before counting the owned purchases
                    for (int i = 0; i < m_pProducstState.length; i++)
                        m_pProducstState[i] = 0;

                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"print purchases START");
                    // Receipts and signatures are collected in separate lists, and each list skips
                    // exact duplicates.
                    List<String> restoreReceipts = new ArrayList<String> ();
                    List<String> restoreSignatures = new ArrayList<String> ();
                        List<Purchase> purchases = inventory.getAllPurchases();
                        for (int i = 0; i < purchases.size(); i++)
                        {
                            Purchase purchase = purchases.get(i);
                            String szProductName = purchase.getSku();
                            String szReceipt     = purchase.getOriginalJson();
                            String szSignature  = purchase.getSignature();
                            String szDeveloperPayload = purchase.getDeveloperPayload();
                            
                            if (AppConfig.isDebugEnabled())
                            {
                                Log.d(DEBUG_TAG,"i = "+i+", szProductName = "+szProductName);
                                Log.d(DEBUG_TAG,"i = "+i+", szReceipt = "+szReceipt);
                                Log.d(DEBUG_TAG,"i = "+i+", szSignature = "+szSignature);
                            }
                            
                            
                            // Try to consume the product
                            IAPManager.IAPProductData product = IAPManager.getProductById(szProductName);
                            if (product == null)
                            {
                                if (AppConfig.isDebugEnabled())
                                    Log.e(DEBUG_TAG,"consumeProduct: product not found " + szProductName);
                            }
                            else
                            {
                                if (product.isMaintained)
                                {
                                    // For maintained products, restore the product and do not attempt consumption
                                    if (AppConfig.isDebugEnabled())
                                        Log.d(DEBUG_TAG, "consumeProduct: product is maintained " + szProductName);
                                    // RestoreProduct reports status 7 and increments this
                                    // product's count, so two owned purchases of one SKU give a
                                    // count of 2.
                                    RestoreProduct(szProductName);

                                    if (!restoreReceipts.contains(szReceipt))
                                        restoreReceipts.add(szReceipt);
                                    if (!restoreSignatures.contains(szSignature))
                                        restoreSignatures.add(szSignature);
                                }
                                else
                                {
                                    // An unconsumed one-time purchase is still owned: consume it again,
                                    // unless it is already waiting for consumption in the map.
                                    if (AppConfig.isDebugEnabled())
                                        Log.d(DEBUG_TAG, "consumeProduct: product failed consumption " + szProductName);

                                    // A null or empty payload is never stored as a map key, so
                                    // purchases without a payload are always consumed here.
                                    if ((!m_ToBeConsumedItems.containsKey(szDeveloperPayload)))
                                    {
                                        Log.d(DEBUG_TAG, "consumeProduct: forcing consumption");
                                        try
                                        {
                                            consumeProduct(purchase);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"print purchases END");
                
                    // Saved after the loop, so the stored counts match this inventory, including
                    // zeros for maintained products that are no longer owned.
                    SavePrefs();
                    
                    if (IAPManager.isNativeEnabled())
                    {
                        // Both arrays are sent only when both lists have entries. Otherwise native
                        // code receives two nulls, which is also what happens when no maintained
                        // product is owned.
                        if (!restoreReceipts.isEmpty() && !restoreSignatures.isEmpty())    
                            IAPManager.nativeRestoreReceiptsCallback(restoreReceipts.toArray(new String[restoreReceipts.size()]), restoreSignatures.toArray(new String[restoreSignatures.size()]));
                        else
                            IAPManager.nativeRestoreReceiptsCallback(null, null);
                        IAPManager.nativeFlushDevPayloadTransactions();
                    }
                    // The busy flag is cleared only after native code has received the receipts
                    // and flushed its payload transactions.
                    m_bRestoringPurchases = false;
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            m_bRestoringPurchases = false;
        }
    }
    
    /**
     * Loads store prices and currency for all product ids, setting up the helper first if needed.
     * It does not use the busy flag, so overlapping calls are not blocked here. Setup failures and
     * exceptions send nativeCheckProductsStateFailedCallback(false), and a failed details query
     * sends true.
     */
    public void CheckProductsState()
    {
        if(mHelper == null)
        {
            String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
            mHelper = new IabHelper(m_MainActivity, mHandler, base64EncodedPublicKey);
            mHelper.enableDebugLogging(AppConfig.isDebugEnabled());
            try {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "Setup finished.");

                        if (!result.isSuccess())
                        {
                            // Oh noes, there was a problem.
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG, "Problem setting up in-app billing: " + result);
                            if (AppConfig.isNativeEnabled())
                                IAPManager.nativeCheckProductsStateFailedCallback(false);
                            CleanupIABHelper();
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null)
                        {
                            // Unlike the setup-failure branch above, this return and the one below
                            // send no failure callback.
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                            return;
                        }

                        if (!mHelper.mSetupDone)
                        {
                            // setup failed.
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG, "mHelper setup failed.");
                            return;
                        }
                        
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "connectToService successful.");

                        m_bIsInitSuccess = true;
                        getProductsDetails();
                    }
                });
            }
            catch(Exception exception)
            {
                if (AppConfig.isDebugEnabled())
                    Log.e(DEBUG_TAG,Log.getStackTraceString(exception));
                if (AppConfig.isNativeEnabled())
                    IAPManager.nativeCheckProductsStateFailedCallback(false);
            }
        } else
            getProductsDetails();
    }
    
    /**
     * Clearing m_bIsInitSuccess first stops PlatformPurchaseCallback from consuming. The helper is
     * handed to disposeWhenFinished before the field is nulled, and listeners check that null
     * field to detect disposal.
     */
    private void CleanupIABHelper()
    {
        m_bIsInitSuccess = false;
        
        if (mHelper != null)
            mHelper.disposeWhenFinished();
        mHelper = null;
    }
        
    // Get IAP products local descriptions
    private void getProductsDetails()
    {
        try
        {
            // Requests details for every id in m_pIAPIids; the listener then reads each one with
            // getSkuDetails.
            mHelper.queryInventoryAsync(true, Arrays.asList (m_pIAPIids), null, new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    Log.d(DEBUG_TAG, "getProductsDetails finished.");
                    if (mHelper == null)
                    {
                        Log.e(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                        return;
                    }
                    if (result.isFailure())
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.e(DEBUG_TAG, "Failed getProductsDetails: " + result);
                        if (AppConfig.isNativeEnabled())
                            IAPManager.nativeCheckProductsStateFailedCallback(true);
                        return;
                    }
                    
                    // We succeeded to get the products, notify the manager
                    IAPManager.onRestoreSucceded();

                    // The price array is created once with empty strings and then reused. An id
                    // without details keeps its previous price, which is empty on the first pass.
                    if (m_pIAPPrices == null)
                    {
                        m_pIAPPrices = new String[m_pIAPIids.length];
                        for (int i = 0; i < m_pIAPPrices.length; i++)
                            m_pIAPPrices[i] = "";
                    }
                    String  szExtractCurrency = "";
                    for (int i = 0; i < m_pIAPPrices.length; i++)
                    {
                        SkuDetails itemSkuDetails = inventory.getSkuDetails(m_pIAPIids[i]);
                        if (itemSkuDetails != null)
                        {
                            // Prices arrive in micro-units: 990000 micros gives 0.99, formatted as
                            // "0.99" with the default locale's decimal separator. A zero amount
                            // falls back to the store's own formatted price string.
                            double fPrice = itemSkuDetails.getPriceAmountMicros() / 1E06;
                            if (fPrice == 0.0)
                                m_pIAPPrices[i] = itemSkuDetails.getPrice();
                            else
                                m_pIAPPrices[i] = String.format("%.2f", fPrice);

                            // Each SKU found overwrites the currency, so the last id with details
                            // decides it. If none is found, m_szCurrency becomes the empty string
                            // rather than null.
                            szExtractCurrency = itemSkuDetails.getPriceCurrencyCode();
                        }
                    }
                    m_szCurrency = szExtractCurrency;
                    
                    if (AppConfig.isNativeEnabled())
                    {
                        IAPManager.nativeSetCurrencyCallback(szExtractCurrency);
                        IAPManager.nativeSetPricesCallback(m_pIAPPrices);
                        IAPManager.nativeCheckProductsStateSuccesCallback();
                        IAPManager.nativeSaveLocalPricesAndCurrency();
                        IAPManager.nativeFlushDevPayloadTransactions();
                    }
                }
            });
        }
        catch(Exception exception)
        {
            if (AppConfig.isDebugEnabled())
                Log.e(DEBUG_TAG,Log.getStackTraceString(exception));
            if (AppConfig.isNativeEnabled())
                IAPManager.nativeCheckProductsStateFailedCallback(false);
        }
    }

  //--------------------------------------------------------------------------------------
    // In App Purchase functionality
    //-------------------------------------------------------------------------------------- 
    public void MakeRequestPurchase(final String sku, final String developerPayload)
    {
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"MakeRequestPurchase() : sku = "+sku+", developerPayload = "+developerPayload);
        // Starts the purchase flow for sku with request code 0 and the given payload, and its
        // result arrives in mPurchaseFinishedListener. Any exception in this method reports status
        // 5 for the SKU, including one from launchPurchaseFlow on an existing helper.
        try
        {
            if (!checkAccountsPresent())
            {
                IAPManager.PurchaseResponse(sku, 5);
            }
            else if (mHelper == null)
            {
                String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
                mHelper = new IabHelper(m_MainActivity, mHandler, base64EncodedPublicKey);
                mHelper.enableDebugLogging(AppConfig.isDebugEnabled());
                // When setup fails here, the SKU fails with status 5 and the helper is dropped, so the
                // next request sets it up again.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "Setup finished.");
    
                        if (!result.isSuccess())
                        {
                            // Oh noes, there was a problem.
                            if (AppConfig.isDebugEnabled())
                                Log.d(DEBUG_TAG, "Problem setting up in-app billing: " + result);
                            CleanupIABHelper();
                            IAPManager.PurchaseResponse(sku, 5);
                            return;
                        }
    
                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null)
                        {
                            // This return and the one below send no PurchaseResponse for the SKU.
                            if (AppConfig.isDebugEnabled()) Log.d(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                            return;
                        }
    
                        if (!mHelper.mSetupDone)
                        {
                            // setup failed.
                            if (AppConfig.isDebugEnabled())
                                Log.d(DEBUG_TAG, "mHelper setup failed.");
                            return;
                        }
                        
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "connectToService successful.");
                        m_bIsInitSuccess = true;
                    
                        try
                        {
                            // Launched from inside the setup listener, so a first request starts
                            // its purchase only after setup succeeds.
                            mHelper.launchPurchaseFlow(m_MainActivity, sku, 0, mPurchaseFinishedListener, developerPayload);
                        }
                        catch(IabHelper.IabAsyncInProgressException e)
                        {
                            IAPManager.PurchaseResponse(sku, 5);
                            if (AppConfig.isDebugEnabled())
                            {
                                Log.e(DEBUG_TAG,"MakeRequestPurchase crashed!");
                                Log.e(DEBUG_TAG, Log.getStackTraceString(e));
                            }
                        }
                    }
                });
            }
            else
                mHelper.launchPurchaseFlow(m_MainActivity, sku, 0, mPurchaseFinishedListener, developerPayload);
        }
        catch(Exception e)
        {
            IAPManager.PurchaseResponse(sku, 5);
            if (AppConfig.isDebugEnabled())
            {
                Log.e(DEBUG_TAG, "MakeRequestPurchase crashed!");
                Log.e(DEBUG_TAG, Log.getStackTraceString(e));
            }
        }
    }
    

    //-------------------------------------------------------------------------------------------------
    // Send the cached IAP prices to the manager.
    //-------------------------------------------------------------------------------------------------   
    public void GetPricingInfo()
    {
        // Prices exist only after getProductsDetails has succeeded, so nothing is sent before
        // then. The description argument is always null.
        if(m_pIAPPrices != null)
        {
            IAPManager.setIAPPricesAndApplicationDesc(m_pIAPPrices, null);
        }

        else if (AppConfig.isDebugEnabled())
            Log.i(DEBUG_TAG,"GetPricingInfo:  m_pIAPPrices is null");
    }

    /**
     * Passes activity results to the helper; the purchase flow in MakeRequestPurchase is launched
     * on m_MainActivity with request code 0. Results are ignored while no helper exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       if (mHelper != null)
          mHelper.handleActivityResult(requestCode,resultCode,data);
    }

    /**
     * Restores only maintained products: it reports status 7 and increments the count at the
     * product's index. An empty name, an unknown id or a non-maintained product is only logged. An
     * id missing from m_pIAPIids is reported but not counted, because GetProductIndex returns -1.
     */
    private void RestoreProduct(String szProductName)
    {
        if (!szProductName.isEmpty())
        {
            IAPManager.IAPProductData product = IAPManager.getProductById(szProductName);
            if ((product != null) && (product.isMaintained))
            {
                IAPManager.PurchaseResponse(szProductName, 7);
                int nProductIndex = GetProductIndex(szProductName);
                if ((nProductIndex >= 0) && (nProductIndex < m_pProducstState.length))
                    m_pProducstState[nProductIndex]++;
                if(AppConfig.isDebugEnabled())
                    Log.i(DEBUG_TAG,"Restoring product " + szProductName);
            }
            else if (AppConfig.isDebugEnabled())
                Log.i(DEBUG_TAG,"Unable to restore product " + szProductName);
        }    
        else if (AppConfig.isDebugEnabled())
                Log.i(DEBUG_TAG,"Unable to restore product " + szProductName);
    }

    /**
     * Linear search of m_pIAPIids by exact string match; returns the first matching index or -1.
     */
    private int GetProductIndex(String productId)
    {
        int iapId = -1;
        for(int i = 0; i < m_pIAPIids.length; ++i)
        {
             if(productId.equals(m_pIAPIids[i]))
             {
                iapId = i;
                break;
             }
        }
        return iapId;
    }
    
    // No account check is done, an account is always assumed present
    private boolean checkAccountsPresent()
    {
        return true;
    }

    /**
     * Falls back to IAPManager's default only while m_szCurrency is null, which is before any
     * successful details query. After that it returns the stored code, which may be empty.
     */
    public String GetCurrency()
    {
        return (m_szCurrency == null ? IAPManager.s_szDefaultCurrency : m_szCurrency);
    }
    
    /**
     * Runs a license check whose outcome arrives in allow, dontAllow or applicationError. Without
     * a public key or an activity it reports sandbox true at once and does not use up an attempt.
     */
    public void isApplicationInSandbox()
    {
        String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
        if((base64EncodedPublicKey == null || m_MainActivity == null))
        {
            IAPManager.isApplicationInSandboxCallback(true);
            return;
        }

        // Decremented before the check, so a RETRY in dontAllow sees only the attempts that
        // remain.
        --m_nLicenseValidationAttempts;
        String deviceId = Settings.Secure.getString(m_MainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            // Construct the LicenseChecker with a policy.
            mChecker = new LicenseChecker(m_MainActivity, new ServerManagedPolicy(m_MainActivity, new AESObfuscator(SALT, m_MainActivity.getPackageName(), deviceId)),base64EncodedPublicKey);
            // The checker reports back to this object. Exceptions from building or starting the
            // check are only logged, and then no sandbox result is reported.
            mChecker.checkAccess(this);
        }
        catch(Exception exception)
        {
            if(AppConfig.isDebugEnabled())
                Log.e(DEBUG_TAG,Log.getStackTraceString(exception));
        }
    }
    
    /**
     * Matches the native side's pending developer payloads against owned purchases. payloads and
     * gameSpecificData are parallel: the entry at a matched payload's index is passed on with it.
     * Shares the busy flag with RestorePurchases and returns silently while either one is running.
     */
    public void ValidateTransactionsForPayloads(String[] payloads, String[] gameSpecificData)
    {
        if (m_bRestoringPurchases)
            return;
        
        m_bRestoringPurchases = true;
        
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"ValidateTransactionsForPayloads()");
        if (!checkAccountsPresent())
        {
            m_bRestoringPurchases = false;
            return;
        }
        
        // Arrays.asList gives list views over the given arrays without copying them.
        List<String> payloadList = Arrays.asList(payloads);
        List<String> specificdata = Arrays.asList(gameSpecificData);
        if (AppConfig.isDebugEnabled())
        {
            for (String s : payloadList) {
               Log.d(DEBUG_TAG, String.format("payload JAVA : %s", s));
            }
        }
        
        if (mHelper == null)
        {
            String base64EncodedPublicKey = AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY);
            mHelper = new IabHelper(m_MainActivity, mHandler, base64EncodedPublicKey);
            mHelper.enableDebugLogging(AppConfig.isDebugEnabled());
            try
            {
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "Setup finished.");
    
                        if (!result.isSuccess())
                        {
                            // Oh noes, there was a problem.
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG, "Problem setting up in-app billing: " + result);
                            m_bRestoringPurchases = false;
                            CleanupIABHelper();
                            return;
                        }
    
                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null)
                        {
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                            m_bRestoringPurchases = false;
                            return;
                        }
    
                        if (!mHelper.mSetupDone)
                        {
                            // setup failed.
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG, "mHelper setup failed.");
                            m_bRestoringPurchases = false;
                            return;
                        }
                        
                        if (AppConfig.isDebugEnabled())
                            Log.d(DEBUG_TAG, "connectToService successful.");
    
                        m_bIsInitSuccess = true;
                        purchaseHistoryForDevPayloads(payloadList, specificdata);
                    }
                });
            }
            catch(IllegalArgumentException exception)
            {
                if (AppConfig.isDebugEnabled())
                  Log.d(DEBUG_TAG, Log.getStackTraceString(exception));
                m_bRestoringPurchases = false;
            }
        } else
            purchaseHistoryForDevPayloads(payloadList, specificdata);
    }
    
    /**
     * Queries owned purchases once and makes two passes over them. The first pass tells native
     * code to delete each requested payload that no owned purchase carries. The second handles
     * each purchase according to whether its payload is one of the requested ones. Counts are
     * rebuilt from zero and saved at the end.
     */
    private void purchaseHistoryForDevPayloads(final List<String> payloads, final List<String> specificdatas )
    {
        if (AppConfig.isDebugEnabled())
            Log.d(DEBUG_TAG,"purchaseHistoryForDevPayloads()");
        
        try
        {
            //Query inventory.
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory)
                {
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"purchaseHistoryForDevPayloads finished.");
                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null) 
                    {
                        if (AppConfig.isDebugEnabled())
                            Log.e(DEBUG_TAG, "mHelper has been disposed in the meantime.");
                        m_bRestoringPurchases = false;
                        return;
                    }
        
                    if (result.isFailure())
                    {
                        Log.e(DEBUG_TAG, "Failed to query inventory: " + result);
                        m_bRestoringPurchases = false;
                        return;
                    }
                    
                    Log.d(DEBUG_TAG, "purchaseHistoryForDevPayloads was successful.");
                    
                    // Reset the product states before counting the owned purchases
                    for (int i = 0; i < m_pProducstState.length; i++)
                        m_pProducstState[i] = 0;
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"print purchases START");
                    List<Purchase> purchases = inventory.getAllPurchases();
                    //First, find and ignore the payloads that were already fulfilled on the Google side
                    //(the purchases list represents only the unfinished transactions)
                    for(String crtDevPayload : payloads)
                    {
                        boolean bPayloadFound = false;
                        // The inner loop keeps scanning after a match; bPayloadFound only records
                        // that at least one purchase carries the payload.
                        for(Purchase p : purchases)
                        {
                            String szCrtDeveloperPayload = p.getDeveloperPayload();
                            if(szCrtDeveloperPayload != null && crtDevPayload.equals(szCrtDeveloperPayload))
                                bPayloadFound = true;
                        }
                        if(!bPayloadFound)//notify the native so that it would know to ignore this payload from this point on
                            IAPManager.nativeDeleteDevPayload(crtDevPayload);
                    }
                    for(Purchase purchase : purchases)
                    {
                        String szProductName = purchase.getSku();
                        String szReceipt     = purchase.getOriginalJson();
                        String szSignature = purchase.getSignature();
                        String szDeveloperPayload = purchase.getDeveloperPayload();
                        if (AppConfig.isDebugEnabled())
                        {
                            Log.d(DEBUG_TAG,"szProductName = "+szProductName);
                            Log.d(DEBUG_TAG,"szReceipt = "+szReceipt);
                            Log.d(DEBUG_TAG,"szSignature = "+szSignature);
                            Log.d(DEBUG_TAG,"szDeveloperPayload = "+szDeveloperPayload);
                        }
                        
                        // index ends as the position of the purchase's payload in payloads and
                        // selects the matching entry of specificdatas. A null payload never
                        // matches, because equals is called on the requested string.
                        boolean isCurrentPayload = false;
                        int index = 0;
                        for(String payload : payloads)
                        {
                            if(payload.equals(szDeveloperPayload))
                            {
                                isCurrentPayload = true;
                                break;
                            }
                            index++;
                        }
                        
                        // Try to consume the product
                        IAPManager.IAPProductData product = IAPManager.getProductById(szProductName);
                        if (product == null)
                        {
                            if (AppConfig.isDebugEnabled())
                                Log.e(DEBUG_TAG,"DevPayloads: product not found " + szProductName);
                        }
                        else
                        {
                                // A matched purchase is restored, queued or consumed just as a
                                // fresh purchase would be, then reported as resumed with status 2.
                                if(isCurrentPayload)
                                {
                                    if (product.isMaintained)
                                    {
                                        // For maintained products, restore the product and do not attempt consumption
                                        if (AppConfig.isDebugEnabled())
                                            Log.d(DEBUG_TAG,"DevPayloads: product is maintained " + szProductName);
                                        RestoreProduct(szProductName);
                                    }
                                    else
                                    {
                                        // Keep purchases with a dev payload for later consumption,
                                        // consume the others right away.
                                        if(szDeveloperPayload != null && !szDeveloperPayload.isEmpty())
                                        {
                                            if (!m_ToBeConsumedItems.containsKey(szDeveloperPayload))
                                                m_ToBeConsumedItems.put(szDeveloperPayload, purchase);
                                        }
                                        else
                                        {
                                            try
                                            {
                                                consumeProduct(purchase);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    IAPManager.nativePayloadResumeBuyProduct(szProductName, szDeveloperPayload, specificdatas.get(index));
                                    if (IAPManager.isNativeEnabled())
                                        IAPManager.nativePurchaseReceiptCallback(szReceipt, szProductName, szSignature);
                                    IAPManager.PurchaseResponse(szProductName, 2);
                                }
                                else if(!product.isMaintained)
                                {
                                    // Unmatched one-time purchases are consumed. Unmatched
                                    // maintained purchases are neither restored nor counted, so
                                    // the following SavePrefs stores 0 for their product unless
                                    // another purchase of it matched.
                                    Log.d(DEBUG_TAG,"DevPayloads: product failed consumption " + szProductName);
                                      try {
                                          consumeProduct(purchase);
                                      } catch (Exception e) {
                                          e.printStackTrace();
                                      }
                                }
                        }
                    }
                    if (AppConfig.isDebugEnabled())
                        Log.d(DEBUG_TAG,"print purchases END");
        
                    // Replaces the stored counts with the counts from this pass.
                    SavePrefs();
                    m_bRestoringPurchases = false;
                }
            });
        }
        catch(Exception e)
        {
            if (AppConfig.isDebugEnabled())
            {
                Log.e(DEBUG_TAG, Log.getStackTraceString(e));
            }
            m_bRestoringPurchases = false;
        }
    }
    
    /**
     * Starts an asynchronous consumption on the shared helper, and its listener only logs. Callers
     * must have a non-null mHelper; the declared exceptions are left to them, and each caller
     * catches and logs them.
     */
    private void consumeProduct(Purchase purchase) throws IllegalStateException, IabHelper.IabAsyncInProgressException
    {
      mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
          public void onConsumeFinished(Purchase purchase, IabResult result)
          {
            if (AppConfig.isDebugEnabled())
                Log.d(DEBUG_TAG,"Consumption finished. Purchase: " + purchase + ", result: " + result);

            // If we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess())
                if (AppConfig.isDebugEnabled())
                    Log.d(DEBUG_TAG,"Consumption successful. Provisioning.");
          }
      });
    }

    /**
     * The license check passed, so sandbox is reported false.
     */
    @Override
    public void allow(int reason)
    {
        IAPManager.isApplicationInSandboxCallback(false);
    }

    /**
     * Any application error from the checker is reported as sandbox true.
     */
    @Override
    public void applicationError(int errorCode)
    {
        IAPManager.isApplicationInSandboxCallback(true);
    }

    /**
     * Only Policy.RETRY starts another check, and only while attempts remain; any other denial
     * reports sandbox true.
     */
    @Override
    public void dontAllow(int reason)
    {
        if(reason == Policy.RETRY && m_nLicenseValidationAttempts > 0)
        {
            // Retry!
            isApplicationInSandbox();
        }
        else
        {
            IAPManager.isApplicationInSandboxCallback(true);
        }
    }

    /**
     * Consumes the purchase stored for developerPayload. It does nothing when the helper is
     * missing, setup has not succeeded, or the payload is null or has no stored purchase. On
     * success the map entry and the native payload are deleted. On failure, or when another async
     * operation is in progress, the entry stays so a later call can try again.
     */
    public void PlatformPurchaseCallback(final String developerPayload)
    {
        if ((mHelper != null) && m_bIsInitSuccess && (developerPayload != null))
        {
            // Get the purchase from the map
            Purchase purchaseToConsume = m_ToBeConsumedItems.get(developerPayload);
            if (purchaseToConsume == null)
            {
                if (AppConfig.isDebugEnabled())
                    Log.d(DEBUG_TAG,"Purchase for payload " + developerPayload + " is NULL");
                return;
            }
            if (AppConfig.isDebugEnabled())
                Log.d(DEBUG_TAG,"Will consume purchase for payload " + developerPayload);
            try
            {
                // Execute consumption
                mHelper.consumeAsync(purchaseToConsume, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result)
                      {
                        // If we were disposed of in the meantime, quit.
                        if (mHelper == null) return;
            
                        if (purchase != null)
                          if (AppConfig.isDebugEnabled())
                              Log.d(DEBUG_TAG,"Consumption finished. Purchase: " + purchase + ", result: " + result);

                        if (result.isSuccess())
                        {
                          if (AppConfig.isDebugEnabled())
                              Log.d(DEBUG_TAG,"Consumption successful. Provisioning.");
                          // The key removed is the payload this method was called with, not one
                          // read from the purchase passed to the listener.
                          m_ToBeConsumedItems.remove(developerPayload);
                          IAPManager.nativeDeleteDevPayload(developerPayload);
                        }
                        else
                        {
                          if (AppConfig.isDebugEnabled())
                              Log.e(DEBUG_TAG,"Consumption failed.");                          
                        }
                      }
                  });
            }
            catch(IabHelper.IabAsyncInProgressException e)
            {
                if (AppConfig.isDebugEnabled())
                    Log.e(DEBUG_TAG, Log.getStackTraceString(e));
            }
        }
    }
}
