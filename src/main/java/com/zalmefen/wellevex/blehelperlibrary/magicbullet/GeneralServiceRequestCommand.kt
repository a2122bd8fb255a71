package com.zalmefen.wellevex.blehelperlibrary.magicbullet

/**
 * These IDs only select a branch in GeneralServiceRequest, while the bytes sent come from
 * GeneralServiceHelper. Keep them distinct, because when takes the first match.
 */
class GeneralServiceRequestCommand {
    companion object{
        // Enable OTA command ID
        const val OTA_ENABLE = 0x00
        // Disable OTA command ID
        const val OTA_DISABLE = 0x01

        // Request Version command ID
        const val REQUEST_VERSION = 0x02

        // Reboot command ID
        const val REBOOT = 0x03

        //Read Battery Voltage
        const val READ_BATTERY_VOLTAGE = 0x04

        // Has Crash Dump command ID
        const val HAS_CRASH_DUMP = 0x05

        // Get Crash Dump command ID
        const val GET_CRASH_DUMP = 0x06

        // Delete Crash Dump command ID
        const val DELETE_CRASH_DUMP = 0x07

        // Request a heap stats report
        const val REPORT_HEAP_STATS = 0x08
    }

}
