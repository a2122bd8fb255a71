/*
 * Builds the byte commands sent to a device's general virtual service and turns the reply frames
 * into readable strings. Each command is the GENERAL service id from VirtualServiceHandler, then a
 * request id, then an optional argument byte. Replies enter through
 * handleGeneralVirtualServiceData. It takes the first byte as a report id, strips it, and passes
 * the remaining payload to the parser class or helper that matches the id. Each parser reads
 * little-endian fields from fixed offsets, and its report() returns the decoded values.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import android.content.Context
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

class GeneralServiceHelper {

    /**
     * Request ids sent as the second byte of every command. Each id is stored as the low byte of
     * idValue, so REPORT_HEAP (0x64 = 100) still fits in a signed byte.
     */
    enum class VSGeneralRequestID(idValue: Int) {
        RESERVED(0x00),
        OTA_ENABLED_STATUS(0x01),
        VERSION(0x02),
        REBOOT(0x03),
        READ_BATTERY_VOLTAGE(0x04),
        HAS_CRASH_DUMP(0x05),
        GET_CRASH_DUMP(0x06),
        DELETE_CRASH_DUMP(0x07),
        REPORT_HEAP(0x64);
        val id: Byte = idValue.toByte()
    }

    /**
     * Report ids found in the first byte of an incoming frame. CMD_RECEIVED is 0x7f, the largest
     * positive byte, so comparing it with the signed byte read from the frame works without
     * masking.
     */
    enum class VSGeneralReportID(idValue: Int) {
        VERSION(0x00),
        HEAP_INFO(0x01),
        BATTERY_VOLTAGE(0x02),
        HAS_CRASH_DUMP(0x03),
        CRASH_DUMP_INFO(0x04),
        CMD_RECEIVED(0x7f);
        val id: Byte = idValue.toByte()
    }

    /**
     * Base offsets for status codes, 1000 apart for each subsystem. A status code is its base plus
     * a small offset.
     */
    enum class BaseCode(val id: Int) {
        GENERIC(0),
        SVC_MUX(1000),
        MPID_COMMS(2000),
        OTA(3000),
        VS_GENERAL(4000),
        VS_SSI(5000),
        VS_UART(6000),
        VS_I2C(7000),
        VS_GPIO(8000),
        VS_PWM(9000),
        VS_ADC(10000),
        VS_LED(11000),
    }
    /**
     * Status numbers as carried in a command-received report. For example, MB_ERR_FRAME_TOO_SHORT
     * = SVC_MUX 1000 + 2 = 1002.
     */
    enum class StatusCodes(idValue: Int) {
        MB_SUCCESS(BaseCode.GENERIC.id + 0),
        MB_ERROR(BaseCode.GENERIC.id + 1),
        MB_ERR_MALLOC(BaseCode.GENERIC.id + 2),
        MB_ERR_BAD_OPCODE(BaseCode.GENERIC.id + 3),
        MB_ERR_SANITY_CHECK(BaseCode.GENERIC.id + 4),
        MB_ERR_SVC_NOT_ENABLED(BaseCode.GENERIC.id + 5),
        MB_ERR_CMD_UNSUPPORTED(BaseCode.GENERIC.id + 6),
        MB_ERR_FRAME_LENGTH(BaseCode.GENERIC.id + 7),
        MB_ERR_SPECIAL_NO_RESP(BaseCode.GENERIC.id + 8),

        MB_ERR_BAD_VSID(BaseCode.SVC_MUX.id + 0),
        MB_ERR_NO_VSID_HANDLER(BaseCode.SVC_MUX.id + 1),
        MB_ERR_FRAME_TOO_SHORT(BaseCode.SVC_MUX.id + 2);
        companion object {
            /**
             * Lookup table built once from every entry. The ids 0..8 and 1000..1002 are all
             * distinct, so no entry hides another.
             */
            private val map = values().associateBy(StatusCodes::id)
            /**
             * Returns null for any number not in the table, for example 4000.
             */
            fun fromInt(type: Int) = map[type]
        }
        val id: Int = idValue
    }

    /**
     * Heap report payload of three little-endian ints: total size, total free and largest free
     * block. A payload that is not exactly 12 bytes is ignored, and all three fields stay 0.
     */
    class HeapStats(data:ByteArray) : GeneralServiceReport{
        private val SIZE_OF_HEAP_STATS=12
        var mTotalSize : Int = 0
        var mTotalFree : Int = 0
        var mLargestFree : Int = 0

        init {
            if(data.size == SIZE_OF_HEAP_STATS){
                // Each field is a separate 4-byte slice. For example, bytes 00 10 00 00 give
                // 0x1000 = 4096.
                var byteBuffer = ByteBuffer.wrap(data.copyOfRange(0, 4)).order(ByteOrder.LITTLE_ENDIAN)
                mTotalSize= byteBuffer.int

                byteBuffer = ByteBuffer.wrap(data.copyOfRange(4, 8)).order(ByteOrder.LITTLE_ENDIAN)
                mTotalFree= byteBuffer.int

                byteBuffer = ByteBuffer.wrap(data.copyOfRange(8, 12)).order(ByteOrder.LITTLE_ENDIAN)
                mLargestFree= byteBuffer.int
            }
        }
        override fun toString(): String {
            return String.format(
                "--Heap Stats --\n  Total Size:   %d\n  Total Free:   %d\n  Largest Free: %d\n"
                ,mTotalSize, mTotalFree, mLargestFree)
        }

        /**
         * Values come back in payload order: total, free, largest.
         */
        override fun report(): IntArray {
            return intArrayOf(mTotalSize, mTotalFree, mLargestFree)
        }
    }

    /**
     * Acknowledgement payload of 7 bytes: a 1-byte VSID at offset 0, a little-endian 2-byte
     * received length at 1..2, and a little-endian 4-byte status at 3..6. At any other size the
     * fields keep their defaults: status 0, reported as MB_SUCCESS.
     */
    class CommandReceived(data:ByteArray) : GeneralServiceReport{
        private val SIZE_OF_COMMAND_RECEIVED=7
        var mStatusCode : StatusCodes? = StatusCodes.MB_SUCCESS
        var mVSid : Byte = 0
        var mRecvLen : Short = 0
        var mStatus: Int = 0

        init {
            if(data.size == SIZE_OF_COMMAND_RECEIVED){
                mVSid= data[0]
                var byteBuffer = ByteBuffer.wrap(data.copyOfRange(1, 3)).order(ByteOrder.LITTLE_ENDIAN)
                // The length is read as a signed Short, so a value of 0x8000 or more comes out
                // negative.
                mRecvLen= byteBuffer.short

                byteBuffer = ByteBuffer.wrap(data.copyOfRange(3, 7)).order(ByteOrder.LITTLE_ENDIAN)
                mStatus= byteBuffer.int
                // fromInt returns null for a status not in the table; mStatus still holds it.
                mStatusCode = StatusCodes.fromInt(mStatus)
            }
        }
        override fun toString(): String {
            return String.format(
                "--Command Received --\n  VSID:   %d\n  Received Length:   %d\n  Status: (%d)-%s\n"
                ,mVSid,mRecvLen, mStatus, mStatusCode?.name)
        }

        override fun report(): Any {
            // Widens each field to Int in the order VSID, length, status.
            return intArrayOf(mVSid.toInt(), mRecvLen.toInt(), mStatus)
        }

        /**
         * Exposes the exact payload size that the init block accepts.
         */
        fun getSIZE_OF_COMMAND_RECEIVED(): Int {
            return SIZE_OF_COMMAND_RECEIVED
        }
    }

    /**
     * Crash report laid out as an 8-byte id string followed by sixteen little-endian ints. The
     * ints are read in field order through the data_idx cursor, so the payload must hold at least
     * 8 + 16 × 4 = 72 bytes. A shorter payload makes copyOfRange throw. Bytes past 72 are not
     * parsed but remain in mRawData.
     */
    class CrashDump(data:ByteArray) : GeneralServiceReport{
        val MB_CRASH_ID_LEN=8
        var mRawData : ByteArray? = null
        var mCrashStr : String = ""
        var data_idx: Int = 0
        var mVersion : Int = 0
        var mFlags : Int = 0

        //Crash registers
        var mCrashReg_r0 : Int = 0
        var mCrashReg_r1 : Int = 0
        var mCrashReg_r2 : Int = 0
        var mCrashReg_r3 : Int = 0
        var mCrashReg_r12 : Int = 0
        var mCrashReg_lr : Int = 0
        var mCrashReg_pc : Int = 0
        var mCrashReg_psr : Int = 0

        //Fault registers
        var mFaultReg_cfsr : Int = 0
        var mFaultReg_hfsr : Int = 0
        var mFaultReg_mmfar : Int = 0
        var mFaultReg_bfar : Int = 0

        var mExceptionNumber: Int = 0
        var mDumpLength: Int = 0

        init {
            mRawData = data
            // The first 8 bytes are decoded as UTF-8 and kept as-is, including any trailing zero
            // bytes.
            mCrashStr=String(data.copyOfRange(0, MB_CRASH_ID_LEN), Charsets.UTF_8)
            // The cursor starts right after the id string. Each following getNextInt call consumes
            // the next 4 bytes, so the order of these assignments defines the layout.
            data_idx=MB_CRASH_ID_LEN
            mVersion= getNextInt(data)
            mFlags= getNextInt(data)
            mCrashReg_r0= getNextInt(data)
            mCrashReg_r1= getNextInt(data)
            mCrashReg_r2= getNextInt(data)
            mCrashReg_r3= getNextInt(data)
            mCrashReg_r12= getNextInt(data)
            mCrashReg_lr= getNextInt(data)
            mCrashReg_pc= getNextInt(data)
            mCrashReg_psr= getNextInt(data)

            mFaultReg_cfsr= getNextInt(data)
            mFaultReg_hfsr= getNextInt(data)
            mFaultReg_mmfar= getNextInt(data)
            mFaultReg_bfar= getNextInt(data)

            mExceptionNumber= getNextInt(data)
            mDumpLength= getNextInt(data)
        }

        /**
         * The program counter is printed as a signed decimal, so addresses at or above 0x80000000
         * appear negative.
         */
        override fun toString(): String {
            return String.format(
                "--Crash Dump --\n  Name:   %s\n  Version:   %d\n  Program Counter: %d\n"
                ,mCrashStr, mVersion, mCrashReg_pc)
        }

        override fun report(): Any {
            return intArrayOf(mVersion, mCrashReg_pc)
        }

        /**
         * Reads the 4 bytes at data_idx as a little-endian int and advances the cursor. For
         * example, the first call reads bytes 8..11 and leaves data_idx at 12.
         */
        private fun getNextInt(bytes:ByteArray):Int{
            var byteBuffer = ByteBuffer.wrap(bytes.copyOfRange(data_idx, data_idx + Int.SIZE_BYTES)).order(ByteOrder.LITTLE_ENDIAN)
            data_idx=data_idx + Int.SIZE_BYTES
            return byteBuffer.int
        }
    }
    /**
     * Takes the first 4 payload bytes as little-endian millivolts and ignores any extra bytes.
     * Fewer than 4 bytes makes reading the int throw BufferUnderflowException.
     */
    class BatteryVoltage(data:ByteArray) : GeneralServiceReport{
        private var millivolts: Int = 0
        init {
            var byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            millivolts= byteBuffer.int
        }
        override fun toString(): String {
            return String.format("Battery Voltage :  %s mV", millivolts)
        }

        override fun report(): Int {
            return millivolts
        }
    }

    /**
     * The whole payload is the version text, decoded as UTF-8.
     */
    class VersionInfo(data: ByteArray) : GeneralServiceReport {
        private var version: String = ""
        init {
            val charset = Charset.forName("UTF-8")
            version = String(data, charset)
        }
        override fun toString(): String {
            return String.format("Version :  %s ", version)
        }

        override fun report(): String {
            return version
        }

    }

    class DeviceInfo {
        companion object {
            val INTENT_NAME = "com-mpid-device-info"
            val FW_VERSION = "fwVersion"
            val BATTERY_LEVEL = "batteryLevel"
            val MODE = "mode"
            val BOOT_TIME = "bootTimestampSec"
            val RSSI = "rssi"
        }
    }

    companion object{

        var TAG = "GeneralServiceHelper"

        // Parses raw bytes and gets the version string
        fun getVersionFrom(data:ByteArray):String {
            try {
                val charset = Charset.forName("UTF-8")
                // Decodes the entire payload. Bytes that are not valid UTF-8 become replacement
                // characters rather than an exception.
                return String(data, charset)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return ""
            }
        }

        /**
         * Same decoding as BatteryVoltage. For example, bytes 10 0E 00 00 give 0x0E10 = 3600 mV. A
         * payload shorter than 4 bytes throws BufferUnderflowException out of this method.
         */
        fun getBatteryVoltage(data:ByteArray):Int {
            try {
                var byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                return byteBuffer.int
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return 0
            }
        }
        /**
         * Two-byte version request. A new array is built on every access.
         */
        val generalServiceVersionInfoMessage: ByteArray
            get() = byteArrayOf(VirtualServiceHandler.VirtualService.GENERAL.id, VSGeneralRequestID.VERSION.id)
        /**
         * Three-byte command whose last byte is 1 for enable and 0 for disable. For example, true
         * gives [GENERAL.id, 0x01, 0x01].
         */
        fun getGeneralServiceEnableOTACommand( enable: Boolean):ByteArray {
        val buffer = ByteBuffer.allocate(3)
            buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
            buffer.put(VSGeneralRequestID.OTA_ENABLED_STATUS.id)
            buffer.put((if (enable) 1.toByte() else 0.toByte()))
        return buffer.array()
        }

        /**
         * ByteBuffer.allocate returns a buffer backed by an array of exactly two bytes, so array()
         * yields just the service id and the request id.
         */
        val generalServiceReportHeapCommand: ByteArray
            get() {
                val buffer = ByteBuffer.allocate(2)
                buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
                buffer.put(VSGeneralRequestID.REPORT_HEAP.id)
                return buffer.array()
            }

        val generalServiceRebootCommand: ByteArray
            get() {
                val buffer = ByteBuffer.allocate(2)
                buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
                buffer.put(VSGeneralRequestID.REBOOT.id)
                return buffer.array()
            }

        val generalServiceReadBatteryVoltageCommand: ByteArray
            get() {
                val buffer = ByteBuffer.allocate(2)
                buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
                buffer.put(VSGeneralRequestID.READ_BATTERY_VOLTAGE.id)
                return buffer.array()
            }

        val generalServiceHasCrashDumpCommand: ByteArray
            get() {
                val buffer = ByteBuffer.allocate(2)
                buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
                buffer.put(VSGeneralRequestID.HAS_CRASH_DUMP.id)
                return buffer.array()
            }

        /**
         * Requests the dump. The device's answer arrives as CRASH_DUMP_INFO and is parsed by
         * CrashDump.
         */
        val generalServiceGetCrashDumpCommand: ByteArray
            get() {
                val buffer = ByteBuffer.allocate(2)
                buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
                buffer.put(VSGeneralRequestID.GET_CRASH_DUMP.id)
                return buffer.array()
            }

        val generalServiceDeleteCrashDumpCommand: ByteArray
            get() {
                val buffer = ByteBuffer.allocate(2)
                buffer.put(VirtualServiceHandler.VirtualService.GENERAL.id)
                buffer.put(VSGeneralRequestID.DELETE_CRASH_DUMP.id)
                return buffer.array()
            }

        /**
         * Routes one frame by its report id and returns a display string for it. Each branch
         * returns at once, and an id that matches no branch produces an "Unknown Report-ID"
         * message.
         */
        fun handleGeneralVirtualServiceData(general_data: ByteArray, context: Context):String? {
            // An empty frame makes this index throw. A one-byte frame gives an empty payload.
            val reportID = general_data[0]
            // The payload is a copy without the report id, so every parser sees its own field
            // offsets starting at 0.
            val data = general_data.copyOfRange(1, general_data.size)
            ILogger.d(TAG, String.format("Report-ID: %d, l1 %d, l2 %d", reportID, general_data.size, data.size))
            ILogger.d(TAG, String.format(ParserUtils.parse(data)))
            if (reportID == VSGeneralReportID.VERSION.id) {
                val version = getVersionFrom(data)
                ILogger.d(TAG, String.format("Version reported: %s", version))
                return version
            }
            if (reportID == VSGeneralReportID.HEAP_INFO.id) {
                val heapStats = HeapStats(data)
                ILogger.d(TAG, heapStats.toString())
                return heapStats.toString()
            }
            if (reportID == VSGeneralReportID.BATTERY_VOLTAGE.id) {
                val batteryVoltage = getBatteryVoltage(data)
                ILogger.d(TAG, String.format("Battery Voltage: %d mV", batteryVoltage))
                // Returned as plain decimal text, for example "3600".
                return "" + batteryVoltage
            }

            // This branch reads no payload and returns a fixed message.
            if (reportID == VSGeneralReportID.HAS_CRASH_DUMP.id) {
                ILogger.d(TAG, String.format("Has Crash Dump"))
                return "Has Crash Dump"
            }

            if (reportID == VSGeneralReportID.CRASH_DUMP_INFO.id) {
                val crash_str= ParserUtils.parse(data)
                ILogger.d(TAG, String.format("Crash Dump Info Bytes: %s", crash_str))
                // Throws if the payload is shorter than the 72 bytes CrashDump reads.
                val crashDump = CrashDump(data)
                ILogger.d(TAG, crashDump.toString())
                return crashDump.toString()
            }
            if (reportID == VSGeneralReportID.CMD_RECEIVED.id) {
                // A payload that is not 7 bytes still yields a string, built from the default
                // fields.
                val cmdReceived = CommandReceived(data)
                ILogger.d(TAG, cmdReceived.toString())
                return cmdReceived.toString()
            }

            // The report id is a signed byte, so for example 0x80 is shown as -128.
            ILogger.d(TAG, "Unknown Report-ID: " + reportID)
            return "Unknown Report-ID: " + reportID
        }
    }
}
