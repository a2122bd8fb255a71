package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Adds data-transfer and session events to BleManagerCallbacks; implementers must also handle
 * every base callback.
 */
public interface MpidStyleBLEManagerCallbacks extends BleManagerCallbacks {

    void onDataReceived(boolean isSuccess);
    void onFactoryKeyReceived(byte[] receivedBytes);
    void onDataSent(boolean isSuccess);

    /**
     * Invoked when the session with the device has been initialized.
     * @param bluetoothDevice caller's bluetooth device.
     */
    void onSessionInitialized(BluetoothDevice bluetoothDevice);

    void onUartDataReceived(BluetoothDevice device, byte[] data);

    void onUartDataSent(BluetoothDevice device, byte[] data);
}
