package com.zenlelor.iap;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Application configuration settings.
 */
public class AppConfig {
	private static final String TAG = "[NwIAPLib][Java][AppConfig]";

	static final String IAP_RES_PRODUCTS_FILE_NAME = "iap_products";
	static final String IAP_PRODUCTS_FILE_EXTENSTION = "xml";
	static final String IAP_RES_SETTINGS_FILE_NAME = "iap_settings";
	static final String IAP_SETTINGS_FILE_EXTENSTION = "xml";
	/**
	 * The saved copy shares the resource's base name, so both are "iap_settings.xml". The saved
	 * one lives in app-private file storage.
	 */
	static final String IAP_SAVED_SETTINGS_FILE = IAP_RES_SETTINGS_FILE_NAME;

	/**
	 * List of supported IAP store
	 */
	public enum IAPType
    {
        /**
         * No store set
         */
        UNDEFINED,
        /**
         * Google
         */
        GOOGLE,
        /**
         * Samsung
         */
        SAMSUNG,
        /**
         * Amazon
         */
        AMAZON,
        /**
         * Gamestick
         */
        GAMESTICK,
        /**
         * Nokia
         */
        NOKIA_X

    };
	public static boolean s_bDisableMarket = false;
	public static boolean  s_bDevelopementBuild = false;
	public static IAPType s_iapType = IAPType.UNDEFINED;
    
    /* Enable/disable application native logging. */
	private static boolean s_bDebugging = false;
	public static boolean isDebugEnabled() { return s_bDebugging;}
	public static void setDebugEnabled(boolean bEnabled) { s_bDebugging = bEnabled;}
	
	/* Disable/enable  application use of system's alerts*/
	private static boolean s_bUseSystemMsg = true;
    
	/* Disable/enable  application native callback*/
	private static boolean s_bUseNative = false;
	public static boolean isNativeEnabled() { return s_bUseNative;}
	public static void setNativeEnabled(boolean bEnabled) { s_bUseNative = bEnabled;}

    /* Disable/enable encryption */
	private static boolean s_bUseEncryption = true;
	
	public static void setUseEncryption(boolean bEnabled) {s_bUseEncryption = bEnabled;}
	public static boolean isUseEncryption() { return s_bUseEncryption;}
	
	static void setDevelopementMode(boolean bDev) {s_bDevelopementBuild = bDev;}
	
	/**
	 * Amazon never uses system messages, whatever use.system.alert says.
	 */
	public static boolean shouldUseSystemMessage() { return s_iapType!=IAPType.AMAZON && s_bUseSystemMsg; }
	
	/* IAP Types recorded in iap_settings resource file and those saved in file are inconsistent */
	private static boolean s_bUpdateFromWrongStoreDetected = false;
	public static boolean updateFromWrongStoreDetedted() { return s_bUpdateFromWrongStoreDetected; }

	/**
	 * Merket settings values keys.
	 */
    public static class Setting
    {
        /**
         * These keys are the "key" attribute values in the resource and the keys written to the
         * saved file.
         */
        public enum ID
        {
        	/**
             * IAP store to be used.
             */
            IAP_TYPE("iap.type"),
        	/**
             * State of market system
             */
            DISABLE_MARKET("disable.market"),
        	/**
             * Application can use/not use system's messages
             * displayed when market event is triggred.
             */
            USE_SYSTEM_MSG("use.system.alert"),
        	/**
             * Google signature key. This setting is used by Google market system
             */
            GOOGLE_PUBLIC_KEY("google.public.key"),
        	/**
             * Samsung billing system "group id"
             */
            SAMSUNG_GROUPID("samsung.item.groupId"),
        	/**
             * Used to set up component debugging
             */
            ENABLE_DEBUG("debug"),
         	/**
          	 * Nokia X sha1Fingerprint
          	 */
            NOKIA_X_FINGERPRINT("nokiax.sha1.fingerprint"),
         	/**
          	 * Whether to enable encryption
          	 */
            USE_ENCRYPTION("use.encryption");

            public String key;
            ID(String id){ key = id; }
        }
    }

