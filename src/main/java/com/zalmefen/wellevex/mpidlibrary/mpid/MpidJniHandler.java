/*
 * Routes byte buffers and status strings into the logger and a single static delegate.
 * handleDecryptedData and transmitEncryptedData log each buffer, then pass it to the
 * MpidJniDelegate stored by setMpidJniDelegate. If no delegate is set, they log an error and drop
 * the buffer. Because the delegate is static, every instance shares it, so it has to be set before
 * any buffers arrive.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import android.os.Build;
import android.support.annotation.Keep;

import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;
import com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils;

public class MpidJniHandler {

    @Keep
    private void updateStatus(String stringFromJNI) {
        // The match ignores case, so "ERROR" or "Error" is logged as an error; a null message
        // throws NullPointerException.
        if (stringFromJNI.toLowerCase().contains("error")) {
            ILogger.e("MpidJniHandler", "Native Err: " + stringFromJNI);
        } else {
            ILogger.i("MpidJniHandler", "Native Msg: " + stringFromJNI);
        }
    }

    @Keep
    public static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    @Keep
    public long getRuntimeMemorySize() {
        // freeMemory is the free space inside the heap already allocated, not the largest heap the
        // runtime may grow to.
        return Runtime.getRuntime().freeMemory();
    }

    @Keep
    public void handleDecryptedData(byte[] bytesDecrypted) {

        // The length is read before the delegate check, so a null array throws here instead of
        // being dropped.
        ILogger.d("MpidJniHandler", String.format("handleDecryptedData decrypted bytes (len %d): %s", bytesDecrypted.length, ParserUtils.parse(bytesDecrypted)));

        if (mMpidDelegate == null) {
            ILogger.e("MpidJniHandler", "mMpidDelegate NULL! Can not processDecryptedPacket");
            return;
        }
        mMpidDelegate.processDecryptedPacket(bytesDecrypted);
    }

    @Keep
    public void transmitEncryptedData(byte[] bytesEncrypted) {
        ILogger.d("MpidJniHandler", String.format("Transmit encrypted bytes via delegate (len %d): %s", bytesEncrypted.length, ParserUtils.parse(bytesEncrypted)));

        if (mMpidDelegate == null) {
            ILogger.e("MpidJniHandler", "mMpidDelegate NULL! Can not sendEncryptedPacket");
            return;

        }
        mMpidDelegate.sendEncryptedPacket(bytesEncrypted);
    }


    /**
     * Setting this to null turns off forwarding for every instance.
     */
    private static MpidJniDelegate mMpidDelegate;

    public static void setMpidJniDelegate(MpidJniDelegate mpidJniDelegate) {
        mMpidDelegate = mpidJniDelegate;
    }

}
