/*
 * From Android P on, gives each process a WebView data directory that no other live process is
 * using, then removes leftover extra directories. The name comes from the process-name suffix, and
 * fix probes the lock file inside it with testLock. If that file is busy, fix tries a pid-based
 * suffix and then a time-based one, passes the chosen suffix to WebView.setDataDirectorySuffix,
 * and deletes "_gala_" entries whose lock is free. setDataDirectorySuffix only takes effect before
 * the process first uses WebView, so fix has to run before that.
 */
package com.rendario.galabasesdk.base.util;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;

/**
 * 避免多个进程同时使用同一个 WebView 数据目录
 */
public class WebViewDataDirLockHelper {

    /**
     * WebView 数据目录中的独占锁文件，用于检测是否有其他进程正在使用该目录
     */
    private static final String EXCLUSIVE_LOCK_FILE_NAME = "webview_data.lock";

    /**
     * Example: process "app:web" gives suffix "web" and directory app_webview_web; if its lock is
     * busy and the pid is 1234, it tries app_webview_web_gala_1234, and if that is busy too it
     * uses "web_gala_" plus the current millis without probing.
     */
    public static void fix(Application context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        String suffix = getDataDirectorySuffix(context);
        File dataDir = context.getDataDir();
        String directoryName = getDirectoryName(suffix);
        File exclusiveLockFile = FileUtil.buildPath(dataDir, directoryName, EXCLUSIVE_LOCK_FILE_NAME);
        // False means the lock file is held by another process or could not be opened.
        if (!testLock(exclusiveLockFile)) {
            LogManager.platform().warn("存在多个同名的进程 触发时间：" + System.currentTimeMillis(), "WebView 异常打点");
            String pidSuffix = appendSuffix(suffix, "gala_" + android.os.Process.myPid());
            directoryName = getDirectoryName(pidSuffix);
            if (testLock(FileUtil.buildPath(dataDir, directoryName, EXCLUSIVE_LOCK_FILE_NAME))) {
                suffix = pidSuffix;
            } else {
                suffix = appendSuffix(suffix, "gala_" + System.currentTimeMillis());
            }
        }

        // An empty suffix means the main process found no conflict and keeps the default
        // app_webview directory.
        if (!TextUtils.isEmpty(suffix)) {
            try {
                WebView.setDataDirectorySuffix(suffix);
            } catch (Exception e) {
                // method available since Android 'P'
                LogManager.platform().warn("WebView.setDataDirectorySuffix exception: " + Log.getStackTraceString(e), "WebView 异常打点");
                GalaLogManager.e(e);
            }
        }

        // 清理因多进程而生成的临时文件
        {
            // Deletes every entry whose name starts with "app_webview" and contains "_gala_", except
            // the one this process selected and any whose lock is held by another process.
            File[] directories = dataDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return dir.isDirectory() && name.startsWith("app_webview") && name.contains("_gala_");
                }
            });
            GalaLogManager.i("WebViewDataDirLockHelper", "directories: " + Arrays.toString(directories));
            if (directories != null) {
                // Recomputed from the final suffix so that the directory this process just
                // selected is kept.
                String currentDirectoryName = getDirectoryName(suffix);
                for (File directory : directories) {
                    // testLock also returns true when the lock file is missing, so matching
                    // entries without a lock file are deleted as well.
                    if (directory.exists() && !directory.getName().equals(currentDirectoryName)
                            && testLock(new File(directory, EXCLUSIVE_LOCK_FILE_NAME))) {
                        FileUtil.deleteDirectory(directory);
                    }
                }
            }
        }
    }

    /**
     * Examples: "app:web" yields "web"; a name without a colon, or with more than one, is used
     * whole; a null name or the main process yields "".
     */
    private static String getDataDirectorySuffix(Context context) {
        String processName = Application.getProcessName();
        if (processName == null || processName.equals(context.getPackageName())) {
            return "";
        }

        String[] split = processName.split(":");
        return split.length == 2 ? split[1] : processName;
    }

    /**
     * '_' is added only when both parts are non-empty: ("", "gala_7") gives "gala_7", ("web",
     * "gala_7") gives "web_gala_7".
     */
    private static String appendSuffix(String suffix, String extra) {
        StringBuilder builder = new StringBuilder(suffix);
        if (!TextUtils.isEmpty(extra)) {
            if (!TextUtils.isEmpty(suffix)) {
                builder.append('_');
            }
            builder.append(extra);
        }

        return builder.toString();
    }

    /**
     * "" gives "app_webview" and "web" gives "app_webview_web".
     */
    private static String getDirectoryName(String suffix) {
        StringBuilder builder = new StringBuilder("app_webview");
        if (!TextUtils.isEmpty(suffix)) {
            builder.append('_').append(suffix);
        }
        return builder.toString();
    }

    /**
     * A missing file counts as free. The lock is released at once, so this only probes and never
     * keeps the directory reserved; any error counts as busy.
     */
    private static boolean testLock(File file) {
        if (!file.exists()) {
            return true;
        }

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
             FileChannel channel = raf.getChannel()) {
            FileLock lock = channel.tryLock();
            boolean result = lock != null;
            if (lock != null) {
                lock.release();
            }
            return result;
        } catch (Exception e) {
            GalaLogManager.e(e);
            return false;
        }
    }
}
