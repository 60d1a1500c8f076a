/*
 * Singleton whose every method only writes a warning to GalaLogManager and returns; nothing is
 * stored, sent or cleared.
 */
package com.rendario.galabasesdk.logmanager.log;

import android.content.Context;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.List;

/**
 * 旧日志系统的入口（只供 OldLogManager 编译）。本构建使用新日志系统
 * （galalog.log.LogManager），旧系统不存储也不上传，调用只在控制台记录。
 */
public class LogManager {

    private static final String TAG = "旧日志系统";
    private static final LogManager sInstance = new LogManager();

    public static LogManager getInstance() {
        return sInstance;
    }

    public void commitError(Context context, String content, List<String> tags, int level, String extraInfo, boolean immediate) {
        // Only content appears in the warning; level, tags, extraInfo and the immediate flag are
        // ignored.
        GalaLogManager.w(TAG, "未包含旧日志系统，未记录：" + content);
    }

    public void commitError(Context context, String content, List<String> tags, int level, String extraInfo, String checkUrl) {
        // Only checkUrl is logged here; content and the other arguments are dropped.
        GalaLogManager.w(TAG, "未包含旧日志系统，未诊断：" + checkUrl);
    }

    public void setUserData(String userId, String serverName, String serverId) {
        GalaLogManager.w(TAG, "未包含旧日志系统，未设置用户信息");
    }

    public void cleanLogStore() {
        GalaLogManager.w(TAG, "未包含旧日志系统，无可清理的记录");
    }
}
