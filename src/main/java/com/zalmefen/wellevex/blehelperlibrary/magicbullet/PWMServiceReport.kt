/*
 * Declares a single report() hook that may return any kind of value.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

interface PWMServiceReport {
    fun report(): Any
}
