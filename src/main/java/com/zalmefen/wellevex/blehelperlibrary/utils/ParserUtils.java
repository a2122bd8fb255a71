/*
 * Formats bytes, or the current value of a GATT characteristic or descriptor, as uppercase hex
 * pairs joined by dashes, prefixed "(0x) " and broken into 120-character lines.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Bluetooth Specific Parser Utilities
 *
 */
public class ParserUtils {
	protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	public static String parse(final BluetoothGattCharacteristic characteristic) {
		final byte[] data = characteristic.getValue();
		return parse(data);
	}

	public static String parse(final BluetoothGattDescriptor descriptor) {
		final byte[] data = descriptor.getValue();
		return parse(data);
	}

	public static String parse(final byte[] data) {
		// A null or empty value gives an empty string, without the prefix.
		if (data == null || data.length == 0)
			return "";

		// Two digits per byte plus a dash between bytes: {0x1A, 0xFF} needs 3*2-1 = 5 chars,
		// "1A-FF".
		final char[] out = new char[data.length * 3 - 1];
		int outIndex = 0;
		for (int j = 0; j < data.length; j++) {
			int v = data[j] & 0xFF;
			out[outIndex++] = HEX_ARRAY[v >>> 4];
			out[outIndex++] = HEX_ARRAY[v & 0x0F];
            if (j != data.length - 1) {
                out[outIndex++] = '-';
            }
		}

        // Break the output into lines of 120 characters
        StringBuilder str = new StringBuilder();
        str.append(out);
        int length = str.length();
        // Going from the end down keeps lower indices valid after each insert; a length of exactly
        // 120 still gets a trailing newline.
        for(int i = length; i >= 120; i--) {
            if (i % 120 == 0) {
                str.insert(i, "\n");
            }
        }

        return "(0x) " + str.toString();
	}
}
