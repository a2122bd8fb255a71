/*
 * Builds and decodes the 4-byte GPIO pin masks of the device's GPIO virtual service, where pin n
 * sits in byte n/8 at bit n%8; getBitMask, getBit and the LED masks share that layout. Outgoing
 * frames are the GPIO service id, a GPIOCommand id and a mask. Incoming reports enter through
 * handleDIOData, which decodes read or interrupt data, logs per-pin summaries and rebroadcasts the
 * raw masks locally under GPIO_INTENT.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger
import java.nio.ByteBuffer
import java.util.Arrays

class GPIOServiceHelper {

    companion object {

        /**
         * All 32 pins set. led1_b (0x10 in byte 1) is pin 12, and the nine single-LED masks cover
         * pins 12 to 20; these vals are shared arrays, so writing into one changes it for every
         * reader.
         */
        val all_pins = byteArrayOf(-0x1, -0x1, -0x1, -0x1)
        val led1_b = byteArrayOf(0, 0x10, 0, 0)
        val led1_r = byteArrayOf(0, 0x20, 0, 0)
        val led1_g = byteArrayOf(0, 0x40, 0, 0)
        val led2_b = byteArrayOf(0, -0x80, 0, 0)
        val led2_r = byteArrayOf(0, 0, 0x1, 0)
        val led2_g = byteArrayOf(0, 0, 0x2, 0)
        val led3_b = byteArrayOf(0, 0, 0x4, 0)
        val led3_r = byteArrayOf(0, 0, 0x8, 0)
        val led3_g = byteArrayOf(0, 0, 0x10, 0)

        /**
         * Getters below return a new array on each read. redLEDS ORs the red masks: 0x20 in byte 1
         * plus 0x01|0x08 = 0x09 in byte 2, which is pins 13, 16 and 19; LED1 to LED3 likewise
         * group one LED's three colours.
         */
        val redLEDS: ByteArray?
            get() = byteArrayOf(0,0x20,0x09,0)

        val greenLEDS: ByteArray?
            get() = byteArrayOf(0,0x40,0x12,0)

        val blueLEDS: ByteArray?
            get() = byteArrayOf(0,-0x70,0x04,0)

        val LED1: ByteArray?
            get()= byteArrayOf(0,0x70,0,0)

        val LED2: ByteArray?
            get()= byteArrayOf(0,-0x80,0x03,0)

        val LED3: ByteArray?
            get()= byteArrayOf(0,0,0x1C,0)

        /**
         * Gives [0, 0x60, 0x1B, 0].
         */
        val redAndGreenLEDs: ByteArray?
            get() = combinePinMasks(arrayListOf(
                    led1_r, led2_r, led3_r,
                    led1_g, led2_g, led3_g))

        val GPIO_INTENT = "com-magic-bullet-gpio"
        val READ_PIN_STATE_MASK = "fwVersion"
        val TRIGGERED_PIN_MASK = "triggered-pin-mask"
        val TRIGGERED_PIN_STATE_MASK = "triggered-pin-state-mask"


        /**
         * The buffer is sized exactly, so array() returns the whole frame: a 4-byte mask gives 6
         * bytes.
         */
        fun getCommand(gpioCommand: GPIOCommand, data: ByteArray):ByteArray? {
            val bb = ByteBuffer.allocate(2 + data.size)
            bb.put(VirtualServiceHandler.VirtualService.GPIO.id)
            bb.put(gpioCommand.id)
            bb.put(data)
            return bb.array()
        }

        /**
         * ORs byte by byte; an empty list gives all zeros, and any mask not 4 bytes long makes the
         * result null.
         */
        fun combinePinMasks(masks: List<ByteArray>):ByteArray? {
            val result = byteArrayOf(0, 0, 0, 0)
            for (mask in masks) {
                if (mask.size != 4) return null
                (0..3).forEach { idx ->
                    result[idx] = (result[idx].toInt().or(mask[idx].toInt())).toByte()
                }
            }
            return result
        }
        /**
         * ANDs from all ones, so an empty list gives every pin set; unlike combinePinMasks, a
         * wrong-sized mask returns the partial result rather than null.
         */
        fun andPinMasks(masks: List<ByteArray>):ByteArray {
            val result = byteArrayOf(-0x1, -0x1, -0x1, -0x1)
            for (mask in masks) {
                if (mask.size != 4) return result
                (0..3).forEach { idx ->
                    result[idx] = (result[idx].toInt().and(mask[idx].toInt())).toByte()
                }
            }
            return result
        }

        /**
         * Valid for pins 0..31. The 1-based index picks a byte counted from the end and a bit,
         * with innerShift 0 meaning bit 7, then the array is reversed: pin 9 gives bitIndex 10,
         * data[2] = 0x02, result [0, 0x02, 0, 0].
         */
        fun getBitMask(_bitIndex: Int):ByteArray? {
            val bitIndex = _bitIndex + 1

            val data = byteArrayOf(0, 0, 0, 0)
            val innerShift = bitIndex%8

            val byte = if(bitIndex<=8) {
                0x03
            }  else if(bitIndex<=16) {
                0x02
            }  else if(bitIndex<=24) {
                0x01
            }  else {
                0x00
            }
            data[byte] = (0x01 shl (if(innerShift==0) 7 else innerShift-1)).toByte()
            return data.reversedArray()
        }
        /**
         * getBit masks with 0x01, so it yields only 0 or 1.
         */
        fun isBitSet(bitIndex: Int,fromByteArray: ByteArray ):Boolean {
            return getBit(bitIndex,fromByteArray).toInt() == 1
        }

        /**
         * Mirrors getBitMask, so getBitMask(n) tests true here for n. Reversing makes indexes
         * count from the end: with 4 bytes pin n is byte n/8, and a shorter array throws for low
         * pins.
         */
        fun getBit(_bitIndex: Int,fromByteArray: ByteArray ):Byte {
            val bitIndex = _bitIndex + 1
            val data = fromByteArray.reversedArray()
            val innerShift = bitIndex%8

            val byte = if(bitIndex<=8) {
                0x03
            }  else if(bitIndex<=16) {
                0x02
            }  else if(bitIndex<=24) {
                0x01
            }  else {
                0x00
            }
            // For the top bit of a byte innerShift is 0; a shift by -1 becomes 31 and yields the sign bit
            return (((data[byte].toInt())shr (innerShift-1)) and 0x01).toByte()
        }

        /**
         * Expects at least one byte, the command, followed by its data. The command is matched
         * against GPIOCommand ordinals, which equal the ids only while the enum keeps its order;
         * other commands are only logged.
         */
        @JvmStatic
        fun handleDIOData(cmdAndDataReported:ByteArray, context:Context) {
            val cmd = cmdAndDataReported[0]
            val data = Arrays.copyOfRange(cmdAndDataReported,1, cmdAndDataReported.size)
            when (cmd) {
                GPIOCommand.READ_INPUT.ordinal.toByte() -> handleRead(data, context)
                GPIOCommand.SET_INTERRUPT_NOTIFICATIONS.ordinal.toByte() -> {
                    ILogger.d("GPIOServiceHelper", "Interrupt Default: %s".format(cmdAndDataReported))
                    handleNotification(data, context)
                }
                else -> ILogger.d("GPIOServiceHelper", "GPIO Default: %s".format(cmdAndDataReported))
            }
        }

        /**
         * A read that is not 4 bytes is logged and dropped. Otherwise it logs the set pins and all
         * 32 states, pin 0 first, then broadcasts the raw bytes under READ_PIN_STATE_MASK.
         */
        private fun handleRead(data: ByteArray, context: Context) {

            if (data.size != 4) {
                ILogger.d("GPIOServiceHelper", "GPIO Read Data not 4 bytes: %s".format(ParserUtils.parse(data)))
                return
            }

            val activeBits: StringBuilder = StringBuilder()
            val pinStates: StringBuilder = StringBuilder()

            for (pin in 0..31) {

                val isPinSet = isBitSet(pin, data)
                if (isPinSet) {
                    activeBits.append("Bit active: %d\n".format(pin))
                    pinStates.append("%d".format(1))
                }
                else {
                    pinStates.append("%d".format(0))

                }
                if (pin != 31)pinStates.append(", ")
            }
            ILogger.d("GPIOServiceHelper", activeBits.toString())
            ILogger.d("GPIOServiceHelper", pinStates.toString())

            val intent = Intent(GPIO_INTENT)
            intent.putExtra(READ_PIN_STATE_MASK, data)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        /**
         * Bytes 0 to 3 mark the pins that triggered and bytes 4 to 7 hold every pin's level; other
         * lengths are dropped. Each triggered pin's level is logged, then both masks are broadcast
         * under their own keys.
         */
        private fun handleNotification(data: ByteArray, context: Context) {

            if (data.size != 8) {
                ILogger.d("GPIOServiceHelper", "GPIO Notification not 8 bytes: %s".format(ParserUtils.parse(data)))
                return

            }
            val triggeredPins = Arrays.copyOfRange(data,0, 4)
            val allPins = Arrays.copyOfRange(data,4, 8)

            val allPinSummary = getMaskSummary(allPins)
            val triggeredPinSummary = getMaskSummary(triggeredPins)


            ILogger.d("GPIOServiceHelper", "All Pin        State: %s".format(ParserUtils.parse(allPins)))
            ILogger.d("GPIOServiceHelper", "Triggered       Pins: %s".format(ParserUtils.parse(triggeredPins)))

            ILogger.d("GPIOServiceHelper", allPinSummary.toString())
            ILogger.d("GPIOServiceHelper", triggeredPinSummary.toString())


            val triggeredSummary: StringBuilder = StringBuilder()

            for (triggeredPin in 0..31) {

                val isPinSet = isBitSet(triggeredPin, triggeredPins)
                if (isPinSet) {
                    triggeredSummary.append("Triggered Pin(%d) state: %d\n".format(triggeredPin, getBit(triggeredPin,allPins).toInt()))
                }
            }
            ILogger.d("GPIOServiceHelper", triggeredSummary.toString())

            val intent = Intent(GPIO_INTENT)
            intent.putExtra(TRIGGERED_PIN_MASK, triggeredPins)
            intent.putExtra(TRIGGERED_PIN_STATE_MASK, allPins)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        /**
         * [0x01, 0, 0, 0x80] gives 1, thirty 0s, then 1.
         */
        fun getMaskSummary(mask: ByteArray):StringBuilder {
            val summary: StringBuilder = StringBuilder()
            for (pin in 0..31) {

                val isPinSet = isBitSet(pin, mask)
                if (isPinSet) {
                    summary.append("%d".format(1))
                }
                else {
                    summary.append("%d".format(0))
                }
            }

            return summary
        }


        /**
         * Ascending pins in 0..31 that configTable reports as outputs.
         */
        fun getOutputPinList(configTable: ConfigTable):ArrayList<Int> {
            val outputPins = arrayListOf<Int>()
            for (pin in 0..31) {
                if (configTable.isPinOutput(pin)) {
                    outputPins.add(pin)
                }
            }
            return outputPins
        }

    }

    /**
     * Ids are the command byte that follows the GPIO service id; they must stay equal to the
     * ordinals that handleDIOData compares, and GPIOServiceRequestCommand repeats the values.
     */
    enum class GPIOCommand(val id:Byte) {
        SET_OUTPUT(0x00),
        CLEAR_OUTPUT(0x01),
        TOGGLE_OUTPUT(0x02),
        READ_INPUT(0x03),
        SET_INTERRUPT_NOTIFICATIONS(0x04),
    }

    /**
     * Per-pin ints, 1 for set and 0 for clear, computed once in init, so later changes to data are
     * not reflected. The array has 31 slots, covering pins 0 to 30 only.
     */
    class PinState(var data:ByteArray): GPIOServiceReport {
        private var pinArray:IntArray? = null

        init {
            pinArray = IntArray(31)

            Log.d("PinState", "pinArray size = %d".format(pinArray?.size))

            for (pin in 0..30) {
                if(isBitSet(pin, data)) {
                    pinArray?.set(pin, 1)
                } else {
                    pinArray?.set(pin, 0)
                }
            }

        }

        override fun toString(): String {
            val sb = StringBuilder()
            for (i in 0..30) {
                sb.append("%d".format(pinArray?.get(i)))
                if (i != 30) sb.append(", ")
            }

            return sb.toString()
        }

        override fun report(): Any {
            return pinArray!!
        }
    }
}
