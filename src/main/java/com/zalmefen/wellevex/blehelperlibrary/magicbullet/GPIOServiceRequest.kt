/*
 * Builds the byte payload for a GPIO request: the GPIO service id, then the command byte selected
 * by command, then pinBitMask. The payload is rebuilt on every read of payloadBytes, so changes to
 * the two vars apply to the next read.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletRequest
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger
import java.util.Arrays

class GPIOServiceRequest(var command:Int?, var pinBitMask:ByteArray?):MagicBulletRequest {
    companion object {
        const val TAG = "GPIOServiceRequest"
    }

    override val payloadBytes: ByteArray?
        get() = fetchPayloadBytes()

    private fun fetchPayloadBytes(): ByteArray? {
        var result = byteArrayOf(VirtualServiceHandler.VirtualService.GPIO.id)

        // A null or unrecognised command matches no branch, so no command byte is added.
        when (command) {
            GPIOServiceRequestCommand.SET_OUTPUT -> {
                result += GPIOServiceHelper.GPIOCommand.SET_OUTPUT.id
                ILogger.d(TAG, "GPIO Service Bytes SET_OUTPUT = ${Arrays.toString(result)}")
            }

            GPIOServiceRequestCommand.CLEAR_OUTPUT -> {
                result += GPIOServiceHelper.GPIOCommand.CLEAR_OUTPUT.id
                ILogger.d(TAG, "GPIO Service Bytes CLEAR_OUTPUT = ${Arrays.toString(result)}")
            }

            GPIOServiceRequestCommand.TOGGLE_OUTPUT -> {
                result += GPIOServiceHelper.GPIOCommand.TOGGLE_OUTPUT.id
                ILogger.d(TAG, "GPIO Service Bytes TOGGLE_OUTPUT = ${Arrays.toString(result)}")
            }

            GPIOServiceRequestCommand.READ_INPUT -> {
                result += GPIOServiceHelper.GPIOCommand.READ_INPUT.id
                ILogger.d(TAG, "GPIO Service Bytes READ_INPUT = ${Arrays.toString(result)}")
            }

            GPIOServiceRequestCommand.SET_INTERRUPT_NOTIFICATIONS -> {
                result += GPIOServiceHelper.GPIOCommand.SET_INTERRUPT_NOTIFICATIONS.id
                ILogger.d(TAG, "GPIO Service Bytes SET_INTERRUPT_NOTIFICATIONS = ${Arrays.toString(result)}")
            }
        }


        // A null pinBitMask makes the payload null; otherwise SET_OUTPUT with a 4-byte mask gives
        // 6 bytes.
        return pinBitMask?.let { result + it }
    }
}
