/*
 * Declares three send operations, one each for general, GPIO and PWM requests; none returns a
 * value, so callers get no result back.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GPIOServiceRequest
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.GeneralServiceRequest
import com.zalmefen.wellevex.blehelperlibrary.magicbullet.PWMServiceRequest

interface MagicBulletPeripheralInterface {

    fun sendGeneralServiceRequest(request: GeneralServiceRequest)
    fun sendGPIOServiceRequest(request: GPIOServiceRequest)
    fun sendPWMServiceRequest(request: PWMServiceRequest)
}
