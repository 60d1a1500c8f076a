/*
 * Starts or cancels a device vibration through the system vibrator service, logging a warning
 * instead when the device reports no vibrator.
 */
package com.rendario.galabasesdk.utils.deviceCapability;

import android.app.Activity;
import android.app.Service;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 震动的工具类
 */
public class VibratorUtil {
    /**
     * @param activity
     * @param milliseconds
     * @param amplitude 震动幅度 [1 ,255]
     */
    public static void vibrate(Activity activity, long milliseconds, int amplitude) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        boolean hasVibrator = vibrator.hasVibrator();
        if (hasVibrator) {
            // From API 26 the amplitude is passed through a one-shot VibrationEffect; older
            // platforms take only a duration, so amplitude is ignored there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude));
            } else {
                vibrator.vibrate(milliseconds);
            }
        } else {
            GalaLogManager.w("震动", "当前设备不支持震动");
        }
    }

    public static void cancelVibrating(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        boolean hasVibrator = vibrator.hasVibrator();
        if (hasVibrator) {
            vibrator.cancel();
        } else {
            GalaLogManager.w("震动", "当前设备不支持震动");
        }
    }
}
