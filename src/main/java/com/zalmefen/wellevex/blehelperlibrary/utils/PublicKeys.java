/*
 * Supplies the public key bytes for each manufacturer ID through the static mPublicKeyMap, which
 * is filled from the five arrays below when the class is initialized and can be changed at runtime
 * with SetPublicKey. The map stores references to those arrays, not copies. Writing into an
 * array's elements therefore changes what lookups return, while assigning a new array to one of
 * the fields leaves the map entry as it was.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Public keys per manufacturer ID, which can be overridden dynamically.
 */

public class PublicKeys {

    /**
     * Sixty-four bytes, like each table here, which is the length FileUtils.createPublicKey
     * returns after it drops the first byte of the 65-byte DER point; stored under ID 9999999.
     */
    public static byte[] test_mpid_mfg_public_key_bytes = {
        (byte) 0x07, (byte) 0x8E, (byte) 0x0B, (byte) 0xE6, (byte) 0xD6, (byte) 0x45, (byte) 0x3E, (byte) 0xA1,
        (byte) 0xC6, (byte) 0xE5, (byte) 0xC4, (byte) 0x3B, (byte) 0x05, (byte) 0x90, (byte) 0xBD, (byte) 0xEF,
        (byte) 0xCB, (byte) 0xE7, (byte) 0xF7, (byte) 0x5E, (byte) 0x5A, (byte) 0xC1, (byte) 0x71, (byte) 0x18,
        (byte) 0xA2, (byte) 0xF6, (byte) 0x13, (byte) 0xE3, (byte) 0xB7, (byte) 0xFD, (byte) 0x03, (byte) 0xEE,
        (byte) 0xBA, (byte) 0x05, (byte) 0x26, (byte) 0x2C, (byte) 0xFB, (byte) 0x10, (byte) 0x78, (byte) 0x43,
        (byte) 0x2B, (byte) 0x44, (byte) 0x55, (byte) 0xB9, (byte) 0xB5, (byte) 0x49, (byte) 0x75, (byte) 0x84,
        (byte) 0x3E, (byte) 0xB7, (byte) 0x0A, (byte) 0xB3, (byte) 0xDD, (byte) 0x1F, (byte) 0xD5, (byte) 0xEB,
        (byte) 0xBF, (byte) 0xCB, (byte) 0x39, (byte) 0xB5, (byte) 0x98, (byte) 0x1B, (byte) 0x6A, (byte) 0x96};

    /**
     * Sixty-four bytes; stored under manufacturer ID 3.
     */
    public static byte[] augmoto_mfg_public_key_bytes = {
        (byte) 0x62, (byte) 0xC4, (byte) 0xBB, (byte) 0x0C, (byte) 0x6D, (byte) 0x5F, (byte) 0x65, (byte) 0x76,
        (byte) 0xAF, (byte) 0x46, (byte) 0x39, (byte) 0xDB, (byte) 0xAE, (byte) 0x28, (byte) 0x05, (byte) 0x82,
        (byte) 0xBF, (byte) 0x26, (byte) 0x8B, (byte) 0xCE, (byte) 0xE1, (byte) 0x30, (byte) 0x88, (byte) 0x31,
        (byte) 0xE8, (byte) 0x92, (byte) 0x67, (byte) 0xCF, (byte) 0xE8, (byte) 0xCF, (byte) 0xE5, (byte) 0x6A,
        (byte) 0xA1, (byte) 0xAE, (byte) 0x91, (byte) 0x33, (byte) 0x6A, (byte) 0x07, (byte) 0xD5, (byte) 0x4E,
        (byte) 0xE5, (byte) 0xC6, (byte) 0xA8, (byte) 0x6E, (byte) 0xD6, (byte)0x7E, (byte) 0x54, (byte) 0xEB,
        (byte) 0xD1, (byte) 0x91, (byte) 0x40, (byte) 0x6C, (byte) 0xE5, (byte) 0x40, (byte) 0xBF, (byte) 0x61,
        (byte) 0x82, (byte) 0x13, (byte) 0xD3, (byte) 0x70, (byte) 0xCC, (byte) 0xF6, (byte) 0xE6, (byte) 0x18
    };

    /**
     * Sixty-four bytes; stored under manufacturer ID 2.
     */
    public static byte[] nxp_text_mfg_public_key_bytes = {
            (byte) 0xD9, (byte) 0x34, (byte) 0xF9, (byte) 0x23, (byte) 0xEA, (byte) 0xF7, (byte) 0xF2, (byte) 0xD9,
            (byte) 0xA0, (byte) 0x17, (byte) 0xFB, (byte) 0x23, (byte) 0x14, (byte) 0x5A, (byte) 0x9F, (byte) 0x26,
            (byte) 0x67, (byte) 0x13, (byte) 0x77, (byte) 0xD9, (byte) 0x46, (byte) 0xDD, (byte) 0xD6, (byte) 0xCC,
            (byte) 0xA2, (byte) 0x8A, (byte) 0x1F, (byte) 0xAB, (byte) 0x27, (byte) 0x75, (byte) 0x80, (byte) 0x5D,
            (byte) 0x44, (byte) 0xF5, (byte) 0x1E, (byte) 0x60, (byte) 0xC1, (byte) 0xF0, (byte) 0x41, (byte) 0x9E,
            (byte) 0x5C, (byte) 0x73, (byte) 0x24, (byte) 0x14, (byte) 0x5D, (byte) 0xB3, (byte) 0x95, (byte) 0xEC,
            (byte) 0xA3, (byte) 0xE2, (byte) 0xB7, (byte) 0x82, (byte) 0x01, (byte) 0x0B, (byte) 0x86, (byte) 0x9B,
            (byte) 0x55, (byte) 0xD5, (byte) 0x5F, (byte) 0xED, (byte) 0xB3, (byte) 0x1C, (byte) 0x2E, (byte) 0x03
    };

