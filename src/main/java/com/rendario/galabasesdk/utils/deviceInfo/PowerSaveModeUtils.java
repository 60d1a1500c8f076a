/*
 * Reports whether the device is in a power-saving mode. It checks the standard PowerManager flag
 * first and, only when that is false, reads a manufacturer-specific setting chosen once from
 * Build.MANUFACTURER. Any failure while reading is logged and leaves the answer false.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.lang.reflect.Method;

public class PowerSaveModeUtils {
    // 2 = 小米，1 = 华为，0 = 其他
    private static final int _XM_QUICK_OEM = Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") ? 2
            : Build.MANUFACTURER.equalsIgnoreCase("Huawei") ? 1 : 0;

    public static boolean isPowerSaveModeCompat(Context context) {
        boolean systemIsPowerSave = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode()) {
            // 移动设备处于省电模式中
            systemIsPowerSave = true;
        }

        if (!systemIsPowerSave) {
            if (_XM_QUICK_OEM == 1) {
                //华为省电模式
                try {
                    // A value of 4 counts as power save directly. A value of 1 defers to the
                    // system property, which must read exactly "true". Any other value, or a
                    // missing setting, leaves false.
                    int value = Settings.System.getInt(context.getContentResolver(), "SmartModeStatus");
                    if (value == 4) {
                        systemIsPowerSave = true;
                    } else if (value == 1) {
                        String value2 = getSystemProperty("sys.super_power_save");
                        systemIsPowerSave = "true".equals(value2);
                    }
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
            } else if (_XM_QUICK_OEM == 2) {
                //小米省电模式
                int value = 0;
                try {
                    value = Settings.System.getInt(context.getContentResolver(), "POWER_SAVE_MODE_OPEN");
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
                systemIsPowerSave = value == 1;
            }
        }
        return systemIsPowerSave;
    }

    /**
     * Calls android.os.SystemProperties.get(String) through reflection and returns null on any
     * failure. The caller's "true".equals check treats null as false.
     */
    private static String getSystemProperty(String key) {
        String method = "get";
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod(method, String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return null;
    }
}
