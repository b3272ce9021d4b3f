/*
 * Follows the game's activity from launch to destruction and checks the native calls and the state
 * it hands the game on the way.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void launcherActivityReachesTheGameThroughItsWholeLifecycle() throws Exception {
        ActivityController<IAPUnityPlayerActivity> game = Game.launch();
        // The launched activity becomes the one UnityPlayer exposes to the game.
        assertEquals(game.get(), UnityPlayer.currentActivity);
        assertEquals("nativeOnCreate()", Game.await("nativeOnCreate"));
        // The internal files path is the activity's own files directory.
        assertEquals(game.get().getFilesDir().getPath(), IAPManager.GetFilesDirInternalPath());

        game.pause().stop().destroy();
        assertEquals("nativeOnDestroy()", Game.await("nativeOnDestroy"));
    }
}
