package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import android.util.Log
import com.zalmefen.wellevex.mpidlibrary.utils.ParserUtils

/**
 * Parsed view of a pin configuration table of at least 46 bytes. Public pin checks take one-based
 * pin numbers, except isPinPairing and the keys of getPWM_Map.
 */
class ConfigTable(tableData: ByteArray) {

    private val TAG = "ConfigTable"

    companion object {
        //46 bytes total
        const val CONFIG_TABLE_SIZE = 46

        //30 pin count
        const val MUX_PIN_SIZE = 30


        /**
         * Each of the three pin masks is 4 bytes, giving 32 bits with one bit per pin index; 30 of
         * them are used.
         */
        const val PIN_MASK_SIZE = 4
    }

    // Config Table variables
    private var mTableData: ByteArray? = null
    /**
     * These stay null when the input is shorter than CONFIG_TABLE_SIZE.
     */
    private var mPinMuxData: ByteArray? = null
    private var mPinBitMaskOutputLevel: ByteArray? = null
    private var mPinBitMaskPullupEnable: ByteArray? = null
    private var mPinBitMaskPullupLevel: ByteArray? = null

    private var ssiMode: Int = 0
    private var ssiSpd: Int = 0
    private var uartConfig: Int = 0
    private var i2cMode: Int = 0


    //region Static Enums
    enum class PinType(val value: Int) {
        /**
         * Mux bytes are compared against these values, and the SSI0, SSI1 and PWM checks use
         * inclusive ranges over them. Inserting or renumbering an entry shifts those ranges.
         */
        MB_PIN_VAL_INPUT_POLLED(0),
        MB_PIN_VAL_INPUT_INT_RISE(1),
        MB_PIN_VAL_INPUT_INT_FALL(2),
        MB_PIN_VAL_OUTPUT_PP(3),
        MB_PIN_VAL_OUTPUT_OD(4),
        MB_PIN_VAL_I2C_SCLK(5),
        MB_PIN_VAL_I2C_SDA(6),
        /**
         * SSI0 functions span codes 7-25 and SSI1 functions span 26-44. isSSI0_internal and
         * isSSI1_internal test these spans.
         */
        MB_PIN_VAL_SSI0_SCK(7),
        MB_PIN_VAL_SSI0_TX(8),
        MB_PIN_VAL_SSI0_RX(9),
        MB_PIN_VAL_SSI0_SS0(10),
        MB_PIN_VAL_SSI0_SS1(11),
        MB_PIN_VAL_SSI0_SS2(12),
        MB_PIN_VAL_SSI0_SS3(13),
        MB_PIN_VAL_SSI0_SS4(14),
        MB_PIN_VAL_SSI0_SS5(15),
        MB_PIN_VAL_SSI0_SS6(16),
        MB_PIN_VAL_SSI0_SS7(17),
        MB_PIN_VAL_SSI0_SS8(18),
        MB_PIN_VAL_SSI0_SS9(19),
        MB_PIN_VAL_SSI0_SS10(20),
        MB_PIN_VAL_SSI0_SS11(21),
        MB_PIN_VAL_SSI0_SS12(22),
        MB_PIN_VAL_SSI0_SS13(23),
        MB_PIN_VAL_SSI0_SS14(24),
        MB_PIN_VAL_SSI0_SS15(25),
        MB_PIN_VAL_SSI1_SCK(26),
        MB_PIN_VAL_SSI1_TX(27),
        MB_PIN_VAL_SSI1_RX(28),
        MB_PIN_VAL_SSI1_SS0(29),
        MB_PIN_VAL_SSI1_SS1(30),
        MB_PIN_VAL_SSI1_SS2(31),
        MB_PIN_VAL_SSI1_SS3(32),
        MB_PIN_VAL_SSI1_SS4(33),
        MB_PIN_VAL_SSI1_SS5(34),
        MB_PIN_VAL_SSI1_SS6(35),
        MB_PIN_VAL_SSI1_SS7(36),
        MB_PIN_VAL_SSI1_SS8(37),
        MB_PIN_VAL_SSI1_SS9(38),
        MB_PIN_VAL_SSI1_SS10(39),
        MB_PIN_VAL_SSI1_SS11(40),
        MB_PIN_VAL_SSI1_SS12(41),
        MB_PIN_VAL_SSI1_SS13(42),
        MB_PIN_VAL_SSI1_SS14(43),
        MB_PIN_VAL_SSI1_SS15(44),
        /**
         * PWM0-PWM7 occupy codes 45-52. getCount and getPWM_Map test that span as a range.
         */
        MB_PIN_VAL_PWM0(45),
        MB_PIN_VAL_PWM1(46),
        MB_PIN_VAL_PWM2(47),
        MB_PIN_VAL_PWM3(48),
        MB_PIN_VAL_PWM4(49),
        MB_PIN_VAL_PWM5(50),
        MB_PIN_VAL_PWM6(51),
        MB_PIN_VAL_PWM7(52),
        MB_PIN_VAL_UART_TXD(53),
        MB_PIN_VAL_UART_RXD(54),
        MB_PIN_VAL_UART_CTS(55),
        MB_PIN_VAL_UART_RTS(56),
        MB_PIN_VAL_ANALOG_INPUT(57),
        MB_PIN_VAL_ANALOG_COMPARE(58),
        MB_PIN_VAL_ANALOG_CAP_TOUCH(59),
        MB_PIN_VAL_INPUT_DUAL_RISE(60);


