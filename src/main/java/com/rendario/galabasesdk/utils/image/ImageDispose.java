package com.rendario.galabasesdk.utils.image;

import android.graphics.Bitmap;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

/**
 * Downloads a web image to a local file for sharing.
 */
public class ImageDispose {
    public interface ImageListener {
        /** The local path of the image, "" when it could not be fetched. */
        void onResult(String imageURL);
    }

    public static void downloadImage(String url, final ImageListener listener) {
        ImageUtils.loadBitmap(GalaContext.applicationContext, url, new ImageUtils.LoadImageCallback() {
            @Override
            public void onSuccess(String path, Bitmap bitmap) {
                listener.onResult(path);
            }

            @Override
            public void onFail(Exception error) {
                GalaLogManager.e(error);
                listener.onResult("");
            }
        });
    }
}
