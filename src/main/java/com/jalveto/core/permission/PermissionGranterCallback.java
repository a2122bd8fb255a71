package com.jalveto.core.permission;

/**
 * Gets the result of each permission PermissionGranter.grantPermission asked for.
 */
public interface PermissionGranterCallback {
    void onPermissionResult(String permission, boolean granted);
}
