/*
 * Int codes 0 to 4 for the PWM commands, the same values as the VSPWMCmd opcodes.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

class PWMServiceRequestCommand {
    companion object{
        // Valid PWM commands
        const val CONFIGURE = 0x00
        const val START_PWM = 0x01
        const val STOP_PWM = 0x02
        const val SET_PERIOD = 0x03
        const val SET_DUTY_CYCLE = 0x04
    }

}
