/*
 * Chooses one logging backend when the singleton is first built and forwards every call to it. The
 * newer log manager is used if its class is present, and the older one is used otherwise. A
 * do-nothing backend is used when neither class exists, so callers never need to check which one
 * is available.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;
import android.content.Context;

import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class LogManagerHelper implements ILogManager {

    private static final String OLD_LOG_MANAGER_CLASS_NAME = "com.rendario.galabasesdk.logmanager.log.LogManager";
    private static final String NEW_LOG_MANAGER_CLASS_NAME = "com.rendario.galabasesdk.galalog.log.LogManager";

    /**
     * Set once in the constructor and never replaced.
     */
    private final ILogManager logManager;

    private volatile static LogManagerHelper sInstance;

    private LogManagerHelper() {
        // Checked by class name so this adapter works whether or not either log module is on the
        // classpath; the new one is checked first, so when both exist the new one is used.
        if (ClassUtil.checkIfExistsClass(NEW_LOG_MANAGER_CLASS_NAME)) {
            this.logManager = new NewLogManager();
            GalaLogManager.LogD("使用新日志系统");
        } else if (ClassUtil.checkIfExistsClass(OLD_LOG_MANAGER_CLASS_NAME)) {
            this.logManager = new OldLogManager();
            GalaLogManager.LogD("使用旧日志系统");
        } else {
            this.logManager = new NoLogManager();
            GalaLogManager.LogW("未找到 LogManager");
        }
    }

    /**
     * Double-checked locking with a volatile field, so the class lookup runs once.
     */
    public static LogManagerHelper getInstance() {
        if (sInstance == null) {
            synchronized (LogManagerHelper.class) {
                if (sInstance == null) {
                    sInstance = new LogManagerHelper();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void logFromUnity(Activity activity, String logParam) {
        logManager.logFromUnity(activity, logParam);
    }

    @Override
    public void updateUserInfo(Activity activity, String userId, String serverId, String serverName) {
        logManager.updateUserInfo(activity, userId, serverId, serverName);
    }

    @Override
    public void log(Context context, int logType, String content, String extraInfo) {
        logManager.log(context, logType, content, extraInfo);
    }

    @Override
    public void logTAFromPlatform(Context context, String eventName, String ext) {
        logManager.logTAFromPlatform(context, eventName, ext);
    }

    @Override
    public void logTAFromPlatform(Context context, JSONObject jsonObject) {
        logManager.logTAFromPlatform(context, jsonObject);
    }

    @Override
    public void clear() {
        logManager.clear();
    }

    /**
     * Backend for builds with neither log module; every call is silently dropped.
     */
    private static class NoLogManager implements ILogManager {

        @Override
        public void logFromUnity(Activity activity, String logParam) {

        }

        @Override
        public void updateUserInfo(Activity activity, String userId, String serverId, String serverName) {

        }

        @Override
        public void log(Context context, int logType, String content, String extraInfo) {

        }

        @Override
        public void logTAFromPlatform(Context context, String eventName, String ext) {

        }

        @Override
        public void logTAFromPlatform(Context context, JSONObject jsonObject) {

        }

        @Override
        public void clear() {

        }
    }
}
