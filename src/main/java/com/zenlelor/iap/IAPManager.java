/*
 * Static in-app purchase facade that links the host activity, an optional native layer reached
 * through the native methods, a Java ResponseDelegate and a store object created only for the
 * GOOGLE store type. There are two setup paths. Init loads products from an XML resource or a
 * serialized cache. InitFromNative instead expects SetupProducts and then SetupProductsDetails
 * from the native side. Both paths then create the store object, request product info and check
 * product state. onCreate must run first because almost every method reads mainActivity. Store
 * results come back through PurchaseResponse and related methods, which fan out to native, the
 * delegate and dialogs; onDestroy resets the shared static state.
 */
package com.zenlelor.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

import com.zenlelor.iap.AppConfig.IAPType;

public class IAPManager {

	
	/**
	 * Set only by onCreate and read for preferences, resources, files, connectivity and the UI
	 * thread, so onCreate must precede every call that touches it.
	 */
	private static Activity mainActivity;
	
	/**
	 * Created only for the GOOGLE type, by Init when the market is enabled or by
	 * SetupProductsDetails; most forwarding methods skip their work while it is null.
	 */
	private static GoogleIAPActivity_v3 s_GoogleIAPActivity_v3 = null;

	/**
	 * Makes a second Init or InitFromNative return early; onDestroy sets it back to false so a
	 * later Init can run again.
	 */
	public static boolean s_bInitialised = false;

	/**
	 * Result codes passed to PurchaseResponse and then on to the delegate and the native failure
	 * callback; PurchaseResponse picks its branch by these values.
	 */
	public static final int CBPURCHASE_USERCANCELLED = 0;
	public static final int CBPURCHASE_FAILED = 1;
	public static final int CBPURCHASE_PURCHASED = 2;
	public static final int CBPURCHASE_REFUNDED = 3;
	public static final int CBPURCHASE_MRC_DEMO = 4;
	public static final int CBPURCHASE_NO_ACCOUNT_SET = 5;
	public static final int CBPURCHASE_NOT_BOUGHT = 6;
	public static final int CBPURCHASE_RESTORED = 7;
	public static final int CBPURCHASE_NO_CONNECTION = 8;
	public static final int CBPURCHASE_OWNED = 9;

	/**
	 * Product id of the purchase in flight. RequestProduct sets it, PurchaseResponse uses it when
	 * the incoming id is empty, and both PurchaseResponse and onDestroy clear it.
	 */
	private static String s_lastProductId = null;
	
	// shared preference key holding the version code stored at the last successful restore
	public static final String SP_KEY_VERSION_CODE = "namco_iap_version_code";
    
	/**
	 * List order matters: SetupProductsDetails matches its arrays to entries by index, and
	 * getIAPList returns ids in this same order.
	 */
	private static ArrayList<IAPProductData> PRODUCTS = new ArrayList<IAPProductData>();
	
	public static boolean s_bRestoreCalled = false;

	private static ResponseDelegate responseDelegate = null;
	/**
	 * Attribute names read from each product tag of the iap_products XML resource; the type
	 * attribute is accepted only as "maintained" or "nonmaintained".
	 */
	private static final String PRODUCTS_XML_PRODUCT_TAG = "product";
	private static final String PRODUCTS_XML_ID_ATTR = "id";
	private static final String PRODUCTS_XML_TYPE_ATTR = "type";
	private static final String PRODUCTS_XML_LOCAL_ID_ATTR = "localId";

	private static final String DEBUG_TAG = "[NwIAPLib][Java][IAPManager]";
	
	/**
	 * Filled only by onCreate when native is enabled, so GetFilesDirInternalPath returns null
	 * otherwise.
	 */
	private static String s_InternalDirectory = null;
	
	private static final String libVersion = "2.2.4";

	/**
	 * Returned by GetMarketCurrency whenever no GOOGLE store object exists.
	 */
	public static String s_szDefaultCurrency = "";
	
	/**
	 * Must be the first call. When native is enabled, the native side is notified before the
	 * internal files path is captured.
	 */
	public static void onCreate(Activity act)
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onCreate()");
		mainActivity = act;
		
