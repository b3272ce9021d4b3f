/*
 * Sends request bodies through SendBufferToServer_POST to a local game server started for each
 * test, and checks what reaches the game through nativeProcessResponsePOST. Each answer arrives as
 * the body, a bar and the operation number passed with the request, which lets a test match
 * answers to requests. Encryption is switched per test through use.encryption, and the server
 * shares the test's key.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import gameserver.GameServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** SendBufferToServer_POST against the game server's stand-in, answered in nativeProcessResponsePOST. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    private static final String KEY = "0123456789abcdef";

    private GameServerStandIn server;
    private ActivityController<IAPUnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown after the activity is destroyed.
        server = new GameServerStandIn(KEY);
        game = Game.launch();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Only use.encryption varies; the other three settings keep the values used across the tests.
     */
    private static void useEncryption(String useEncryption) {
        IAPManager.SetupAppConfig(new String[] { "iap.type", "use.system.alert", "debug", "use.encryption" },
                new String[] { "GOOGLE", "true", "false", useEncryption });
    }

    @Test
    public void encryptedRequestComesBackDecryptedWithItsOperation() throws Exception {
        useEncryption("true");
        IAPManager.SendBufferToServer_POST(server.url(), "{\"restore\":[\"iap.full_game\"]}", 7, KEY);
        // The reply arrives decrypted and carries operation 7, the number passed as the third
        // argument.
        assertEquals("nativeProcessResponsePOST({\"restore\":[\"iap.full_game\"]}|7)", Game.await("nativeProcessResponsePOST"));
    }

    @Test
    public void plainRequestComesBackAsSent() throws Exception {
        useEncryption("false");
        // The body holds +, &, % and spaces, and the test expects all of them back unchanged.
        IAPManager.SendBufferToServer_POST(server.url(), "{\"hello\":\"1+1=2 & 100%\"}", 3, KEY);
        assertEquals("nativeProcessResponsePOST({\"hello\":\"1+1=2 & 100%\"}|3)", Game.await("nativeProcessResponsePOST"));
    }

    @Test
    public void serverErrorBecomesTheGamesErrorData() throws Exception {
        useEncryption("true");
        // a key that AES refuses leaves the request undecryptable
        IAPManager.SendBufferToServer_POST(server.url(), "{\"hello\":1}", 4, "short");
        String answer = Game.await("nativeProcessResponsePOST");
        // Errors come back as JSON under data, with the text in et and the code in ec, still
        // followed by the operation number.
        assertTrue(answer, answer.matches("nativeProcessResponsePOST\\(\\{\"data\":\\{\"et\":\"Cannot decrypt.*\",\"ec\":400}}\\|4\\)"));
    }

    @Test
    public void unreachableServerGivesError666AfterTheRetries() throws Exception {
        int port;
        // Port 0 asks the system for a free port, and closing the socket straight away leaves
        // nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        useEncryption("true");
        IAPManager.SendBufferToServer_POST("http://127.0.0.1:" + port + "/", "{\"hello\":1}", 5, KEY);
        String answer = Game.await("nativeProcessResponsePOST");
        // Game.await allows ten seconds, so the failure has to be reported within that time.
        assertTrue(answer, answer.matches("nativeProcessResponsePOST\\(\\{\"data\":\\{\"et\":.*,\"ec\":666}}\\|5\\)"));
    }
}
