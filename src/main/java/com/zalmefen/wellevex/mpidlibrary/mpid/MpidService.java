package com.zalmefen.wellevex.mpidlibrary.mpid;

import android.content.Context;

import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.security.SecureRandom;

public class MpidService {

    private static final String TAG = "MpidService";

    static {
        // Runs once, when the class is first initialized. If the library is missing, loading fails
        // here and none of the native methods can be used.
        System.loadLibrary("native-lib");
    }

    protected Context mContext;

    /**
     * --------------------------------------------------------------------------------------
     * <p>
     * Native Methods
     */
    public native String stringFromJNI();

    public native byte[] returnPeerPublicKey();

    public native byte[] mpidGetPublicKeyAndSalt();

    public native byte[] mpidGetPublicKeyCompressed();

    protected native boolean verifySignatureInternal(byte[] responseStruct, byte[] publicKey, byte[] signature);

    protected native int mpidEncryptInternal(byte[] mfgToken, byte[] peerPubKey, byte[] salt);

    protected native int mpidDecryptDataInternal(byte[] bytes);

    protected native int mpidEncryptDataInternal(byte[] bytes);

    private static native void nativeInit();

    /**
     * --------------------------------------------------------------------------------------
     */

    public void setContext(Context pContext) {
        mContext = pContext;
    }


    public MpidStatus mpidEncryptData(byte[] bytes) {
        int res = mpidEncryptDataInternal(bytes);
        // The native int is used as an ordinal of MpidStatus, for example 0 gives MPID_OKAY and 17
        // gives MPID_E_VERIFICATION_FAILED. A value outside 0..17 throws
        // ArrayIndexOutOfBoundsException.
        return MpidStatus.values()[res];
    }


    /**
     * Decrypt data through the native layer.
     *
     * @param bytes Encrypted bytes
     * @return Status reported by the native layer
     */
    public MpidStatus mpidDecryptData(byte[] bytes) {
        int res = mpidDecryptDataInternal(bytes);
        return MpidStatus.values()[res];
    }


    /**
     * Encrypt the MFG token.
     *
     * @param mpidToken    Manufacturing token
     * @param mfgPublicKey Manufacturing public key
     * @return Status reported by the native layer
     */
    public MpidStatus mpidEncrypt(MpidToken mpidToken, byte[] mfgPublicKey) {
        // A token of the wrong size is reported as a verification failure without reaching native
        // code.
        if (!mpidToken.isCorrectLength()) {
            return MpidStatus.MPID_E_VERIFICATION_FAILED;
        }
        return mpidEncryptInternal(mpidToken.getToken(), mfgPublicKey);
    }


    /**
     * Encrypt the MFG token.
     *
     * @param manufacturingTokenBytesAndPeerSalt Raw token bytes including the salt
     * @param mfgPublicKey                       Manufacturing public key
     * @return Status reported by the native layer
     */
    @Deprecated
    public MpidStatus mpidEncrypt(byte[] manufacturingTokenBytesAndPeerSalt, byte[] mfgPublicKey) {
        // Only exactly 136 bytes (132 + 4 salt) or 182 bytes (178 + 4 salt) are accepted. A null
        // array throws here before the null check below.
        if (manufacturingTokenBytesAndPeerSalt.length != MpidToken.MFG_TOKEN_LEN + MpidToken.SALT_LEN &&
                manufacturingTokenBytesAndPeerSalt.length != MpidToken.MAGIC_DEVICE_MFG_TOKEN_LEN + MpidToken.SALT_LEN) {
            return MpidStatus.MPID_E_VERIFICATION_FAILED;
        }
        return mpidEncryptInternal(manufacturingTokenBytesAndPeerSalt, mfgPublicKey);
    }

    private MpidStatus mpidEncryptInternal(byte[] manufacturingTokenBytesAndPeerSalt, byte[] mfgPublicKey) {

        // A fresh 4-byte salt is drawn on every call, so repeated encryptions of the same token
        // get different salts.
        SecureRandom random = new SecureRandom();
        byte[] peerSaltBytes = new byte[MpidToken.SALT_LEN];
        random.nextBytes(peerSaltBytes);

        // Null inputs are reported as MPID_E_UNKNOWN and native code is never called with them.
        if (manufacturingTokenBytesAndPeerSalt == null) {
            ILogger.d(TAG, "manufacturingTokenBytesAndPeerSalt NULL");
            return MpidStatus.MPID_E_UNKNOWN;
        }

        if (mfgPublicKey == null) {
            ILogger.d(TAG, "mfgPublicKey NULL");
            return MpidStatus.MPID_E_UNKNOWN;
        }

        // This resolves to the three-argument native overload. Its result is mapped by ordinal,
        // like the other native calls.
        int res = mpidEncryptInternal(manufacturingTokenBytesAndPeerSalt, mfgPublicKey, peerSaltBytes);
        return MpidStatus.values()[res];
    }

    /**
     * Verifies a struct created by a Wellevex device
     *
     * @param mResponseStruct Token info
     * @param mPublicKey      Public key
     * @param mSignature      Token signature
     * @return true if signature is verified
     */
    public boolean verifySignature(byte[] mResponseStruct, byte[] mPublicKey, byte[] mSignature) {
        return verifySignatureInternal(mResponseStruct, mPublicKey, mSignature);
    }


    /**
     * The declaration order is the mapping from native status codes, so reordering or inserting
     * entries changes what every code means.
     */
    public enum MpidStatus {
        MPID_OKAY,
        MPID_E_CONTROLLER_NOT_INITIALIZED,
        MPID_E_CONTEXT_NOT_INITIALIZED,
        MPID_E_NULL_BUFFER,
        MPID_E_BUFFER_NOT_INITIALIZED,
        MPID_E_BUFFER_FULL,
        MPID_E_BUFFER_IN_USE,
        MPID_E_BUFFER_UNEXPECTED_STATE,
        MPID_E_BUFFER_UNKNOWN,
        MPID_E_HEADER_CRC_INVALID,
        MPID_E_BODY_CRC_INVALID,
        MPID_E_BODY_ENCRYPTION_INVALID,
        MPID_E_COMPAT_LENGTH,
        MPID_E_BODY_LENGTH_EXCEEDED,
        MPID_E_NO_FREE_BUFFERS,
        MPID_E_TX_FAILED,
        MPID_E_UNKNOWN,
        MPID_E_VERIFICATION_FAILED
    }
}
