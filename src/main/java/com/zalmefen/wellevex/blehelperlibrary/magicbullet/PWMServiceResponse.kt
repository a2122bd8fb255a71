package com.zalmefen.wellevex.blehelperlibrary.magicbullet

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletResponse

class PWMServiceResponse(private val responseBytes: ByteArray): MagicBulletResponse {

    companion object {
        const val TAG = "PWMServiceResponse"

        /**
         * Kept in the companion, so one value is shared by every PWMServiceResponse.
         */
        var reportData: PWMServiceReport? = null;

    }

    /**
     * An empty responseBytes throws ArrayIndexOutOfBoundsException, since index 0 is always read.
     */
    override fun fetchData() {
        // Only the service id is read; the response is not parsed further
        if (responseBytes[0] != VirtualServiceHandler.VirtualService.LOCAL_PWM.id) {
        }
    }
}
