/*
 * Turns a raw reply into a typed response by its first byte, the service id: GENERAL gives
 * GeneralServiceResponse, GPIO gives GPIOServiceResponse, and any other id gives null.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceResponse
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceResponse
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.VirtualServiceHandler

class MagicBulletResponseFactory {

    companion object {
        fun getResponse(responseData: ByteArray): MagicBulletResponse? {
            // An empty array throws an index error here, so callers must pass at least one byte.
            val serviceId = responseData[0]
            if (serviceId == VirtualServiceHandler.VirtualService.GENERAL.id) {
                return GeneralServiceResponse(responseData)
            } else if (serviceId == VirtualServiceHandler.VirtualService.GPIO.id) {
                return GPIOServiceResponse(responseData)
            } else {
                return null
            }
        }
    }
}
