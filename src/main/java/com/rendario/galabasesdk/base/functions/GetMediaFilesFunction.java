/*
 * Passes the chooseType string straight to MediaFileChooser.chooseFile so the user can pick a
 * file, and returns "" at once; nothing about the picked files comes back through this call.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 选文件
 */
public class GetMediaFilesFunction implements GalaSdkIFunction {
    private static final String TAG = "GetMediaFilesFunction";

    @Override
    public Object call(String chooseType, final Activity activity) {
            GalaLogManager.d(TAG, "chooseFile without READ_EXTERNAL_STORAGE, chooseType=" + chooseType);
        MediaFileChooser.chooseFile(activity, chooseType);

        return "";
    }
}
