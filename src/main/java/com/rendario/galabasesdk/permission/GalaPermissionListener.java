package com.rendario.galabasesdk.permission;

/**
 * Result of GalaPermissionManager.requestPermission: PERMISSION_GRANTED (2) or
 * PERMISSION_NOT_GRANTED (3).
 */
public interface GalaPermissionListener {
    void onResult(int result);
}
