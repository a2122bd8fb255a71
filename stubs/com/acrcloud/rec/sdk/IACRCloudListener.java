package com.acrcloud.rec.sdk;

/**
 * Stand-in for the ACRCloud SDK's recognition listener.
 */
public interface IACRCloudListener {
    void onResult(String result);

    void onVolumeChanged(double volume);
}
