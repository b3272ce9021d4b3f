/*
 * Checks the product catalogue that IAPManager builds: lookups between store ids and local ids,
 * the prices and currency the store reports, and what is left when the market is disabled. Each
 * test launches the activity, gives IAPManager a Game.Delegate to record its callbacks and runs
 * Init before asking anything, and tearDown destroys the activity.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * Assigned inside each test rather than at construction, because the first test has to install
     * Google Play before it launches.
     */
    private ActivityController<IAPUnityPlayerActivity> game;

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    @Test
    public void productsAreFoundByIdAndLocalIdAndPricedByTheStore() throws Exception {
        Game.installGooglePlay();
        game = Game.launch();
        Game.Delegate delegate = new Game.Delegate();
        IAPManager.setResponseDelegate(delegate);
        IAPManager.Init(false);

        assertArrayEquals(new String[] { "iap.coins_100", "iap.full_game" }, IAPManager.getIAPList());
        assertArrayEquals(new String[] { "coins", "full" }, IAPManager.getIAPLocalIds());
        // Lookup by id ignores case, so the mixed-case id still finds the lower-case product.
        assertEquals("iap.full_game", IAPManager.getProductById("IAP.Full_Game").id);
        assertNull(IAPManager.getProductById("iap.unknown"));
        assertEquals("iap.coins_100", IAPManager.getProductBylocalId("COINS").id);
        assertNull(IAPManager.getProductBylocalId("unknown"));
        // A null local id gives null rather than an exception.
        assertNull(IAPManager.getProductBylocalId(null));
        assertEquals("full", IAPManager.getLocalIdbyId("iap.full_game"));
        // The string lookups answer an unknown id with an empty string, unlike the product lookups
        // above, which give null.
        assertEquals("", IAPManager.getLocalIdbyId("iap.unknown"));
        assertEquals("iap.coins_100", IAPManager.getIdbyLocalId("coins"));
        assertEquals("", IAPManager.getIdbyLocalId("unknown"));

        // Prices exist only after the store check has succeeded, so the test waits for its
        // callback first.
        Game.await("nativeCheckProductsStateSuccesCallback");
        // Clears what Init recorded, so the assertion below sees the pricing call alone; the
        // prices match the two listings that Game.installGooglePlay registers.
        delegate.calls.clear();
        IAPManager.GetPricingInfo();
        assertEquals("[setIAPPricesAndApplicationDesc[[0.99, 4.99], null]]", delegate.calls.toString());
        assertEquals("EUR", IAPManager.GetMarketCurrency());

        // a product set up without a local id leaves the game no list of local ids
        IAPManager.SetupProducts(new String[] { "iap.coins_100", "iap.full_game" }, new String[] { "coins", null },
                new String[] { "nonmaintained", "maintained" });
        assertNull(IAPManager.getIAPLocalIds());
        assertEquals("iap.coins_100", IAPManager.getIdbyLocalId("coins"));
    }

    @Test
    public void withTheMarketDisabledThereAreNoStorePricesAndTheCurrencyIsTheDefault() throws Exception {
        game = Game.launch();
        // Reflection is needed because the field is private, and it is static, so a value left by
        // an earlier test in the same JVM would otherwise carry over.
        Field store = IAPManager.class.getDeclaredField("s_GoogleIAPActivity_v3");
        store.setAccessible(true);
        store.set(null, null); // as a new process finds it
        Game.Delegate delegate = new Game.Delegate();
        IAPManager.setResponseDelegate(delegate);
        IAPManager.SetupAppConfig(new String[] { "iap.type", "use.system.alert", "debug", "use.encryption" },
                new String[] { "GOOGLE", "true", "false", "true" });
        IAPManager.disableIAP(); // Init keeps the settings above, so the market stays disabled
        IAPManager.Init(false);

        IAPManager.GetPricingInfo();
        // With the market disabled no store answers, so the currency is empty.
        assertEquals("", IAPManager.GetMarketCurrency());
        IAPManager.PlatformPurchaseCallback("payload");
        // Only Init's list call was recorded; neither GetPricingInfo nor PlatformPurchaseCallback
        // reached the delegate.
        assertEquals("[setIAPList[[iap.coins_100, iap.full_game], 2]]", delegate.calls.toString());
    }
}
