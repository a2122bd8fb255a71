/*
 * Decodes a general-service report packet from the device into a typed report and stores it in a
 * shared companion field. fetchData ignores packets whose byte 0 is not the general service id. It
 * reads the report id from byte 1 and hands the remaining bytes to the matching
 * GeneralServiceHelper parser, or wraps them as-is for the crash-dump flag.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletResponse
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger

class GeneralServiceResponse(private val responseBytes: ByteArray): MagicBulletResponse {

    companion object{
        const val TAG = "GeneralServiceResponse"
        /**
         * Shared by all instances. Each recognised report replaces it, and packets from other
         * services or with unknown ids leave the previous value.
         */
        var reportData: GeneralServiceReport? = null
    }

    override fun fetchData(){
        // An empty array throws here, and a one-byte general packet throws when index 1 is read.
        if (responseBytes[0] != VirtualServiceHandler.VirtualService.GENERAL.id) return
        val gsReportId = responseBytes[1]
        // Footer holds the report payload after the service and report IDs
        val gsFooter = responseBytes.copyOfRange(2, responseBytes.size)

        // For example, bytes [GENERAL id, HEAP_INFO id, x, y] yield HeapStats over the two-byte
        // footer [x, y].
        when (gsReportId) {
            GeneralServiceHelper.VSGeneralReportID.VERSION.id -> {
                ILogger.d(TAG, "Report Version: ")

                reportData = GeneralServiceHelper.VersionInfo(gsFooter)
            }
            GeneralServiceHelper.VSGeneralReportID.HEAP_INFO.id -> {
                ILogger.d(TAG, "Report Heap Info")
                reportData = GeneralServiceHelper.HeapStats(gsFooter)
            }
            GeneralServiceHelper.VSGeneralReportID.BATTERY_VOLTAGE.id -> {
                ILogger.d(TAG, "Report Battery Voltage")
                reportData = GeneralServiceHelper.BatteryVoltage(gsFooter)
            }
            // The report is the device's dump status bytes as they came.
            GeneralServiceHelper.VSGeneralReportID.HAS_CRASH_DUMP.id -> {
                ILogger.d(TAG, "Report Has Crash Dump")
                reportData = object : GeneralServiceReport { override fun report(): Any = gsFooter }
            }
            GeneralServiceHelper.VSGeneralReportID.CRASH_DUMP_INFO.id -> {
                ILogger.d(TAG, "Report Crash Dump Info")
                reportData = GeneralServiceHelper.CrashDump(gsFooter)
            }
            GeneralServiceHelper.VSGeneralReportID.CMD_RECEIVED.id -> {
                ILogger.d(TAG, "Report Commmand Status")
                reportData = GeneralServiceHelper.CommandReceived(gsFooter)
            }
            else -> ILogger.d(TAG, "Unknown Report ID")
        }
        // Unknown reports also reach this line and log the previous report.
        ILogger.d(TAG, "General Service Report Data : $reportData")
    }
}
