/*
 * Reads only the newest exit record Android keeps for this package and skips it if its timestamp
 * equals the one already in shared preferences. Otherwise it stores the new timestamp and then
 * uploads the record only for abnormal exit reasons. Because the timestamp is stored before the
 * reason is checked, each record is considered once, whether or not it is uploaded.
 */
package com.rendario.galabasesdk.base.diagnostics;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;

import java.util.List;

/**
 * After consent, reports once how the previous process of the app ended, when it crashed, froze or
 * was killed by the system.
 */
public class PreviousProcessExitMonitor {
    private static final String KEY_LAST_REPORTED_EXIT = "previous_process_exit_timestamp";

    public static void initializeAfterConsent(Application application) {
        // getHistoricalProcessExitReasons exists only from API 30 (R), so older systems report
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ApplicationExitInfo> exits = activityManager.getHistoricalProcessExitReasons(application.getPackageName(), 0, 1);
        if (exits.isEmpty()) {
            return;
        }
        ApplicationExitInfo exit = exits.get(0);
        // A matching timestamp means this exit was handled on an earlier launch, so it is not
        // uploaded twice.
        if (exit.getTimestamp() == SharedPreferenceManager.getLong(KEY_LAST_REPORTED_EXIT, 0, application)) {
            return;
        }
        SharedPreferenceManager.putLong(KEY_LAST_REPORTED_EXIT, exit.getTimestamp(), application);
        switch (exit.getReason()) {
            case ApplicationExitInfo.REASON_CRASH:
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
            case ApplicationExitInfo.REASON_ANR:
            case ApplicationExitInfo.REASON_LOW_MEMORY:
            case ApplicationExitInfo.REASON_SIGNALED:
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                LogManager.uploadLogDirectly("上次进程退出: " + exit, "平台异常打点");
                break;
            // Normal exits and any reason not listed above are recorded as seen but not uploaded.
            default:
                break;
        }
    }
}