	/**
	 * Holds the resource entries, or those passed to SetupSettings. The next table holds the pairs
	 * read back from the private file, and s_bUseRes picks which one getSetting reads.
	 */
	private static Hashtable<String, String> s_SettingsDictionary = new Hashtable<String, String>();
	private static Hashtable<String, String> s_PreviouslySavedSettingsDictionary = new Hashtable<String, String>();
	
	private static boolean s_bUseRes = true;
	private static boolean s_bSetupCalled = false;
	
	/**
	 * Returns value in the dictionary for from the supplied dictionary.
	 * @param settingsDictionary Dictionary of settings.
	 * @param id Setting record identifier.
	 * @return value for the given 'id'.
	 */
	private static String getSetting(Hashtable<String, String> settingsDictionary, Setting.ID id)
	{
		if(settingsDictionary == null || !settingsDictionary.containsKey(id.key))
			return null;
		
		return settingsDictionary.get(id.key);
	}
	
	/**
	 * Returns value in the dictionary for a given key.
	 * @param id Setting record identifier.
	 * @return value for the given 'key'.
	 */
	public static String getSetting(Setting.ID id)
	{
		// Before Setup or SetupSettings every lookup returns null, so callers must treat null as
		// unset.
		if (!s_bSetupCalled) {
			Log.w(TAG,"Setup not called");  
			return null; 
		}
		if(s_bUseRes) return getSetting(s_SettingsDictionary, id);
		else return getSetting(s_PreviouslySavedSettingsDictionary, id);
	}
	
	public static void ReadSettings(final Activity act) {
		// 0 means the resource is absent. The dictionary then stays empty and Setup disables the
		// market.
		int iSettingsResId = IAPManager.getIdentifier(IAP_RES_SETTINGS_FILE_NAME, IAP_SETTINGS_FILE_EXTENSTION);
		if(iSettingsResId == 0){
			Log.e(TAG,IAP_RES_SETTINGS_FILE_NAME+"."+ IAP_SETTINGS_FILE_EXTENSTION + " not found");
			return; //no iap_settings file found
		}
		
	    XmlResourceParser settingsDataXML = act.getResources().getXml(iSettingsResId);
		// A parse or I/O error ends reading silently, and entries read before it stay in the
		// dictionary.
		try {
            while (true)
            {
                final int eventType = settingsDataXML.next();
                if (eventType == XmlPullParser.END_DOCUMENT)
                {
                    break;
                }
                else if (eventType == XmlPullParser.TEXT)
                {
                }
                else if (eventType == XmlPullParser.END_TAG)
                {
                }
                else if (eventType == XmlPullParser.START_TAG)
                {
                	String name = settingsDataXML.getName();
                    if (name.equalsIgnoreCase(SETTINGS_ENTRY_TAG))
                    {
                    	String strKeyRec = null;
                    	String strValueRec = null;
                        /* found the node tag 'SETTINGS_ENTRY_TAG' */
                        // Find attributes
                        for (int i = 0; i < settingsDataXML.getAttributeCount(); i++)
                        {
                        	String attrname = settingsDataXML.getAttributeName(i);
                            String attrvalue = settingsDataXML.getAttributeValue(i);
                            if (attrname.equals(SETTINGS_KEY_ATT))
                            {
                            	strKeyRec = attrvalue;
                            }else if(attrname.equals(SETTINGS_VALUE_ATT)){
                            	strValueRec = attrvalue;
                            }
                        }
                		// An entry missing either attribute is skipped, and a later entry with the
                		// same key replaces an earlier one.
                		if(strKeyRec == null || strValueRec == null) continue;
                		
            			s_SettingsDictionary.put(strKeyRec, strValueRec);
                    }
                }                
            }
		}catch (XmlPullParserException e)
        {
        }
        catch (IOException e)
        {
        }
		finally
		{
			settingsDataXML.close();
		}
	}
	
	private static final String SETTINGS_ENTRY_TAG = "entry";
	private static final String SETTINGS_KEY_ATT = "key";
	private static final String SETTINGS_VALUE_ATT = "value";

