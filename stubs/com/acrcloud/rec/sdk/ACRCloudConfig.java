package com.acrcloud.rec.sdk;

import android.content.Context;

/**
 * Stand-in for the ACRCloud SDK's recognizer settings: the fields NativeACRCloud sets.
 */
public class ACRCloudConfig {
    public enum ACRCloudRecMode {
        REC_MODE_LOCAL
    }

    public IACRCloudListener acrcloudListener;
    public Context context;
    public String dbPath;
    public String host;
    public String accessKey;
    public String accessSecret;
    public ACRCloudRecMode reqMode;
}
