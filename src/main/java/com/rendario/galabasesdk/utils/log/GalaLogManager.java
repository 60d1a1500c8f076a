/*
 * Static logger: each level method checks a global switch, puts the tag in front of the message,
 * adds a stack trace when a Throwable is given, and sends the text to logcat under one fixed tag,
 * split into 4000-character chunks. The whole unsplit text then goes to an optional listener.
 * Logging stays off until setLogSwitch(true); the switch and the listener are volatile, so any
 * thread can change them. Overloads taking only a Throwable use the tag "Exception" and an empty
 * message.
 */
package com.rendario.galabasesdk.utils.log;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志分级管理
 */
public class GalaLogManager {

    // +++++ Log priority +++++
    public static final int VERBOSE = 2;
    /**
     * These match android.util.Log's VERBOSE to ERROR values, 2 to 6.
     */
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    // +++++ Log tag +++++
    private static final String TAG = "GalaLogManager";
    private static final String SUB_TAG_EXCEPTION = "Exception";
    /**
     * Longer messages go to logcat in pieces of at most this many characters.
     */
    private static final int MAX_LOG_LENGTH = 4000;     // Max length for per line

    private static volatile boolean logSwitch;  // Default closed
    /**
     * Receives every message that passes the switch, in one piece; GalaFileLogListener registers
     * itself here.
     */
    private static volatile LogListener logListener;

    public interface LogListener {
        void onLog(int priority, String tag, String msg);
    }

    public static boolean isLogSwitchOpened() {
        return logSwitch;
    }

    public static void setLogSwitch(boolean logSwitch) {
        GalaLogManager.logSwitch = logSwitch;
    }

    public static void setLogListener(LogListener listener) {
        GalaLogManager.logListener = listener;
    }

    /**
     * Maps a priority to its one-letter code; any value outside 2 to 6 gives "?".
     */
    public static String getPriorityShortName(int priority) {
        switch (priority) {
            case VERBOSE:
                return "V";
            case DEBUG:
                return "D";
            case INFO:
                return "I";
            case WARN:
                return "W";
            case ERROR:
                return "E";
            default:
                return "?";
        }
    }

    /**
     * @deprecated Please use <code>v(String, String)</code> instead.
     */
    @Deprecated
    public static void LogV(String msg) {
        // An empty tag means newLog adds no "[tag] " prefix.
        GalaLogManager.v("", msg);
    }

    /**
     * @deprecated Please use <code>d(String, String)</code> instead.
     */
    @Deprecated
    public static void LogD(String msg) {
        GalaLogManager.d("", msg);
    }

    /**
     * @deprecated Please use <code>i(String, String)</code> instead.
     */
    @Deprecated
    public static void LogI(String msg) {
        GalaLogManager.i("", msg);
    }

    /**
     * @deprecated Please use <code>w(String, String)</code> instead.
     */
    @Deprecated
    public static void LogW(String msg) {
        GalaLogManager.w("", msg);
    }

    /**
     * @deprecated Please use <code>e(String, String)</code> instead.
     */
    @Deprecated
    public static void LogE(String msg) {
        GalaLogManager.e("", msg);
    }

    /**
     * @deprecated Please use <code>e(String, String, Throwable)</code> instead.
     */
    @Deprecated
    public static void logE(Throwable throwable) {
        e("", "", throwable);
    }

    public static void v(Throwable throwable) {
        v(SUB_TAG_EXCEPTION, "", throwable);
    }

    public static void v(String tag, String msg) {
        // The switch is checked before any prefixing or stack-trace formatting, so with logging
        // off that work is skipped.
        if (logSwitch) {
            newLog(VERBOSE, tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable throwable) {
        if (logSwitch) {
            newLog(VERBOSE, tag, msg, throwable);
        }
    }

    public static void d(Throwable throwable) {
        d(SUB_TAG_EXCEPTION, "", throwable);
    }

    public static void d(String tag, String msg) {
        if (logSwitch) {
            newLog(DEBUG, tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (logSwitch) {
            newLog(DEBUG, tag, msg, throwable);
        }
    }

    public static void i(Throwable throwable) {
        i(SUB_TAG_EXCEPTION, "", throwable);
    }

    public static void i(String tag, String msg) {
        if (logSwitch) {
            newLog(INFO, tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (logSwitch) {
            newLog(INFO, tag, msg, throwable);
        }
    }

    public static void w(Throwable throwable) {
        w(SUB_TAG_EXCEPTION, "", throwable);
    }

    public static void w(String tag, String msg) {
        if (logSwitch) {
            newLog(WARN, tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (logSwitch) {
            newLog(WARN, tag, msg, throwable);
        }
    }

    public static void e(Throwable throwable) {
        e(SUB_TAG_EXCEPTION, "", throwable);
    }

    public static void e(String tag, String msg) {
        if (logSwitch) {
            newLog(ERROR, tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (logSwitch) {
            newLog(ERROR, tag, msg, throwable);
        }
    }

    private static void newLog(int priority, String tag, String msg) {
        // With tag "net" and msg "hi" the text becomes "[net] hi"; a null or empty tag leaves msg
        // as it is.
        if (!TextUtils.isEmpty(tag)) {
            msg = "[" + tag + "] " + msg;
        }

        int msgLength = msg.length();
        if (msgLength > MAX_LOG_LENGTH) {
            // For a 9000-character message, start takes 0, 4000 and 8000, giving chunks of 4000,
            // 4000 and 1000 characters; a message of exactly 4000 goes out in one call.
            for (int start = 0; start < msgLength; start += MAX_LOG_LENGTH) {
                int end = start + MAX_LOG_LENGTH;
                end = Math.min(msgLength, end);
                doLog(priority, msg.substring(start, end));
            }
        } else {
            doLog(priority, msg);
        }

        // After the logcat output, the listener gets the prefixed text unsplit, tagged with this
        // class's TAG rather than the caller's tag, on the caller's thread.
        LogListener listener = logListener;
        if (listener != null) {
            listener.onLog(priority, TAG, msg);
        }
    }

    private static void newLog(int priority, String tag, String msg, Throwable throwable) {
        // An empty message yields just the stack trace; otherwise the trace follows on a new line,
        // and a null Throwable leaves only a trailing newline.
        if ("".equals(msg)) {
            msg = getThrowableStackTrace(throwable);
        } else {
            msg = msg + "\n" + getThrowableStackTrace(throwable);
        }
        newLog(priority, tag, msg);
    }

    public static String getThrowableStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Log.getStackTraceString can return an empty string; the throwable's message is then
        // used, and a placeholder if that is null or empty too.
        String stackTrace = Log.getStackTraceString(throwable);
        if (stackTrace.isEmpty()) {
            stackTrace = throwable.getMessage();
        }
        if (stackTrace == null || "".equals(stackTrace)) {
            return "(stackTrace is Empty)";
        }
        return stackTrace;
    }

    private static void doLog(int priority, String msg) {
        // Priorities outside VERBOSE to ERROR write nothing to logcat but still reach the
        // listener.
        switch (priority) {
            case VERBOSE:
                Log.v(TAG, msg);
                break;
            case DEBUG:
                Log.d(TAG, msg);
                break;
            case INFO:
                Log.i(TAG, msg);
                break;
            case WARN:
                Log.w(TAG, msg);
                break;
            case ERROR:
                Log.e(TAG, msg);
                break;
        }
    }
}
