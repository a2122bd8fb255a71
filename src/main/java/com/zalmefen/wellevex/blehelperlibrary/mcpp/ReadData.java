/*
 * Holds a byte buffer; the constructor stores the given array reference as is.
 */
package com.zalmefen.wellevex.blehelperlibrary.mcpp;

public class ReadData {
    public byte[] Buffer;

    public ReadData(byte[] buffer) {
        Buffer = buffer;
    }
}
