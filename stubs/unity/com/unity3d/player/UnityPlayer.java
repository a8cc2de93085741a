package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which Unity brings to the game and no registry
 * serves. It holds only what the plug-ins use: the activity Unity runs in, and the message channel
 * back to Unity, which here writes each message to the log under the tag "UnityPlayer".
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only logs here; Unity calls the named object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
