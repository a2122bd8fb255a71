/*
 * Splits a raw manufacturing token plus its trailing 4-byte salt into separate fields. The
 * constructor picks the layout from the length alone: exactly 136 bytes (132 + 4) uses the fixed
 * layout, and any other length uses the magic-device layout, which has a variable config table and
 * needs at least 182 bytes (178 + 4). Both layouts start with the same 68-byte header and end with
 * a 64-byte signature and the salt. The 24-byte serial is then split into strings.
 * MpidService.mpidEncrypt calls isCorrectLength and hands getToken to the native encryptor.
 */
package com.zalmefen.wellevex.mpidlibrary.mpid;

import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;
import com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class MpidToken {

    private static final String TAG = "MpidToken";

    /**
     * 68 is the header size: protocol 1 + serial 24 + public key 33 + birth time 5 + machine 2 +
     * key ID 3.
     */
    public static final int      BASIC_TOKEN_LEN = 68;
    public static final int    SIGNATURE_LEN = 64;
    public static final int    SALT_LEN = 4;

    /** Length of a standard manufacturing token without the salt.*/
    public static final int MFG_TOKEN_LEN = BASIC_TOKEN_LEN + SIGNATURE_LEN;

    /** Magic Device config table length */
    public static final int MAGIC_DEVICE_CONFIG_TABLE = 46;
    /** Length of a magic device manufacturing token without the salt.*/
    public static final int MAGIC_DEVICE_MFG_TOKEN_LEN = BASIC_TOKEN_LEN + MAGIC_DEVICE_CONFIG_TABLE + SIGNATURE_LEN;

    /** Raw token bytes*/
    private byte[] mRawToken;

    /** Specific properties of the manufacturing token 132 bytes total.*/
    public byte[] mSerial;
    public byte[] mPublicKeyCompressed;
    public byte[] mBirttime;
    public byte[] mMachineBytes;
    public byte[] mSignature;
    public byte[] mSalt;

    /** Additional properties of the token used for Magic Device Manufacturing*/
    public byte[] mMagicDeviceConfigTable;


    private boolean mTestFlag = false;

    /**
     * Constructor
     * @param bytes The raw manufacturing token bytes
     */
    public MpidToken(byte[] bytes, boolean testFlag)
    {
        mTestFlag = testFlag;
        // The caller's array is kept as is, not copied, so later changes to it show up in
        // getToken.
        this.mRawToken = bytes;

        // Only an exact 136-byte length takes this branch; shorter arrays also fall through to the
        // magic path, which then rejects them.
        if (mRawToken.length == MFG_TOKEN_LEN + SALT_LEN) {
            // Non magic device manufacturing token
            initFromTokenGenerationOne(bytes);
        } else {
            // Magic Device
            mIsMagicDeviceToken = true;
            // Field initializers run before the constructor body, so the "= false" declaration
            // further down cannot overwrite this.
            initFromTokenMagicToken(bytes);
        }
    }

    public MpidToken(byte[] bytes) {
        this(bytes, false);
    }

    private void initFromTokenMagicToken(byte[] tokenBytesAndPeerSalt) {
        // Protocol(1), Serial(24), Public Key(33), BirthTime(5), Machine(2), KeyID(3), magicDeviceConfigTable(variable), Signature(64), Salt(4)
        if (tokenBytesAndPeerSalt.length < MAGIC_DEVICE_MFG_TOKEN_LEN + SALT_LEN) {
            ILogger.d(TAG, String.format("Token too short to decompose: %d", tokenBytesAndPeerSalt.length));
            // The empty table lets toString read its length even though the serial, signature and
            // salt stay null.
            mMagicDeviceConfigTable = new byte[0];
            return;
        }
        int index = 0;
        // The byte is sign-extended, so 0xFF is stored as -1.
        mProtocolVersion = tokenBytesAndPeerSalt[index++];

        mSerial = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 24);
        index += 24;

        mPublicKeyCompressed = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 33);
        index += 33;

        mBirttime = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 5);
        index += 5;

        mMachineBytes = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 2);
        index += 2;

        {
            mMachineNumber = 0;
            // The two machine bytes are read big-endian and unsigned, so 0x01 0x02 gives 258.
            mMachineNumber = mMachineNumber | (mMachineBytes[0] & 0xFF);
            mMachineNumber <<= 8;
            mMachineNumber = mMachineNumber | (mMachineBytes[1] & 0xFF);
        }

        byte[] keyIdBytes = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 3);
        index += 3;
        debug(keyIdBytes, "Key Bytes");
        // The three key ID bytes give 0 to 16777215 and are never negative.
        mKeyID = unsignedIntToInt(keyIdBytes);


        {
            int save_index = index;
            // The table is whatever lies between the header and the last 68 bytes: a 182-byte
            // input gives 46, and a 190-byte input gives 54.
            int tableSize = (tokenBytesAndPeerSalt.length - SIGNATURE_LEN - SALT_LEN) - BASIC_TOKEN_LEN;
            ILogger.i(TAG, String.format("size 1: %d, size 2: %d", (tokenBytesAndPeerSalt.length - SIGNATURE_LEN - SALT_LEN) - BASIC_TOKEN_LEN, (tokenBytesAndPeerSalt.length - SIGNATURE_LEN - SALT_LEN - BASIC_TOKEN_LEN) ));
            mMagicDeviceConfigTable =   Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + tableSize);
            // This leaves index at length minus 68, where the signature begins.
            index = save_index + tableSize;
        }

        mSignature = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + SIGNATURE_LEN);
        index += SIGNATURE_LEN;



        try {
            decomposeSerial(mSerial);
        } catch (UnsupportedEncodingException e) {
            ILogger.d(TAG, "Exception decomposing Signature: " + e.getMessage());
        }

        // The salt is always the final four bytes; it is read after decomposeSerial, which does
        // not move index.
        mSalt = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + SALT_LEN);

    }

    private void initFromTokenGenerationOne(byte[] tokenBytesAndPeerSalt) {

        //    1            24           33             5            2            3     64           4
        // Protocol, Serial(24), Public Key(33), BirthTime(5), Machine(2), KeyID(3), Signature(64) Salt(4)
        int index = 0;
        // No length check is needed here because the constructor only calls this for 136 bytes,
        // putting the signature at 68..132 and the salt at 132..136.
        mProtocolVersion = tokenBytesAndPeerSalt[index++];

        mSerial = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 24);
        index += 24;

        mPublicKeyCompressed = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 33);
        index += 33;

        mBirttime = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 5);
        index += 5;

        mMachineBytes = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 2);
        index += 2;

        {
            mMachineNumber = 0;
            mMachineNumber = mMachineNumber | (mMachineBytes[0] & 0xFF);
            mMachineNumber <<= 8;
            mMachineNumber = mMachineNumber | (mMachineBytes[1] & 0xFF);
        }

        byte[] keyIdBytes = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + 3);
        index += 3;
        debug(keyIdBytes, "Key Bytes");
        mKeyID = unsignedIntToInt(keyIdBytes);

        mSignature = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + SIGNATURE_LEN);
        index += SIGNATURE_LEN;

        try {
            decomposeSerial(mSerial);
        } catch (UnsupportedEncodingException e) {
            ILogger.d(TAG, "Exception decomposing Signature: " + e.getMessage());
        }

        mSalt = Arrays.copyOfRange(tokenBytesAndPeerSalt, index, index + SALT_LEN);

    }

    /**
     * Decompose the serial number into its components
     * @param serial The raw serial number
     */
    private void decomposeSerial(byte[] serial) throws UnsupportedEncodingException {

        // The test flag silences this log and the debug helper.
        if (!mTestFlag) {
            ILogger.i(TAG, String.format("pSerial: %s", ParserUtils.parse(serial)));
        }


        // The slices cover all 24 serial bytes: day 0-3, year 3, location 4-6, AP number 6-16,
        // revision 16-18, item number 18-24. Invalid UTF-8 is replaced, not rejected.
        mDay = new String(Arrays.copyOfRange(serial, 0, 3), "UTF-8");
        mYear = new String( Arrays.copyOfRange(serial, 3, 4), "UTF-8");
        mLocation = new String( Arrays.copyOfRange(serial, 4, 6), "UTF-8");
        mAPNumber = new String( Arrays.copyOfRange(serial, 6, 16), "UTF-8");
        mRevision = new String( Arrays.copyOfRange(serial, 16, 18), "UTF-8");
        mItemNumber = new String( Arrays.copyOfRange(serial, 18, 24), "UTF-8");

    }

    /**
     * Reads only the first three bytes, big-endian and unsigned, so 0x01 0x02 0x03 gives 66051;
     * fewer than three bytes throws ArrayIndexOutOfBoundsException.
     */
    public static final int unsignedIntToInt(byte[] b)
    {
        int i = 0;
        i |= b[0] & 0xFF;
        i <<= 8;
        i |= b[1] & 0xFF;
        i <<= 8;
        i |= b[2] & 0xFF;
        return i;
    }

    /**
     * This stays 0 when a magic token is too short to parse.
     */
    private int mProtocolVersion;
    private int mKeyID;

    /** Machine number built from the two machine bytes (big-endian).*/
    public int               mMachineNumber;
    public String mDay;
    public String mYear;
    public String mLocation;
    public String mAPNumber;
    public String mItemNumber;
    public String mRevision;

    @Override
    public String toString(){
        // Only magic tokens report the config table length.
        if (mIsMagicDeviceToken) {
            return String.format("MpidToken - Protocol Version: %d, Key-ID: %d, Machine: %d, AP#: %s, Item#: %s, Config Table Length: %d", mProtocolVersion, mKeyID, mMachineNumber, mAPNumber, mItemNumber, mMagicDeviceConfigTable.length);
        } else {
            return String.format("MpidToken - Protocol Version: %d, Key-ID: %d, Machine: %d, AP#: %s, Item#: %s", mProtocolVersion, mKeyID, mMachineNumber, mAPNumber, mItemNumber);
        }
    }

    /**
     * Get the Key ID
     * @return keyID For this token
     */
    public int getKeyID()
    {
        return mKeyID;
    }

    /**
     * Get the protocol version
     * @return protocol version
     */
    public int getProtocolVersion() {
        return mProtocolVersion;
    }


    private void debug(byte[] bytesDecrypted, String msg) {
        if (!mTestFlag) {
            ILogger.i(TAG, String.format("%s %d: %s", msg, bytesDecrypted.length, ParserUtils.parse(bytesDecrypted)));
        }
    }

    /**
     * Returns the same array passed to the constructor, salt included.
     */
    public byte[] getToken() {
        return mRawToken;
    }
/**************************************************************************************************
 * Magic Device
 * ************************************************************************************************/

    private boolean mIsMagicDeviceToken = false;

    /**
     * A fixed-layout token always passes, since only a 136-byte array reaches that layout. A magic
     * token passes at 182 bytes or more, so a 150-byte array fails.
     */
    public boolean isCorrectLength() {
        if (mIsMagicDeviceToken) {
            if (mRawToken.length >= MAGIC_DEVICE_MFG_TOKEN_LEN + SALT_LEN) {
                return true;
            }
        } else {
            if (mRawToken.length == MFG_TOKEN_LEN + SALT_LEN) {
                return true;
            }
        }
        return false;
    }
}