		if (AppConfig.isNativeEnabled()) {
			nativeOnCreate();
			s_InternalDirectory = mainActivity.getFilesDir().getPath();
		}
	}
	
	/**
	 * Native-driven setup. It records development mode and hands control to the native layer
	 * through nativeRequestSetup without a native-enabled check. Unlike Init, it loads nothing
	 * from the XML resource or the cache, so PRODUCTS stays unchanged until SetupProducts fills
	 * it.
	 */
	public static void InitFromNative(boolean developementEnabled)
	{
		if (s_bInitialised)
		{
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "IapManager already initialised");
			return;	
		}
		s_bInitialised = true;
		
		
		AppConfig.setDevelopementMode(developementEnabled);

		nativeRequestSetup();
	}

	public static void SetupAppConfig(String[] arrKey, String[] arrValue)
	{
		AppConfig.SetupSettings(arrKey, arrValue);
	}

	/**
	 * The three arrays are parallel by index, so the local id and restorable arrays must be at
	 * least as long as arrProductsId. An entry is maintained only when its restorable string is
	 * exactly "maintained"; "nonmaintained" or any other value yields false.
	 */
	public static void SetupProducts(String[] arrProductsId, String[] arrProductsLocalId, String[] arrRestorableProducts)
	{
		// Clearing first makes a repeated call replace the list instead of appending to it.
		PRODUCTS.clear();
		for (int i = 0; i < arrProductsId.length; i++) {
			IAPProductData product = new IAPProductData(arrProductsId[i], arrProductsLocalId[i],
				arrRestorableProducts[i].equals("maintained")); 

			PRODUCTS.add(product);
		}

		for (int i=0; i<PRODUCTS.size(); i++)
		{
			Log.d(DEBUG_TAG, "PRODUCTS[" + i + "]=" + PRODUCTS.get(i).id);
		}
		
		Log.d(DEBUG_TAG, "DEVELOPEMENT=" + AppConfig.s_bDevelopementBuild);
		
		if(AppConfig.s_iapType == IAPType.GOOGLE)
			Log.d(DEBUG_TAG, "BUILD TYPE GOOGLE");
		else if(AppConfig.s_iapType == IAPType.AMAZON)
			Log.d(DEBUG_TAG, "BUILD TYPE AMAZON");
		else if(AppConfig.s_iapType == IAPType.SAMSUNG)
			Log.d(DEBUG_TAG, "BUILD TYPE SAMSUNG");
		else if(AppConfig.s_iapType == IAPType.GAMESTICK)
			Log.d(DEBUG_TAG, "BUILD TYPE GAMESTICK");
		else if(AppConfig.s_iapType == IAPType.NOKIA_X)
			Log.d(DEBUG_TAG, "BUILD TYPE NOKIA X");		
	}

	/**
	 * The detail arrays are applied by PRODUCTS position, so they must follow the order of the ids
	 * given to SetupProducts and be at least as long. Afterwards it does the store setup that Init
	 * does on the Java path: it creates the GOOGLE store object, requests product info and runs
	 * the product-state check.
	 */
	public static void SetupProductsDetails(String[] arrProductsTitle, String[] arrProductsDescription, String[] arrProductsPrice) {
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "SetupProductsDetails");
		for (int i = 0; i < PRODUCTS.size(); i++) {
			PRODUCTS.get(i).SetDetails(arrProductsTitle[i], arrProductsDescription[i], arrProductsPrice[i]);
		}
		
		if (AppConfig.s_iapType == IAPType.GOOGLE) {
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "s_iapType == AppConfig.IAPType.GOOGLE");
			//normal google iap
			s_GoogleIAPActivity_v3 = new GoogleIAPActivity_v3();
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "GoogleIAPActivity_v3 created");
			if (s_GoogleIAPActivity_v3 != null)
			{
				if (AppConfig.isDebugEnabled())
					Log.d(DEBUG_TAG, "GoogleIAPActivity_v3 Initialize");
				s_GoogleIAPActivity_v3.Initialize(mainActivity);
			}
		}
		// Product info is requested before restorePurchaseData runs the product-state check, which
		// is the same order Init uses.
		InitProductInfos();
		restorePurchaseData();
	}
	
	
	

	/**
	 * Java-driven setup. InitProductData reads the config and may itself set s_bDisableMarket when
	 * the product cache cannot be opened. For that reason it runs before the market check below,
	 * so the check sees that result.
	 */
	public static void Init(boolean developementEnabled)
		{
		if (s_bInitialised)
		{
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "IapManager already initialised");
			return;
		}
		s_bInitialised = true;
		
		AppConfig.setDevelopementMode(developementEnabled);

		// setup packages
		InitProductData();

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "Init()");

		// When the market is disabled, by config or because no product cache exists, no store
		// object is created. Calls that depend on it then skip.
		if (!AppConfig.s_bDisableMarket) {
			if (AppConfig.s_iapType == IAPType.GOOGLE) {
				//normal google iap
				s_GoogleIAPActivity_v3 = new GoogleIAPActivity_v3();
				if (s_GoogleIAPActivity_v3 != null)
					s_GoogleIAPActivity_v3.Initialize(mainActivity);
			}

			
			// get product information
			InitProductInfos();

			// check if we have valid purchase data stored
			restorePurchaseData();
		}
	}

	public static void onStart()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onStart()");
	}

	public static void onStop()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onStop()");
	}

	public static void onPause()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onPause()");
	}

	public static void onResume()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onResume()");
	}

	/**
	 * Releases the store object, config, product list and flags so that onCreate and Init can
	 * start over; the native side is told last, after the Java state is cleared.
	 */
	public static void onDestroy()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "onDestroy()");

		if (AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null)
		{
			s_GoogleIAPActivity_v3.CleanUp();
		}
		
		AppConfig.CleanUp();
		PRODUCTS.clear();
		
		s_lastProductId = null;
		s_bInitialised = false;
		if (AppConfig.isNativeEnabled()) {
			nativeOnDestroy();
		}
	}
	
	/**
	 * Compares the version code saved by onRestoreSucceded with the installed versionCode. In this
	 * code the result only affects logging, and CheckProductsState runs either way whenever a
	 * GOOGLE store object exists.
	 */
	private static void restorePurchaseData() {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "restorePurchaseData()");
		
		if (AppConfig.s_bDisableMarket) {
			
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "IAP Disabled");

		} else {
			// get shared preference and the version code from the last time when we made restore
			SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
			// A missing key reads as 0, which the check below treats as a version change.
			int lastSavedVersionCode = preferences.getInt(SP_KEY_VERSION_CODE, 0);

			PackageInfo packageInfo = null;
			try {
				packageInfo = mainActivity.getPackageManager()
					.getPackageInfo(mainActivity.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// Example: with installed versionCode 12 and a saved value of 11 or 0, the change
			// message is logged; with a saved value of 12, nothing is logged.
			if ((packageInfo == null) || (lastSavedVersionCode == 0) || (packageInfo.versionCode != lastSavedVersionCode)) {
				if (AppConfig.isDebugEnabled())
					Log.d(DEBUG_TAG, "IAP Restore Data.Version code change detected.Forcing server request");
			}
			
			if (AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null)
			{
				s_GoogleIAPActivity_v3.CheckProductsState();
			}
			
		}
	}		


	/**
	 * Returns a new array sized to PRODUCTS; an empty list gives an empty array, never null.
	 */
	public static String[] getIAPList()
{
		String[] iapIDs = new String[PRODUCTS.size()];

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "getIAPList()");

		for (int i = 0; i < PRODUCTS.size(); i++)
		{
			IAPProductData product = PRODUCTS.get(i);
			iapIDs[i] = product.id;
		}

		return iapIDs;
	}

	/**
	 * All or nothing: the first product without a localId makes the whole result null. For
	 * example, with three products and the second lacking a localId, the loop stops there and the
	 * method returns null.
	 */
	public static String[] getIAPLocalIds()
	{
		String[] iapLocalIDs = new String[PRODUCTS.size()];
		boolean ok = true;

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "getIAPLocalIds()");

		for (int i = 0; i < PRODUCTS.size(); i++)
		{
			IAPProductData product = PRODUCTS.get(i);
			if (product.localId != null)
			{
				iapLocalIDs[i] = product.localId;
			}
			else
			{
				ok = false;
				if (AppConfig.isDebugEnabled())
					Log.w(DEBUG_TAG, "IAP Local IDS not configured propperly");

				break;
			}
		}

		if (!ok)
			iapLocalIDs = null;

		return iapLocalIDs;
	}



	/**
	 * Does nothing, and triggers no callback, when the market is disabled, the type is not GOOGLE
	 * or the store object is null.
	 */
	public static void RestorePurchases() {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "RestorePurchases()");

			if(AppConfig.s_bDisableMarket) {
			
			} else
			{
				if (AppConfig.isDebugEnabled())
					Log.d(DEBUG_TAG, "RestorePurchases check market type");
				if(AppConfig.s_iapType == IAPType.GOOGLE) {
					if (AppConfig.isDebugEnabled())
						Log.d(DEBUG_TAG, "RestorePurchases GOOGLE market");
					
					if(s_GoogleIAPActivity_v3 != null) {
						if (AppConfig.isDebugEnabled())
							Log.d(DEBUG_TAG, "s_GoogleIAPActivity_v3 not null");
						s_GoogleIAPActivity_v3.RestorePurchases();
					}
				}
			}
	}
	
	/**
	 * Passes both arrays to the store object untouched, and only for the GOOGLE type with the
	 * market enabled.
	 */
	public static void ValidateTransactionsForPayloads(String[] payloads, String[] gameSpecificData) {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "ValidateTransactionsForPayloads()");

		if(AppConfig.s_bDisableMarket) {
		} else {
			if(AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null) {

				s_GoogleIAPActivity_v3.ValidateTransactionsForPayloads(payloads, gameSpecificData);
			}
		}
	}
	
	/**
	 * Does not check s_bDisableMarket and relies only on the store object's null check.
	 */
	public static void GetPricingInfo() {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "GetPricingInfo()");
		
		if(AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null) {
			s_GoogleIAPActivity_v3.GetPricingInfo();
		}
	}
	
	/**
	 * Has three outcomes. A null id reports CBPURCHASE_FAILED with an empty id. With no
	 * connection, the delegate gets CBPURCHASE_FAILED while native gets CBPURCHASE_NO_CONNECTION,
	 * and then the network error dialog and callback follow. Otherwise the GOOGLE store starts the
	 * purchase, and its result later arrives through PurchaseResponse. A disabled market gives no
	 * callback at all.
	 */
	public static void RequestProduct(String productId, String devPayload) {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "RequestProduct()" + " : productId = " + productId + " devPayload = " + devPayload);

		if (!AppConfig.s_bDisableMarket) {
			if (productId == null) {

				if (responseDelegate != null)
					responseDelegate.PurchaseResponse("", IAPManager.CBPURCHASE_FAILED);
				if (AppConfig.isNativeEnabled()) {
					nativeFailedTransactionCallback("", IAPManager.CBPURCHASE_FAILED);
				}
			} else {
				// Stored before the connectivity check. In the no-connection path it stays set
				// until the next PurchaseResponse or onDestroy.
				s_lastProductId = productId;

				if (!isConnected()) {
					
					if (responseDelegate != null)
						responseDelegate.PurchaseResponse(productId, CBPURCHASE_FAILED);
					if (AppConfig.isNativeEnabled()) {
						nativeFailedTransactionCallback(productId, CBPURCHASE_NO_CONNECTION);
					}
					
					callIAPWithNetworkError();

				} else {

					if (AppConfig.s_iapType == IAPType.GOOGLE) {

						s_GoogleIAPActivity_v3.MakeRequestPurchase(productId, devPayload);
					} 
				}
			}
		}
	}

	/**
	 * AppConfig.Setup must run before InitProductList, because the list source depends on
	 * AppConfig.updateFromWrongStoreDetedted and on the debug flag. The final setIAPList reaches
	 * only a delegate that is already registered, so setResponseDelegate has to come before Init.
	 */
	private static void InitProductData()
	{
		AppConfig.Setup(mainActivity);

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "InitProductData()");

		InitProductList();

		for (int i = 0; i < PRODUCTS.size(); i++)
		{
			Log.d(DEBUG_TAG, "PRODUCTS[" + i + "]=" + PRODUCTS.get(i).id);
		}
		
		Log.d(DEBUG_TAG, "DEVELOPEMENT=" + AppConfig.s_bDevelopementBuild);

		if (AppConfig.s_iapType == IAPType.GOOGLE)
			Log.d(DEBUG_TAG, "BUILD TYPE GOOGLE");
    	else if(AppConfig.s_iapType == IAPType.AMAZON)
			Log.d(DEBUG_TAG, "BUILD TYPE AMAZON");
    	else if(AppConfig.s_iapType == IAPType.SAMSUNG)
			Log.d(DEBUG_TAG, "BUILD TYPE SAMSUNG");
		else if(AppConfig.s_iapType == IAPType.GAMESTICK)
			Log.d(DEBUG_TAG, "BUILD TYPE GAMESTICK");
		else if(AppConfig.s_iapType == IAPType.NOKIA_X)
			Log.d(DEBUG_TAG, "BUILD TYPE NOKIA_X");

		// set and filter product id list
		setIAPList(getIAPList(), PRODUCTS.size());
	}

	/**
	 * Picks one of two sources. When AppConfig.updateFromWrongStoreDetedted() is true, it reads
	 * the cached list and disables the market with an empty list if the cache cannot be opened.
	 * Otherwise it parses the XML resource and rewrites the cache, so every normal run refreshes
	 * the cache.
	 */
	private static void InitProductList()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "InitProductList()");

		if (AppConfig.updateFromWrongStoreDetedted())
		{
			// reuse the product list cached on a previous run
			ObjectInputStream ois;
			try {
				// The cache reuses the resource's file name, but its content is the Java object
				// stream written below: an int count followed by that many IAPProductData objects.
				ois = new ObjectInputStream(mainActivity.openFileInput("iap_products.xml"));
			} catch (Exception e) {
				ois = null;
				if (AppConfig.isDebugEnabled())
					e.printStackTrace();
			}

			if (ois != null) {
				try {
					int listSize = ois.readInt();
					// A ClassNotFoundException skips only that entry and reading continues, while
					// an IOException ends the loop and keeps the products read so far.
					for (int i = 0; i < listSize; i++) {
						try {
							IAPProductData prod = (IAPProductData) ois.readObject();
							PRODUCTS.add(prod);
						} catch (ClassNotFoundException e) {
							if (AppConfig.isDebugEnabled())
								e.printStackTrace();
						}
					}
				} catch (IOException e) {
					if (AppConfig.isDebugEnabled())
						e.printStackTrace();
				} finally {
					try {
						// Runs on success and on failure alike, so the stream is always closed
						// once it has been opened.
						ois.close();
					} catch (IOException e) {
						if (AppConfig.isDebugEnabled())
							e.printStackTrace();
					}
				}
			} else {
				PRODUCTS.clear();
				AppConfig.s_bDisableMarket = true;
			}
		}
		else
		{
			// read the product list from res/xml/iap_products.xml
			try {
				// A 0 id means no such resource, and the return then also skips writing the cache,
				// leaving PRODUCTS as it was.
				int resId = getIdentifier("iap_products", "xml");
				if (resId == 0) {
					Log.e(DEBUG_TAG, "iap_products.xml not found");
					return;
				}

				XmlResourceParser productsDataXML = mainActivity.getResources().getXml(resId);
				int eventType;
				// Every parser event is walked, but only START_TAG events named "product",
				// compared ignoring case, are used. A parser or IO exception ends the loop
				// silently; products parsed before it stay in the list and still get cached.
				while ((eventType = productsDataXML.next()) != XmlResourceParser.END_DOCUMENT)
				{
					if (eventType == XmlResourceParser.START_TAG)
					{
						String NodeValue = productsDataXML.getName();
						if (NodeValue.equalsIgnoreCase(PRODUCTS_XML_PRODUCT_TAG))
						{
							String id = null;
							String type = null;
							String localId = null;

							for (int i = 0; i < productsDataXML.getAttributeCount(); i++)
							{
								String attrname = productsDataXML.getAttributeName(i);
								String attrvalue = productsDataXML.getAttributeValue(i);

								if (attrname.equals(PRODUCTS_XML_ID_ATTR)) {
									id = attrvalue;
								} else if (attrname.equals(PRODUCTS_XML_TYPE_ATTR)) {
									// Any other type value leaves type null.
									if (attrvalue.equals("nonmaintained") || attrvalue.equals("maintained"))
										type = attrvalue;
								} else if (attrname.equals(PRODUCTS_XML_LOCAL_ID_ATTR)) {
									localId = attrvalue;
								}
							}

							// These asserts take effect only when Java assertions are enabled at
							// runtime.
							assert (id != null);
							assert (type != null);
							assert (localId != null);

							// Example: id "com.game.coins100" with type "maintained" and localId
							// "coins100" gives isMaintained true and reduced_id "coins100".
							IAPProductData product = new IAPProductData(id, localId, type.equals("maintained"));
							PRODUCTS.add(product);
						}
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}

			// cache the product list for later runs
			ObjectOutputStream oos;
			try {
				oos = new ObjectOutputStream(mainActivity.openFileOutput("iap_products.xml", Context.MODE_PRIVATE));
			} catch (Exception e) {
				oos = null;
				if (AppConfig.isDebugEnabled())
					e.printStackTrace();
			}

			if (oos != null) {
				try {
					// The count goes first so that the reader's readInt knows how many objects
					// follow.
					oos.writeInt(PRODUCTS.size());
					for (int i = 0; i < PRODUCTS.size(); i++) {
						if (PRODUCTS.get(i) != null)
							oos.writeObject(PRODUCTS.get(i));
					}
				} catch (IOException e) {
					if (AppConfig.isDebugEnabled())
						e.printStackTrace();
				}

				try {
					// Closing flushes the buffered object stream; it is attempted even after a
					// write error.
					oos.close();
				} catch (IOException e) {
					if (AppConfig.isDebugEnabled())
						e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Has an effect only for the GOOGLE type once the store object exists.
	 */
	private static void InitProductInfos()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "InitProductInfos()");

		if (AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null)
			s_GoogleIAPActivity_v3.InitProductInfos();
	}

	/**
	 * Serializable so that InitProductList can cache it. The fixed serialVersionUID keeps earlier
	 * cached entries loadable only while the field layout stays compatible; entries that fail to
	 * load are only logged.
	 */
	public static class IAPProductData implements Serializable
	{

		private static final long serialVersionUID = 1L;
		public String id;
		/**
		 * Part of the id after the last dot: "a.b.gold" gives "gold", and an id with no dot such
		 * as "gold" stays whole because lastIndexOf returns -1.
		 */
		public String reduced_id;
		public String title;
		public String description;
		public String price;
		public boolean isMaintained;
		/**
		 * Private, but reachable by IAPManager's lookups and getIAPLocalIds because the nested
		 * class shares the same top-level class.
		 */
		private String localId;  

		IAPProductData(String _id, String _localId, String _title, String _description, String _price, boolean maintained)
		{
			assert (_id != null);
			assert (_localId != null);
			
			id = _id;
			reduced_id = id.substring(id.lastIndexOf(".") + 1);
			title = _title;
			description = _description;
			price = _price;
			this.isMaintained = maintained;
			
			localId = _localId;
		}

		IAPProductData(String _id, String _localId, boolean maintained)
		{
			this(_id, _localId, null, null, null, maintained);
		}

		/**
		 * Overwrites all three details; SetupProductsDetails calls it for each product in list
		 * order.
		 */
		public void SetDetails(String _title, String _description, String _price)
		{
			assert (_title != null);
			assert (_description != null);
			assert (_price != null);

			title = _title;
			description = _description;
			price = _price;
		}

	}	
	
	enum RestoreRequestType
	{
		FORCED_BY_USER,
		FORCED_BY_LIB,
		LOCAL
	};

	/**
	 * Implemented in a native library. Every call here is guarded by AppConfig.isNativeEnabled(),
	 * except nativeRequestSetup in InitFromNative.
	 */
	public static native void nativeOnCreate();
	public static native void nativeOnDestroy();
	public static native void nativeRequestSetup();
	public static native void nativeSetCurrencyCallback(String currencyCallback);
	public static native void nativeSaveLocalPricesAndCurrency();
	public static native void nativeSetPricesCallback(String[] pricesCallback);
	public static native void nativePurchaseTransactionCallback(String pid);
	public static native void nativeRestoreTransactionCallback(String pid);
	public static native void nativeCheckProductsStateSuccesCallback();
	public static native void nativePurchaseReceiptCallback(String productId, String purchasereceipt, String devPayload);
	public static native void nativeFailedTransactionCallback(String pid, int errorCode);
	public static native void nativeRestoreReceiptsCallback(String[] pids, String[] receipts);
	public static native void nativeCheckProductsStateFailedCallback(boolean noProductsChecked);	
	
	public static native void nativeIsApplicationInSandbox(boolean yesNo);

	public static native void nativeFlushDevPayloadTransactions();
	public static native void nativeDeleteDevPayload(String payload);
	public static native void nativeForceRestorePurchases();
	public static native void nativePayloadResumeBuyProduct(String pid, String payload, String payloadData);
	
	public static native void nativeProcessResponsePOST(String jsonRestoreProdsResponse, int restoreType);
	/**
	 * Stores nothing and only forwards the list to the delegate when one is set.
	 */
	public static void setIAPList(String[] IAPListIDs, int IAPListLen)
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "setIAPList()");

		if (responseDelegate != null)
			responseDelegate.setIAPList(IAPListIDs, IAPListLen);
	}

	/**
	 * Shows the network error dialog, if system messages are enabled, before notifying the
	 * delegate.
	 */
	public static void callIAPWithNetworkError() {
		
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "callIAPWithNetworkError()");
		
		showMessage("NETWORK_ERROR_TITLE", "NETWORK_ERROR_CONTENT", "BUTTON_OK");
		
		if (responseDelegate != null)
			responseDelegate.callIAPWithNetworkError();
	}


	public static void setIAPPricesAndApplicationDesc(String[] prices, String appDesc) {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "setIAPPricesAndApplicationDesc()");

		if (responseDelegate != null)
			responseDelegate.setIAPPricesAndApplicationDesc(prices, appDesc);
	}

	/**
	 * Forwards everything to the delegate; a missing delegate is only logged in debug mode.
	 */
	public static void setAllIAPProductDetails(String[] ids, String[] localIds, String [] prices, String[] titles,
											   String[] descriptions, String currencyUnit, String appDesc) {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "setAllIAPProductDetails()");

		if (responseDelegate != null)
			responseDelegate.setAllIAPProductDetails(ids, localIds, prices, titles,
													 descriptions, currencyUnit, appDesc);
		else if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "setAllIAPProductDetails() - response delegate");

	}


	/**
	 * An empty or null id falls back to s_lastProductId. Native callbacks and dialogs for purchase
	 * results fire only while a request is in flight, whereas RESTORED is handled either way and
	 * the delegate is always called. For example, after RequestProduct("gold"),
	 * PurchaseResponse("", 2) sends "gold" to native, shows the success dialog and passes ("gold",
	 * 2) to the delegate. REFUNDED, MRC_DEMO and NO_CONNECTION have no branch here and only reach
	 * the delegate.
	 */
	public static void PurchaseResponse(String productId, int state)
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "PurchaseResponse() productId = " + productId + ", state = " + state);
		
		if ((productId == null) || (productId.length() == 0)) {
			productId = s_lastProductId;
		}
		
		if (s_lastProductId != null)
		{
			if (state == CBPURCHASE_PURCHASED)
			{
				
				if (AppConfig.isNativeEnabled()) {
					nativePurchaseTransactionCallback(productId);
				}

				showMessage("IAP_PURCHASE_SUCCESSFULL_TITLE", "IAP_PURCHASE_SUCCESSFULL_CONTENT", "BUTTON_OK");

			} else if ((state == CBPURCHASE_FAILED) || (state == CBPURCHASE_NO_ACCOUNT_SET)
					|| (state == CBPURCHASE_NOT_BOUGHT))
			{
				if (AppConfig.isNativeEnabled()) {
					nativeFailedTransactionCallback(productId, state);
				}

				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");	
			}
			else if (state == CBPURCHASE_USERCANCELLED)
			{
				if (AppConfig.isNativeEnabled()) {
					nativeFailedTransactionCallback(productId, state);
				}
				
				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");
			}
			else if (state == CBPURCHASE_OWNED)
			{
				if (AppConfig.isNativeEnabled()) {
					nativeFailedTransactionCallback(productId, state);
				}
				
				showMessage("IAP_PURCHASE_FAILED_TITLE", "IAP_PURCHASE_FAILED_CONTENT", "BUTTON_OK");
			}
		}

		// The restore dialog appears only in debug mode, but native is notified regardless.
		if (state == CBPURCHASE_RESTORED)
		{
			if (AppConfig.isNativeEnabled()) {
				nativeRestoreTransactionCallback(productId);
			}

			if (AppConfig.isDebugEnabled())
				showMessage("IAP_RESTORE_SUCCESSFULL_TITLE", "IAP_RESTORE_SUCCESSFULL_CONTENT", "BUTTON_OK");
		}

		if (responseDelegate != null)
			responseDelegate.PurchaseResponse(productId, state);

		// forget product id
		s_lastProductId = null;
	}

	/**
	 * The receipt goes only to the delegate, not to the native layer.
	 */
	public static void PurchaseReceiptResponse(String productId, String purchaseReceipt)
	{

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "PurchaseReceiptResponse() productId = " + productId + ", purchaseReceipt = " + purchaseReceipt);

		if (responseDelegate != null)
			responseDelegate.PurchaseReceiptResponse(productId, purchaseReceipt);
	}
	
	/**
	 * Saves the installed versionCode under SP_KEY_VERSION_CODE for restorePurchaseData to
	 * compare. If the package lookup fails, the commit writes no change and the previous value
	 * stays.
	 */
	static void onRestoreSucceded() {
		// store current version code into shared preference.It will be used to ensure the that restore data are synchronized.
		SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		PackageInfo packageInfo;
		try {
			packageInfo = mainActivity.getPackageManager()
				.getPackageInfo(mainActivity.getPackageName(), 0);

			if (packageInfo != null)
				editor.putInt(SP_KEY_VERSION_CODE, packageInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		editor.commit();
		
	}
	
	/**
	 * Tells native, when enabled, that the product-state check failed, passing true.
	 */
	static void onRestoreFailed() {
		if (AppConfig.isNativeEnabled())
			nativeCheckProductsStateFailedCallback(true);
	}
	
	/**
	 * Forwards the flag to native first and then to the delegate.
	 */
	public static void isApplicationInSandboxCallback(boolean isApplicationInSandbox) {

		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "isApplicationInSandboxCallback: "+isApplicationInSandbox);

		if (AppConfig.isNativeEnabled()) {
			nativeIsApplicationInSandbox(isApplicationInSandbox);
		}

		if (responseDelegate != null)
			responseDelegate.isApplicationInSandboxCallback(isApplicationInSandbox);
	}

	/**
	 * Looks each string up by resource name in the app package. A name that is not found is logged
	 * and left null, so the dialog lacks that part. The whole method is skipped when
	 * AppConfig.shouldUseSystemMessage() is false. The dialog is built on the UI thread because
	 * callers may be on other threads.
	 */
	public static void showMessage(final String strTitleID, final String strMessageID, final String strButtonID)
	{
		if (!AppConfig.shouldUseSystemMessage())
		{
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "showMessage() - Not showing message.Either iap type is amazon or system messages are disabled");
			return;
		}
		
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "showMessage() - Showing message.");
		
		String title = null, message = null, button = null;

		int idResTitle = getIdentifier(strTitleID, "string");
		if (idResTitle == 0)
		{
			Log.e(DEBUG_TAG, "String " + strTitleID + " not found. Make sure you added strings_iap.xml in res/values folder");
		}
		else
		{
			title = mainActivity.getString(idResTitle);
		}

		int idResMessage = getIdentifier(strMessageID, "string");
		if (idResMessage == 0)	{
			Log.e(DEBUG_TAG, "String " + strMessageID + " not found. Make sure you added strings_iap.xml in res/values folder");
		}
		else {
			message = mainActivity.getString(idResMessage);
		}

		int idResButton = getIdentifier(strButtonID, "string");
		if (idResButton == 0){
			Log.e(DEBUG_TAG, "String " + strButtonID + " not found. Make sure you added strings_iap.xml in res/values folder");
		}
		else{
			button = mainActivity.getString(idResButton);
		}
		
		if (AppConfig.isDebugEnabled())
		{
			Log.d(DEBUG_TAG, "showMessage() : title = " + title);
			Log.d(DEBUG_TAG, "showMessage() : message = " + message);
			Log.d(DEBUG_TAG, "showMessage() : button = " + button);
		}

        // Final copies are needed so the anonymous Runnable can capture the resolved strings.
        final String _title = title;
        final String _message = message;
        final String _button = button;
        
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			@SuppressLint("InlinedApi")
			public void run()
			{
				int idResTheme;
				// API level 21 and above gets the Material dialog theme, and older levels get
				// Holo; the SuppressLint covers the newer constant.
				if (Build.VERSION.SDK_INT >= 21 ) {
					idResTheme = android.R.style.Theme_Material_Dialog_NoActionBar;
				} else {
					idResTheme = android.R.style.Theme_Holo_Dialog_NoActionBar;
				}
				// We obtain an alert builder
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mainActivity, idResTheme));
				// Set the alert title
				builder.setTitle(_title);
				// Set the alert message
				builder.setMessage(_message);
				// Set positive button text
				builder.setPositiveButton(_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing but close the dialog
						dialog.dismiss();
					}
				});
				// Finally display the alert
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * The host activity must forward its own activity results here so that the GOOGLE store object
	 * receives them.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!AppConfig.s_bDisableMarket && AppConfig.s_iapType == IAPType.GOOGLE)
		{
			s_GoogleIAPActivity_v3.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only sets the flag; the existing store object is kept. After this, RequestProduct,
	 * RestorePurchases, ValidateTransactionsForPayloads and onActivityResult skip their work,
	 * while GetPricingInfo, isApplicationInSandbox and PlatformPurchaseCallback do not check the
	 * flag.
	 */
	public static void disableIAP()
	{
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "Disabling IAP");
		AppConfig.s_bDisableMarket = true;
	}

	/**
	 * Set this before Init so that the product list pushed by setIAPList reaches the delegate.
	 */
	public static void setResponseDelegate(ResponseDelegate responseDelegate_) {
		responseDelegate = responseDelegate_;
	}

	public static void setDebugEnabled(boolean enabled) {
		AppConfig.setDebugEnabled(enabled);
	}

	public static void setNativeEnabled(boolean enabled) {
		AppConfig.setNativeEnabled(enabled);
	}

	public static boolean isNativeEnabled() {
		return AppConfig.isNativeEnabled();
	}

	public static AppConfig.IAPType getIAPType() {
		return AppConfig.s_iapType;
	}

	/**
	 * Java-side listener; IAPManager checks it for null before each call, so leaving it unset only
	 * drops these notifications.
	 */
	public interface ResponseDelegate
	{
		void setIAPList(String[] IAPListIDs, int IAPListLen);

		void PurchaseResponse(String purchaseId, int purchaseResult);

		void PurchaseReceiptResponse(String purchaseId, String purchaseReceipt);

		void isApplicationInSandboxCallback(boolean isApplicationInSandbox);

		void callIAPWithNetworkError();

		void setIAPPricesAndApplicationDesc(String[] prices, String appDesc);

		void setAllIAPProductDetails(String[] ids, String[] localIds, String [] prices, String[] titles, String[] descriptions, String currencyUnit, String appDesc);

	}

	/**
	 * Returns the live list itself, so a caller's changes affect every lookup here.
	 */
	static public ArrayList<IAPProductData> getProducts(){
		return PRODUCTS;
	}
	
	/**
	 * Compares ids ignoring case by lowercasing both sides and returns the first match, or null.
	 */
	static public IAPProductData getProductById(String id) {
			
		if(PRODUCTS != null){
			for (int i = 0; i < PRODUCTS.size(); i++)
				if (PRODUCTS.get(i).id.toLowerCase().equals(id.toLowerCase()))
					return PRODUCTS.get(i);
		}else{
			if (AppConfig.isDebugEnabled())
				Log.w(DEBUG_TAG, "Product list is null");
		}
		
		return null;
	}
	
	/**
	 * Matches localId ignoring case and returns the first hit. Entries without a localId are
	 * logged and skipped, and a null argument returns null.
	 */
	static public IAPProductData getProductBylocalId(String localId) {
	
		if (localId != null) {
			
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "Geting product for " + localId);
				
				if(PRODUCTS != null){
				
				for (int i = 0; i < PRODUCTS.size(); i++) {
					if (PRODUCTS.get(i).localId == null) {
						Log.e(DEBUG_TAG, "Iap products are not configured correctly.Please add localid");
						continue;
					}
					if (PRODUCTS.get(i).localId.equalsIgnoreCase(localId))
						return PRODUCTS.get(i);
				}
							
				if (AppConfig.isDebugEnabled())
					Log.w(DEBUG_TAG, "No product found for " + localId);
				
			}else{
				if (AppConfig.isDebugEnabled())
					Log.w(DEBUG_TAG, "Product list is null");
			}
							
		} else {
			Log.e(DEBUG_TAG, "getProductBylocalId - localId must not be null");
		}
		
		return null;
	}


	/**
	 * Returns "" rather than null when no product matches; a found product can still have a null
	 * localId.
	 */
	public static String getLocalIdbyId(String id) {
		IAPProductData prod = getProductById(id);

		return ((prod != null) ? prod.localId : "");
	}
	
	/**
	 * Calls the lookup twice, once to test and once to read, and returns "" on a miss.
	 */
	public static String getIdbyLocalId(String localId) {
		
		if (getProductBylocalId(localId) == null) {
			if (AppConfig.isDebugEnabled())
				Log.w(DEBUG_TAG, "No id found for " + localId);
			return "";
		}
		return getProductBylocalId(localId).id;
	}


	/**
	 * Checks wifi, then mobile, then ethernet, and returns true at the first one that is connected
	 * or connecting. getNetworkInfo returns null for an unsupported type, and the resulting
	 * exception is caught so the next type is still tried.
	 */
	public static boolean isConnected() {

		ConnectivityManager connec = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())
				return true;
		} catch (Exception ex) {
			if (AppConfig.isDebugEnabled())
				ex.printStackTrace();
		}

		try {
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting())
				return true;
		} catch (Exception ex) {
			if (AppConfig.isDebugEnabled())
				ex.printStackTrace();
		}
		try {
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnectedOrConnecting())
				return true;
		} catch (Exception ex) {
			if (AppConfig.isDebugEnabled())
				ex.printStackTrace();
		}

		// not connected to the internet
		return false;
	}
	
	/**
	 * True whenever any active network exists, without checking whether it is actually connected.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
        	= (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		return (activeNetworkInfo != null);
    }

	/**
	 * Returns 0 when the name is not found; showMessage and InitProductList treat 0 as missing.
	 */
	public static int getIdentifier(String name, String defType){
		return mainActivity.getResources().getIdentifier(name, defType, mainActivity.getPackageName());
	}
		
	public static boolean isDevelopementBuild() {
		return AppConfig.s_bDevelopementBuild;
	}
	
	public static String getLibVersion() {
		return libVersion;
	}

	/**
	 * Null until onCreate has set mainActivity.
	 */
	public static String getAppPackageName() {
		String pName = null;
		
		if (mainActivity == null) {
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "in getAppPackageName: mainActivity = null!");
		} else {
			pName = mainActivity.getPackageName(); 
		}
		
		return pName;		
	}
	
	/**
	 * Returns versionName, or null when there is no activity or the package lookup fails.
	 */
	public static String getApplicationVersion() {
		String appVersion = null;
		
		if (mainActivity == null) {
			if (AppConfig.isDebugEnabled())
				Log.d(DEBUG_TAG, "in getApplicationVersion: mainActivity = null!");
		} else {
			PackageInfo pInfo;
			try {
				pInfo = mainActivity.getPackageManager().getPackageInfo(getAppPackageName(), 0);
				appVersion = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}	
		
		return appVersion;
	}

	public static String GetMarketCurrency() {
		if (AppConfig.isDebugEnabled())
			Log.d(DEBUG_TAG, "GetMarketCurrency()");
		
		// For Google the currency comes from the store object, when it exists. Otherwise, and for
		// other stores, s_szDefaultCurrency is returned.
		return (AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null ? s_GoogleIAPActivity_v3.GetCurrency() : s_szDefaultCurrency);
	}
	
	public static String GetFilesDirInternalPath() {
		return s_InternalDirectory;
	}

/**
 * Forwards the developer payload to the GOOGLE store object when it exists.
 */
public static void PlatformPurchaseCallback(String szDeveloperPayload)
{
	if (AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null)
	{
		s_GoogleIAPActivity_v3.PlatformPurchaseCallback(szDeveloperPayload);
	}
}
/**
 * Increments only after a successful write, so each such call produces a new myDataN.txt file; it
 * starts at 0 in every process.
 */
static int s_nLogFileIndex = 0;

/**
 * Writes into the download folder of external storage. An existing file with the same index is
 * deleted and recreated, so append mode starts from an empty file and the content is replaced.
 */
public static void writelogout(String out) {

	File root = Environment.getExternalStorageDirectory();

	File dir = new File (root.getAbsolutePath() + "/download");
	dir.mkdirs();
	
	File file = new File(dir, "myData"+ s_nLogFileIndex + ".txt");
	

	try {

		if(file.exists()) {
			
			file.delete();
			file.createNewFile();
		} else {
			file.createNewFile();
		}

		BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));

		buf.append(out);
		
		buf.newLine();
		buf.close();
		
		Log.e("SERVER", "WROTE DATA TO myData" +s_nLogFileIndex+ ".txt");
		s_nLogFileIndex++;

	} catch (FileNotFoundException e) {
		e.printStackTrace();
		Log.e("SERVER", "******* File not found. Did youadd a WRITE_EXTERNAL_STORAGE permission to the manifest?");
	} catch (IOException e) {
		e.printStackTrace();
	}
}


