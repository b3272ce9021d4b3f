package com.zenlelor.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.vending.billing.BillingServiceStandIn;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * Plays the game's part for the tests and the example: launches the game's activity, puts the
 * Google Play stand-in on the device, answers its purchase screen and waits for what the game
 * receives through UnityPlayer.UnitySendMessage.
 */
public final class Game {

    /**
     * Only static helpers; never instantiated.
     */
    private Game() {
    }

    /** Launches the game as a new process would find it: the market flag that onDestroy keeps is reset. */
    public static ActivityController<IAPUnityPlayerActivity> launch() {
        // Messages, delegate and market flag are static and would carry over from an earlier test.
        UnityPlayer.messages.clear();
        IAPManager.setResponseDelegate(null);
        AppConfig.s_bDisableMarket = false;
        // setup() takes the activity through create, start and resume before returning.
        return Robolectric.buildActivity(IAPUnityPlayerActivity.class).setup();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition, String what) throws InterruptedException {
        // Ten seconds, counted in wall-clock time across all idles and sleeps.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main looper, so callbacks posted there are
            // delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The short sleep lets work on other threads progress between idles.
            Thread.sleep(5);
        }
        // Lists everything the game received, to show what came instead.
        throw new AssertionError("Never happened: " + what + "; the game received " + UnityPlayer.messages);
    }

    /** Waits until the game receives the named call; returns the first one as "name(arguments)". */
    public static String await(String name) throws InterruptedException {
        idleUntil(() -> received(name) != null, name);
        return received(name);
    }

    /** The first call of that name that the game has received, as "name(arguments)", or null. */
    public static String received(String name) {
        // Holds the list's lock for the whole loop, so a message added meanwhile cannot disturb
        // the iteration.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                // The "(" after the name keeps a name from matching a longer name that starts with
                // it.
                if (message.startsWith("NwIAP." + name + "(")) {
                    // Strips the "NwIAP." object name, leaving "name(arguments)".
                    return message.substring("NwIAP.".length());
                }
            }
        }
        return null;
    }

    /**
     * Answers nativeRequestSetup as the game's scripts do, with the shipped products and settings
     * that carry this public key, and waits for the store check to end.
     */
    public static void setupFromNative(String publicKey) throws InterruptedException {
        IAPManager.InitFromNative(false);
        // The setup below must come after the game has been asked for it.
        await("nativeRequestSetup");
        IAPManager.SetupAppConfig(new String[] { "iap.type", "use.system.alert", "debug", "use.encryption", "google.public.key" },
                new String[] { "GOOGLE", "true", "false", "true", publicKey });
        IAPManager.SetupProducts(new String[] { "iap.coins_100", "iap.full_game" }, new String[] { "coins", "full" },
                new String[] { "nonmaintained", "maintained" });
        IAPManager.SetupProductsDetails(new String[] { "Coins", "Game" }, new String[] { "Some coins", "All levels" },
                new String[] { "1", "5" });
        // Returns on either outcome; callers check which one arrived.
        idleUntil(() -> received("nativeCheckProductsStateSuccesCallback") != null
                || received("nativeCheckProductsStateFailedCallback") != null, "the store check");
    }

    /** Registers the stand-in as the device's Google Play billing service. */
    public static BillingServiceStandIn installGooglePlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn play = new BillingServiceStandIn(app);
        // Prices are in micros: 990000 is 0.99 and 4990000 is 4.99.
        play.list("iap.coins_100", "0,99 €", 990000, "EUR", "100 Coins", "A pouch of coins");
        play.list("iap.full_game", "4,99 €", 4990000, "EUR", "Full Game", "The whole game");
        // The explicit package lets the intent resolve to the service registered below.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = BillingServiceStandIn.class.getName();
        // Resolving the intent and binding to it are registered separately. The second makes
        // bindService connect to this BillingServiceStandIn.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", info.serviceInfo.name), play);
        return play;
    }

    /** A ResponseDelegate that keeps each call as "method[arguments]". */
    public static class Delegate implements IAPManager.ResponseDelegate {

        /**
         * Synchronized so records added from a background thread are not lost.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        private void record(String method, Object... arguments) {
            // deepToString prints nested arrays by their elements, e.g.
            // "setIAPList[[iap.coins_100, iap.full_game], 2]".
            calls.add(method + Arrays.deepToString(arguments));
        }

        public void setIAPList(String[] ids, int length) {
            record("setIAPList", ids, length);
        }

        public void PurchaseResponse(String productId, int result) {
            record("PurchaseResponse", productId, result);
        }

        public void PurchaseReceiptResponse(String productId, String receipt) {
            record("PurchaseReceiptResponse", productId, receipt);
        }

        public void isApplicationInSandboxCallback(boolean inSandbox) {
            record("isApplicationInSandboxCallback", inSandbox);
        }

        public void callIAPWithNetworkError() {
            record("callIAPWithNetworkError");
        }

        public void setIAPPricesAndApplicationDesc(String[] prices, String description) {
            record("setIAPPricesAndApplicationDesc", prices, description);
        }

        public void setAllIAPProductDetails(String[] ids, String[] localIds, String[] prices, String[] titles,
                String[] descriptions, String currency, String description) {
            record("setAllIAPProductDetails", ids, localIds, prices, titles, descriptions, currency, description);
        }
    }

    /** The web view that the web view plug-in shows over the activity, or null. */
    public static WebView shownWebView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plug-in's layout is taken to be the last child added to the content view.
        View layout = content.getChildAt(content.getChildCount() - 1);
        return (layout instanceof FrameLayout && ((FrameLayout) layout).getChildCount() > 0)
                ? (WebView) ((FrameLayout) layout).getChildAt(0) : null;
    }

    /** A view's margins as "left,top,right,bottom". */
    public static String margins(View view) {
        // The view must have FrameLayout parameters, or the cast throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        return params.leftMargin + "," + params.topMargin + "," + params.rightMargin + "," + params.bottomMargin;
    }

    /** Takes every network of the device down. */
    public static void goOffline() {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        // Networks, the active network and each type's info are all cleared, so no way of asking
        // the connectivity manager still finds a network.
        network.clearAllNetworks();
        network.setActiveNetworkInfo(null);
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_ETHERNET }) {
            network.setNetworkInfo(type, null);
        }
    }

    /** Delivers the stand-in's purchase screen answer to the activity that launched it. */
    public static void answerPurchase(Activity activity, BillingServiceStandIn play) throws Exception {
        ShadowActivity screen = shadowOf(activity);
        Intent data = new Intent();
        // BillingServiceStandIn fills in the result data and picks the result code.
        int resultCode = play.answerPurchase(data);
        // A purchase screen must already have been launched. Its request code lets the activity
        // match the result to its request.
        screen.callOnActivityResult(screen.getLastIntentSenderRequest().requestCode, resultCode, data);
    }
}
