/*
 * Adapts low-level BLE link events into the listener calls and MPID session setup for one
 * connected device. Connection events update the shared ScanBleUtility.bleState and are forwarded
 * to the McppBleCallbacks listener. onDeviceConnecting must run before onFactoryKeyReceived,
 * because the device stored there is what lets the key handler report the session as initialized.
 * The factory key handler builds the token, looks up the public key, sets up encryption and sends
 * the session data back over UART. Incoming UART data then goes either through MPID decryption or
 * straight to the GenericDeviceService singleton's packet dispatcher.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.ConfigTable;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.DeviceType;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NRFOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.BLEState;
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniDelegate;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidToken;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

public class GenericBleCallbacksManager implements MpidStyleBLEManagerCallbacks {

    private static final String TAG = GenericBleCallbacksManager.class.getSimpleName();


    /**
     * Read only to decide whether a factory token carries a magic bullet config table. Packet
     * dispatch in GenericDeviceService uses UnityBridge.deviceType instead.
     */
    private int                 deviceType;
    private Context             mContext;
    private SharedBleManager mBleManager;
    private ScanBleUtility scanBleUtility;
    /**
     * This field and mMpidService hold the same lazily created GenericDeviceService singleton,
     * typed once as the JNI delegate and once as the MPID service.
     */
    private MpidJniDelegate     mpidJniDelegate     = GenericDeviceService.getSingleton();
    private MpidService mMpidService = GenericDeviceService.getSingleton();
    private McppBleCallbacks mMcppBLECallbacks;
    private ConfigTable mConfigTable;
    private BluetoothDevice bluetoothDevice;
    private NRFOTAManager nrfOtaManager;


    /**
     * mcppBleCallbacks and scanBleUtility may be null, since every use checks them. bleManager is
     * used unchecked, and context must be an Activity for the reconnection path in
     * onDeviceDisconnected.
     */
    public GenericBleCallbacksManager(SharedBleManager bleManager, McppBleCallbacks mcppBleCallbacks,int deviceType, ScanBleUtility scanBleUtility,Context context) {
        this.mBleManager = bleManager;
        this.mMcppBLECallbacks = mcppBleCallbacks;
        this.deviceType = deviceType;
        this.scanBleUtility = scanBleUtility;
        this.mContext = context;
    }

    @Override
    public void onBluetoothEnabled() {
        ILogger.d(TAG, "GenericBleCallbacksManager: onBluetoothEnabled: ");
        if (mMcppBLECallbacks !=null) {
            mMcppBLECallbacks.DidBLEManagerStateChangeCallback(true);
        }
    }

    @Override
    public void onBluetoothDisabled() {
        ILogger.d(TAG, "GenericBleCallbacksManager: onBluetoothDisabled: ");
        if (scanBleUtility != null) {
            // The scanner is nulled and nothing in this class sets it again, so for the rest of
            // this instance's life every later disconnect takes the non-reconnecting branch.
            scanBleUtility.dispose();
            scanBleUtility = null;
        }
        if (mMcppBLECallbacks !=null) {
            mMcppBLECallbacks.DidBLEManagerStateChangeCallback(false);
        }
    }

    /**
     * Callback when factory Key is received
     * @param key the factory token bytes
     */
    @Override
    public void onFactoryKeyReceived(byte[] key) {
        MpidToken fwToken;
        MpidService.MpidStatus status;
        int kid;
        // key must be non-null, because its length is read before anything else.
        int length=key.length;
        ILogger.d(TAG, "onFactoryKeyReceived Bytes: length "+length);
        ILogger.d(TAG, "onFactoryKeyReceived Bytes: "+ ParserUtils.parse(key));

        fwToken = new MpidToken(key);
        ILogger.d(TAG, fwToken.toString());
        kid = fwToken.getKeyID();

        // device type 2: read the magic bullet config table from the token
        if(deviceType == DeviceType.MAGICBULLET){
            mConfigTable = new ConfigTable(fwToken.mMagicDeviceConfigTable);
            Log.d(TAG, String.format("PWM Count: %s", mConfigTable.getPWMCount()));
            Log.d(TAG, String.format("\n%s", mConfigTable.toString()));
        }

        // Without a public key for this key ID, the method returns before encryption. No session
        // data is sent, no session callback fires and UnityBridge.mMpidSessionStatus keeps its old
        // value.
        byte[] encryptKey = PublicKeys.mPublicKeyMap.get(kid);
        if (encryptKey == null) {
            ILogger.d(TAG, String.format("Error: Public Key for KID=%d not found.", kid));
            return;
        }

        status = mMpidService.mpidEncrypt(fwToken, encryptKey);

        if(status != MpidService.MpidStatus.MPID_OKAY ){
            ILogger.i(TAG, "Could not encrypt with FW Token: "+status.name());
            return;
        }
        ILogger.d(TAG, "onFactoryKeyReceived Result of encrypt(with byte): "+status.name());
        ILogger.i(TAG, "Encrypt Setup Result: "+status.name());

        if(status != null) {
            // Only reached after the MPID_OKAY check above, so the shared session status recorded
            // here is always MPID_OKAY.
            UnityBridge.mMpidSessionStatus = status;
            if(status.equals(MpidService.MpidStatus.MPID_OKAY)) {
                // bluetoothDevice is set only by onDeviceConnecting. If that has not run yet, the
                // listener never gets DidSetMPIDSessionCallback, but the session data below is
                // still sent.
                if(bluetoothDevice !=null){
                    ILogger.d(TAG, String.format("Device info before session initialization: Name = %s , Address = %s",bluetoothDevice.getName(),bluetoothDevice.getAddress()));
                    onSessionInitialized(bluetoothDevice);
                }
            }
        }

        // Runs only after encryption succeeded. The device receives the key and salt produced by
        // mpidEncrypt on the same service object.
        byte[] publicKeyAndSalt = mMpidService.mpidGetPublicKeyAndSalt();
        mBleManager.send_session_data_uart(publicKeyAndSalt);

    }


    @Override
    public void onUartDataReceived(BluetoothDevice device, byte[] data) {
        ILogger.d(TAG, "onUartDataReceived: " + "\"" + ParserUtils.parse(data) + "\"" + " received, FW: MPiD Enabled: " + mBleManager.isMpidEnabled());
        // The connection's MPID flag chooses the path. Encrypted data goes to mpidDecryptData.
        // Plain data goes directly to the singleton's processDecryptedPacket, which forwards it to
        // the MCPP or magic bullet callbacks according to UnityBridge.deviceType.
        if (mBleManager.isMpidEnabled()) {
            ILogger.d(TAG, "Decrypting MPID encrypted data ...");
            mMpidService.mpidDecryptData(data);
        } else {
            ILogger.d(TAG, "Processing Day 0 decrypted data ...");
            mpidJniDelegate.processDecryptedPacket(data);
        }
    }

    @Override
    public void onUartDataSent(BluetoothDevice device, byte[] data) {
        ILogger.d(TAG, "onUartDataSent: ");
    }

    /**
     * FOR MPID
     * Callback when mpid session is initialized
     */
    @Override
    public void onSessionInitialized(BluetoothDevice device) {
        ILogger.d(TAG, "onSessionInitialized: ");
        if (mMcppBLECallbacks !=null) {
            mMcppBLECallbacks.DidSetMPIDSessionCallback();
        }

    }

    /**
     * FOR MPID
     * Callback when ble device is connecting
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceConnecting: ");
        // Remembered so that a later successful factory key exchange can call onSessionInitialized
        // for this device.
        bluetoothDevice =device;
    }

    /**
     * FOR MPID
     * Callback when ble device is connected
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceConnected: ");
        // bleState is static, so this change is visible to every ScanBleUtility user, not just
        // this instance.
        ScanBleUtility.bleState = BLEState.CONNECTED;
        if (mMcppBLECallbacks !=null) {
            mMcppBLECallbacks.DidConnectToPeripheralCallback();
        }
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceDisconnecting: ");
    }

    /**
     * FOR MPID
     * Callback when ble device is disconnected
     *
     * @param device the disconnected device
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceDisconnected: ");
        // With no listener, a disconnect neither changes bleState nor starts a rescan.
        if (mMcppBLECallbacks !=null) {
            // When reconnection is allowed, the listener is not told about the disconnect. A new
            // scan starts instead, unless Bluetooth was turned off and the scanner disposed.
            if (BleManager.allowReconnection && scanBleUtility != null){
                ScanBleUtility.bleState = BLEState.RECONNECTING;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the current UnityBridge.scanTimeout each time a reconnection scan
                        // starts.
                        scanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);
                    }
                });
            }else {
                ScanBleUtility.bleState = BLEState.DISCONNECTED;
                // In DFU mode the state still becomes DISCONNECTED, but the listener is not told.
                if (!UnityBridge.isDfuMode) {
                    mMcppBLECallbacks.DidDisconnectFromPeripheralCallback();
                }
            }
        }
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        ILogger.d(TAG, "onLinklossOccur: ");
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean isFailed) {
        ILogger.d(TAG, "onServicesDiscovered: ");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceReady: ");
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // Errors are only logged; no state changes and no callback is forwarded.
        ILogger.d(TAG, "onError: \n" +
                "Device = " + device + "\n" +
                "Error Message = " + message + "\n" +
                "Error Code = " + errorCode);

    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        ILogger.d(TAG, "onDeviceNotSupported: ");
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        // Battery level notifications are never requested for any device.
        return false;
    }

    @Override
    public void onDataSent(boolean success) {

    }

    @Override
    public void onDataReceived(boolean success) {

    }

    public void setNrfOtaManagerInstance(NRFOTAManager nrfOtaManagerInstance) {
        nrfOtaManager = nrfOtaManagerInstance;
    }

    /**
     * Stays null until onFactoryKeyReceived runs with deviceType equal to DeviceType.MAGICBULLET.
     */
    public ConfigTable getMagicBulletConfigTable() {
        return mConfigTable;
    }

    /**
     * Returns false both when the pin is not an input and when no config table exists yet, so
     * callers cannot tell these apart without getMagicBulletConfigTable.
     */
    public boolean isGpioInputPin(int pin){
        if (mConfigTable!=null){
            if (mConfigTable.isPinInput(pin)){
                return true;
            }
        }else {
            ILogger.d(TAG, "GPIO - Config Table is NULL");
        }
        return false;
    }

    /**
     * Same rule as isGpioInputPin: a missing table and a non-output pin both give false, and only
     * the missing table is logged.
     */
    public boolean isGpioOutputPin(int pin){
        if (mConfigTable!=null){
            if (mConfigTable.isPinOutput(pin)){
                return true;
            }
        }else {
            ILogger.d(TAG, "GPIO - Config Table is NULL");
        }
        return false;
    }
}
