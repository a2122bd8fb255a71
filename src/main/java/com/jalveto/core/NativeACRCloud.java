/*
 * Drives ACRCloud audio recognition for Unity and sends each result to a Unity GameObject. start
 * configures a client in local mode on the current Unity activity, keeps it in the static _client
 * and begins recognising; stop cancels and releases it. isRunning only checks that field. The
 * nested listener stamps each result JSON with the current time and forwards it to OnResult on
 * ACRCloudService.
 */
package com.jalveto.core;

import com.acrcloud.rec.sdk.ACRCloudClient;
import com.acrcloud.rec.sdk.ACRCloudConfig;
import com.acrcloud.rec.sdk.IACRCloudListener;
import com.unity3d.player.UnityPlayer;

public abstract class NativeACRCloud {
    private static final String CALLBACK_OBJECT = "ACRCloudService"; //needs to be the name as registered in Unity as the GameObject

    private static final String RESULT_CALLBACK_METHOD = "OnResult";
    private static String TAG = "NativeACRCloud";
    private static final String VOLUME_CALLBACK_METHOD = "OnVolumeChanged";

    private static ACRCloudClient _client;

    /**
     * Any client already held is stopped first, so only one recognizer exists at a time; returns
     * false when initialisation fails, otherwise whatever startRecognize reports.
     */
    public static boolean start(final String host, final String key, final String secret) {
        if (isRunning()) {
            stop();
        }

        ACRCloudConfig config = new ACRCloudConfig();
        config.acrcloudListener = new NativeACRCloudHandler();

        config.context = UnityPlayer.currentActivity;
        config.dbPath = host;
        config.host = host;
        config.accessKey = key;
        config.accessSecret = secret;
        config.reqMode = ACRCloudConfig.ACRCloudRecMode.REC_MODE_LOCAL;

        boolean initState = false;
        _client = new ACRCloudClient();
        initState = _client.initWithConfig(config);

        if (initState) {
            return _client.startRecognize();
        }

        return false;
    }

    public static boolean stop() {
        if (isRunning()) {
            _client.cancel();
            _client.release();
            _client = null;

            return true;
        }

        return false;
    }

    public static boolean isRunning() {
        return _client != null;
    }

	private static class NativeACRCloudHandler implements IACRCloudListener {
        @Override
        public void onResult(String result) {
            String json = InjectTimestamp(result);
			UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, RESULT_CALLBACK_METHOD, json);
        }

		@Override
		public void onVolumeChanged(double volume) {
		}

        private String InjectTimestamp(String json) {
            // Every occurrence of "status" gets a timestamp field placed before it, e.g.
            // {"status":{}} becomes {"timestamp_ms":123,"status":{}}.
            return json.replace("\"status\"", "\"timestamp_ms\":" + System.currentTimeMillis() + "," + "\"status\"");
        }
    }
}
