package com.zenlelor.iap;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;

import gameserver.GameServerStandIn;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Android (Robolectric) launches the game's activity, and this plays the part of the
 * game's Unity scripts, of the device's Google Play and of the game's server. Every call that the
 * game receives is printed as "UnitySendMessage NwIAP.<call>(<arguments>)".
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("--- A device without Google Play");
        ActivityController<IAPUnityPlayerActivity> game = Game.launch();
        IAPManager.Init(false);
        System.out.println("Products: " + String.join(", ", IAPManager.getIAPList()));
        Game.await("nativeCheckProductsStateFailedCallback");
        // Destroying the activity ends this device; the next part launches a fresh one.
        game.pause().stop().destroy();

        System.out.println("--- A device with Google Play, whose purchase screen answers unpaid");
        BillingServiceStandIn play = Game.installGooglePlay();
        game = Game.launch();
        IAPManager.Init(false);
        Game.await("nativeCheckProductsStateSuccesCallback");
        IAPManager.RequestProduct("iap.coins_100", "payload-1");
        Game.answerPurchase(game.get(), play);
        Game.await("nativeFailedTransactionCallback");

        System.out.println("--- A request to the game's server");
        GameServerStandIn server = new GameServerStandIn("0123456789abcdef");
        IAPManager.SendBufferToServer_POST(server.url(), "{\"hello\":\"server\"}", 1, "0123456789abcdef");
        Game.await("nativeProcessResponsePOST");
        server.stop();

        System.out.println("--- A page over the game");
        // The plug-in is built by reflection with access checks off, since this class sits in
        // another package.
        Constructor<?> create = Class.forName("src.net.bandai.namco.NwUnityWebViewPlugin").getDeclaredConstructor();
        create.setAccessible(true);
        Object plugin = create.newInstance();
        call(plugin, "Open", "file:///android_asset/news.html", 0, 100, 0, 0);
        WebView page = Game.shownWebView(game.get());
        System.out.println("Opened " + shadowOf(page).getLastLoadedUrl()
                + " with margins " + Game.margins(page));
        call(plugin, "Resize", 0, 50, 0, 50);
        System.out.println("Resized to margins " + Game.margins(page));
        call(plugin, "Close");
        System.out.println("Closed: " + (Game.shownWebView(game.get()) == null));
        game.pause().stop().destroy();
    }

    /** Calls the web view plug-in as Unity's scripts do, through JNI, which ignores Java's access rules. */
    private static void call(Object plugin, String name, Object... arguments) throws Exception {
        // Every declared method with this name is invoked with the same arguments, so an overload
        // taking other parameters throws IllegalArgumentException; invoke unboxes the int
        // arguments.
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(plugin, arguments);
            }
        }
    }
}
