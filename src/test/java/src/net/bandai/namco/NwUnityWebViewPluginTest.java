/*
 * Opens a page over a game activity launched under Robolectric, through the web view plug-in, and
 * checks each step against the shadow of the web view the game shows. One test covers a page's
 * whole life: it opens, sends a message from JavaScript, resizes, goes back and forward, goes back
 * once too far, reopens and closes.
 */
package src.net.bandai.namco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import com.zenlelor.iap.Game;
import com.zenlelor.iap.IAPUnityPlayerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NwUnityWebViewPluginTest {

    @Test
    public void pageOpensOverTheGameTalksToItResizesGoesBackAndCloses() throws Exception {
        ActivityController<IAPUnityPlayerActivity> game = Game.launch();
        NwUnityWebViewPlugin plugin = new NwUnityWebViewPlugin();

        plugin.Open("file:///android_asset/news.html", 0, 100, 0, 0);
        NwUnityWebView view = (NwUnityWebView) Game.shownWebView(game.get());
        assertEquals("file:///android_asset/news.html", shadowOf(view).getLastLoadedUrl());
        // Margins are expected in the order of Open's last four arguments.
        assertEquals("0,100,0,0", Game.margins(view));
        assertTrue(view.getSettings().getJavaScriptEnabled());

        // The page reaches the game through the object registered as UnityInterface.
        NwJSInterface page = (NwJSInterface) shadowOf(view).getJavascriptInterface("UnityInterface");
        assertTrue(NwJSInterface.class.getMethod("pushMessage", String.class).isAnnotationPresent(JavascriptInterface.class));
        // A page's JavaScript calls arrive off the main thread. poll waits up to 10 seconds, so a
        // message that never arrives fails the test instead of hanging it.
        new Thread(() -> page.pushMessage("closeNews")).start();
        assertEquals("closeNews", page.m_message_queue.poll(10, TimeUnit.SECONDS));

        plugin.Resize(10, 20, 30, 40);
        assertEquals("10,20,30,40", Game.margins(view));

        // the player follows a link on the page
        shadowOf(view).pushEntryToHistory("file:///android_asset/news.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/story.html");
        // With two pages in history, this first GoBack keeps the same view shown.
        plugin.GoBack();
        assertEquals(view, Game.shownWebView(game.get()));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        plugin.GoForward();
        assertEquals(1, shadowOf(view).getGoForwardInvocations());
        plugin.GoBack();
        // This second GoBack is already on the first page, and the test expects it to remove the
        // view.
        plugin.GoBack();
        assertNull(Game.shownWebView(game.get()));

        plugin.Open("file:///android_asset/news.html", 0, 0, 0, 0);
        // Reopening after removal must build a new view.
        assertNotSame(view, Game.shownWebView(game.get()));
        plugin.Close();
        assertNull(Game.shownWebView(game.get()));
        game.pause().stop().destroy();
    }
}
