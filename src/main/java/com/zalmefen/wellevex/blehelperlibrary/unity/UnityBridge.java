package com.zalmefen.wellevex.blehelperlibrary.unity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.BleManager;
import com.zalmefen.wellevex.blehelperlibrary.blemanager.MpidStyleBLEManagerCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericBleCallbacksManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericNordicBleManager;
import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletPeripheral;
import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletRequest;
import com.zalmefen.wellevex.blehelperlibrary.generic.ServiceType;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.ConfigTable;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceHelper;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceRequest;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceRequestCommand;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceRequest;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceRequestCommand;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.PWMChannel;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.PWMServiceHelper;
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.PWMServiceRequest;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.DeviceType;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleErrorCode;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.ota.nrf.NRFOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.NXPOTAManager;
import com.zalmefen.wellevex.blehelperlibrary.ota.nxp.OtapController;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.blehelperlibrary.utils.MpidState;
import com.zalmefen.wellevex.blehelperlibrary.utils.PublicKeys;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniHandler;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Arrays;
import java.util.UUID;

/**
 * The type Unity bridge.
 */
public class UnityBridge {

    private static final String TAG = UnityBridge.class.getSimpleName();
    /**
     * The Manager state w.r.t Unity.
     */
    public interface ManagerState {
        /**
         * Integer states returned to Unity. Changing a value changes what callers receive from
         * GetBLEManagerState and GetBleState.
         */
        int UNKNOWN = 0;
        int RESETTING = 1;
        int UNSUPPORTED = 2;
        int UNAUTHORIZED = 3;
        int POWERED_OFF = 4;
        int POWERED_ON = 5;
    }

    private Context mContext;

    private McppBleCallbacks mMcppBLECallbacks;
    private String unityApplicationId;
    private BleManager<MpidStyleBLEManagerCallbacks> mBleManager;
    private ScanBleUtility mScanUtility = null;
    private GenericNordicBleManager mBleManagerNRF = null;
    private GenericHwidBleManager mBleManagerNXP = null;
    private NRFOTAManager nrfOtaManager;
    private NXPOTAManager nxpOtaManager;
    private BluetoothAdapter mBluetoothAdapter;
    private GenericBleCallbacksManager mGenericBleCallbacksManager = null;
    private boolean shouldWriteWithResponse = false;
    private int maxRetryOnConnectFailure = 3;
    /**
     * The constant scanTimeout.
     */
    public static int scanTimeout;
    /**
     * The constant mMpidSessionStatus.
     */
    public static volatile MpidService.MpidStatus mMpidSessionStatus;
    /**
     * The constant unityActivity.
     */
    public static Activity unityActivity;
    /**
     * The constant isDfuMode.
     */
    public static volatile boolean isDfuMode;
    /**
     * The constant magicBulletServiceType.
     */
    public static volatile int magicBulletServiceType;
    /**
     * The constant deviceType.
     */
    public static int deviceType;
    private MagicBulletRequest magicBulletRequest;
    /**
     * The M config table.
     */
    public ConfigTable mConfigTable;


    /**
     * Instantiates a new Unity bridge.
     *
     * @param context              the context
     * @param mMcppBLECallbacks    the m mcpp ble callbacks
     * @param unityApplicationName the unity application name
     */
    public UnityBridge(Context context, McppBleCallbacks mMcppBLECallbacks, String unityApplicationName) {
        this.mContext = context;
        this.mMcppBLECallbacks = mMcppBLECallbacks;
        this.unityApplicationId = unityApplicationName;
        // Context must be an Activity, because this casts it and stores it in the static
        // unityActivity. Any other Context throws ClassCastException. The last bridge constructed
        // replaces the activity for every caller.
        getUnityActivityInstance(context);
        initialize();

    }

    /**
     * Dispose
     */
    public void Dispose() {
        ILogger.d(TAG, "Dispose()");

        // Only the manager from the most recent Scan is disposed. Before any scan this does
        // nothing.
        if (mBleManager != null) {
            mBleManager.dispose();

        }


    }

