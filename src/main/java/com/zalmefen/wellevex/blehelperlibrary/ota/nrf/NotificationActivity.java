package com.zalmefen.wellevex.blehelperlibrary.ota.nrf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalmefen.wellevex.blehelperlibrary.unity.UnityBridge;
import com.zalmefen.wellevex.mpidlibrary.utils.ILogger;

import java.util.Objects;

/**
 * Brings up the Unity activity when this activity is the task root, then finishes.
 */
public class NotificationActivity extends Activity {
    private static final String TAG = NotificationActivity.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ILogger.d(TAG, "onCreate: isTaskRoot = " + isTaskRoot());

        // check if the activity is a root task
        if (isTaskRoot()) {

            // if it is, create the main activity intent
            Intent newIntent = new Intent(this, UnityBridge.unityActivity.getClass());
            ILogger.d(TAG, "onCreate: Got Past the Unity activity");
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Copies the launching intent's extras onto the Unity intent. requireNonNull throws
            // NullPointerException if there are none.
            newIntent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(newIntent);
            ILogger.d(TAG, "onCreate: starting unity activity intent ...");
        }

        // Finishes in both cases. When this is not the task root, finishing returns to the
        // activity beneath it.
        finish();
    }
}
