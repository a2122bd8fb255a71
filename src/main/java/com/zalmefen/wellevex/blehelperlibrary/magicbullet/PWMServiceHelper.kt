/*
 * Builds the byte messages for the local PWM virtual service. Each message starts with the
 * LOCAL_PWM service id, then a VSPWMCmd opcode, then the channel id, then any arguments.
 * PWMPayload packs the CONFIGURE arguments. getDutyFractional and getByteArrayFromUINT turn a duty
 * percentage into four little-endian bytes for both PWMPayload and the duty message. Multi-byte
 * values are first made into byte arrays and then copied in unchanged, so the default big-endian
 * order of the outer buffers never applies to them.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import java.nio.ByteBuffer
import java.nio.ByteOrder

class PWMServiceHelper {

    /**
     * Kept as signed bytes, so the negative codes become bytes such as -1 (0xFF) and -32 (0xE0).
     */
    enum class PWMWErrorCodes(value: Int)
    {
        PWM_STATUS_RESERVED(-32),
        PWM_STATUS_SUCCESS(0),
        PWM_STATUS_ERROR(-1),
        PWM_STATUS_UNDEFINEDCMD(-2),
        PWM_STATUS_INVALID_PERIOD(-3),
        PWM_STATUS_INVALID_DUTY(-4);

        val id = value.toByte()
    }

    enum class PeriodUnits(value: Int) {
        HZ(1);

        val id: Byte = value.toByte()
    }

    enum class DutyUnits(value: Int) {
        FRACTIONAL(1);

        val id: Byte = value.toByte()
    }

    /**
     * Only id is written to the wire, and FRACTIONAL and HZ both carry 1.
     */
    enum class PWMUnits(value: Int) {
        FRACTIONAL(1),
        HZ(1),
        uSEC(0),
        TIMERCOUNTS(2);

        val id: Byte = value.toByte()
    }

    /**
     * Opcode byte that follows the service id; its values equal the Int constants in
     * PWMServiceRequestCommand.
     */
    enum class VSPWMCmd(value: Int) {
        CONFIGURE(0x00),
        START_PWM(0x01),
        STOP_PWM(0x02),
        SET_PERIOD(0x03),
        SET_DUTY_CYCLE(0x04);

        val id = value.toByte()
    }

    enum class VSPWMChannel(value: Int) {
        PWM0(0x00),
        PWM1(0x01),
        PWM2(0x02),
        PWM3(0x03),
        PWM4(0x04),
        PWM5(0x05),
        PWM6(0x06),
        PWM7(0x07);

        val id: Byte = value.toByte()
    }

    /**
     * Defaults give HZ units with period 1, duty 0 percent and idle false.
     */
    class PWMPayload(_periodUnits: PWMUnits = PWMUnits.HZ, initialPeriod: Int = 1, _dutyUnits: PWMUnits = PWMUnits.FRACTIONAL, initialDutyCycle: Int = 0, _idleValue: Boolean = false) {

        companion object {
            var PWM_DUTY_FRACTION_MAX = ByteArray(/*size*/ 4){Integer.MAX_VALUE.toByte()}

            /**
             * Writes the least significant byte first, so 1000 gives E8 03 00 00; a null value
             * throws through !!.
             */
            fun getIntegerLittleEndian( value: Int?): ByteArray {
                val buffer: ByteBuffer = ByteBuffer.allocate(Int.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
                return buffer.putInt(value!!).array()
            }
        }

        var mPeriodUnits: PWMUnits = _periodUnits
        var mDutyUnits: PWMUnits = _dutyUnits
        var mIdleValue: Boolean = _idleValue
        var mInitialPeriodHz: Int = initialPeriod
        var mInitialDutyCyclePercent: Int = initialDutyCycle

        /**
         * Lays out 11 bytes: period unit id, period as four little-endian bytes, duty unit id,
         * duty fraction from getDutyFractional (clamped to 0..100), then 1 or 0 for idle. With the
         * defaults this gives 01 01 00 00 00 01 00 00 00 00 00.
         */
        fun getPayload(): ByteArray{

            val buffer: ByteBuffer = ByteBuffer.allocate(Byte.SIZE_BYTES + Int.SIZE_BYTES + Byte.SIZE_BYTES + Int.SIZE_BYTES + 1/*idle value is boolean*/)
            buffer.put(mPeriodUnits.id)
            buffer.put(getIntegerLittleEndian(mInitialPeriodHz))

            buffer.put(mDutyUnits.id)
            buffer.put(getDutyFractional(mInitialDutyCyclePercent))

            buffer.put(if (mIdleValue) 1.toByte() else 0.toByte())
            return buffer.array()
        }
    }

    companion object {
        /**
         * The 3-byte header plus the 11-byte payload gives 14 bytes; a null channel throws
         * NullPointerException.
         */
        fun getPWMConfigureMessage(pwmChannel: PWMChannel?, pwmPayload: PWMPayload): ByteArray {
            val buffer: ByteBuffer = ByteBuffer.allocate(pwmPayload.getPayload().size + 3 * Byte.SIZE_BYTES)
            buffer.put(VirtualServiceHandler.VirtualService.LOCAL_PWM.id)
            buffer.put(VSPWMCmd.CONFIGURE.id)
            buffer.put(pwmChannel!!.id)
            buffer.put(pwmPayload.getPayload())
            return buffer.array()
        }

        fun getPWMStartMessage(pwmChannel: PWMChannel?): ByteArray {
            val bs = ByteArray(3 * Byte.SIZE_BYTES)

            //Converting packet according to pattern: VS_ID\OPCODE\PWMChannel
            bs[0] = VirtualServiceHandler.VirtualService.LOCAL_PWM.id //VSID
            bs[1] = VSPWMCmd.START_PWM.id //Opcode
            bs[2] = pwmChannel!!.id //PWMChannel
            return bs
        }

        fun getPWMStopMessage(pwmChannel: PWMChannel?): ByteArray {
            val bs = ByteArray(3 * Byte.SIZE_BYTES)

            //Converting packet according to pattern: VS_ID\OPCODE\PWMChannel
            bs[0] = VirtualServiceHandler.VirtualService.LOCAL_PWM.id //VSID
            bs[1] = VSPWMCmd.STOP_PWM.id //Opcode
            bs[2] = pwmChannel!!.id //PWMChannel
            return bs
        }

        /**
         * Seven bytes: the header plus the period as a little-endian int, so period 1000 ends with
         * E8 03 00 00. A null channel or period throws.
         */
        fun getPWMPeriodPayloadMessage(pwmChannel: PWMChannel?, period: Int?): ByteArray {
            val buffer = ByteBuffer.allocate(3 * Byte.SIZE_BYTES + Int.SIZE_BYTES)
            buffer.put(VirtualServiceHandler.VirtualService.LOCAL_PWM.id)
            buffer.put(VSPWMCmd.SET_PERIOD.id)
            buffer.put(pwmChannel!!.id)
            val buffer4Bytes = ByteBuffer.allocate(Int.SIZE_BYTES)
            buffer4Bytes.order(ByteOrder.LITTLE_ENDIAN)
            buffer4Bytes.putInt(period!!)
            buffer.put(buffer4Bytes.array())
            return buffer.array()
        }

        /**
         * dutyCycle is copied byte for byte, so it must already be in wire order, as
         * getDutyFractional output is. Shorter input leaves trailing zeros, and more than 4 bytes
         * throws BufferOverflowException.
         */
        fun getPWMDutyCyclePayloadMessage(pwmChannel: PWMChannel?, dutyCycle: ByteArray): ByteArray {
            val buffer: ByteBuffer = ByteBuffer.allocate(3 * Byte.SIZE_BYTES + Int.SIZE_BYTES)
            buffer.put(VirtualServiceHandler.VirtualService.LOCAL_PWM.id)
            buffer.put(VSPWMCmd.SET_DUTY_CYCLE.id)
            buffer.put(pwmChannel!!.id)

            val buffer4Bytes = ByteBuffer.allocate(Int.SIZE_BYTES)
            buffer4Bytes.order(ByteOrder.LITTLE_ENDIAN)
            buffer4Bytes.put(dutyCycle)
            buffer.put(buffer4Bytes.array())
            return buffer.array()
        }

        // Scales a 0..100 percentage onto the full unsigned 32-bit range, little endian
        fun getDutyFractional(_dutyPercentage: Int): ByteArray {

            // Out-of-range input is clamped, not rejected, so 150 sends full scale and -5 sends
            // zero.
            var dutyPercentage = _dutyPercentage
            if (dutyPercentage >100) {
                dutyPercentage = 100
            } else if (dutyPercentage < 0) {
                dutyPercentage = 0
            }
            val dutyPercentageFloat: Float = (dutyPercentage).toFloat()
            // Float divided by Double gives a Double. For 50 it is 0.5, and 0.5 times 4294967295
            // is 2147483647.5, which truncates to 0x7FFFFFFF and is sent as FF FF FF 7F.
            val percentagePortionFloat = dutyPercentageFloat / 100.0
            val longValue = ((UInt.MAX_VALUE.toLong() * percentagePortionFloat).toLong())
            // The min keeps the value inside UInt range; 100 percent gives 4294967295, sent as FF
            // FF FF FF.
            val truncatedDutyCycle = Math.min(longValue, UInt.MAX_VALUE.toLong()).toUInt()
            return getByteArrayFromUINT(truncatedDutyCycle)
        }

        /**
         * Masks and shifts eight bits four times, lowest byte first, so 0x12345678 becomes 78 56
         * 34 12.
         */
        fun getByteArrayFromUINT(value: UInt): ByteArray {
            var value_local  = value
            val dst = ByteBuffer.allocate(4).array()
            for (i in 0..3) {
                dst[i] = (value_local and 0xFFu).toByte()
                value_local = value_local shr 8
            }
            return dst
        }

    }
}
