/*
 * Requests runtime permissions through a fragment added to an activity, reports each result to a
 * callback, then removes itself. setPermissions, setCurrentActivity and setCallback must all run
 * before the fragment is added, since onCreate asks at once and the result handler uses the
 * callback and the activity.
 */
package com.jalveto.core.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Headless fragment that asks for its permissions once it is created, reports each result through
 * the callback and then removes itself.
 */
public class PermissionGranterFragment extends Fragment {
    private static final int REQUEST_CODE = 1;

    private String[] permissions;
    private Activity currentActivity;
    private PermissionGranterCallback callback;

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setCallback(PermissionGranterCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // An interrupted request delivers empty arrays: nothing is reported, but the fragment is
        // still removed.
        for (int i = 0; i < permissions.length; i++) {
            callback.onPermissionResult(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        currentActivity.getFragmentManager().beginTransaction().remove(this).commit();
    }
}
