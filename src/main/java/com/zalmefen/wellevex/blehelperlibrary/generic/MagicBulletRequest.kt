/*
 * Gives each request its raw payload bytes, which may be null.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

interface MagicBulletRequest {

    val payloadBytes: ByteArray?

}
