package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (the game engine that loads this plug-in): the activity the
 * game runs in, and UnitySendMessage, which here logs each message under the tag "Unity" so that
 * a run can read what the game would receive.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