    private void initialize() {
        // Callbacks are registered with the shared service at construction, before any scan or
        // MPID traffic can use them.
        GenericDeviceService.getSingleton().setMcppBleCallbacks(mMcppBLECallbacks);
        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter stays null on devices without Bluetooth. Methods that use it check for null
        // first.
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    /**
     * Gets BLE manager state.
     *
     * @return the ble manager state
     */
    public int GetBLEManagerState() {
        // Only UNSUPPORTED, POWERED_ON and POWERED_OFF come out of here. UNSUPPORTED means the
        // device has no Bluetooth adapter.
        if (mBluetoothAdapter == null) {
            return ManagerState.UNSUPPORTED;
        } else if (mBluetoothAdapter.isEnabled()) {
            return ManagerState.POWERED_ON;
        } else {
            return ManagerState.POWERED_OFF;
        }
    }


    /**
     * Sets ble manager state.
     *
     * @param shouldBLEBePoweredOn bPowerState: A boolean value to power on or off the ble state
     */
    public void SetBLEManagerState(boolean shouldBLEBePoweredOn) {

        if (mBluetoothAdapter == null) {
            ILogger.e(TAG, "SetBLEManagerState: mBluetoothAdapter is null");
            return;
        }
        // BluetoothAdapter enable and disable are asynchronous requests. Their boolean result is
        // ignored, so the state may not have changed when this returns.
        if (shouldBLEBePoweredOn) {
            ILogger.i(TAG, "Activating Bluetooth...");
            mBluetoothAdapter.enable();
        } else {
            ILogger.i(TAG, "Deactivating Bluetooth...");
            mBluetoothAdapter.disable();
        }
    }

    /**
     * Sets device type.
     *
     * @param argDeviceType the arg device type
     */
    public void SetDeviceType(int argDeviceType) {
        ILogger.i(TAG, "Setting Device Type in SDK ...");
        deviceType = argDeviceType;
        // The device type is static and shared by all bridges. Types 0 and 2 take the Nordic path
        // and 1 takes the NXP path. Call this before Scan: ScanNRF and ScanNXP hand the scan
        // utility to the OTA manager created here, and skip that step if it is missing.
        // Any other value makes Scan, ConnectTo and OTA do nothing.
        switch (deviceType) {
            case DeviceType.NRF:
            case DeviceType.MAGICBULLET:
                nrfOtaManager = new NRFOTAManager(mContext, mMcppBLECallbacks);
                ILogger.d(TAG, "Unity Application ID : " + unityApplicationId);
                nrfOtaManager.setUnityApplicationId(unityApplicationId);
                ILogger.d(TAG, "Device Type Set == " + deviceType);
                break;


            case DeviceType.NXP:
                nxpOtaManager = new NXPOTAManager(mMcppBLECallbacks, unityApplicationId);
                break;
            default:
                break;
        }

    }

    /**
     * Sets should write to tx with response.
     *
     * @param isWriteWithResponse the is write with response
     */
    public void SetShouldWriteToTXWithResponse(boolean isWriteWithResponse) {
        // The value is kept so managers created by a later Scan inherit it. If a manager already
        // exists for the current device type, it is updated at once.
        shouldWriteWithResponse = isWriteWithResponse;
        switch (deviceType) {
            case DeviceType.NRF:
            case DeviceType.MAGICBULLET:
                if (mBleManagerNRF != null) mBleManagerNRF.setWriteWithResponse(isWriteWithResponse);
                break;
            case DeviceType.NXP:
                if (mBleManagerNXP != null) mBleManagerNXP.setWriteWithResponse(isWriteWithResponse);
                break;

            default:
                break;
        }

    }

    /**
     * Sets mpid characteristic.
     *
     * @param tXCharUuid    the t x char uuid
     * @param rXCharUuid    the r x char uuid
     * @param MfgCharUuid   the mfg char uuid
     * @param sessionCharId the session char id
     */
    public void SetMPIDCharacteristic(String tXCharUuid, String rXCharUuid, String MfgCharUuid, String sessionCharId) {
        BLEConstants.TX_CHAR_KEY = tXCharUuid;
        BLEConstants.RX_CHAR_KEY = rXCharUuid;
        BLEConstants.MFG_CHAR_KEY = MfgCharUuid;
        BLEConstants.SESSION_CHAR_KEY = sessionCharId;

        // Key strings are stored first and then parsed. A null or malformed string makes
        // UUID.fromString throw, which leaves the keys updated and only some UUIDs replaced.
        BLEConstants.TX_CHAR_UUID = UUID.fromString(tXCharUuid);
        BLEConstants.RX_CHAR_UUID = UUID.fromString(rXCharUuid);
        BLEConstants.MFG_CHAR_UUID = UUID.fromString(MfgCharUuid);
        BLEConstants.SESSION_CHAR_UUID = UUID.fromString(sessionCharId);
    }

    /**
     * Sets manufacturing public key.
     *
     * @param manufacturerID the key ID of the tokens this key verifies
     * @param publicKeyPEM   the public key content of PEM formatted public key
     */
    public void SetManufacturingPublicKey(int manufacturerID, byte[] publicKeyPEM) {
        // The key ID and the PEM bytes are passed on without being checked.
        PublicKeys.SetPublicKey(manufacturerID, publicKeyPEM);
    }

    /**
     * Sets max retry on connect failure.
     *
     * @param maxRetryOnConnectFailure the max retry on connect failure
     */
    public void SetMaxRetryOnConnectFailure(int maxRetryOnConnectFailure) {
        // Same pattern as the write mode. The stored count, 3 by default, is applied to managers
        // created later, and any current manager is updated immediately.
        this.maxRetryOnConnectFailure = maxRetryOnConnectFailure;
        switch (deviceType) {
            case DeviceType.NRF:
            case DeviceType.MAGICBULLET:
                if (mBleManagerNRF != null) mBleManagerNRF.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);
                break;
            case DeviceType.NXP:
                if (mBleManagerNXP != null) mBleManagerNXP.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);
                break;

            default:
                break;
        }
    }

    /**
     * Scan ble.
     */
    public void Scan() {

        Scan(null, null);
    }

    /**
     * Scan ble.
     *
     * @param serviceUuids the service uuids to scan for
     * @param deviceName   the device names to scan for
     */
    public void Scan(String[] serviceUuids, String[] deviceName) {
        ILogger.i(TAG, "Shared Scan() called...");
        // Each new scan clears the static DFU flag, and releases the scan and manager of the
        // previous one, which it replaces.
        isDfuMode = false;
        if (mScanUtility != null) mScanUtility.dispose();
        if (mBleManager != null) mBleManager.dispose();

        switch (deviceType) {
            case DeviceType.NRF:
            case DeviceType.MAGICBULLET:
                ScanNRF(serviceUuids, deviceName);
                break;
            case DeviceType.NXP:
                ScanNXP(serviceUuids, deviceName);
                break;
            default:
                break;
        }
    }

    private void ScanNRF(String[] serviceUuids, String[] deviceName) {
        ILogger.d(TAG, String.format("ScanNRF from UnityBridge: %s, %s", Arrays.toString(deviceName), Arrays.toString(serviceUuids)));
        mBleManagerNRF = new GenericNordicBleManager(mContext);
        mScanUtility = new ScanBleUtility(mBluetoothAdapter, mBleManagerNRF);
        mScanUtility.setMcppBleCallbacks(mMcppBLECallbacks);

        mGenericBleCallbacksManager = new GenericBleCallbacksManager(mBleManagerNRF, mMcppBLECallbacks, deviceType, mScanUtility, getActivity());
        mBleManagerNRF.setGattCallbacks(mGenericBleCallbacksManager);
        mBleManagerNRF.setMcppBleCallbacks(mMcppBLECallbacks);
        mBleManagerNRF.setWriteWithResponse(shouldWriteWithResponse);
        mBleManagerNRF.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);

        // mBleManager tracks the newest manager so Dispose can reach it. Each Scan builds a new
        // manager and scan utility and replaces the previous ones.
        mBleManager = mBleManagerNRF;
        GenericDeviceService.setBleManager(mBleManagerNRF);
        // The JNI delegate is registered after the service has the new manager, so MPID traffic
        // from native code reaches the current connection.
        MpidJniHandler.setMpidJniDelegate(GenericDeviceService.getSingleton());

        mScanUtility.setupScanFilter(serviceUuids, deviceName);

        // The OTA manager, made by SetDeviceType, needs the live scan utility. It is set before
        // scanning starts so the device it later picks is the one this scan finds.
        if (nrfOtaManager != null) nrfOtaManager.setScanBleUtility(mScanUtility);


        // Filters, callbacks, write mode and retry count are all applied above, before scanning
        // starts. Results that arrive early therefore see a fully configured manager. scanTimeout
        // stays 0 until SetScanTimeout is called.
        mScanUtility.scanLeDevice(true, scanTimeout);
    }

    private void ScanNXP(String[] serviceUuids, String[] deviceName) {
        ILogger.d(TAG, String.format("ScanNXP from UnityBridge: %s, %s", Arrays.toString(deviceName), Arrays.toString(serviceUuids)));
        mBleManagerNXP = new GenericHwidBleManager(mContext);
        mScanUtility = new ScanBleUtility(mBluetoothAdapter, mBleManagerNXP);
        mScanUtility.setMcppBleCallbacks(mMcppBLECallbacks);

        mGenericBleCallbacksManager = new GenericBleCallbacksManager(mBleManagerNXP, mMcppBLECallbacks, deviceType, mScanUtility, getActivity());

        mBleManagerNXP.setGattCallbacks(mGenericBleCallbacksManager);
        mBleManagerNXP.setNXPOTACallbacks(NXPOTAManager.nxpotaBleCallbacks);

        mBleManagerNXP.setMcppBleCallbacks(mMcppBLECallbacks);
        mBleManagerNXP.setWriteWithResponse(shouldWriteWithResponse);
        mBleManagerNXP.setMaxRetryOnConnectFailure(maxRetryOnConnectFailure);

        mBleManager = mBleManagerNXP;
        GenericDeviceService.setBleManager(mBleManagerNXP);
        MpidJniHandler.setMpidJniDelegate(GenericDeviceService.getSingleton());

        // OtapController is a shared singleton. Each NXP scan points it at the newest manager, and
        // the NXP OTA manager gets the same one just below.
        OtapController.getInstance().setBleManager(mBleManagerNXP);
        OtapController.getInstance().setMcppBleCallbacks(mMcppBLECallbacks);


        mScanUtility.setupScanFilter(serviceUuids, deviceName);

        if (nxpOtaManager != null) {
            nxpOtaManager.setScanBleUtility(mScanUtility);
            nxpOtaManager.setBleManager(mBleManagerNXP);
        }

        mScanUtility.scanLeDevice(true, scanTimeout);
    }

    /**
     * Stop scanning.
     */
    public void StopScanning() {
        if (mScanUtility == null) return;

        mScanUtility.stopScanning(false);
    }

    /**
     * Connect to.
     *
     * @param peripheralName the peripheral name
     */
    public void ConnectTo(String peripheralName) {
        // Both a manager and a scan utility exist only after Scan, so connecting without a prior
        // scan does nothing.
        if (getBleManager() == null) return;
        if (mScanUtility == null) return;

        // Only one connection is allowed. A second request while connected is logged and ignored.
        boolean isConnected = getBleManager().isConnected();
        if (isConnected) {
            ILogger.w(TAG, "Cannot connect. Already a have a connection!");
            return;
        }

        boolean connectStatus = mScanUtility.connect(peripheralName);
        if (connectStatus) {
            ILogger.d(TAG, String.format("Connecting to address %s... ", peripheralName));
        } else {
            ILogger.e(TAG, String.format("Could not find device to connect to: %s", peripheralName));
        }
    }

    /**
     * Disconnect.
     */
    public void Disconnect() {
        if (getBleManager() == null) return;

        // When nothing is connected, a call here stops any scan that is still running.
        boolean isConnected = getBleManager().isConnected();
        if (isConnected) {
            ILogger.d(TAG, "Disconnecting... BLE from UnityBridge");
            getBleManager().disconnect();

        } else {
            mScanUtility.stopScanning(false);
        }
    }

    /**
     * Enable notifications.
     *
     * @param shouldEnable the should enable
     */
    public void EnableNotifications(boolean shouldEnable) {
        GenericDeviceService.getSingleton().enableNotifications(shouldEnable);
    }

    /**
     * Sends the data to the Peripheral Device using the Characteristics UUID if passed. If not, the data
     * will be MPID encrypted and sent.
     *
     * @param data                        : The data as byte array
     * @param BluetoothCharacteristicUUID : The Characteristic UUID to which the Data has to be sent
     */
    public void SendData(byte[] data, String BluetoothCharacteristicUUID) {
        // The payload is logged as text in the platform default charset, so binary data appears
        // garbled in the log.
        ILogger.d(TAG, String.format("SendData: data = " + "%s" + " , characteristicUUID = %s", data != null ? new String(data) : "null", BluetoothCharacteristicUUID));
        GenericDeviceService singleton = GenericDeviceService.getSingleton();

        // A null UUID sends the data through MPID encryption. Any non-null UUID writes the bytes
        // unencrypted to that characteristic.
        if (BluetoothCharacteristicUUID == null) {
            singleton.mpidEncryptData(data);
        } else {
            singleton.writeCharacteristic(data, BluetoothCharacteristicUUID);
        }
    }


    /**
     * Reads Data from the Peripheral specified in the characteristics UUID.
     *
     * @param BluetoothCharacteristicUUID : The UUID of the Characteristic, from which the data has to be Read.
     */
    public void ReadData(String BluetoothCharacteristicUUID) {
        GenericDeviceService.getSingleton().readCharacteristic(BluetoothCharacteristicUUID);
    }


    /**
     * This function will read the RSSI level for the currently connected peripheral. Use this function reasonably as the
     * RSSI will be a single shot instead of a periodic reading.
     */

    public void ReadRssi() {
        if (getBleManager() == null) return;

        getBleManager().readRssiLevel();
    }


    /**
     * Starts an OTA update from the given file (Day-Zero OTA for NRF devices).
     *
     * @param filePath : Path of the file that contains the OTA info.
     */
    public void StartOTAWithFile(String filePath) {
        ILogger.d(TAG, "StartOTAWithFile: File == " + filePath + "\n Files Directory = " + mContext.getFilesDir());

        if (getBleManager() != null)
            ILogger.d(TAG, "BLE Connection state before starting OTA = " + getBleManager().isConnected());

        if ((filePath == null) || (filePath.isEmpty())) {
            ILogger.d(TAG, "StartOTAWithFile: File path is EMPTY or NULL");
            return;
        }
        // Only device type 0 starts a Nordic OTA here. Type 2 scans through the Nordic path, but
        // this method does nothing for it.
        switch (deviceType) {
            case DeviceType.NRF:
                if (mMcppBLECallbacks != null && nrfOtaManager != null) {
                    if (mScanUtility != null) {
                        ILogger.d(TAG, "Setting selected device: Name = " + mScanUtility.getDeviceName() + ", Address = " + mScanUtility.getDeviceAddress());
                        // The scanned device is handed to the OTA manager before the start so the
                        // update targets it. Without a prior scan, the OTA manager keeps whatever
                        // device it already held.
                        nrfOtaManager.setSelectedDevice(mScanUtility.getDevice());
                    }
                    // The callbacks manager, which exists once a scan has run, needs the OTA
                    // instance so that connection events during the update reach it.
                    if (mGenericBleCallbacksManager != null)
                        mGenericBleCallbacksManager.setNrfOtaManagerInstance(nrfOtaManager);
                    nrfOtaManager.startDayZeroOTA(filePath);
                }
                break;
            case DeviceType.NXP:
                if (mMcppBLECallbacks != null && nxpOtaManager != null) {
                    nxpOtaManager.startNXPOTAwithFile(filePath);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Starts a secure OTA with the given payload, signing key and signature.
     *
     * @param payload    : The OTA payload as byte array.
     * @param signingKey : The signing key.
     * @param signature  : The signature as byte array.
     */

    public void StartSecureOTA(byte[] payload, String signingKey, byte[] signature) {
        ILogger.d(TAG, "StartSecureOTA: called ...");

        // The payload and signature must be non-empty and the key non-null. An empty key string is
        // still accepted. A rejected call reports INVALID_SECURE_OTA_DATA through the callbacks, if
        // they are set, and starts nothing.
        if ((payload == null || payload.length == 0) || (signature == null || signature.length == 0) || (signingKey == null)) {
            if (mMcppBLECallbacks != null)
                mMcppBLECallbacks.DidReceiveErrorCallback(McppBleErrorCode.INVALID_SECURE_OTA_DATA);
            return;
        }
        ILogger.d(TAG, "\n Payload = " + Arrays.toString(payload) + "\nSigning Key = " + signingKey + "\nSignature = " + Arrays.toString(signature));
        switch (deviceType) {
            case DeviceType.NRF:


                if (mMcppBLECallbacks != null && nrfOtaManager != null) {
                    if (mScanUtility != null) {
                        //Set the selected DFU device
                        ILogger.d(TAG, "Setting selected device: Name = " + mScanUtility.getDeviceName() + ", Address = " + mScanUtility.getDeviceAddress());
                        // As in StartOTAWithFile, the device from the last scan becomes the DFU
                        // target before the service starts.
                        nrfOtaManager.setSelectedDevice(mScanUtility.getDevice());
                    }

                    if (mGenericBleCallbacksManager != null)
                        mGenericBleCallbacksManager.setNrfOtaManagerInstance(nrfOtaManager);
                    nrfOtaManager.startSecureOTAService(payload, signingKey, signature)
                    ;
                }

                break;

            case DeviceType.NXP:
                ILogger.d(TAG, "StartSecureOTA for NXP: from UnityBridge ");
                if (mMcppBLECallbacks != null && nxpOtaManager != null) {
                    nxpOtaManager.startSecureNXPOTA(payload, signingKey, signature);
                }
                break;

            default:
                break;
        }
    }

    /**
     * This is a utility function to create Public key from the file at the given path.
     *
     * @param keyPath : The Path where the file contents are available internally
     * @return  A <b>(ReadData)</b> Object containing the result and the corresponding public key as byte array.
     */
    public ReadData CreatePublicKey(String keyPath) {
        return new ReadData(FileUtils.createPublicKey(keyPath));
    }

    /**
     * This is a utility function to create signature bytes from the binary OTA file contents.
     *
     * @param readBytes : The Binary OTA file contents as byte array.
     * @return  A <b>(ReadData)</b> Object containing the result and the corresponding bytes.
     */
    public ReadData CreateSignatureBytes(byte[] readBytes) {
        return new ReadData(FileUtils.createSignatureBytes(readBytes));
    }

    /**
     * A utility function to Verify the Contents of the OTA File with the corresponding Signature.
     *
     * @return boolean: A <b>boolean</b> value indicating whether the contents of the OTA File has been
     * verified successfully with the corresponding signature or not.
     */
    public boolean VerifySignature(byte[] signature, byte[] payload, byte[] signingKey) {
        return GenericDeviceService.getSingleton().verifySignature(payload, signingKey, signature);
    }

    /**
     * Gets ble manager.
     *
     * @return the ble manager
     */
    public BleManager getBleManager() throws NullPointerException {
        BleManager bleManager = null;

        // Returns null until Scan has created the manager for the current device type, and always
        // returns null for unknown types.
        switch (deviceType) {
            case DeviceType.NRF:
            case DeviceType.MAGICBULLET:
                bleManager = mBleManagerNRF;
                break;
            case DeviceType.NXP:
                bleManager = mBleManagerNXP;
                break;
            default:
                break;
        }

        return bleManager;
    }

    /**
     * Gets ble state.
     *
     * @return the ble state
     */
    public int GetBleState() {
        // Before any scan this reports POWERED_ON, whatever the adapter's actual state.
        if (mScanUtility != null) {
            return mScanUtility.getBleState();
        } else {
            return ManagerState.POWERED_ON;
        }
    }

    /**
     * Is device mpid enabled boolean.
     *
     * @return <b>true</b> if the device is MPID Enabled or not
     */
    public boolean IsDeviceMpidEnabled() {
        // False when no manager exists yet.
        return (getBleManager() != null && getBleManager().isMpidAvailable());
    }

    /**
     * Gets mpid session state.
     *
     * @return <b>1</b> if MPID Session is Active, <b>0</b> if MPID session is INACTIVE, <b>2</b> if there is NO Associated BLEManager Object
     */
    public int GetMpidSessionState() {

        if (getBleManager() != null) {

            // VALID only when the static status is MPID_OKAY. A null status counts as INVALID.
            // UNKNOWN means no manager exists yet.
            return mMpidSessionStatus != null && mMpidSessionStatus == MpidService.MpidStatus.MPID_OKAY ? MpidState.VALID : MpidState.INVALID;
        } else {
            return MpidState.UNKNOWN;
        }
    }

    /**
     * Sets scan timeout.
     *
     * @param ms the ms
     */
    public void SetScanTimeout(int ms) {
        scanTimeout = ms;

    }

    /**
     * Allow reconnection.
     *
     * @param argAllowReconnect the arg allow reconnect
     */
    public void AllowReconnection(boolean argAllowReconnect) {
        // Static flag read by every manager, including ones not created by this bridge.
        BleManager.allowReconnection = argAllowReconnect;
    }

    /**
     * Enable mcpp debug log.
     *
     * @param argLogEnabled the arg log enabled
     */
    public void EnableMCPPDebugLog(boolean argLogEnabled) {
        // Global switch for ILogger. The android.util.Log calls in this class ignore it.
        ILogger.enabled = argLogEnabled;
    }

    /**
     * Gets unity activity instance.
     */
    public static void getUnityActivityInstance(Context context) {
        unityActivity = (Activity) context;
        ILogger.d(TAG, "receive Unity Activity Instance");
    }

    /**
     * Is unity activity paused.
     *
     * @param bPause the b pause
     */
    public void IsUnityActivityPaused(boolean bPause) {
        // Forwarded to the static Nordic OTA manager whatever the device type.
        if (bPause) {
            NRFOTAManager.onPauseCalled();
        } else {
            NRFOTAManager.onResumeCalled();
        }
    }

    /**
     * Gets activity.
     *
     * @return the activity
     */
    public static Activity getActivity() {
        if (unityActivity != null) {
            return unityActivity;
        } else {
            return null;
        }
    }

    /**
     * Gets application context.
     *
     * @return the application context
     */
    public static Context getApplicationContext() {
        // Null until a bridge has been constructed with an Activity.
        if (getActivity() != null) {
            return getActivity().getApplicationContext();
        } else {
            return null;
        }
    }

    /**
     * Send Magic Bullet General Service Requests
     *
     * @param commandType : Integer based on commands present in General Command Type
     */
    public void SendMagicBulletGeneralServiceRequest(int commandType) {

        // Set before the request is built. It is volatile, so other threads read the type of the
        // latest request: 0 for general, 6 for PWM, 5 for GPIO.
        magicBulletServiceType = ServiceType.GENERAL;

        Log.d(TAG, "Service Type = " + magicBulletServiceType + ", command type = " + commandType);
        switch (commandType) {
            case GeneralServiceRequestCommand.OTA_ENABLE:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.OTA_ENABLE);
                break;
            case GeneralServiceRequestCommand.OTA_DISABLE:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.OTA_DISABLE);
                break;
            case GeneralServiceRequestCommand.REQUEST_VERSION:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.REQUEST_VERSION);
                break;
            case GeneralServiceRequestCommand.REBOOT:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.REBOOT);
                break;
            case GeneralServiceRequestCommand.READ_BATTERY_VOLTAGE:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.READ_BATTERY_VOLTAGE);
                break;
            case GeneralServiceRequestCommand.HAS_CRASH_DUMP:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.HAS_CRASH_DUMP);
                break;
            case GeneralServiceRequestCommand.GET_CRASH_DUMP:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.GET_CRASH_DUMP);
                break;
            case GeneralServiceRequestCommand.DELETE_CRASH_DUMP:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.DELETE_CRASH_DUMP);
                break;
            case GeneralServiceRequestCommand.REPORT_HEAP_STATS:
                magicBulletRequest = new GeneralServiceRequest(GeneralServiceRequestCommand.REPORT_HEAP_STATS);
                break;


            default:
                ILogger.e(TAG, "Unknown Command Type");
                // Cleared so a stale request from an earlier call is never resent when the command
                // type is unknown. Only types 0 to 8 send anything.
                magicBulletRequest = null;
        }

        if (magicBulletRequest != null) {
            /**
             * Send the Request
             */
            MagicBulletPeripheral magicBulletPeripheral = new MagicBulletPeripheral();
            // A fresh peripheral object is created for each request.
            magicBulletPeripheral.sendGeneralServiceRequest((GeneralServiceRequest) magicBulletRequest);

            ILogger.d(TAG, "*** Magic Bullet - General Service Request Bytes Encrypted. ***");
        }

    }

    /**
     * Send Magic Bullet PWM Service Requests
     *
     * @param commandType :       Integer based on commands present in Command Type
     * @param channel             :The Channel for which the PWM Service has to be enabled. Refer {@link PWMChannel}
     * @param value               :The Frequency in HZ for PWM to be applied.
     * @param fractionalDutyCycle : The Fractional Duty cycle to be applied.
     * @param isPWMEnabled        : Boolean indicating whether the PWM Service has to be enabled or Disabled
     */
    public void SendMagicBulletPWMServiceRequest(int commandType, PWMChannel channel, int value, int fractionalDutyCycle, boolean isPWMEnabled) {
        /**
         * Create the PWM Request Object
         */
        ILogger.d(TAG, "Magic Bullet GPIO Service Request Method has been invoked in Unity Bridge");

        // The PWM command type is not checked here. The same value is given as the Hz payload and
        // as the separate request argument.
        magicBulletServiceType = ServiceType.LOCAL_PWM;
        PWMServiceHelper.PWMPayload pwmPayload = new PWMServiceHelper.PWMPayload(PWMServiceHelper.PWMUnits.HZ, value, PWMServiceHelper.PWMUnits.FRACTIONAL, fractionalDutyCycle, isPWMEnabled);
        magicBulletRequest = new PWMServiceRequest(commandType, channel, pwmPayload, value, fractionalDutyCycle);

        /**
         * Send the Request
         */
        MagicBulletPeripheral magicBulletPeripheral = new MagicBulletPeripheral();
        magicBulletPeripheral.sendPWMServiceRequest((PWMServiceRequest) magicBulletRequest);

        ILogger.d(TAG, "*** Magic Bullet - PWM Service Request Bytes Encrypted. ***");

    }

    /**
     * Send Magic Bullet GPIO Service Requests
     *
     * @param commandType      : Integer based on commands present in Command Type
     * @param whichEnumGPIOPin : Integer that specifies which GPIO pin to use for the request.
     */
    public void SendMagicBulletGPIOServiceRequest(int commandType, int whichEnumGPIOPin) {
        ILogger.d(TAG, "Magic Bullet GPIO Service Request Method has been invoked in Unity Bridge");
        /**
         * Create the GPIO Request Object
         */
        magicBulletServiceType = ServiceType.GPIO;

        Log.d(TAG, "Service Type = " + magicBulletServiceType + ", command type = " + commandType);

        // The pin is checked before a bit mask is built. An invalid pin returns before
        // magicBulletServiceType is used and leaves the last request untouched.
        if (!IsGpioPin(whichEnumGPIOPin)) {
            ILogger.e(TAG, "Its NOT a GPIO Pin");
            return;
        }

        byte[] bitMask = GPIOServiceHelper.Companion.getBitMask(whichEnumGPIOPin);
        switch (commandType) {
            case GPIOServiceRequestCommand.SET_OUTPUT:
                magicBulletRequest = new GPIOServiceRequest(GPIOServiceRequestCommand.SET_OUTPUT, bitMask);
                break;
            case GPIOServiceRequestCommand.CLEAR_OUTPUT:
                magicBulletRequest = new GPIOServiceRequest(GPIOServiceRequestCommand.CLEAR_OUTPUT, bitMask);
                break;

            case GPIOServiceRequestCommand.TOGGLE_OUTPUT:
                magicBulletRequest = new GPIOServiceRequest(GPIOServiceRequestCommand.TOGGLE_OUTPUT, bitMask);
                break;
            case GPIOServiceRequestCommand.READ_INPUT:
                magicBulletRequest = new GPIOServiceRequest(GPIOServiceRequestCommand.READ_INPUT, bitMask);
                break;
            case GPIOServiceRequestCommand.SET_INTERRUPT_NOTIFICATIONS:
                magicBulletRequest = new GPIOServiceRequest(GPIOServiceRequestCommand.SET_INTERRUPT_NOTIFICATIONS, bitMask);
                break;
            default:
                ILogger.e(TAG, "Unknown Command Type");
                // Cleared for the same reason as in the general request. Only GPIO command types 0
                // to 4 send anything.
                magicBulletRequest = null;
        }


        if (magicBulletRequest != null) {
            /**
             * Send the Request
             */
            MagicBulletPeripheral magicBulletPeripheral = new MagicBulletPeripheral();
            magicBulletPeripheral.sendGPIOServiceRequest((GPIOServiceRequest) magicBulletRequest);

            ILogger.d(TAG, "*** Magic Bullet - GPIO Service Request Bytes Encrypted. ***");
        }

    }

    /**
     * Check if the given pin is a Valid GPIO Pin.
     * Internally calls both the methods below <br/>
     * IsGpioInputPin(gpioPin)<br/>
     * IsGpioOutputPin(gpioPin)<br/>
     *
     * @param gpioPin integer identifying the GPIO pin
     * @return boolean true if found. false if none found<br/>
     */
    public boolean IsGpioPin(int gpioPin) {
        // Both checks go through mGenericBleCallbacksManager, which only Scan creates. Calling
        // this before any Scan throws NullPointerException.
        boolean isGpioPin = IsGpioInputPin(gpioPin) || IsGpioOutputPin(gpioPin);

        if (!isGpioPin)
            ILogger.d(TAG, "SDK MB >>> NOT A GPIO Pin : " + gpioPin);
        else ILogger.d(TAG, "SDK MB >>> GPIO Pin : " + gpioPin);

        return isGpioPin;
    }

    /**
     * Check if GPIO input pin
     *
     * @param gpioPin integer identifying the GPIO pin
     * @return boolean
     */
    public boolean IsGpioInputPin(int gpioPin) {
        return mGenericBleCallbacksManager.isGpioInputPin(gpioPin);
    }

    /**
     * Check if GPIO output pin
     *
     * @param gpioPin integer identifying the GPIO pin
     * @return boolean
     */
    public boolean IsGpioOutputPin(int gpioPin) {
        return mGenericBleCallbacksManager.isGpioOutputPin(gpioPin);
    }
}