        companion object {

            private val map = HashMap<Int, PinType>()

            init {
                for (type in PinType.values()) {
                    PinType.map[type.value] = type
                }
            }

            /**
             * Returns the backing HashMap typed as a read-only Map. It is filled once, when the
             * companion object is initialised.
             */
            fun getMap(): Map<Int, PinType> {
                return map
            }

            /**
             * Returns null for any code without an entry, such as 61 or a negative byte.
             */
            fun fromInt(type: Int): PinType? {
                return PinType.map[type]
            }
        }
    }
    //endregion


    init {
        // Input shorter than CONFIG_TABLE_SIZE leaves every array null and the four mode fields at
        // 0. Later !! accesses in toString, getPWMCount, getPWM_Map and the pin checks then throw
        // NullPointerException. Bytes past index 45 are ignored.
        if (tableData.size >= ConfigTable.CONFIG_TABLE_SIZE) {

            // Keep the config table data
            mTableData = tableData
            // Layout: bytes 0-29 hold mux codes, 30-33 the output level mask, 34-37 the pull-up
            // enable mask, 38-41 the pull-up level mask, and 42-45 four single config bytes.
            // copyOfRange copies, so later writes to tableData do not reach these arrays.
            mPinMuxData = tableData.copyOfRange(0, MUX_PIN_SIZE)
            mPinBitMaskOutputLevel = tableData.copyOfRange(MUX_PIN_SIZE, MUX_PIN_SIZE + PIN_MASK_SIZE)
            mPinBitMaskPullupEnable = tableData.copyOfRange(
                    MUX_PIN_SIZE + PIN_MASK_SIZE,
                    MUX_PIN_SIZE + (PIN_MASK_SIZE * 2))
            mPinBitMaskPullupLevel = tableData.copyOfRange(
                    MUX_PIN_SIZE + (PIN_MASK_SIZE * 2),
                    MUX_PIN_SIZE + (PIN_MASK_SIZE * 3))
            // CONFIG_TABLE_SIZE - 4 is 42, the byte right after the third mask (30 + 3 * 4).
            // toInt() sign-extends, so a byte of 0xFF reads as -1, not 255.
            ssiMode = tableData[CONFIG_TABLE_SIZE - 4].toInt()
            ssiSpd = tableData[CONFIG_TABLE_SIZE - 3].toInt()
            uartConfig = tableData[CONFIG_TABLE_SIZE - 2].toInt()
            i2cMode = tableData[CONFIG_TABLE_SIZE - 1].toInt()


        }
    }

