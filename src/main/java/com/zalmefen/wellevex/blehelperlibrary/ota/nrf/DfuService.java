package com.zalmefen.wellevex.blehelperlibrary.ota.nrf;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU service NRFOTAManager starts; its notification opens NotificationActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
