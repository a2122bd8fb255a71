/*
 * Six int link states, numbered 0 to 5 from scanning to disconnected.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils;

public interface BLEState {

    int SCANNING = 0;
    int CONNECTING = 1;
    int RECONNECTING = 2;
    int CONNECTED = 3;
    int DISCONNECTING = 4;
    int DISCONNECTED = 5;
}
