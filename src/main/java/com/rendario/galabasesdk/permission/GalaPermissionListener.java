package com.rendario.galabasesdk.permission;

/**
 * The answer to one permission request: GalaPermissionManager.PERMISSION_GRANTED (2) or
 * PERMISSION_NOT_GRANTED (3).
 */
public interface GalaPermissionListener {
    void onResult(int permission);
}
