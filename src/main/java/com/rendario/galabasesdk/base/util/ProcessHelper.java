/*
 * Records Application and Activity lifecycle events of the current process in a per-process log
 * file, and decides whether the current process is the app's main process. init first takes an
 * exclusive lock on a per-process ".lock" file under files/process_logs. Only once it holds that
 * lock does it recreate the matching ".log" file and register callbacks that append timestamped
 * lines through logToFile. The lock, its RandomAccessFile and the writer sit in static fields and
 * nothing releases them, so the lock stays held while the process lives. A second live process
 * with the same name fails tryLock and reports the old log's contents instead; failures go to the
 * platform logger through log rather than being thrown.
 */
package com.rendario.galabasesdk.base.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 提供以下功能：
 * <ul>
 * <li>打印 Application、Activity 生命周期日志到文件</li>
 * <li>判断当前进程是否为主进程</li>
 * </ul>
 */
public class ProcessHelper {

    /**
     * Assigned only after the lock is held; while it is null, logToFile drops every message.
     */
    private static FileWriter sLogFileWriter = null;

    /**
     * Kept open for the life of the process, because closing this file or its channel would also
     * release the lock.
     */
    private static RandomAccessFile sLockFile = null;
    private static FileLock sExclusiveFileLock = null;

    /**
     * Stays null if creation failed, in which case logToFile stamps lines with epoch milliseconds
     * instead.
     */
    private static DateFormat dateFormat = null;

    /**
     * 对当前进程的日志文件加锁，成功后将生命周期日志写入该文件
     */
    public static void init(Application application) {
        // A non-null lock means an earlier call fully succeeded; every failure path below leaves
        // it null, so init can be retried.
        if (sExclusiveFileLock != null) {
            log("ProcessHelper#init 方法被调用多次");
            return;
        }

        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        } catch (Exception e) {
            GalaLogManager.e(e);
            LogManager.platform().error("dateFormat 初始化失败：" + Log.getStackTraceString(e), "异常日志");
        }

        File dir = application.getFilesDir();
        File logDir = new File(dir, "process_logs");
        if (!logDir.exists()) {
            boolean ok = logDir.mkdirs();
            GalaLogManager.i("ProcessHelper", "mkdirs: " + ok);
        }

        String processName = getProcessName(application);
        if (TextUtils.isEmpty(processName)) {
            log("进程名称获取异常，processName is empty (" + processName + ")");
            return;
        }
        // The colon is replaced so the process name can serve as a file name, e.g. "app:push"
        // gives app_push.log and app_push.lock.
        String fileName = processName.replace(":", "_");
        File logFile = new File(logDir, fileName + ".log");

        // An earlier call may have opened the file and then failed tryLock; that instance is
        // reused rather than opened again.
        if (sLockFile == null) {
            File lockFile = new File(logDir, fileName + ".lock");
            if (!ensureLockFileExists(lockFile)) {
                log("锁文件创建失败，processName: " + processName + ", 文件内容：\n" + getFileContent(logFile));
                return;
            }

            try {
                sLockFile = new RandomAccessFile(lockFile, "rw");
            } catch (Exception e) {
                String content = getFileContent(logFile);
                log("锁文件访问失败，processName: " + processName + "\n"
                        + GalaLogManager.getThrowableStackTrace(e)
                        + ",\n文件内容：\n" + content);
                return;
            }
        }

        try {
            // tryLock does not block and returns null when another process already holds the lock,
            // which happens when two live processes share a name.
            sExclusiveFileLock = sLockFile.getChannel().tryLock();
            if (sExclusiveFileLock == null || !sExclusiveFileLock.isValid()) {
                log("文件加锁失败，processName: " + processName + ", 文件内容：\n" + getFileContent(logFile));
                return;
            }

            // The old log is deleted only after the lock is held, so the log of a live process
            // with the same name is never wiped; the failure branches read and report it instead.
            if (logFile.exists()) {
                boolean delete = logFile.delete();
                GalaLogManager.i("ProcessHelper", "logFile deleted: " + delete);
            }

            sLogFileWriter = new FileWriter(logFile);

            // Callbacks are registered only once the writer exists, so the first line written is
            // the application's onCreate entry.
            registerCallback(application);
        } catch (Exception e) {
            String content = getFileContent(logFile);
            log("文件加锁异常，processName: " + processName + "\n"
                    + GalaLogManager.getThrowableStackTrace(e)
                    + ",\n文件内容：\n" + content);
        }
    }

    /**
     * 判断是否为主进程
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }

        String processName = getProcessName(context);
        // A process name that cannot be read is treated as the main process, so callers take the
        // main-process path.
        if (TextUtils.isEmpty(processName)) {
            return true;
        }

        return TextUtils.equals(context.getPackageName(), processName);
    }

    private static String getProcessName(Context context) {
        // On API 28 and later the platform reports the name directly; earlier versions delegate to
        // ApplicationInfoUtil.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            return ApplicationInfoUtil.getAppProcessName(context);
        }
    }

    private static void registerCallback(final Application application) {
        logToFile(application + " onCreate");

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                logToFile(activity + " onActivityCreated" + ", savedInstanceState: " + savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                logToFile(activity + " onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                logToFile(activity + " onActivityResumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                logToFile(activity + " onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                logToFile(activity + " onActivityStopped");
            }

            // Save-state events are deliberately not written to the file.
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                logToFile(activity + " onActivityDestroyed");
            }
        });
    }

    /**
     * Each line reads "yyyy-MM-dd HH:mm:ss.SSS msg" and is flushed at once so it survives a
     * process kill; write errors are only logged.
     */
    private static void logToFile(String msg) {
        if (sLogFileWriter != null) {
            try {
                String currentTime = dateFormat != null ?
                        dateFormat.format(new Date()) : String.valueOf(System.currentTimeMillis());

                sLogFileWriter.write(currentTime + " " + msg + "\n");
                sLogFileWriter.flush();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
    }

    /**
     * Returns true when the file already exists or is created now; if it appears between the
     * exists check and createNewFile, createNewFile returns false and so does this.
     */
    private static boolean ensureLockFileExists(File lockFile) {
        if (lockFile.exists()) {
            return true;
        }

        try {
            if (lockFile.createNewFile()) {
                return true;
            }
        } catch (IOException e) {
            GalaLogManager.e(e);
        }

        return false;
    }

    /**
     * Returns the whole file with one newline per line; if reading fails, for example because the
     * file is missing, the stack trace is appended between star lines so callers still get text.
     */
    private static String getFileContent(File logFile) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
            builder.append("**********").append('\n')
                    .append(GalaLogManager.getThrowableStackTrace(e)).append('\n')
                    .append("**********");
        } finally {
            IoUtil.closeQuietly(reader);
        }

        return builder.toString();
    }

    private static void log(String msg) {
        // Epoch milliseconds are appended so each report carries the time it was raised.
        LogManager.platform().error(msg + " | 日志触发时间:" + System.currentTimeMillis(), "异常打点");
    }
}
