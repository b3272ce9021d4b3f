/*
 * Drives isApplicationInSandbox with and without a Google public key and checks the answer that
 * reaches the game and the delegate.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** isApplicationInSandbox: the licence check, which the licence server's stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Launched for each test instance, which also clears the received messages and the response
     * delegate.
     */
    private final ActivityController<IAPUnityPlayerActivity> game = Game.launch();

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    @Test
    public void withoutPublicKeyTheAppIsInSandboxAtOnce() {
        Game.Delegate delegate = new Game.Delegate();
        IAPManager.Init(false);
        // The delegate is set after Init and still receives the callback, alongside the native
        // message.
        IAPManager.setResponseDelegate(delegate);
        IAPManager.isApplicationInSandbox();

        assertEquals("nativeIsApplicationInSandbox(true)", Game.received("nativeIsApplicationInSandbox"));
        assertEquals("[isApplicationInSandboxCallback[true]]", delegate.calls.toString());
    }

    @Test
    public void refusedLicenceCheckPutsTheAppInSandbox() throws Exception {
        // Supplying a public key makes the licence check run instead of answering at once, and its
        // answer comes later, hence the await.
        Game.setupFromNative("key");
        IAPManager.isApplicationInSandbox();
        assertEquals("nativeIsApplicationInSandbox(true)", Game.await("nativeIsApplicationInSandbox"));
    }
}
