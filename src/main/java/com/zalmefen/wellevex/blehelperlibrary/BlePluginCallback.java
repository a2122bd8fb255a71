/*
 * Callback contract reporting either plain success or failure with a message string.
 */
package com.zalmefen.wellevex.blehelperlibrary;

public interface BlePluginCallback{
    void onSuccess();
    void onError(String message);
}
