package com.zalmefen.wellevex.blehelperlibrary.generic;

import com.zalmefen.wellevex.blehelperlibrary.mcpp.DeviceType;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.MagicBulletCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.ReadData;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidJniDelegate;
import com.zalmefen.wellevex.mpidlibrary.mpid.MpidService;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Arrays;

/**
 * A process-wide singleton that is both the MPID service and the JNI delegate. Decrypted packets
 * come back to it, and it hands encrypted packets to the shared BLE manager.
 */
public class GenericDeviceService extends MpidService implements MpidJniDelegate {
    private static final String TAG = GenericDeviceService.class.getSimpleName();

    private static GenericDeviceService m_instance = null;
    private static SharedBleManager mBleManager = null;
    McppBleCallbacks mMcppBLECallbacks;
    MagicBulletCallbacks mMagicBulletCallbacks;


    /**
     * Get singleton of this class
     *
     * @return m_instance
     */
    public static GenericDeviceService getSingleton() {
        if (null == m_instance) {
            m_instance = new GenericDeviceService();
        }
        return m_instance;
    }

    /**
     * The manager is static and shared. Until it is set, the BLE calls below log an error and drop
     * the request.
     */
    public static void setBleManager(SharedBleManager bleManager) {
        mBleManager = bleManager;
    }

    /**
     * Enable notifications on device
     * @param enabled whether notifications are enabled
     */
    public void enableNotifications(boolean enabled) {
        if (mBleManager == null) {
            ILogger.e(TAG,"enableNotifications() - mBleManager NULL !");
            return;
        }
        mBleManager.enable_data_notifications(enabled);
    }

    /**
     * Read Characteristic on connected device.
     *
     * @param uuid characteristic uuid string
     */
    public void readCharacteristic(String uuid) {
        if (mBleManager == null) {
            ILogger.e(TAG,"readCharacteristic() - mBleManager NULL !");
            return;
        }
        mBleManager.read_characteristic(uuid);
    }

    /**
     * Write data to characteristic on connected device.
     *
     * @param data byte data to be written (or) send over ble
     * @param uuid characteristic uuid string
     */
    public void writeCharacteristic(byte[] data,String uuid) {
        if (mBleManager == null) {
            ILogger.e(TAG,"writeCharacteristic() - mBleManager NULL !");

            return;
        }
        mBleManager.write_characteristic(data,uuid);
    }

    public void setMcppBleCallbacks(McppBleCallbacks mcppBleCallbacks) {
        this.mMcppBLECallbacks = mcppBleCallbacks;
    }

    public void setMagicBulletCallbacks(MagicBulletCallbacks callbacks) {
        this.mMagicBulletCallbacks = callbacks;
    }

    /**
     * Passes decrypted data to the callbacks matching the current device type.
     *
     * @param data the decrypted data received from BLE link
     */
    @Override
    public void processDecryptedPacket(byte[] data) {
        // Packets are dropped when data is null, or when the callbacks of the current device type
        // are: mMcppBLECallbacks for types 0 and 1, mMagicBulletCallbacks for type 2.
        ILogger.d(TAG, "Received MPiD Data");
        if (null!=data && (null!=mMcppBLECallbacks || UnityBridge.deviceType==DeviceType.MAGICBULLET)){
            // Case 2 calls mMagicBulletCallbacks, so type 2 packets are dropped here when it is
            // unset.
            if (UnityBridge.deviceType==DeviceType.MAGICBULLET && mMagicBulletCallbacks==null){
                return;
            }
            switch (UnityBridge.deviceType) {
                case DeviceType.NRF :
                case DeviceType.NXP :
                    mMcppBLECallbacks.DidReceiveDataCallback(new ReadData(data));
                    ILogger.d(TAG, "mMcppBLECallbacks.DidReceiveDataCallback();  is called ");
                    break;
                case DeviceType.MAGICBULLET :
                    MagicBulletResponse magicBulletResponse = MagicBulletResponseFactory.Companion.getResponse(data);
                    mMagicBulletCallbacks.DidReceiveMagicBulletDataCallBack(magicBulletResponse);
                    ILogger.d(TAG, "mMcppBLECallbacks.DidReceiveMagicBulletDataCallBack();  is called ");
                    break;
                default: ILogger.d(TAG, "Invalid Device Type");
            }
            ILogger.d(TAG,"Bytes Received from processDecryptedPacket = "+ Arrays.toString(data)+"\n");

        }
    }

    /**
     * Sends encrypted data over the UART link.
     *
     * @param data the encrypted data to be transmitted over BLE
     */
    @Override
    public void sendEncryptedPacket(byte[] data) {
        // When no manager is set, the packet is lost and the caller gets no error.
        if (null==mBleManager) {
            ILogger.e(TAG,"mBleManager NULL !");
            return;
        }
        mBleManager.send_uart_data(data);

    }

}
