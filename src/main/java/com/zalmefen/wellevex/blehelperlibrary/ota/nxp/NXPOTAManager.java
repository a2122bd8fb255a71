package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericDeviceService;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleErrorCode;
import com.zalmefen.wellevex.blehelperlibrary.utils.FileUtils;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts OTAP updates of NXP devices, from an image file or from a signed payload. The transfer
 * itself is OtapController's.
 */
public class NXPOTAManager {
    private static final String TAG = NXPOTAManager.class.getSimpleName();

    /**
     * Handed to the NXP BLE manager, which gives it every indication of the OTAP control point.
     */
    public static NXPOTABleCallbacks nxpotaBleCallbacks = OtapController.getInstance();

    private final McppBleCallbacks mMcppBleCallbacks;

    public NXPOTAManager(McppBleCallbacks mcppBleCallbacks, String unityApplicationId) {
        mMcppBleCallbacks = mcppBleCallbacks;
        OtapController.getInstance().setMcppBleCallbacks(mcppBleCallbacks);
    }

    public void setScanBleUtility(ScanBleUtility scanBleUtility) {
        OtapController.getInstance().setScanBleUtility(scanBleUtility);
    }

    public void setBleManager(GenericHwidBleManager bleManager) {
        OtapController.getInstance().setBleManager(bleManager);
    }

    public void startNXPOTAwithFile(String path) {
        final byte[] image;
        try {
            image = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            ILogger.e(TAG, "startNXPOTAwithFile: cannot read " + path);
            mMcppBleCallbacks.DidReceiveErrorCallback(McppBleErrorCode.INVALID_PATH);
            return;
        }
        OtapController.getInstance().startTransfer(image);
    }

    /**
     * Sends the payload as the image once its signature (DER) checks out against the signing key
     * (PEM).
     */
    public void startSecureNXPOTA(byte[] payload, String signingKey, byte[] signature) {
        final byte[] publicKey = FileUtils.createPublicKey(signingKey);
        final byte[] signatureBytes = FileUtils.createSignatureBytes(signature);
        if (publicKey == null || signatureBytes == null
                || !GenericDeviceService.getSingleton().verifySignature(payload, publicKey, signatureBytes)) {
            ILogger.e(TAG, "startSecureNXPOTA: the signature does not match the payload");
            mMcppBleCallbacks.DidReceiveErrorCallback(McppBleErrorCode.INVALID_SECURE_OTA_DATA);
            return;
        }
        OtapController.getInstance().startTransfer(payload);
    }
}