    override fun toString(): String {
        val builder = StringBuilder()

        builder.append("Config Table\n")

        builder.append("\tPin: #;   MUX       -                Output, PU enable, PU value\n")
        // Throws NullPointerException when the constructor received fewer than 46 bytes.
        for (i in mPinMuxData!!.indices) {

            Log.i(TAG, String.format("%d", i))

            val pinNumValue = mPinMuxData!![i]
            // This when has no else branch. A mux byte outside 0-60, including any negative byte,
            // adds no line, so fewer than 30 pins may be listed.
            when {
                pinNumValue.toInt() == PinType.MB_PIN_VAL_INPUT_POLLED.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_INPUT_POLLED))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_INPUT_INT_RISE.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_INPUT_INT_RISE))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_INPUT_INT_FALL.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_INPUT_INT_FALL))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_OUTPUT_PP.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_OUTPUT_PP))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_OUTPUT_OD.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_OUTPUT_OD))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_I2C_SCLK.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_I2C_SCLK))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_I2C_SDA.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_I2C_SDA))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SCK.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SCK))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_TX.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_TX))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_RX.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_RX))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS0.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS0))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS1.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS1))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS2.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS2))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS3.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS3))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS4.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS4))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS5.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS5))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS6.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS6))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS7.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS7))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS8.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS8))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS9.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS9))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS10.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS10))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS11.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS11))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS12.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS12))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS13.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS13))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS14.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS14))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI0_SS15.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI0_SS15))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SCK.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SCK))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_TX.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_TX))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_RX.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_RX))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS0.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS0))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS1.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS1))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS2.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS2))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS3.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS3))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS4.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS4))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS5.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS5))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS6.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS6))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS7.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS7))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS8.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS8))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS9.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS9))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS10.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS10))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS11.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS11))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS12.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS12))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS13.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS13))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS14.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS14))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_SSI1_SS15.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_SSI1_SS15))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM0.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM0))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM1.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM1))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM2.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM2))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM3.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM3))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM4.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM4))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM5.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM5))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM6.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM6))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_PWM7.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_PWM7))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_UART_TXD.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_UART_TXD))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_UART_RXD.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_UART_RXD))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_UART_CTS.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_UART_CTS))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_UART_RTS.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_UART_RTS))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_ANALOG_INPUT.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_ANALOG_INPUT))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_ANALOG_COMPARE.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_ANALOG_COMPARE))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_ANALOG_CAP_TOUCH.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_ANALOG_CAP_TOUCH))
                pinNumValue.toInt() == PinType.MB_PIN_VAL_INPUT_DUAL_RISE.value -> builder.append(formatPinInfo(i, PinType.MB_PIN_VAL_INPUT_DUAL_RISE))
            }
        }

        builder.append(String.format(" - PinBitMask Output Level: %s\n", ParserUtils.parse(mPinBitMaskOutputLevel)))
        builder.append(String.format(" - PinBitMask Pull-up Enable: %s\n", ParserUtils.parse(mPinBitMaskPullupEnable)))
        builder.append(String.format(" - PinBitMask Pull-up Level: %s\n", ParserUtils.parse(mPinBitMaskPullupLevel)))

        builder.append(String.format("ssiMode: %d\n", ssiMode))
        builder.append(String.format("ssiSpd: %d\n", ssiSpd))
        builder.append(String.format("uartConfig: %d\n", uartConfig))
        builder.append(String.format("i2cMode: %d\n", i2cMode))

        builder.append(String.format("\nPWM Count: %d\n", getPWMCount()))

        return builder.toString()
    }

    /**
     * Puts together informative string about the pin.
     *
     * @param pin  Index of pin.
     * @param type Pin Type.
     * @return Formated string.
     */
    private fun formatPinInfo(pin: Int, type: PinType): String {

        val builder = StringBuilder()

        // The printed pin number is one-based, matching the public is* checks. The value in
        // brackets is the raw mux code.
        builder.append(String.format("\tPin: %d - %s (%d)", pin + 1, type.name, type.value))

        // Mask bits are shown only for GPIO input and output pins. Pins with any other function
        // print the mux code alone.
        if (isPinGPIO(pin)) {
            builder.append(String.format("\t(%b, %b, %b)", isBitSet(pin, mPinBitMaskOutputLevel!!),
                    isBitSet(pin, mPinBitMaskPullupEnable!!),
                    isBitSet(pin, mPinBitMaskPullupLevel!!)))

        }
        builder.append("\n")

        return builder.toString()

    }

    /**
     * Is bit set in mask.
     *
     * @param bit  Index of bit.
     * @param mask Mask.
     * @return Bit state.
     */
    private fun isBitSet(bit: Int, mask: ByteArray): Boolean {
        // Four mask bytes hold 32 bits, enough for indices 0-29. The only caller passes indices
        // from the 30-byte mux array.
        val byteOffset = bit / 8
        val bitOffSet = bit % 8

        // Bits run least significant first within each byte. For example, pin index 10 reads byte
        // 1, bit 2, so a mask byte of 0x04 gives true. shr and and share precedence and bind left
        // to right, so the shift happens before the masking.
        return (mask[byteOffset].toInt() shr bitOffSet and 0x01) == 1
    }

    /**
     * Get a count of Hardware PWM pins.
     */
    fun getPWMCount(): Int {
        return getCount(PinType.MB_PIN_VAL_PWM0, PinType.MB_PIN_VAL_PWM7)
    }

    /**
     * Denotes if a pin is a GPIO pin (i.e. not part of any other peripheral).
     *
     * @param index Pin index.
     */
    private fun isPinGPIO(index: Int): Boolean {
        // GPIO here means mux codes 0-4 or 60. Any other code counts as a peripheral function.
        return isPinInput_internal(index) || isPinOutput_internal(index)
    }

    /**
     * Denotes if a pin is used as an GPIO Input pin. <br></br>
     * It also means that the pin is not being used for another
     * peripheral function (e.g. it is not a PWM pin).
     *
     * @param index Pin index.
     */
    private fun isPinInput_internal(index: Int): Boolean {
        // There is no upper bound check here, so an index of 30 or more throws
        // ArrayIndexOutOfBoundsException. isPinOutput_internal is the only check with an upper
        // bound.
        return if (index < 0) {
            false
        } else mPinMuxData!![index] == PinType.MB_PIN_VAL_INPUT_DUAL_RISE.value.toByte()
                || mPinMuxData!![index] == PinType.MB_PIN_VAL_INPUT_POLLED.value.toByte()
                || mPinMuxData!![index] == PinType.MB_PIN_VAL_INPUT_INT_RISE.value.toByte()
                || mPinMuxData!![index] == PinType.MB_PIN_VAL_INPUT_INT_FALL.value.toByte()
    }

    /**
     * Denotes if a pin is used as an GPIO Output pin. <br></br>
     * It also means that the pin is not being used for another
     * peripheral function (e.g. it is not a PWM pin).
     *
     * @param index Pin index.
     */
    private fun isPinOutput_internal(index: Int): Boolean {
        // Index -1 comes from pin number 0. Pin numbers above MUX_PIN_SIZE return false instead
        // of reading past the array.
        if (index < 0) {
            return false
        }

        //Ignore if we're talking about a pin beyond the number available
        return if (index >= MUX_PIN_SIZE) {
            false
        } else mPinMuxData!![index] == PinType.MB_PIN_VAL_OUTPUT_OD.value.toByte()
                || mPinMuxData!![index] == PinType.MB_PIN_VAL_OUTPUT_PP.value.toByte()
    }

    /**
     * Checks if a given index of a pin config is of a given type.
     *
     * @param index Pin index.
     * @param type  Pin Type
     * @return Is index of type.
     */
    private fun isPinIndexOfType_internal(index: Int, type: PinType): Boolean {
        return if (index < 0) {
            false
        } else mPinMuxData!![index] == type.value.toByte()
    }

    /**
     * Denotes if a pin is a Hardware PWM pin.
     *
     * @param index Pin index.
     */
    private fun isPinPWM_internal(index: Int): Boolean {
        if (index < 0) {
            return false
        }
        return mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM0.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM1.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM2.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM3.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM4.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM5.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM6.value.toByte() || mPinMuxData!![index] == PinType.MB_PIN_VAL_PWM7.value.toByte()
    }

    /**
     * Denotes if a pin is a Hardware SSI0 pin.
     *
     * @param index Pin index.
     */
    private fun isSSI0_internal(index: Int): Boolean {
        if (index < 0) {
            return false
        }

        val pinValue = mPinMuxData!![index]
        // The Byte is compared with the Int numerically, so this is the inclusive range 7-25 (SCK,
        // TX, RX, SS0-SS15). A byte of 0x80 or above is negative and never matches.
        return pinValue >= PinType.MB_PIN_VAL_SSI0_SCK.value && pinValue <= PinType.MB_PIN_VAL_SSI0_SS15.value
    }

    /**
     * Denotes if a pin is a Hardware SSI1 pin.
     *
     * @param index Pin index.
     */
    private fun isSSI1_internal(index: Int): Boolean {
        if (index < 0) {
            return false
        }
        // The inclusive range is 26-44: SCK, TX, RX and SS0-SS15 of SSI1.
        val pinValue = mPinMuxData!![index]
        // Verify that it is in the range SSI1_SCK <-> SSI1_SS15

        return pinValue >= PinType.MB_PIN_VAL_SSI1_SCK.value && pinValue <= PinType.MB_PIN_VAL_SSI1_SS15.value
    }

    /**
     * Indicates if a give pin is a Analog Input pin.
     *
     * @param index Pin Index.
     */
    private fun isAnalogInput_internal(index: Int): Boolean {
        return if (index < 0) {
            false
        } else mPinMuxData!![index] == PinType.MB_PIN_VAL_ANALOG_INPUT.value.toByte()
    }

    /**
     * Indicates if a given pin is the Hardware:UART TX Pin
     *
     * @param index Pin Index.
     */
    fun isPinUartTX(index: Int): Boolean {
        // Public checks take one-based pin numbers and shift them down by one. Pin 0 becomes -1
        // and returns false through the negative guard.
        return isPinIndexOfType_internal(index - 1, PinType.MB_PIN_VAL_UART_TXD)
    }

    /**
     * Indicates if a given pin is the Hardware:UART RX Pin
     *
     * @param index Pin Index.
     */
    fun isPinUartRX(index: Int): Boolean {
        return isPinIndexOfType_internal(index - 1, PinType.MB_PIN_VAL_UART_RXD)
    }

    /**
     * Indicates if a given pin is a Hardware PWM Pin.
     *
     * @param index Pin Index.
     */
    fun isPinPWM(index: Int): Boolean {
        return isPinPWM_internal(index - 1)
    }

    /**
     * Indicates if a given pin is a GPIO Input Pin. The behavior is as follows:
     *
     * If the pin is index as an GPIO Input, True is returned. If the pin is indexed
     * as being used as another peripheral type (e.g. PWM) False is returned. If the pin
     * is not indexed as either (i.e. unused based on current config), False is returned.
     *
     * @param index Pin Index.
     */
    fun isPinInput(index: Int): Boolean {
        return isPinInput_internal(index - 1)
    }

    /**
     * Indicates if a given pin is a GPIO Output Pin. The behavior is as follows:
     *
     * If the pin is index as an GPIO Output, True is returned. If the pin is indexed
     * as being used as another peripheral type (e.g. PWM) False is returned. If the pin
     * is not indexed as either (i.e. unused based on current config), False is returned.
     *
     * @param index Pin Index.
     */
    fun isPinOutput(index: Int): Boolean {
        return isPinOutput_internal(index - 1)
    }

    /**
     * Indicates if a given pin is a Analog Input Pin.
     *
     * @param index Pin Index.
     */
    fun isAnalogInput(index: Int): Boolean {
        return isAnalogInput_internal(index - 1)
    }

    /**
     * Indicates if a given pin is a Hardware SPI0 Pin.
     *
     * @param index Pin Index.
     */
    fun isSSI0(index: Int): Boolean {
        return isSSI0_internal(index - 1)
    }

    /**
     * Indicates if a given pin is a Hardware SPI1 Pin.
     *
     * @param index Pin Index.
     */
    fun isSSI1(index: Int): Boolean {
        return isSSI1_internal(index - 1)
    }

    /**
     * Retrieve a map of all the Hardware PWM pins and their associated pin numbers.
     */
    fun getPWM_Map(): Map<Int, PinType> {
        // Keys are zero-based array indices, unlike the one-based pin numbers the public is*
        // checks take. LinkedHashMap keeps them in ascending order.
        val pwmPins = LinkedHashMap<Int, PinType>()
        for (i in mPinMuxData!!.indices) {
            val pinVal = mPinMuxData!![i]
            if (pinVal >= PinType.MB_PIN_VAL_PWM0.value && pinVal <= PinType.MB_PIN_VAL_PWM7.value) {
                // The !! cannot fail here, because every code from 45 to 52 has a PinType entry.
                pwmPins[i] = PinType.fromInt(pinVal.toInt())!!
            }
        }

        return pwmPins
    }

    /**
     * Counts the pins whose mux value lies within the given type range.
     *
     * @return Pin count.
     */
    private fun getCount(bottomRangeType: PinType, topRangeType: PinType): Int {
        // This is an inclusive range on the signed byte value. For PWM0..PWM7 that is 45-52, so
        // mux bytes 45, 45 and 52 give a count of 3.
        return mPinMuxData!!.filter { it >= bottomRangeType.value && it <= topRangeType.value }.count()
    }

    /**
     * Denotes if the given pin number is the pairing pin.
     *
     * @param index Pin Index.
     */
    fun isPinPairing(index: Int): Boolean {
        // The argument is compared as passed, with no one-based shift and no table lookup. Only 0
        // returns true, whatever the config holds.
        return index == 0
    }

}
