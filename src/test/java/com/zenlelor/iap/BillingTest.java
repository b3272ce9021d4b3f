package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Store prices, purchases, restores and pending transactions against the Google Play stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Static, so one RSA pair, which is costly to generate, serves every test in the run.
     */
    private static KeyPair keys;
    private BillingServiceStandIn play;
    private ActivityController<IAPUnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        play = Game.installGooglePlay();
        game = Game.launch();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    private void setupWithKey() throws Exception {
        // An RSA public key's encoded form is X.509 bytes, which is what verifyPurchase decodes
        // from base64.
        Game.setupFromNative(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        // Setup's own messages are cleared so later assertions see only the test's callbacks.
        UnityPlayer.messages.clear();
    }

    /** Buys a product, paid and signed with the test's key. */
    private void buyPaid(String sku, String payload) throws Exception {
        IAPManager.RequestProduct(sku, payload);
        play.payNextPurchase(keys.getPrivate());
        Game.answerPurchase(game.get(), play);
    }

    private List<String> owned() {
        return play.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void setupReportsStorePricesAndCurrencyAndSavesTheVersionCode() throws Exception {
        IAPManager.Init(false);

        assertEquals("nativeCheckProductsStateSuccesCallback()", Game.await("nativeCheckProductsStateSuccesCallback"));
        assertEquals("nativeSetCurrencyCallback(EUR)", Game.received("nativeSetCurrencyCallback"));
        assertEquals("nativeSetPricesCallback(0.99,4.99)", Game.received("nativeSetPricesCallback"));
        assertEquals("EUR", IAPManager.GetMarketCurrency());
        // Reads the saved version code back from the activity's private preferences, where 0 would
        // mean it was never saved.
        assertEquals(1, game.get().getPreferences(Activity.MODE_PRIVATE).getInt(IAPManager.SP_KEY_VERSION_CODE, 0));
    }

    @Test
    public void unpaidPurchaseFailsWithStateCancelledAndTheFailedDialog() throws Exception {
        setupWithKey();
        IAPManager.RequestProduct("iap.coins_100", "payload-unpaid");
        Game.answerPurchase(game.get(), play);

        // The callback carries the sku and a state code separated by a bar.
        assertEquals("nativeFailedTransactionCallback(iap.coins_100|0)", Game.await("nativeFailedTransactionCallback"));
        assertEquals("Purchase failed", dialogTitle());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPurchaseWithPayloadIsKeptUntilTheGameConfirmsDelivery() throws Exception {
        setupWithKey();
        buyPaid("iap.coins_100", "payload-kept");

        assertTrue(Game.await("nativePurchaseReceiptCallback").contains("\"developerPayload\":\"payload-kept\""));
        assertEquals("nativePurchaseTransactionCallback(iap.coins_100)", Game.received("nativePurchaseTransactionCallback"));
        assertEquals("Purchase complete", dialogTitle());
        // Still owned, because a purchase with a payload waits for the game to confirm delivery.
        assertEquals(List.of("iap.coins_100"), owned());

        // Confirming delivery deletes the payload and consumes the product.
        IAPManager.PlatformPurchaseCallback("payload-kept");
        assertEquals("nativeDeleteDevPayload(payload-kept)", Game.await("nativeDeleteDevPayload"));
        assertTrue(owned().isEmpty());
    }

    @Test
    public void paidPurchaseWithoutPayloadIsConsumedAtOnce() throws Exception {
        setupWithKey();
        buyPaid("iap.coins_100", null);

        Game.await("nativePurchaseTransactionCallback");
        Game.idleUntil(() -> owned().isEmpty(), "consumption");
    }

    @Test
    public void ownedProductGivesStateOwnedAndForcesARestore() throws Exception {
        setupWithKey();
        buyPaid("iap.full_game", "payload-owned");
        Game.await("nativePurchaseTransactionCallback");

        IAPManager.RequestProduct("iap.full_game", "payload-again");
        // Buying a product that is owned but not yet consumed fails and also asks the game to
        // restore.
        assertEquals("nativeFailedTransactionCallback(iap.full_game|9)", Game.await("nativeFailedTransactionCallback"));
        Game.await("nativeForceRestorePurchases");
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsNotBought() throws Exception {
        setupWithKey();
        IAPManager.RequestProduct("iap.coins_100", "payload-forged");
        // A fresh key signs this purchase, so verifyPurchase rejects it.
        play.payNextPurchase(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        Game.answerPurchase(game.get(), play);

        assertEquals("nativeFailedTransactionCallback(iap.coins_100|6)", Game.await("nativeFailedTransactionCallback"));
        assertNull(Game.received("nativePurchaseTransactionCallback"));
    }

    @Test
    public void purchaseScreenAnswerWithoutDataFailsAndAnotherRequestsAnswerIsLeft() throws Exception {
        setupWithKey();
        IAPManager.RequestProduct("iap.coins_100", "payload-no-data");
        ShadowActivity screen = shadowOf(game.get());
        int request = screen.getLastIntentSenderRequest().requestCode;

        // An answer carrying another request code is left alone, so no failure callback appears.
        screen.callOnActivityResult(request + 1, Activity.RESULT_OK, null);
        assertNull(Game.received("nativeFailedTransactionCallback"));
        // Null data with the matching request code fails the purchase.
        screen.callOnActivityResult(request, Activity.RESULT_OK, null);
        assertEquals("nativeFailedTransactionCallback(iap.coins_100|5)", Game.await("nativeFailedTransactionCallback"));
    }

    @Test
    public void offlinePurchaseFailsWithNoConnectionAndTheNetworkDialog() throws Exception {
        setupWithKey();
        Game.goOffline();
        IAPManager.RequestProduct("iap.coins_100", "payload-offline");

        assertEquals("nativeFailedTransactionCallback(iap.coins_100|8)", Game.await("nativeFailedTransactionCallback"));
        assertEquals("Network error", dialogTitle());
    }

    @Test
    public void restoreReturnsMaintainedPurchasesAndConsumesTheOthersThenWorksOffline() throws Exception {
        setupWithKey();
        buyPaid("iap.full_game", "payload-full");
        buyPaid("iap.coins_100", "payload-coins");
        GoogleIAPActivity_v3.m_ToBeConsumedItems.clear(); // the game was restarted before delivery
        UnityPlayer.messages.clear();

        // The restore reports the full game and then consumes the coins in the background.
        IAPManager.RestorePurchases();
        assertTrue(Game.await("nativeRestoreReceiptsCallback").contains("\"productId\":\"iap.full_game\""));
        assertEquals("nativeRestoreTransactionCallback(iap.full_game)", Game.received("nativeRestoreTransactionCallback"));
        Game.idleUntil(() -> owned().equals(List.of("iap.full_game")), "consumption of the coins");

        Game.goOffline();
        UnityPlayer.messages.clear();
        // Offline, the restore still reports the full game but sends no receipts.
        IAPManager.RestorePurchases();
        assertEquals("nativeRestoreTransactionCallback(iap.full_game)", Game.received("nativeRestoreTransactionCallback"));
        assertNull(Game.received("nativeRestoreReceiptsCallback"));
    }

    @Test
    public void pendingPayloadsAreResumedAndFinishedOnesDeleted() throws Exception {
        setupWithKey();
        buyPaid("iap.coins_100", "payload-pending");
        UnityPlayer.messages.clear();

        // One payload matches the coins bought above, and the other matches no owned purchase.
        IAPManager.ValidateTransactionsForPayloads(new String[] { "payload-done", "payload-pending" },
                new String[] { "data-done", "data-pending" });
        // The unmatched payload is deleted, and the matched one resumes with its sku, payload and
        // data joined by bars.
        assertEquals("nativeDeleteDevPayload(payload-done)", Game.await("nativeDeleteDevPayload"));
        assertEquals("nativePayloadResumeBuyProduct(iap.coins_100|payload-pending|data-pending)",
                Game.received("nativePayloadResumeBuyProduct"));
    }
}
