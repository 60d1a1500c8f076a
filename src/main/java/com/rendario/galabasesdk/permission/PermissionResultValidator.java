/*
 * Reports whether a permission callback delivered any grant results: null or an empty array gives
 * false.
 */
package com.rendario.galabasesdk.permission;

import androidx.annotation.Nullable;

final class PermissionResultValidator {
    private PermissionResultValidator() {
    }

    static boolean hasResult(@Nullable int[] grantResults) {
        return grantResults != null && grantResults.length > 0;
    }
}
