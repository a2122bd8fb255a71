/*
 * Builds the outgoing byte payload for a general-service command chosen by an integer code. Each
 * read of payloadBytes recomputes the payload: it maps command to a packet from
 * GeneralServiceHelper and logs its bytes, and the setter ignores writes. Because command is a
 * mutable var, changing it changes what the next read returns.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletRequest
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger

/**
 * Build general command request.
 * @param command General command request packet.
 *  When enable/disable as ota,
 *      0 for ota_enable
 *      1 for ota_disable
 *  Please refer [GeneralServiceRequestCommand] for more supported commands.
 *  Or refer [GeneralServiceRequestCommand] & [GeneralServiceHelper.getGeneralServiceEnableOTACommand]
 */
class GeneralServiceRequest(
    var command: Int?
) : MagicBulletRequest {

    companion object {
        /**
         * GPIOServiceResponse also uses this tag for its raw-footer debug lines.
         */
        const val TAG = "GeneralServiceRequest"
    }


    /**
     * Assignments go nowhere, and the private setter stops outside code from making them. Reads
     * never return null even though the type allows it.
     */
    override var payloadBytes: ByteArray?
        get() = fetchPayloadBytes()
        private set(value) {}

    /**
     * Codes 0x00 through 0x08 from GeneralServiceRequestCommand each pick one packet, and a null
     * or unlisted code falls through. For example, command = 0x03 returns
     * generalServiceRebootCommand.
     */
    private fun fetchPayloadBytes(): ByteArray {
        var gsr = byteArrayOf(0)
        when (command) {
            GeneralServiceRequestCommand.OTA_ENABLE -> {
                // OTA enable and disable share one builder and differ only in the boolean flag.
                gsr = GeneralServiceHelper.getGeneralServiceEnableOTACommand(true)
                ILogger.d(
                    TAG,
                    "General Service Bytes OTA_ENABLE = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.OTA_DISABLE -> {
                gsr = GeneralServiceHelper.getGeneralServiceEnableOTACommand(false)
                ILogger.d(
                    TAG,
                    "General Service Bytes OTA_DISABLE = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.REQUEST_VERSION -> {
                // From here on each command reads a GeneralServiceHelper property instead of
                // calling a builder with an argument.
                gsr = GeneralServiceHelper.generalServiceVersionInfoMessage
                ILogger.d(
                    TAG,
                    "General Service Bytes REQUEST_VERSION = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.REBOOT -> {
                gsr = GeneralServiceHelper.generalServiceRebootCommand
                ILogger.d(
                    TAG,
                    "General Service Bytes REBOOT = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.READ_BATTERY_VOLTAGE -> {
                gsr = GeneralServiceHelper.generalServiceReadBatteryVoltageCommand
                ILogger.d(
                    TAG,
                    "General Service Bytes READ_BATTERY_VOLTAGE = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.HAS_CRASH_DUMP -> {
                gsr = GeneralServiceHelper.generalServiceHasCrashDumpCommand
                ILogger.d(
                    TAG,
                    "General Service Bytes HAS_CRASH_DUMP = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.GET_CRASH_DUMP -> {
                gsr = GeneralServiceHelper.generalServiceGetCrashDumpCommand
                ILogger.d(
                    TAG,
                    "General Service Bytes GET_CRASH_DUMP = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.DELETE_CRASH_DUMP -> {
                gsr = GeneralServiceHelper.generalServiceDeleteCrashDumpCommand
                ILogger.d(
                    TAG,
                    "General Service Bytes DELETE_CRASH_DUMP = ${gsr.contentToString()}"
                )
            }

            GeneralServiceRequestCommand.REPORT_HEAP_STATS -> {
                gsr = GeneralServiceHelper.generalServiceReportHeapCommand
                ILogger.d(
                    TAG,
                    "General Service Bytes REPORT_HEAP_STATS = ${gsr.contentToString()}"
                )
            }
        }
        // Still the default byteArrayOf(0) when no branch matched, so an unsupported code yields a
        // one-byte zero payload.
        return gsr
    }
}