/**
 * Creates a new client for each call; an IOException from sendRequest is only printed, and nothing
 * is returned to the caller.
 */
public static void SendBufferToServer_POST(String serverAdress, String buffer, int operation, String encryptKey){
		Log.d(DEBUG_TAG,
				"SendBufferToServer_POST() : serverAdress = " + serverAdress +  ", buffer = " + buffer + ", operation = " + operation);

		NwHttpPostClient httpPost = new NwHttpPostClient(serverAdress, operation, encryptKey); 
		
		try {
			httpPost.sendRequest(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Returns nothing here; isApplicationInSandboxCallback is the method that passes such a result
	 * on to native and the delegate.
	 */
	public static void isApplicationInSandbox() {
		if(AppConfig.s_iapType == IAPType.GOOGLE && s_GoogleIAPActivity_v3 != null) {
			s_GoogleIAPActivity_v3.isApplicationInSandbox();
		}
	}

	/**
	 * Language code of the default locale, such as "en".
	 */
	public static String GetDeviceLanguage(){
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Returns the installer package name, or null when there is no activity, no package manager or
	 * no recorded installer.
	 */
	public static String getInstallLocation()
	{
		String source = null;
		if (mainActivity == null)
		{
			Log.e(DEBUG_TAG, "Null main activity! Cannot check the source of the download");
			return source;
		}
		PackageManager pManager = mainActivity.getPackageManager();
		if (pManager == null)
		{
			Log.e(DEBUG_TAG, "Null package manager! Cannot check the source of the download");
			return source;
		}
		source = pManager.getInstallerPackageName(mainActivity.getPackageName());
		return source;
	}

	
}
