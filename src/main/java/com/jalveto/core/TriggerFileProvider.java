/*
 * Subclasses the support library FileProvider under the app's own class name.
 */
package com.jalveto.core;

import android.support.v4.content.FileProvider;

public class TriggerFileProvider extends FileProvider {
    public TriggerFileProvider() {
        super();
    }
}
