/*
 * Checks the device and app facts IAPManager reads from Android, its view of network connectivity,
 * and the log file that writelogout creates. The activity is launched in the field initializer, so
 * JUnit's fresh instance for each test gives that test its own launch, which tearDown destroys.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final ActivityController<IAPUnityPlayerActivity> game = Game.launch();

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    @Test
    public void appAndDeviceFactsComeFromTheManifestAndTheSystem() {
        Locale locale = Locale.getDefault();
        try {
            // Forced to France so the expected language code does not depend on the machine
            // running the test; the finally block restores it for later tests.
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr", IAPManager.GetDeviceLanguage());
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("com.galnetra.google.doctorwho", IAPManager.getAppPackageName());
        assertEquals("1.0", IAPManager.getApplicationVersion());
        // No installer is recorded until the next line sets one through the package manager, so
        // null comes back first.
        assertNull(IAPManager.getInstallLocation());
        game.get().getPackageManager().setInstallerPackageName("com.galnetra.google.doctorwho", "com.android.vending");
        assertEquals("com.android.vending", IAPManager.getInstallLocation());
    }

    @Test
    public void connectivityFollowsTheNetworks() throws Exception {
        IAPManager.Init(false);
        assertTrue(IAPManager.isConnected());
        assertTrue(IAPManager.isNetworkAvailable());

        Game.goOffline();
        assertFalse(IAPManager.isConnected());
        assertFalse(IAPManager.isNetworkAvailable());

        // offline, a purchase fails with no connection, unless IAP is disabled
        IAPManager.disableIAP();
        IAPManager.RequestProduct("iap.coins_100", "payload-disabled");
        // No failure callback arrives, so with IAP disabled the offline request does not end in a
        // no-connection failure.
        assertNull(Game.received("nativeFailedTransactionCallback"));
    }

    @Test
    public void writelogoutWritesTheTextToANewFileInDownloads() throws Exception {
        // Read before the call because the file is named after the current index, which then goes
        // up by one: index 3 writes myData3.txt and leaves 4.
        int number = IAPManager.s_nLogFileIndex;
        IAPManager.writelogout("server said hello");

        File file = new File(Environment.getExternalStorageDirectory(), "download/myData" + number + ".txt");
        // A newline is appended after the text.
        assertEquals("server said hello\n", Files.readString(file.toPath()));
        assertEquals(number + 1, IAPManager.s_nLogFileIndex);
    }
}
