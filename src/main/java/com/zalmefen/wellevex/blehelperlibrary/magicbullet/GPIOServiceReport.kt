/*
 * Lets a decoded GPIO result, such as PinState, expose its value through report().
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

interface GPIOServiceReport {
    fun report():Any
}
