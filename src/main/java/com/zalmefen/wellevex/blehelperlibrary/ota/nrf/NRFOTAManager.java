/*
 * Runs Nordic DFU firmware updates on a selected BluetoothDevice. It starts either from a zip
 * package (startDayZeroOTA) or from raw application bytes plus a public key and signature, which
 * are written to bin and init files and shared through a FileProvider (startSecureOTAService).
 * Both paths need UnityBridge.unityActivity, a device from setSelectedDevice and no DfuService
 * already running, and both set UnityBridge.isDfuMode before starting. One static listener reports
 * progress, success and failure to the static callbacks, cancels the DFU notification and clears
 * isDfuMode.
 */
package com.zalmefen.wellevex.blehelperlibrary.ota.nrf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleErrorCode;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.BLEState;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.io.File;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class NRFOTAManager {
    public static final String TAG = NRFOTAManager.class.getSimpleName();

    /**
     * Static because the static listener uses it after a completed update. It must be set through
     * setScanBleUtility before a completion that finds bleState DISCONNECTED.
     */
    private static ScanBleUtility scanBleUtility;
    /**
     * Static and replaced by every constructor call, so the listener always reports to the most
     * recently constructed manager's callbacks.
     */
    private static McppBleCallbacks mMcppBLECallbacks;
    private Context mContext;
    /**
     * Stays null until setSelectedDevice is called. While it is null, initializeDfuService returns
     * null and both start methods return without any error callback.
     */
    private BluetoothDevice mSelectedDevice = null;
    /**
     * Hold the bin file URI, the bin file name and the init file URI from the last
     * startSecureOTAService call.
     */
    private Uri mFileStreamUri;
    private String mFilePath;
    private Uri mInitFileStreamUri;
    /**
     * Prefix of the FileProvider authority used in startSecureOTAService.
     */
    private String unityApplicationId;
    /**
     * Stays true until onResumeCalled or onPauseCalled runs. While it is true, the first start
     * call registers the progress listener itself.
     */
    private static boolean appInit = true;

    public NRFOTAManager(Context context, McppBleCallbacks mcppBleCallbacks) {
        this.mContext = context;
        mMcppBLECallbacks = mcppBleCallbacks;
    }

    public void setScanBleUtility(ScanBleUtility scanUtility) {
        scanBleUtility = scanUtility;
    }

    public void setUnityApplicationId(String unityPackageID) {
        this.unityApplicationId = unityPackageID;
    }

    /**
     * The steps run in this order: require the activity, register the listener if needed, refuse
     * when DFU is already running, require a selected device, resolve the zip file and then start.
     * Every early exit except a missing zip returns silently.
     */
    public void startDayZeroOTA(String pathToZipFile) {
        ILogger.d(TAG, "startDayZeroOTA: initiating ... ");
        if (getApplicationContext() == null || getActivity() == null) {
            return;
        }

        // The listener must be registered before the service starts, or its progress, completion
        // and error events would not reach the callbacks.
        if (appInit) {
            onResumeCalled();
        }

        if (isDfuServiceRunning()) {
            ILogger.d(TAG, "startDayZeroOTA: DfuService is already running.");
            return;
        }

        DfuServiceInitiator starter = initializeDfuService();

        if (starter == null || getActivity() == null) {
            return;
        }
        // When the path does not exist, only the text after the last '/' is used as an asset name
        // to copy into storage. For example, "/sdcard/fw/app.zip" becomes asset "app.zip", and a
        // path without '/' is used whole. If the copy does not exist, FAILED_OTA is reported.
        File zipFile = new File(pathToZipFile);
        if (zipFile.exists()) {
            ILogger.i(TAG,"ZIP FILE EXISTS");
        } else {
            ILogger.i(TAG,"ZIP FILE not found in " + pathToZipFile);
            String fileName = pathToZipFile.substring(pathToZipFile.lastIndexOf("/") + 1);
            zipFile = FileUtils.copyFileAssetsToStorage(getApplicationContext(), fileName);
            if (!zipFile.exists()) {
                mMcppBLECallbacks.DidReceiveErrorCallback(McppBleErrorCode.FAILED_OTA);
                return;
            }
            ILogger.i(TAG,"ZIP FILE EXISTS");
            pathToZipFile = zipFile.getAbsolutePath();
        }
        ILogger.i(TAG,"Path to zip file: " + pathToZipFile);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setZip(pathToZipFile);
        ILogger.d(TAG, "Zip file is set. starting DfuService ...");

        // Set before start; the listener clears it on completion, abort or error.
        UnityBridge.isDfuMode = true;

        starter.start(getActivity(), DfuService.class);
    }

    /**
     *
     * @param binFileBytes - contains application data
     * @param publicKey - contains the public key
     * @param base64Hashcode - contains the signature
     */
    public void startSecureOTAService(byte[] binFileBytes, String publicKey, byte[] base64Hashcode) {
        // The running-service check comes before the bin and init files are written, so a call
        // made while DFU runs leaves the files it reads alone.
        if (getApplicationContext() == null || getActivity() == null) {
            return;
        }

        // Same first-call listener registration as in startDayZeroOTA.
        if (appInit) {
            onResumeCalled();
        }

        if (isDfuServiceRunning()) {
            ILogger.d(TAG, "startSecureOTAService: DfuService is already running.");
            return;
        } //end isDfuServiceRunning()

        // The bin file is written before any device check, so with no selected device the files
        // are still generated before the method returns at the null starter.
        final File otaBinFile = FileUtils.generateOtaBinFile(getApplicationContext(), "mcpp-bin-file", binFileBytes);
        //bytes needed to generate init file that will be used during secure OTA
        byte[] pubKey = FileUtils.createPublicKey(publicKey);
        // The decoded key and signature bytes are combined into the init file that DFU sends
        // alongside the application image.
        byte[] signature = FileUtils.createSignatureBytes(base64Hashcode);
        final File otaInitFile = FileUtils.generateInitFile(getApplicationContext(), "init_file", pubKey, signature);

        // The FileProvider authority below is unityApplicationId plus
        // ".mcpp.blesdk.fileprovider". It must match a declared provider, otherwise getUriForFile
        // throws IllegalArgumentException. Call setUnityApplicationId before this method.
        final DfuServiceInitiator starter = initializeDfuService();

        if (starter == null) {
            return;
        }

        //Get bin file for upload to device
        mFileStreamUri = FileProvider.getUriForFile(getApplicationContext(), unityApplicationId + ".mcpp.blesdk.fileprovider",
                otaBinFile);

        ILogger.i(TAG,"URI: mFileStreamUri : "+ mFileStreamUri);
        // Only the file name is kept, not the path; setBinOrHex receives it as the name that
        // accompanies the URI.
        mFilePath = otaBinFile.getName();

        //Obtain the init file URI and name.
        String initfileName = otaInitFile.getName();
        mInitFileStreamUri = FileProvider.getUriForFile(getApplicationContext(), unityApplicationId + ".mcpp.blesdk.fileprovider",
                otaInitFile);

        ILogger.i(TAG,"URI: mInitFileStreamUri : "+ mInitFileStreamUri);
        //set bin or hex file and initialization/manifest file
        starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, mFileStreamUri, mFilePath)
                .setInitFile(mInitFileStreamUri, initfileName);
        ILogger.d(TAG, "Bin file and Init file is set. starting DfuService ...");
        UnityBridge.isDfuMode = true;
        starter.start(getActivity(), DfuService.class);
    }

    /**
     * Matches running services by DfuService's class name and answers false when there is no
     * activity, which lets a start proceed.
     */
    private boolean isDfuServiceRunning() {
        if (getActivity() == null) {
            return false;
        }
        final ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a configured initiator for the selected device, or null when none is set. The
     * initiator uses the device's address and name and does not keep the bond.
     */
    public DfuServiceInitiator initializeDfuService() {

        ILogger.d(TAG, "initializing DfuService:");
        if (mSelectedDevice == null) {
            ILogger.d(TAG, "Selected Device = NULL");
            return null;
        }
        ILogger.d(TAG, "Selected Device = NOT NULL - " + mSelectedDevice.getName());
        DfuServiceInitiator starter = new DfuServiceInitiator(mSelectedDevice.getAddress()).setDeviceName(mSelectedDevice.getName()).setKeepBond(false);

        // From Android 8.0 on, a notification channel must exist before the DFU foreground service
        // can post its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(getApplicationContext());
        }
        ILogger.d(TAG, "completing DfuService: ");
        return starter;
    }

    /**
     * The listener that listens to events from the NRFOTA/DFU service.
     */
    private static final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // These first five callbacks only log, so connection and validation stages reach the host
        // only as progress, success or failure.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            ILogger.d(TAG, "onDeviceConnecting: " + "NRFOTAManager");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            ILogger.d(TAG, "onDfuProcessStarting: " + "NRFOTAManager");
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            ILogger.d(TAG, "onEnablingDfuMode: " + "NRFOTAManager");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            ILogger.d(TAG, "onFirmwareValidating: " + "NRFOTAManager");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            ILogger.d(TAG, "onDeviceDisconnecting: " + "NRFOTAManager");
        }

        // Two runnables are posted with new Handler(), on the looper of the thread delivering this
        // callback. At 100 ms the success callback fires and the notification is cancelled; at 500
        // ms a rescan with UnityBridge.scanTimeout starts if the device is disconnected.
        @Override
        public void onDfuCompleted(final String deviceAddress) {
            ILogger.d(TAG, "onDfuCompleted: called");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMcppBLECallbacks != null)
                        mMcppBLECallbacks.OTAUpdateDidSucceedCallback();

                    // DFU's notification is cancelled on completion, abort and error alike.
                    if (getActivity() != null) {
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }
            }, 100);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rescans only while bleState is DISCONNECTED. Abort uses the same check before
                    // reporting a disconnect.
                    if (ScanBleUtility.bleState == BLEState.DISCONNECTED) {
                        ILogger.d(TAG, "Reconnecting after NRFOTAManager Completed...");
                        scanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);

                    }
                }
            }, 500);
            // Cleared at once, so isDfuMode is already false when the delayed success callback
            // runs.
            UnityBridge.isDfuMode = false;
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            // After 200 ms, reports FAILED_OTA, then a disconnect only when bleState is
            // DISCONNECTED.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both the FAILED_OTA report and the disconnect report are skipped when no
                    // callbacks object was ever passed in.
                    if (mMcppBLECallbacks != null) {
                        mMcppBLECallbacks.DidReceiveErrorCallback(McppBleErrorCode.FAILED_OTA);

                        if (ScanBleUtility.bleState == BLEState.DISCONNECTED) {
                            mMcppBLECallbacks.DidDisconnectFromPeripheralCallback();
                        }
                    }

                    if (getActivity() != null) {
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }
            }, 200);


            // Cleared at once, before the delayed error report runs.
            UnityBridge.isDfuMode = false;
        }

        // Calls mMcppBLECallbacks directly, so the constructor must have received a non-null
        // callbacks object before any progress event arrives.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            ILogger.d(TAG, "onProgressChanged: " +
                            "\ndeviceAddress = " + deviceAddress +
                            "\npercent = " + percent + "% " +
                            "\nspeed = " + speed +
                            "\navgSpeed = " + avgSpeed +
                            "\ncurrentPart = " + currentPart +
                            "\npartsTotal = " + partsTotal
            );
            mMcppBLECallbacks.OTAUpdateProgressCallback(percent);

            // partsTotal is above 1 when the package holds several images, logged for example as
            // part 1 / 2.
            if (partsTotal > 1) {
                ILogger.d(TAG, " >>> Uploading parts =  " + currentPart + " / " + partsTotal);
            } else {
                ILogger.d(TAG, "Uploading ...");
            }
        }

        // Every DFU error maps to the same FAILED_OTA code, reported immediately rather than after
        // a delay as in the abort path. The notification is still cancelled 200 ms later.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            mMcppBLECallbacks.DidReceiveErrorCallback(McppBleErrorCode.FAILED_OTA);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DfuBaseService.NOTIFICATION_ID);
                    }
                }
            }, 200);


            // Cleared synchronously, before the delayed notification cancel.
            UnityBridge.isDfuMode = false;
        }
    };


    /**
     * Host hook for activity resume. It registers the shared listener against the Unity activity
     * and clears appInit, so later start calls no longer register it themselves.
     */
    public static void onResumeCalled() {
        ILogger.d(TAG, "ACTIVITY LIFECYCLE - onResumeCalled: SDK");
        appInit = false;
        DfuServiceListenerHelper.registerProgressListener(getActivity(), mDfuProgressListener);
    }

    /**
     * Host hook for activity pause. It also clears appInit, so after a pause, progress events
     * arrive only once the host calls onResumeCalled again.
     */
    public static void onPauseCalled() {
        ILogger.d(TAG, "ACTIVITY LIFECYCLE - onPauseCalled: SDK");

        appInit = false;
        DfuServiceListenerHelper.unregisterProgressListener(getActivity(), mDfuProgressListener);
    }

    /**
     * Returns unity activity
     *
     * @return current activity
     */
    private static Activity getActivity() {
        // Returns UnityBridge.unityActivity, or null when it is unset.
        if (UnityBridge.unityActivity != null) {
            return UnityBridge.unityActivity;
        }
        return null;
    }

    /**
     * Returns the application context of the unity activity.
     *
     * @return app context, or null if there is no activity
     */
    private static Context getApplicationContext() {
        // Returns null when there is no Unity activity, which makes both start methods return at
        // their first check.
        if (null != getActivity()) {
            return getActivity().getApplicationContext();
        }
        return null;
    }


    /**
     * Must be called before either start method, since initializeDfuService reads this device.
     */
    public void setSelectedDevice(BluetoothDevice selectedDevice) {
        this.mSelectedDevice = selectedDevice;
    }
}
