/*
 * Parses a GPIO virtual-service packet from the device and stores the decoded pin state in a
 * shared companion field. fetchData checks the service id in byte 0, picks the command from byte 1
 * and treats the remaining bytes as the footer. A read-input reply needs a 4-byte footer and an
 * interrupt notification needs an 8-byte one. Any other service id, an unknown command or a wrong
 * footer length leaves reportData unchanged, so callers read whatever was stored last.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletResponse
import com.zalmefen.wellevex.blehelperlibrary.utils.ParserUtils
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger

class GPIOServiceResponse(private val responseBytes: ByteArray): MagicBulletResponse {

    override fun fetchData() {
        // An empty array throws here, and a one-byte GPIO packet throws when index 1 is read next.
        if (responseBytes[0] != VirtualServiceHandler.VirtualService.GPIO.id) return

        val commandType = responseBytes[1]
        val commandFooter = responseBytes.copyOfRange(2, responseBytes.size)
        when (commandType) {
            // Command bytes are matched against enum ordinals, so reordering GPIOCommand changes
            // which byte selects each branch.
            GPIOServiceHelper.GPIOCommand.READ_INPUT.ordinal.toByte() -> {

                ILogger.d(GeneralServiceRequest.TAG, "GPIO Response for READ_INPUT = ${ParserUtils.parse(commandFooter)}")

                with(commandFooter){
                    // For example, a 6-byte packet (service id, command, four pin bytes) passes.
                    // The return leaves fetchData itself and skips the closing log.
                    if (commandFooter.size != 4 ) {
                        ILogger.e(TAG,String.format("GPIO Read Data not 4 bytes: %s", ParserUtils.parse(commandFooter)))
                        return
                    }

                    ILogger.i("GPIOServiceResponse", GPIOServiceHelper.PinState(commandFooter).toString())
                    reportData = GPIOServiceHelper.PinState(commandFooter)
                }
            }

            GPIOServiceHelper.GPIOCommand.SET_INTERRUPT_NOTIFICATIONS.ordinal.toByte() -> {

                ILogger.d(GeneralServiceRequest.TAG, "GPIO Response for SET_INTERRUPT_NOTIFICATIONS = ${ParserUtils.parse(commandFooter)}")

                if (commandFooter.size != 8) {
                    ILogger.d("GPIOServiceHelper", String.format("GPIO Notification not 8 bytes: %s", ParserUtils.parse(commandFooter)))
                    return
                }

                // First four bytes: triggered pins, last four bytes: current pin states
                val triggeredPins = commandFooter.copyOfRange(0, 4)
                val currentPins = commandFooter.copyOfRange(4, 8)

                with(commandFooter){
                    ILogger.i("GPIOServiceResponse", GPIOServiceHelper.PinState(commandFooter).toString() )
                    // The stored state is built from all 8 footer bytes with the triggered mask
                    // first, not from currentPins alone.
                    reportData = GPIOServiceHelper.PinState(commandFooter)

                    val currentPinsSummary = GPIOServiceHelper.getMaskSummary( currentPins )
                    val triggeredPinsSummary = GPIOServiceHelper.getMaskSummary( triggeredPins )
                    ILogger.d(TAG, String.format("All Pin        State: %s", ParserUtils.parse(currentPins)))
                    ILogger.d(TAG, String.format("Triggered       Pins: %s", ParserUtils.parse(triggeredPins)))
                    ILogger.d(TAG, currentPinsSummary.toString())
                    ILogger.d(TAG, triggeredPinsSummary.toString())
                }
            }
        }

        ILogger.d(TAG, "GPIO Service Report Data : $reportData")
    }

    companion object{
        const val TAG = "GPIOServiceResponse"
        /**
         * Shared by every instance and assigned only after a length check passes, so it keeps the
         * most recent GPIO report across packets.
         */
        var reportData: GPIOServiceReport? = null
    }
}
