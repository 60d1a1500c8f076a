package com.rendario.galabasesdk.utils.image;

import android.graphics.Bitmap;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

/**
 * Fetches an image a web page wants to share into a local file.
 */
public class ImageDispose {

    /**
     * Calls back on a pool thread with the local path, or "" when the image cannot be had.
     */
    public static void downloadImage(String url, final ImageListener listener) {
        if (url == null || GalaContext.applicationContext == null) {
            listener.onResult("");
            return;
        }
        ImageUtils.loadBitmap(GalaContext.applicationContext, url, new ImageUtils.LoadImageCallback() {
            @Override
            public void onSuccess(String path, Bitmap bitmap) {
                listener.onResult(path);
            }

            @Override
            public void onFail(Exception error) {
                GalaLogManager.e("ImageDispose", "image not loaded: " + error);
                listener.onResult("");
            }
        });
    }

    public interface ImageListener {
        void onResult(String localPath);
    }
}
