/*
 * Stand-in for the Unity engine's UnityPlayer (a host, not rebuilt): it keeps the activity that the
 * game runs in and takes the messages that the native side sends to the C# scripts, printing each
 * and keeping it in a list that the example and the tests read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message as "gameObject.methodName(message)", in the order received, from any thread. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Only prints and records the message; the engine's delivers it to the scripts.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
