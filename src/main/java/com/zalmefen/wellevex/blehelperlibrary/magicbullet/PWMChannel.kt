/*
 * Lists eight PWM channels, each carrying its number as a byte id.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

enum class PWMChannel(value: Int) {
    PWM0(0),
    PWM1(1),
    PWM2(2),
    PWM3(3),
    PWM4(4),
    PWM5(5),
    PWM6(6),
    PWM7(7);

    val id = value.toByte()
}
