/*
 * Listener for BLE events: discovery, connection and session setup, disconnection, adapter state,
 * errors, RSSI, characteristic reads, incoming data and OTA progress or success.
 */
package com.zalmefen.wellevex.blehelperlibrary.mcpp;

public interface McppBleCallbacks {

	public void DidDiscoverPeripheralCallback(String advertisingName, String peripheralName, int rssi, String uuid);
	
	public void DidConnectToPeripheralCallback();

	public void DidConnectToNonMpidPeripheralCallback();

	public void DidSetMPIDSessionCallback();
	
	public void DidDisconnectFromPeripheralCallback();

	public void DidBLEManagerStateChangeCallback(boolean isOn);

	/**
	 * errorType carries a McppBleErrorCode value; NRFOTAManager passes FAILED_OTA here.
	 */
	public void DidReceiveErrorCallback(int errorType);
	
	public void DidReceiveRssiCallback(int rssi);

	public void DidDiscoverUnknownCharacteristicCallback(String uuidToUnityGameObject);
	
	public void DidReadValueFromUnknownCharacteristicCallback(String uuidToUnityGameObject, ReadData readData);
	
	public void DidReceiveDataCallback(ReadData readData);
	
	public void OTAUpdateDidSucceedCallback();
	
	/**
	 * NRFOTAManager passes the DFU percent converted to float, so 42 arrives as 42.0.
	 */
	public void OTAUpdateProgressCallback(float otaProgress);
}
