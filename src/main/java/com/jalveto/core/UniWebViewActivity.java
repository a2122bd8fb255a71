/*
 * Subclasses the UniWebView plugin activity and, in each of its seven lifecycle overrides, runs
 * the superclass callback and then writes a debug log line tagged UniWebViewActivity with the
 * callback's name, so the activity's lifecycle can be followed in logcat.
 */
package com.jalveto.core;

import android.os.Bundle;
import android.util.Log;

import com.onevcat.uniwebview.AndroidPlugin;

public class UniWebViewActivity extends AndroidPlugin {
    private static final String TAG = "UniWebViewActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs before the log in every override, so each log line marks a callback
        // that has already done its inherited work.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }
}
