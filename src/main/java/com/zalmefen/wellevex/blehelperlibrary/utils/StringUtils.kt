/*
 * Decodes a byte array into text as UTF-8 through a companion-object helper.
 */
package com.zalmefen.wellevex.blehelperlibrary.utils

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class StringUtils {
    companion object {
         fun ByteArrayToString(data: ByteArray) : String {
            var str = "";
            try {
                // Malformed byte sequences become replacement characters instead of throwing, and
                // an empty array gives an empty string.
                str = data.toString(Charset.forName("UTF-8"));
            } catch (e: UnsupportedEncodingException ) {
                e.printStackTrace()
            }
            return str;
        }
    }
}
