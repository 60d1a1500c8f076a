/*
 * Installs a process-wide uncaught exception handler that, on a crash, stores the full stack trace
 * and the queued recent log lines as crash-level platform records through LogManager and writes an
 * error through GalaLogManager. It then hands the exception on to whichever default handler was
 * installed before it. The handler is created once through init, which has to run before the crash
 * it should capture.
 */
package com.rendario.galabasesdk.galalog.log;

import android.app.Application;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.log.QueuedLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

/**
 * 程序异常捕获处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static volatile CrashHandler sInstance;

    /**
     * 日志标签，便于搜索过滤
     */
    private static final String TAG = "Crash";
    /**
     * This is the handler that was the default before this one registered. It may be null, in
     * which case uncaughtException calls Application.onTerminate instead.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * The Application is held weakly so this long-lived handler does not keep it reachable, so
     * get() may return null.
     */
    private final WeakReference<Application> applicationWeakReference;

    /**
     * 使用构造函数私有化单例对象，在此处注册此捕获器
     */
    private CrashHandler(Application application) {
        applicationWeakReference = new WeakReference<>(application);
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Registration happens only in the constructor, so only the first init call replaces the
        // default handler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.this);
    }

    /**
     * 初始化唯一实例
     */
    public static void init(Application application) {
        if (sInstance == null) {
            synchronized (CrashHandler.class) {
                if (sInstance == null) {
                    sInstance = new CrashHandler(application);
                }
            }
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        //处理异常
        if (e != null) {
            handleException(e);
        }
        if (mDefaultHandler != null) {
            // 交给原先的默认异常处理器
            mDefaultHandler.uncaughtException(t, e);
        } else {
            // 没有默认处理器时调用 onTerminate
            Application application = getApplication();
            if (application != null) {
                application.onTerminate();
            }
        }
    }

    /**
     * 处理异常
     */
    private void handleException(Throwable e) {
        // 获取完整的堆栈信息
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        printWriter.close();
        // The crash records below use level 4, which LogManager.newLog writes on this thread
        // instead of queuing. They are therefore stored, or parked in the temporary list if
        // LogManager is not yet initialized, before control passes to the previous handler.
        String stackTrace = stringWriter.toString();
        //程序异常退出堆栈信息
        LogManager.platform().crash(stackTrace, "GalaPhoneCrash_Android");

        //程序异常退出之前打点信息
        List<String> logs = QueuedLog.getLogs();
        if (!logs.isEmpty()) {
            // The list is reversed before joining, so the joined text runs in the opposite order
            // from the one getLogs returned.
            Collections.reverse(logs);
            String logString = TextUtils.join("\n", logs);
            LogManager.platform().crash(logString, "GalaPhoneCrash_Android");
        }
        GalaLogManager.e(TAG, "Android 程序异常退出", e);
    }

    private Application getApplication() {
        if (applicationWeakReference != null) {
            return applicationWeakReference.get();
        }
        return null;
    }
}
