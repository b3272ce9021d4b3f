/*
 * Checks that showMessage turns string keys into an alert dialog with the matching texts, and
 * shows nothing once use.system.alert is false.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void dialogsShowTheStringsOfStringsIapUnlessSystemAlertsAreOff() {
        ActivityController<IAPUnityPlayerActivity> game = Game.launch();
        IAPManager.Init(false);
        IAPManager.showMessage("IAP_RESTORE_SUCCESSFULL_TITLE", "IAP_RESTORE_SUCCESSFULL_CONTENT", "BUTTON_OK");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title, message and positive button each come from the key given in the same position to
        // showMessage.
        assertEquals("Purchases restored", shadowOf(dialog).getTitle().toString());
        assertEquals("Your earlier purchases have been restored.", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        game.pause().stop().destroy();

        // A second launch resets the delegate, the messages and the market flag before the
        // settings change.
        game = Game.launch();
        // Clears the dialog from the first launch; otherwise the null check below would still see
        // it.
        ShadowAlertDialog.reset();
        IAPManager.SetupAppConfig(new String[] { "iap.type", "use.system.alert", "debug", "use.encryption" },
                new String[] { "GOOGLE", "false", "false", "true" });
        IAPManager.showMessage("NETWORK_ERROR_TITLE", "NETWORK_ERROR_CONTENT", "BUTTON_OK");
        // With system alerts off, no dialog is shown at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        game.pause().stop().destroy();
    }
}
