/*
 * Declares one method, fetchData, that each response type must provide.
 */
package com.zalmefen.wellevex.blehelperlibrary.generic

interface MagicBulletResponse {
    fun fetchData()
}
