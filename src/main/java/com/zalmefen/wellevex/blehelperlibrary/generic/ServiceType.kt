/*
 * Names twelve service ids as Int constants, numbered 0x00 to 0x0b in order; because they are Int,
 * not Byte, they cannot be compared directly with a raw byte.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

class ServiceType {
    companion object {
        const val GENERAL = 0x00
        const val SSI0 = 0x01
        const val SSI1 = 0x02
        const val UART = 0x03
        const val I2C = 0x04
        const val GPIO = 0x05
        const val LOCAL_PWM = 0x06
        const val LOCAL_ADC = 0x07
        const val LOCAL_COMPARATOR = 0x08
        const val LOCAL_CAP = 0x09
        const val LOCAL_BATTERY_MONITOR = 0x0a
        const val LOCAL_SOUND = 0x0b

    }

}
