/*
 * Single-method listener through which a MagicBulletResponse reaches its implementer.
 */
package com.zalmefen.wellevex.blehelperlibrary.mcpp;

import com.zalmefen.wellevex.blehelperlibrary.generic.MagicBulletResponse;

public interface MagicBulletCallbacks {

    public void DidReceiveMagicBulletDataCallBack(MagicBulletResponse response);
}
