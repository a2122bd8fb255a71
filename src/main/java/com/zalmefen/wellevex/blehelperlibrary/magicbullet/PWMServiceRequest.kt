/*
 * Turns one PWM command and its arguments into the bytes of a MagicBulletRequest. The command Int
 * picks which PWMServiceHelper builder runs. Each builder reads only the arguments it needs:
 * pwmPayload for CONFIGURE, period for SET_PERIOD and dutyPercentage for SET_DUTY_CYCLE. The
 * channel is read by all five builders.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletRequest
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger

import java.util.Arrays

class PWMServiceRequest(var command: Int, var pwmChannel: PWMChannel, var pwmPayload: PWMServiceHelper.PWMPayload, var period: Int, var dutyPercentage: Int): MagicBulletRequest  {

    /**
     * The bytes are rebuilt on every read, so changes to the var properties appear in the next
     * bytes fetched.
     */
    override val payloadBytes: ByteArray?
        get() = fetchPayloadBytes()

    private fun fetchPayloadBytes(): ByteArray {
        var bs:ByteArray = ByteArray(1);
        bs[0]=VirtualServiceHandler.VirtualService.LOCAL_PWM.id;
        // A command outside the five constants matches no branch. The result is then the one-byte
        // array that holds only the service id.
        when (command) {
            PWMServiceRequestCommand.CONFIGURE-> {
                ILogger.d(TAG, "PWM Service Bytes CONFIGURE = ${Arrays.toString(bs)}")
                bs = PWMServiceHelper.getPWMConfigureMessage(pwmChannel, pwmPayload)
            }
            PWMServiceRequestCommand.START_PWM -> {
                ILogger.d(TAG, "PWM Service Bytes START_PWM = ${Arrays.toString(bs)}")
                bs = PWMServiceHelper.getPWMStartMessage(pwmChannel)
            }
            PWMServiceRequestCommand.STOP_PWM -> {
                ILogger.d(TAG, "PWM Service Bytes STOP_PWM = ${Arrays.toString(bs)}")
                bs = PWMServiceHelper.getPWMStopMessage(pwmChannel)
            }
            PWMServiceRequestCommand.SET_PERIOD -> {
                ILogger.d(TAG, "PWM Service Bytes SET_PERIOD = ${Arrays.toString(bs)}")
                bs = PWMServiceHelper.getPWMPeriodPayloadMessage(pwmChannel, period)
            }
            PWMServiceRequestCommand.SET_DUTY_CYCLE -> {
                ILogger.d(TAG, "PWM Service Bytes SET_DUTY_CYCLE = ${Arrays.toString(bs)}")
                // The percentage is clamped and scaled to four little-endian bytes before the
                // message is built.
                bs = PWMServiceHelper.getPWMDutyCyclePayloadMessage(pwmChannel, PWMServiceHelper.getDutyFractional(dutyPercentage))
            }
        }
        return bs
    }


    companion object
    {
        const val TAG:String = "PWMServiceRequest"
    }

}