    /**
     * Sixty-four bytes; the comma after the last element is legal in a Java array initializer and
     * adds no element. Stored under ID 4.
     */
    public static byte[] rocketleague_mfg_public_key_bytes = {
            (byte) 0x82, (byte) 0x27, (byte) 0x8F, (byte) 0x64, (byte) 0x1B, (byte) 0xAF, (byte) 0x84, (byte) 0xEB,
            (byte) 0x1C, (byte) 0x8B, (byte) 0xB2, (byte) 0xD6, (byte) 0xDF, (byte) 0xF0, (byte) 0xE0, (byte) 0xAD,
            (byte) 0x17, (byte) 0xC8, (byte) 0x41, (byte) 0x48, (byte) 0x67, (byte) 0x69, (byte) 0x27, (byte) 0x5F,
            (byte) 0x82, (byte) 0x08, (byte) 0xDD, (byte) 0x4D, (byte) 0x35, (byte) 0x79, (byte) 0xE4, (byte) 0x15,
            (byte) 0xF4, (byte) 0xCB, (byte) 0x01, (byte) 0xE1, (byte) 0x98, (byte) 0xBF, (byte) 0x1C, (byte) 0x45,
            (byte) 0xF9, (byte) 0x7A, (byte) 0xBE, (byte) 0x67, (byte) 0xBB, (byte) 0x42, (byte) 0xFF, (byte) 0x43,
            (byte) 0xEB, (byte) 0x62, (byte) 0xB5, (byte) 0x14, (byte) 0x75, (byte) 0xBB, (byte) 0x8A, (byte) 0xB1,
            (byte) 0xF1, (byte) 0xA2, (byte) 0xBC, (byte) 0x94, (byte) 0x6B, (byte) 0xAE, (byte) 0x1B, (byte) 0xD3,
    };

    /**
     * Sixty-four bytes; stored under manufacturer ID 6, the last entry put into the map.
     */
    public static byte[] techmods_mfg_public_key_bytes = {
            (byte) 0x22, (byte) 0xDF, (byte) 0xED, (byte) 0x68, (byte) 0x06, (byte) 0xAB, (byte) 0xC8, (byte) 0xD2,
            (byte) 0xD2, (byte) 0xF0, (byte) 0xC3, (byte) 0x6F, (byte) 0xE5, (byte) 0x96, (byte) 0x9F, (byte) 0xE8,
            (byte) 0x8A, (byte) 0x97, (byte) 0x1B, (byte) 0xED, (byte) 0x96, (byte) 0x0A, (byte) 0xCC, (byte) 0x54,
            (byte) 0x06, (byte) 0xE7, (byte) 0x36, (byte) 0xDA, (byte) 0x6F, (byte) 0x29, (byte) 0x3C, (byte) 0xED,
            (byte) 0xAC, (byte) 0x3E, (byte) 0xCE, (byte) 0xE6, (byte) 0x6C, (byte) 0x5D, (byte) 0xE6, (byte) 0xA2,
            (byte) 0x19, (byte) 0xF4, (byte) 0x4B, (byte) 0xEE, (byte) 0x37, (byte) 0xE7, (byte) 0xF1, (byte) 0xB5,
            (byte) 0x71, (byte) 0x89, (byte) 0xC0, (byte) 0x2C, (byte) 0x69, (byte) 0x77, (byte) 0x58, (byte) 0xE0,
            (byte) 0x1E, (byte) 0x33, (byte) 0xE2, (byte) 0x1E, (byte) 0x32, (byte) 0x17, (byte) 0xDC, (byte) 0x89};

    // Maps a manufacturer ID to a MPID public key
    public static Map<Integer, byte[]> mPublicKeyMap = new HashMap<Integer, byte[]>() {
        {
        // These puts run once, in the instance initializer of an anonymous HashMap subclass, when
        // the class is initialized. Static fields initialize in text order, so the arrays above
        // are already set; declaring the map before them would store null values.
        put(9999999, test_mpid_mfg_public_key_bytes);

        // IDs are sparse: 1, 5 and any other unlisted ID have no entry, so get returns null for
        // them.
        put(2, nxp_text_mfg_public_key_bytes);
        put(3, augmoto_mfg_public_key_bytes);
        put(4, rocketleague_mfg_public_key_bytes);
        put(6, techmods_mfg_public_key_bytes);
        }
    };

    /**
     * Updates the key bytes for a particular manufacturer ID
     * @param manufacturerID - used to index the map
     * @param updatedKeyBytes - the new public key bytes to use
     */
    public static void SetPublicKey(int manufacturerID, byte[] updatedKeyBytes){
        // put adds a mapping for a new ID or replaces the old one, and the int is boxed to an
        // Integer key. The map keeps the caller's array itself, so later writes to it show in
        // lookups, and the static field that held the previous key is not changed.
        mPublicKeyMap.put(manufacturerID, updatedKeyBytes);
    }
}
