/*
 * Covers the three ways IAPManager gets its settings and products: Init reading the app resources,
 * InitFromNative asking the game to call SetupAppConfig and SetupProducts, and settings with a
 * product cache saved in the app's files by an earlier install. Each test starts from Game.launch
 * in setUp, with no delegate, no messages and the market enabled, and tearDown destroys the
 * activity. No Google Play is registered unless a test installs it, so the store check fails by
 * default.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.io.ObjectOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** IAP setup from the resources, from the native side, and after an install from another store. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private ActivityController<IAPUnityPlayerActivity> game;

    @Before
    public void setUp() {
        game = Game.launch();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    @Test
    public void initReadsSettingsAndProductsFromResources() throws Exception {
        Game.Delegate delegate = new Game.Delegate();
        IAPManager.setResponseDelegate(delegate);
        IAPManager.Init(false);

        // GOOGLE comes from the settings in the resources, since no saved settings file exists
        // yet.
        assertEquals(AppConfig.IAPType.GOOGLE, IAPManager.getIAPType());
        // Init reports the list and then every product's details; the local ids, titles and
        // descriptions here are the resource ones, and the currency and description each arrive as
        // a single space.
        assertEquals("[setIAPList[[iap.coins_100, iap.full_game], 2], setAllIAPProductDetails[[iap.coins_100, iap.full_game],"
                + " [coins_100, full_game], [0.99, 4.99], [100 Coins, Full Game],"
                + " [A pouch of 100 coins., Unlocks the whole game.],  ,  ]]", delegate.calls.toString());
        // no Google Play on this device
        assertEquals("nativeCheckProductsStateFailedCallback(false)", Game.await("nativeCheckProductsStateFailedCallback"));
    }

    @Test
    public void initFromNativeAsksTheGameForItsSetupOnce() throws Exception {
        Game.setupFromNative("key");
        assertArrayEquals(new String[] { "iap.coins_100", "iap.full_game" }, IAPManager.getIAPList());
        assertArrayEquals(new String[] { "coins", "full" }, IAPManager.getIAPLocalIds());
        // full_game was given "maintained" in setupFromNative, which sets isMaintained.
        assertTrue(IAPManager.getProductById("iap.full_game").isMaintained);
        // The public key passed to setupFromNative is kept as the GOOGLE_PUBLIC_KEY setting.
        assertEquals("key", AppConfig.getSetting(AppConfig.Setting.ID.GOOGLE_PUBLIC_KEY));

        // Clears the first request so the assertion below shows that a second InitFromNative does
        // not ask again.
        UnityPlayer.messages.clear();
        IAPManager.InitFromNative(false);
        assertNull(Game.received("nativeRequestSetup"));
    }

    @Test
    public void storeSetupThatFailedIsTriedAgainAtTheNextPurchase() throws Exception {
        IAPManager.Init(false);
        Game.await("nativeCheckProductsStateFailedCallback"); // no Google Play on this device yet
        IAPManager.RequestProduct("iap.coins_100", "payload-1");
        // With the store setup failed, the purchase ends in a failure callback with code 5.
        assertEquals("nativeFailedTransactionCallback(iap.coins_100|5)", Game.await("nativeFailedTransactionCallback"));

        // Google Play appears only now, and the next purchase tries the store setup again instead
        // of keeping the earlier failure.
        BillingServiceStandIn play = Game.installGooglePlay();
        UnityPlayer.messages.clear();
        IAPManager.RequestProduct("iap.coins_100", "payload-2");
        // The purchase screen is launched asynchronously, so the test idles until an intent sender
        // request exists.
        Game.idleUntil(() -> shadowOf(game.get()).getLastIntentSenderRequest() != null, "the purchase screen");
        Game.answerPurchase(game.get(), play);
        // Once answered through onActivityResult, the purchase ends in a failure callback with
        // code 0.
        assertEquals("nativeFailedTransactionCallback(iap.coins_100|0)", Game.await("nativeFailedTransactionCallback"));
    }

    /**
     * Writes what an earlier install leaves behind: settings as alternating key and value strings
     * with writeUTF and, if asked, a product cache holding a count followed by that many
     * serialized IAPProductData objects; mode 0 is Context.MODE_PRIVATE.
     */
    private void saveEarlierInstall(String store, boolean withProductCache) throws Exception {
        try (DataOutputStream settings = new DataOutputStream(game.get().openFileOutput("iap_settings.xml", 0))) {
            for (String entry : new String[] { "iap.type", store, "disable.market", "false", "use.system.alert", "true",
                    "debug", "false", "use.encryption", "true" }) {
                settings.writeUTF(entry);
            }
        }
        if (withProductCache) {
            try (ObjectOutputStream products = new ObjectOutputStream(game.get().openFileOutput("iap_products.xml", 0))) {
                products.writeInt(1);
                products.writeObject(new IAPManager.IAPProductData("iap.old_pack", "old", true));
            }
        }
    }

    @Test
    public void installFromAnotherStoreKeepsItsSavedSettingsAndCachedProducts() throws Exception {
        saveEarlierInstall("AMAZON", true);
        IAPManager.Init(false);

        // The saved AMAZON type wins over the resource settings.
        assertEquals(AppConfig.IAPType.AMAZON, IAPManager.getIAPType());
        // The product list comes from the cache, not from the resources.
        assertArrayEquals(new String[] { "iap.old_pack" }, IAPManager.getIAPList());
        assertFalse(AppConfig.s_bDisableMarket);
    }

    @Test
    public void installFromAnotherStoreWithoutProductCacheDisablesTheMarket() throws Exception {
        saveEarlierInstall("AMAZON", false);
        IAPManager.Init(false);

        // Without a cache there are no products at all, and the market is disabled.
        assertArrayEquals(new String[0], IAPManager.getIAPList());
        assertTrue(AppConfig.s_bDisableMarket);
    }

    @Test
    public void settingsThatNameNoStoreAreTakenAsNoStore() throws Exception {
        saveEarlierInstall("NONE", false);
        IAPManager.Init(false);
        // A saved NONE is not kept: Init falls back to GOOGLE and the resource products.
        assertEquals(AppConfig.IAPType.GOOGLE, IAPManager.getIAPType());
        assertArrayEquals(new String[] { "iap.coins_100", "iap.full_game" }, IAPManager.getIAPList());

        IAPManager.SetupAppConfig(new String[] { "iap.type", "use.system.alert", "debug", "use.encryption" },
                new String[] { "NONE", "true", "false", "true" });
        // Given through SetupAppConfig, NONE becomes UNDEFINED.
        assertEquals(AppConfig.IAPType.UNDEFINED, IAPManager.getIAPType());
    }
}
