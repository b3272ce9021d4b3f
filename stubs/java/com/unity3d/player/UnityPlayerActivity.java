/*
 * Stand-in for the Unity engine's UnityPlayerActivity (a host, not rebuilt): a plain activity that
 * makes itself UnityPlayer.currentActivity, as the engine's does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shows no player view, unlike the engine's activity.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
