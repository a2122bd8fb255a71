package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

/**
 * Receives what the device sends on the OTAP control point.
 */
public interface NXPOTABleCallbacks {
    void onOtapControlReceived(byte[] value);
}