	public static boolean saveSettings(Activity act){
        boolean ret = true;

        // data stream used to store the file
        DataOutputStream os = null;
		       		
		/* save settings in local file */
		Iterator<String> it = s_SettingsDictionary.keySet().iterator();	
        try {
			// MODE_PRIVATE replaces any earlier file. Each pair is written key first, then value,
			// which is the order ReadPreviouslySavedSettings reads them back.
			os = new DataOutputStream(act.openFileOutput(IAP_SAVED_SETTINGS_FILE + '.' +IAP_SETTINGS_FILE_EXTENSTION, Context.MODE_PRIVATE));
			while (it.hasNext()) {
				String strKey = it.next();
		    	os.writeUTF(strKey);
		    	os.writeUTF(s_SettingsDictionary.get(strKey)); 		    	
			}
		} catch (IOException e) {
			if(isDebugEnabled()){
				Log.w(TAG,"Exception when saving settings");
				e.printStackTrace();
			}
			// Any write or close failure returns false, and the file may be left partly written.
			ret = false;
		} finally {
			if(os != null){
				try {
					os.close();
				} catch (IOException e) {
					ret = false;
				}
			}
		}

        return ret;
	}
	
	public static void ReadPreviouslySavedSettings(final Activity act) {
		// reads key/value pairs until the end of the saved file is reached
		DataInputStream is = null;
        try {
        	boolean bAllReadOK = true;
			is = new DataInputStream(act.openFileInput(IAP_SAVED_SETTINGS_FILE + '.' + IAP_SETTINGS_FILE_EXTENSTION));
			if(isDebugEnabled()){
				Log.d(TAG,"Reading preaviously saved settings");
			}
	        // The loop ends when readUTF throws EOFException at the end of the file, which is
	        // caught as IOException below. Pairs read before that are kept, and a key with no
	        // value is dropped.
	        do {
	        	bAllReadOK = true;//asume is ok, until proven otherwise
		    	String strReadKey = is.readUTF();
		    	String strReadValue = is.readUTF();
		    	
		    	if(strReadKey == null || strReadValue == null) bAllReadOK = false;
		    	
		    	if(bAllReadOK){
		    		s_PreviouslySavedSettingsDictionary.put(strReadKey, strReadValue);
		    		if(isDebugEnabled()){
		    			Log.d(TAG,"key: "+strReadKey + " value: "+strReadValue);
		    		}
		    	}
		    	
	        } while (bAllReadOK);
                        
		} catch (FileNotFoundException e) {
			// This is the normal case on first run, when nothing has been saved yet; the saved
			// dictionary stays empty.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Configure the application and store market system setings.
	 * @param act Current activity.
	 */
	public static void Setup(Activity act) {
		// Runs once; only CleanUp clears the flag.
		if(s_bSetupCalled){
			if(isDebugEnabled()){
				Log.e(TAG,"Setup already called");
			}
			return;
		}
		s_bSetupCalled = true;
		
		// Both sources must be loaded before their stores are compared below.
		ReadSettings(act);
		ReadPreviouslySavedSettings(act);
		
        String strForcedStore = getSetting(s_SettingsDictionary, Setting.ID.IAP_TYPE);
        String strCachedStore = getSetting(s_PreviouslySavedSettingsDictionary, Setting.ID.IAP_TYPE);
        
        //get the forced store
        IAPType forcedStore = null;
		// A missing iap.type, or a value naming no store, becomes UNDEFINED.
		if(strForcedStore == null)
        	forcedStore = IAPType.UNDEFINED;
        else
        	forcedStore = toIAPType(strForcedStore);
        
		//get the cached store
		IAPType cachedStore = null;
		if(strCachedStore == null)
			cachedStore = IAPType.UNDEFINED;
        else
        	cachedStore = toIAPType(strCachedStore);

        // Disables the market and skips the rest, so s_iapType stays UNDEFINED and the other flags
        // keep their defaults.
        if(forcedStore == IAPType.UNDEFINED){
        	Log.e(TAG,"IAP Setting not found.Use disable market setting.If your setting is set to NONE,please update the file and specify the store");
        	Log.e(TAG,"IApManager - Market disabled");
            s_bDisableMarket = true;
            return;
        }else{
        	boolean bSaveSettings;
        	//previous store saved value exist
        	if(cachedStore!= IAPType.UNDEFINED){
	        	// The stores differ, so lookups serve the saved settings and the saved file is
	        	// left as it is. Example: the resource says GOOGLE and the file says AMAZON, so
	        	// AMAZON values are read and updateFromWrongStoreDetedted() returns true.
	        	if(cachedStore != forcedStore){
	        		//a different store was forced, keep using the previously saved settings
	        		s_bUseRes = false;
	        		s_bUpdateFromWrongStoreDetected = true;
	        		bSaveSettings = false;

	        	}else{
	        		//same store, use the resource settings
	        		s_bUseRes = true;
	        		bSaveSettings = true;
	        	}
        	}else{
        		//there is no previous store saved, so update
        		//store not found in local storage
        		s_bUseRes = true;
        		bSaveSettings = true;
        	}
        	
        	/* update the saved store */
        	if(bSaveSettings)
        		saveSettings(act);
            
            // From here getSetting reads whichever dictionary s_bUseRes chose above.
            String iapTypeStr = getSetting(Setting.ID.IAP_TYPE);  
            if(iapTypeStr == null)
            {            	
            	Log.w(AppConfig.class.getSimpleName(),"iap.type setting not found");
            }else
            	s_iapType = IAPType.valueOf(iapTypeStr);      	
            
            // Each flag keeps its default when its key is absent. "TRUE" in any case sets it, and
            // any other value clears it.
            String disableMarketStr = getSetting(Setting.ID.DISABLE_MARKET);  
            if(disableMarketStr == null)
            {            	
            	Log.w(AppConfig.class.getSimpleName(),"disable.market setting not found");
            }else
            	s_bDisableMarket = disableMarketStr.equalsIgnoreCase("TRUE");
            
            String systemMsgStr = getSetting(Setting.ID.USE_SYSTEM_MSG);       
            if(systemMsgStr == null)
            {            	
            	Log.w(AppConfig.class.getSimpleName(),"use.system.alert setting not found");
            }            else
            	s_bUseSystemMsg = systemMsgStr.equalsIgnoreCase("TRUE");
            
            String debugStr = getSetting(Setting.ID.ENABLE_DEBUG);       
            if(debugStr == null)
            {            	
            	Log.w(AppConfig.class.getSimpleName(),"debug setting not found");
            }            else
            	s_bDebugging = debugStr.equalsIgnoreCase("TRUE");
            
            String encryptionStr = getSetting(Setting.ID.USE_ENCRYPTION);       
            if(encryptionStr == null)
            {            	
            	Log.w(AppConfig.class.getSimpleName(),"debug setting not found");
            }else
            	s_bUseEncryption = encryptionStr.equalsIgnoreCase("TRUE");
        }
	}
	
	/* Returns the store that a setting names, or UNDEFINED when it names none (e.g. NONE). */
	private static IAPType toIAPType(String strStore) {
		try {
			return IAPType.valueOf(strStore);
		} catch (IllegalArgumentException e) {
			return IAPType.UNDEFINED;
		}
	}

	/**
	 * Keys and values pair by index, so arrValues must be at least as long as arrKeys.
	 * use.system.alert, debug and use.encryption must be present because their values are
	 * dereferenced. The resource and saved file are not read.
	 */
	public static void SetupSettings(String[] arrKeys, String[] arrValues) {
		for (int i=0; i<arrKeys.length; i++){
			s_SettingsDictionary.put(arrKeys[i], arrValues[i]);
		}
		
		s_bSetupCalled = true;
		s_bUseRes = true;
		
		s_iapType = toIAPType( getSetting(Setting.ID.IAP_TYPE));  
		
		s_bUseSystemMsg = getSetting(Setting.ID.USE_SYSTEM_MSG).equalsIgnoreCase("TRUE");
        
        s_bDebugging = getSetting(Setting.ID.ENABLE_DEBUG).equalsIgnoreCase("TRUE");
        
        s_bUseEncryption = getSetting(Setting.ID.USE_ENCRYPTION).equalsIgnoreCase("TRUE");
	}
	
	/**
	 * Clears both dictionaries so Setup can run again. s_iapType, s_bDisableMarket and the other
	 * flags keep their values.
	 */
	public static void CleanUp() {
		s_SettingsDictionary.clear();
		s_PreviouslySavedSettingsDictionary.clear();
		s_bUseRes = true;
		s_bUpdateFromWrongStoreDetected = false;
		s_bSetupCalled = false;
	}
}
