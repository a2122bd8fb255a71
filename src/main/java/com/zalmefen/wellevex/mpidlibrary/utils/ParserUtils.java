/*
 * Formats raw bytes, or the current value of a Bluetooth GATT characteristic or descriptor, as
 * upper-case hex pairs joined by dashes after a "(0x) " prefix.
 */
package com.zalmefen.wellevex.mpidlibrary.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class ParserUtils {
    protected static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String parse(final BluetoothGattCharacteristic characteristic) {
        return parse(characteristic.getValue());
    }

    public static String parse(final BluetoothGattDescriptor descriptor) {
        return parse(descriptor.getValue());
    }

    public static String parse(final byte[] data) {
        // Null or empty input gives an empty string; for example {0x0A, (byte)0xFF} gives "(0x)
        // 0A-FF".
        if (data == null || data.length == 0)
            return "";

        final int buffLength = data.length;

        // Three characters per byte minus one, because no dash follows the last byte.
        final char[] out = new char[buffLength * 3 - 1];
        for (int i = 0; i < data.length; i++) {
            final int v = data[i] & 0xFF;
            out[i * 3] = HEX_ARRAY[v >>> 4];
            out[i * 3 + 1] = HEX_ARRAY[v & 0x0F];
            if (i != data.length - 1)
                out[i * 3 + 2] = '-';
        }
        return "(0x) " + new String(out);
    }
}
