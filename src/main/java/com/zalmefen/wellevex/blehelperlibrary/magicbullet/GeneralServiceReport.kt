/*
 * Common shape for decoded general-service reports, exposing the parsed value untyped.
 */
package com.zalmefen.wellevex.blehelperlibrary.magicbullet

interface GeneralServiceReport {
    fun report(): Any
}
