/*
 * Sends log lines, each tagged with memory figures, to the local log, a queued log and any
 * crash-reporting libraries present at runtime. log takes the timestamp on the caller's thread and
 * hands the rest to a single-thread executor, so messages are handled in call order, away from the
 * caller. Each handled message also refreshes the PSS cache that getOrRefreshPssMemory reads.
 */
package com.rendario.sdkbase.utils;

import android.os.Handler;
import android.os.Looper;

import com.rendario.galabasesdk.base.functions.GetSystemUsageInfoFunction;
import com.rendario.galabasesdk.bugly.GalaBuglyManager;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.log.QueuedLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomLogHelper {
    /**
     * SimpleDateFormat is not thread-safe. Here it is used only on the one executor thread.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA);

    private static volatile Executor sExecutor;

    /**
     * Lazy creation with a double check: the volatile field makes the unsynchronized first check
     * see a fully built executor. With one thread and an unbounded queue, tasks run one at a time.
     */
    private static Executor getExecutor() {
        if (sExecutor == null) {
            synchronized (CustomLogHelper.class) {
                if (sExecutor == null) {
                    sExecutor = new ThreadPoolExecutor(1, 1, 120L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
                }
                return sExecutor;
            }
        }
        return sExecutor;
    }

    public static void log(String message) {
        // The time is captured before queuing, so it records when log was called rather than when
        // the worker ran.
        long timeMs = System.currentTimeMillis();
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                GalaLogManager.LogD("CustomLogHelper:" + message);

                // always sample fresh PSS here and refresh the cache
                int size = GetSystemUsageInfoFunction.getAppPssMemory();
                sCachedPssMemory = size;
                sCachedPssTime = System.currentTimeMillis();
                // Three values joined by underscores: 350, 4096 and 62 give "350_4096_62".
                String deviceInfoStr = size + "_" + GetSystemUsageInfoFunction.getPhoneTotalMemory() + "_"
                        + GetSystemUsageInfoFunction.getUsedPercentValue();
                String logMessage = message + " | memory: " + deviceInfoStr;

                // The class-existence checks let builds without a given library skip that
                // reporter.
                if (ClassUtil.checkIfExistsClass("com.google.firebase.crashlytics.FirebaseCrashlytics")) {
                    FirebaseCrashlytics.getInstance().log(logMessage);
                }
                QueuedLog.log(sDateFormat.format(timeMs) + " " + logMessage);

                if (ClassUtil.checkIfExistsClass("io.sentry.android.core.SentryLogcatAdapter")) {
                    SentryLogcatAdapter.d("UnityLog", logMessage);
                } else {
                    GalaLogManager.LogD("不使用 sentry");
                }
                
                // Any Throwable from the Bugly call is swallowed, so it does not end the task.
                try {
                    if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.bugly.GalaBuglyManager")) {
                        GalaBuglyManager.addBreadcrumb(logMessage);
                    }
                } catch (Throwable tr) {
                    //ignore
                }
            }
        });
    }

    private static volatile int sCachedPssMemory = 0;
    private static volatile long sCachedPssTime = 0;
    private static final long PSS_CACHE_DURATION_MS = 1000;

    public static int getOrRefreshPssMemory() {
        // The first call always samples, because the cached time starts at 0. After that it
        // resamples only when the last sample, taken here or by log, is over 1000 ms old.
        if (System.currentTimeMillis() - sCachedPssTime > PSS_CACHE_DURATION_MS) {
            sCachedPssMemory = GetSystemUsageInfoFunction.getAppPssMemory();
            sCachedPssTime = System.currentTimeMillis();
        }
        return sCachedPssMemory;
    }

    /**
     * Posts the throw to the main looper, so the exception happens on the main thread after this
     * method returns.
     */
    public static void testCrash() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("crash test");
            }
        });
    }
}
