/*
 * Int codes for GPIOServiceRequest's command, equal to the GPIOCommand ids they select.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

class GPIOServiceRequestCommand {
    companion object {
        const val SET_OUTPUT =        0
        const val CLEAR_OUTPUT =      1
        const val TOGGLE_OUTPUT =     2
        const val READ_INPUT =        3
        const val SET_INTERRUPT_NOTIFICATIONS = 4
    }
}
