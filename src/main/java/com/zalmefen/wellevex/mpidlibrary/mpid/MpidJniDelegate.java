package com.zalmefen.wellevex.mpidlibrary.mpid;

/**
 * Receives what the native MPID library hands back through MpidJniHandler: decrypted packets for
 * the app, and encrypted packets to send to the device.
 */
public interface MpidJniDelegate {

    void processDecryptedPacket(byte[] data);

    void sendEncryptedPacket(byte[] data);
}
