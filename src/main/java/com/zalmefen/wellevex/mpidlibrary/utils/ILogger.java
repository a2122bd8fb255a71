/*
 * Wraps android.util.Log with a global switch: each method forwards the tag, the message and any
 * throwable to the matching Log level only while enabled is true.
 */
package com.zalmefen.wellevex.mpidlibrary.utils;

public class ILogger {
    /**
     * Volatile, so a change made on one thread is seen by logging calls on others; setting it
     * false silences every method here.
     */
    public static volatile boolean enabled = true;

    public static void v(String tag, String msg) {
        if(!enabled) return;
        android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if(!enabled) return;
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if(!enabled) return;
        android.util.Log.w(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if(!enabled) return;
        android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if(!enabled) return;
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if(!enabled) return;
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if(!enabled) return;
        android.util.Log.e(tag, msg, tr);
    }
}
