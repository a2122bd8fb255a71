/*
 * Holds one Wi-Fi multicast lock, created on the first enable call and reused afterwards, so the
 * app can receive broadcast and multicast packets.
 */
package com.jalveto.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.unity3d.player.UnityPlayer;

@SuppressLint("MissingPermission")
public abstract class NativeBroadcast {
    private static WifiManager.MulticastLock _multicastLock;

    public static void enableBroadcastReception() {
        if (_multicastLock == null) {
            WifiManager wm = (WifiManager) UnityPlayer.currentActivity.getSystemService(Context.WIFI_SERVICE);
            _multicastLock = wm.createMulticastLock("UnityMulticastLock");
        }

        // The lock is reference-counted by default, so each acquire needs its own release; disable
        // needs a prior enable, since the lock only exists after one.
        _multicastLock.acquire();
    }

    public static void disableBroadcastReception() {
        _multicastLock.release();
    }
}
