/*
 * Sets up intranet log capture in the app's external files folder "GalaLog". init turns on the
 * global log switch, then creates the folder or deletes entries older than thirty days, then calls
 * checkWhiteList. In this class checkWhiteList skips any check and calls start, which launches an
 * IO-based file writing task. As a result, one init call is enough to begin writing; no server
 * request is involved.
 */
package com.rendario.galabasesdk.galalog.logcat.offline;

import android.content.Context;

import com.rendario.galabasesdk.galalog.logcat.LogcatFileWritingTask;
import com.rendario.galabasesdk.galalog.logcat.base.ILogcatManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;

/**
 * 全局日志，在内网环境使用
 *
 */
public class OfflineLogcatManager implements ILogcatManager {

    public static final String TAG = "全局日志";
    /**
     * 30 * 24 * 60 * 60 = 2,592,000 fits in an int before the final long factor, giving
     * 2,592,000,000 ms.
     */
    private static final long MAX_STORAGE_TIME = 30 * 24 * 60 * 60 * 1000L; // 最大存储时间 30 天
    private volatile File logDir;

    @Override
    public void init(Context context) {
        GalaLogManager.setLogSwitch(true); // 开启日志
        GalaLogManager.d(TAG, "初始化全局日志");

        // 创建文件夹和清理日志
        logDir = new File(context.getExternalFilesDir(null), "GalaLog");
        ensureDirectoryExistsAndClearExpiredFile(logDir);

        checkWhiteList(context);
    }

    /**
     * The folder is pruned only when it already exists; a newly created folder has nothing to
     * clean.
     */
    private void ensureDirectoryExistsAndClearExpiredFile(File dir) {
        if (dir.exists()) {
            // 循环删除过期的文件
            File[] logFiles = dir.listFiles();
            if (logFiles != null) {
                long currentTime = System.currentTimeMillis(); // 当前时间
                for (File logFile : logFiles) {
                    // lastModified() returns 0 when the time can't be read, so such entries always
                    // count as expired.
                    long lastModified = logFile.lastModified();
                    // The comparison is strict: an entry exactly 30 days old is kept, and a
                    // subdirectory is deleted only if it is empty.
                    if ((currentTime - lastModified) > MAX_STORAGE_TIME) {
                        GalaLogManager.d(TAG, "删除过期的日志文件：" + logFile.delete());
                    }
                }
            }
        } else { // 文件夹不存在就创建
            GalaLogManager.d(TAG, "新建日志文件夹：" + dir.mkdirs());
        }
    }

    @Override
    public void start() {
        GalaLogManager.d(TAG, "开始读写日志");
        // logDir is volatile, so a start call from another thread sees the folder that init set.
        LogcatFileWritingTask.withIO(logDir).start();
    }

    @Override
    public void checkWhiteList(Context context) {
        GalaLogManager.d(TAG, "当前是内网环境，无需检查白名单");
        start();
    }
}
