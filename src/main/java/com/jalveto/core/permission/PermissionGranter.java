/*
 * Static helpers for Android runtime permissions. isPermissionGranted turns ContextCompat's
 * permission check into a boolean. grantPermission gives a new PermissionGranterFragment the
 * permission list, activity and callback, then adds the fragment, with no view, to the activity's
 * fragment manager.
 */
package com.jalveto.core.permission;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class PermissionGranter {
    public static boolean isPermissionGranted(Activity appActivity, String permissionToCheck) {
        int permissionState = ContextCompat.checkSelfPermission(appActivity, permissionToCheck);

        if (permissionState == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else if (permissionState == PackageManager.PERMISSION_DENIED)
        {
            return false;
        }
        else
        {
            // The check yields granted or denied, so any other value reaches this branch and
            // throws instead of returning.
            Log.e("PermissionGranterFrag", "Error. Unknown permission state.");
            throw new RuntimeException(String.format("Error. Unknown permission state %d", permissionState));
        }
    }

    public static void grantPermission(Activity appActivity, String[] permissionsArray, PermissionGranterCallback callback) {
        PermissionGranterFragment frag = new PermissionGranterFragment();
        frag.setPermissions(permissionsArray);
        frag.setCurrentActivity(appActivity);
        frag.setCallback(callback);
        FragmentTransaction fragmentTransaction = appActivity.getFragmentManager().beginTransaction();
        // Container id 0 adds the fragment with no view under the tag PermissionGranterFragment;
        // commit is asynchronous, so the fragment is attached after this method returns.
        fragmentTransaction.add(0, frag, "PermissionGranterFragment");
        fragmentTransaction.commit();
    }
}
