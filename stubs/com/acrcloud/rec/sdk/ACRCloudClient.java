package com.acrcloud.rec.sdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ACRCloud SDK's music recognizer (an outside recognition service). There is no
 * microphone here, so a recognition ends with the SDK's no-result status, reported to the listener
 * on the main thread; cancel and release end it before that.
 */
public class ACRCloudClient {
    private static final String NO_RESULT = "{\"status\":{\"msg\":\"No result\",\"code\":1001,\"version\":\"1.0\"}}";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ACRCloudConfig mConfig;

    private final Runnable mReportNoResult = new Runnable() {
        @Override
        public void run() {
            mConfig.acrcloudListener.onResult(NO_RESULT);
        }
    };

    /**
     * Refuses a config without context, host, key or secret.
     */
    public boolean initWithConfig(ACRCloudConfig config) {
        if (config.context == null || config.host == null || config.accessKey == null || config.accessSecret == null) {
            return false;
        }
        mConfig = config;
        return true;
    }

    public boolean startRecognize() {
        if (mConfig == null) {
            return false;
        }
        mHandler.post(mReportNoResult);
        return true;
    }

    public void cancel() {
        mHandler.removeCallbacks(mReportNoResult);
    }

    public void release() {
        cancel();
        mConfig = null;
    }
}
