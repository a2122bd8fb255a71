/*
 * Thin static bridge from Unity to the Flurry analytics agent. init builds the agent with logging
 * on against the current Unity activity and must run before the other calls. The event overloads
 * take parameters as key then value pairs, and eventStart and eventEnd bracket a timed event by
 * its name.
 */
package com.jalveto.core;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public abstract class NativeFlurry {
    public static void init(String key) {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(UnityPlayer.currentActivity, key);
    }

    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    public static void event(String name) {
        FlurryAgent.logEvent(name);
    }

    public static void event(String name, String param1, String param2) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(param1, param2);

        FlurryAgent.logEvent(name, hashMap);
    }

    /**
     * If param3 equals param1, the second put overwrites the first, so only one parameter is sent.
     */
    public static void event(String name, String param1, String param2, String param3, String param4) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(param1, param2);
        hashMap.put(param3, param4);

        FlurryAgent.logEvent(name, hashMap);
    }

    public static void eventStart(String name) {
        FlurryAgent.logEvent(name, true);
    }

    /**
     * Ends the timed event started by eventStart with the same name.
     */
    public static void eventEnd(String name) {
        FlurryAgent.endTimedEvent(name);
    }

    public static void eventEnd(String name, String param1, String param2) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(param1, param2);

        FlurryAgent.endTimedEvent(name, hashMap);
    }
}
