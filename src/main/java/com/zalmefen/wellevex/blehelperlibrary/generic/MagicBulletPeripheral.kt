/*
 * Sends each of three request kinds to the device along one path: take the request's payload
 * bytes, log them in readable form via ParserUtils, then pass them to mpidEncryptData on the
 * shared GenericDeviceService singleton. The three methods differ only in their log label. No
 * state is kept here apart from the log tag.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceRequest
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceRequest
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.PWMServiceRequest
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger

class MagicBulletPeripheral : MagicBulletPeripheralInterface {

    override fun sendGeneralServiceRequest(request: GeneralServiceRequest) {
        val payload = request.payloadBytes
        ILogger.d(TAG, String.format(" GENERAL SERVICE REQUEST - Send Encrypted Data: %s", ParserUtils.parse(payload)))

        // Nothing is returned, so the caller learns nothing about how the send went.
        GenericDeviceService.getSingleton().mpidEncryptData(payload)
    }

    override fun sendGPIOServiceRequest(request: GPIOServiceRequest) {
        val payload = request.payloadBytes
        ILogger.d(TAG, String.format(" GPIO SERVICE REQUEST - Send Encrypted Data: %s", ParserUtils.parse(payload)))
        GenericDeviceService.getSingleton().mpidEncryptData(payload)
    }

    override fun sendPWMServiceRequest(request: PWMServiceRequest) {
        val payload = request.payloadBytes

        ILogger.d(TAG, String.format(" PWM SERVICE REQUEST - Send Encrypted Data: %s", ParserUtils.parse(payload)))
        GenericDeviceService.getSingleton().mpidEncryptData(payload)
    }

    companion object {
        /**
         * One tag is shared by all three log lines, so the log label alone tells the request kinds
         * apart.
         */
        private const val TAG = "MagicBullet"
    }


}
