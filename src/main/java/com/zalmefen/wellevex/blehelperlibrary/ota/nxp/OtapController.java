package com.zalmefen.wellevex.blehelperlibrary.ota.nxp;

import android.os.Handler;
import android.os.Looper;

import com.zalmefen.wellevex.blehelperlibrary.BLEConstants;
import com.zalmefen.wellevex.blehelperlibrary.ScanBleUtility;
import com.zalmefen.wellevex.blehelperlibrary.generic.GenericHwidBleManager;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleCallbacks;
import com.zalmefen.wellevex.blehelperlibrary.mcpp.McppBleErrorCode;
import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.blehelperlibrary.utils.BLEState;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The server side of NXP's OTAP over ATT: it offers an image to the device on the control point
 * and answers the device's requests, sending the image in chunks on the data characteristic.
 */
public class OtapController implements NXPOTABleCallbacks {
    private static final String TAG = OtapController.class.getSimpleName();

    private static final byte NEW_IMAGE_NOTIFICATION = 0x01;
    private static final byte NEW_IMAGE_INFO_REQUEST = 0x02;
    private static final byte NEW_IMAGE_INFO_RESPONSE = 0x03;
    private static final byte IMAGE_BLOCK_REQUEST = 0x04;
    private static final byte IMAGE_CHUNK = 0x05;
    private static final byte IMAGE_TRANSFER_COMPLETE = 0x06;
    private static final byte ERROR_NOTIFICATION = 0x07;

    /** The first four bytes of an OTAP image file. */
    private static final int FILE_IDENTIFIER = 0x0B1EF11E;
    /** The OTAP header ends with the total image file size at offset 54. */
    private static final int HEADER_LENGTH = 58;

    private static OtapController sInstance;

    private GenericHwidBleManager mBleManager;
    private McppBleCallbacks mMcppBleCallbacks;
    private ScanBleUtility mScanBleUtility;

    /** The image being transferred; null when there is no transfer. */
    private byte[] mImage;
    private short mImageId;
    private byte[] mImageVersion;

    public static synchronized OtapController getInstance() {
        if (sInstance == null) {
            sInstance = new OtapController();
        }
        return sInstance;
    }

    public void setBleManager(GenericHwidBleManager bleManager) {
        mBleManager = bleManager;
    }

    public void setMcppBleCallbacks(McppBleCallbacks mcppBleCallbacks) {
        mMcppBleCallbacks = mcppBleCallbacks;
    }

    public void setScanBleUtility(ScanBleUtility scanBleUtility) {
        mScanBleUtility = scanBleUtility;
    }

    /**
     * Offers the image, whose OTAP header gives its id and version, with a New Image Notification.
     */
    public void startTransfer(byte[] image) {
        final ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        if (image.length < HEADER_LENGTH || header.getInt(0) != FILE_IDENTIFIER) {
            ILogger.e(TAG, "startTransfer: no OTAP header");
            mMcppBleCallbacks.DidReceiveErrorCallback(McppBleErrorCode.FAILED_OTA);
            return;
        }
        mImage = image;
        mImageId = header.getShort(12);
        mImageVersion = Arrays.copyOfRange(image, 14, 22);
        if (!writeImageInfo(NEW_IMAGE_NOTIFICATION)) {
            fail();
        }
    }

    @Override
    public void onOtapControlReceived(byte[] value) {
        if (mImage == null || value == null || value.length == 0) {
            return;
        }
        final ByteBuffer command = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        switch (value[0]) {
            case NEW_IMAGE_INFO_REQUEST:
                writeImageInfo(NEW_IMAGE_INFO_RESPONSE);
                break;
            case IMAGE_BLOCK_REQUEST:
                sendBlock(command.getInt(3), command.getInt(7), command.getShort(11) & 0xFFFF);
                break;
            case IMAGE_TRANSFER_COMPLETE:
                if (value[3] == 0) {
                    succeed();
                } else {
                    fail();
                }
                break;
            case ERROR_NOTIFICATION:
                ILogger.e(TAG, "OTAP error " + value[2] + " for command " + value[1]);
                fail();
                break;
            default:
                ILogger.w(TAG, "Unknown OTAP command " + value[0]);
                break;
        }
    }

    /**
     * The link dropped: a transfer under way has failed.
     */
    public void DidDisconnect() {
        if (mImage != null) {
            fail();
        }
    }

    /**
     * New Image Notification or New Image Info Response: image id, version and file size.
     */
    private boolean writeImageInfo(byte commandId) {
        final ByteBuffer command = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        command.put(commandId).putShort(mImageId).put(mImageVersion).putInt(mImage.length);
        return mBleManager != null && mBleManager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY,
                BLEConstants.PRIMARY_CHAR_UUID_OTAP_COMMAND_KEY, GenericHwidBleManager.RequestType.WRITE, command.array());
    }

    /**
     * Sends image[start, start + blockSize) as chunks of chunkSize bytes, numbered from 0.
     */
    private void sendBlock(int start, int blockSize, int chunkSize) {
        final int end = Math.min(start + blockSize, mImage.length);
        int sequence = 0;
        for (int offset = start; offset < end; offset += chunkSize) {
            final int length = Math.min(chunkSize, end - offset);
            final byte[] chunk = new byte[length + 2];
            chunk[0] = IMAGE_CHUNK;
            chunk[1] = (byte) sequence++;
            System.arraycopy(mImage, offset, chunk, 2, length);
            mBleManager.writeData(BLEConstants.PRIMARY_CHAR_UUID_OTAP_SERVICE_KEY,
                    BLEConstants.PRIMARY_CHAR_UUID_OTAP_DATA_KEY, GenericHwidBleManager.RequestType.WRITE_NO_RESPONSE, chunk);
        }
        mMcppBleCallbacks.OTAUpdateProgressCallback((int) (end * 100L / mImage.length));
    }

    private void succeed() {
        mImage = null;
        mMcppBleCallbacks.OTAUpdateDidSucceedCallback();
        // As after a Nordic update: once the device has restarted and dropped the link, scan again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ScanBleUtility.bleState == BLEState.DISCONNECTED && mScanBleUtility != null) {
                    ILogger.d(TAG, "Reconnecting after OTAP completed...");
                    mScanBleUtility.scanLeDevice(true, UnityBridge.scanTimeout);
                }
            }
        }, 500);
    }

    private void fail() {
        mImage = null;
        mMcppBleCallbacks.DidReceiveErrorCallback(McppBleErrorCode.FAILED_OTA);
    }
}
