/*
 * Opens a picker for openable content of the given MIME type, and the result comes back to the
 * activity under requestCode. If the launch fails, for example because no app matches, the error
 * is only logged.
 */
package com.rendario.galabasesdk.base.util;

import android.app.Activity;
import android.content.Intent;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 文件选择器
 */
@Deprecated
public class FilePicker {
    @Deprecated
    public static void pickFile(Activity activity, String mimeType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            GalaLogManager.logE(e);
        }
    }
}
