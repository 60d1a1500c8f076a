/*
 * Forwards five severity levels, 0 for debug up to 4 for crash, to a pluggable ILogManager and
 * drops messages while none is set.
 */
package com.rendario.galabasesdk.utils.log;

/**
 * 日志帮助类
 */
public class LogHelper {

    /**
     * Static, so setting it through the instance changes where every static level method sends its
     * messages.
     */
    private volatile static ILogManager logManager;

    private volatile static LogHelper sInstance;

    public interface ILogManager {
        void newLog(int logType, int level, String tag, String message);
    }

    private LogHelper() {
    }

    /**
     * Double-checked locking on the volatile field yields one shared instance, whose only member
     * is setLogManager.
     */
    public static LogHelper getInstance() {
        if (null == sInstance) {
            synchronized (LogHelper.class) {
                if (sInstance == null) {
                    sInstance = new LogHelper();
                }
            }
        }
        return sInstance;
    }

    public static void debug(String tag, String message) {
        newLog(0, tag, message);
    }

    public static void info(String tag, String message) {
        newLog(1, tag, message);
    }

    public static void warn(String tag, String message) {
        newLog(2, tag, message);
    }

    public static void error(String tag, String message) {
        newLog(3, tag, message);
    }

	public static void crash(String tag, String message) {
        newLog(4, tag, message);
    }

    private static void newLog(int level, String tag, String message) {
        // Read once into a local so the null check and the call see the same manager; logType is
        // always 0.
        ILogManager manager = logManager;
        if (null != manager) {
            manager.newLog(0, level, tag, message);
        }
    }

    public void setLogManager(ILogManager mgr) {
        LogHelper.logManager = mgr;
    }
}
