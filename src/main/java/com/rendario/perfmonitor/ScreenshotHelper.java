package com.rendario.perfmonitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScreenshotHelper {

    /**
     * Capture the current activity window and save as JPEG.
     * On API 26+ uses PixelCopy (includes SurfaceView content);
     * on older API falls back to drawing the view hierarchy (may not capture SurfaceView content).
     */
    public static boolean capture(final String path, final int quality, final int downsample) {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) return false;

            Window window = activity.getWindow();
            if (window == null) return false;

            View decorView = window.getDecorView();
            View rootView = decorView.getRootView();
            final int surfW = rootView.getWidth();
            final int surfH = rootView.getHeight();
            if (surfW <= 0 || surfH <= 0) return false;

            Bitmap raw = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                raw = captureWithPixelCopy(window, surfW, surfH);
            } else {
                raw = captureWithDrawingCache(rootView, surfW, surfH);
            }
            if (raw == null) return false;

            // A downsample of 0 throws ArithmeticException, which is caught below and returns
            // false. Example: 1080x2400 with downsample 4 gives 270x600. Each side is raised to at
            // least 8 px, so a 20 px side would become 8, not 5.
            int tw = surfW / downsample;
            int th = surfH / downsample;
            if (tw < 8) tw = 8;
            if (th < 8) th = 8;
            Bitmap scaled = Bitmap.createScaledBitmap(raw, tw, th, true);
            raw.recycle();

            File out = new File(path);
            File parent = out.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            } finally {
                scaled.recycle();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requests a PixelCopy of the window. The result callback is delivered on a background
     * looper; the calling thread waits for it via a CountDownLatch for at most 500ms.
     */
    private static Bitmap captureWithPixelCopy(Window window, int width, int height) {
        // This repeats the caller's version check, so the API 26 call cannot run on older
        // versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the callback lambda record the result.
        final boolean[] ok = { false };
        try {
            // The callback runs on its own looper, so a caller on the main thread can wait for it.
            PixelCopy.request(window, bmp, copyResult -> {
                ok[0] = (copyResult == PixelCopy.SUCCESS);
                latch.countDown();
            }, getCallbackHandler());
            // Bounded wait; if the callback has not arrived in time the copy is treated as failed.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // After a timeout ok[0] is still false, so null is returned even if the copy finishes
        // later.
        return ok[0] ? bmp : null;
    }

    private static Handler sCallbackHandler;

    private static synchronized Handler getCallbackHandler() {
        if (sCallbackHandler == null) {
            HandlerThread thread = new HandlerThread("ScreenshotHelper");
            thread.start();
            sCallbackHandler = new Handler(thread.getLooper());
        }
        return sCallbackHandler;
    }

    /** Fallback: draws the view hierarchy into a bitmap (does NOT capture SurfaceView content) */
    private static Bitmap captureWithDrawingCache(View rootView, int width, int height) {
        try {
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            rootView.draw(canvas);
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
