package com.zalmefen.wellevex.blehelperlibrary.blemanager;

import android.bluetooth.BluetoothDevice;

/**
 * Events a BLE manager reports about a device link and about the adapter. Most callbacks name the
 * device they concern; implementers must handle every one.
 */
public interface BleManagerCallbacks {
	void onDeviceConnected(BluetoothDevice device);
	void onDeviceNotSupported(BluetoothDevice device);
	void onDeviceDisconnected(BluetoothDevice device);
	void onDeviceConnecting(BluetoothDevice device);
	void onDeviceDisconnecting(BluetoothDevice device);
	void onBatteryValueReceived(BluetoothDevice device, int value);
	void onBondingRequired(BluetoothDevice device);
	void onBonded(BluetoothDevice device);
	void onError(BluetoothDevice device, String message, int errorCode);
	void onDeviceReady(BluetoothDevice device);
	void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);
	
	/**
	 * Called when Bluetooth is turned ON.
	 */
	void onBluetoothEnabled();

	/**
	 * Called when Bluetooth is turned OFF.
	 */
	void onBluetoothDisabled();

	/**
	 * Returns whether Battery Level notifications should be enabled for the device.
	 */
	boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

	void onLinklossOccur(BluetoothDevice device);

	
}
