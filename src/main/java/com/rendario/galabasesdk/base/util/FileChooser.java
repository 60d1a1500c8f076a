package com.rendario.galabasesdk.base.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 文件选择器
 */

@Deprecated
public class FileChooser {
    private static final String MIME_TYPE_IMAGE_ALL = "image/*";
    private static final String MIME_TYPE_VIDEO_ALL = "video/*";
    private static final String MIME_TYPE_ALL = "*/*";

    @Deprecated
    public static void open(final Activity activity, String mimeType, int requestCode){
        Intent intent = new Intent(Intent.ACTION_PICK);
        if (mimeType == null) {
            mimeType = MIME_TYPE_ALL;
        }
        intent.setType(mimeType);
        boolean isAll = mimeType.equals(MIME_TYPE_ALL);
        boolean isImage = isAll || mimeType.startsWith("image/");
        boolean isVideo = isAll || mimeType.startsWith("video/");
        if (isImage || isVideo) {
            if (isAll){
                intent = new Intent(Intent.ACTION_PICK);
                String MANUFACTURER = Build.MANUFACTURER;
                GalaLogManager.LogD("当前机型：" + MANUFACTURER);
                if ("oppo".equalsIgnoreCase(MANUFACTURER)) {
                    String[] mimeTypes = {MIME_TYPE_IMAGE_ALL, MIME_TYPE_VIDEO_ALL};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent = Intent.createChooser(intent, "");
                } else {
                    intent.setType(MIME_TYPE_IMAGE_ALL + " " + MIME_TYPE_VIDEO_ALL);
                }
            }
            // If no activity resolves the intent, nothing starts and the caller is not told.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }
}
