/*
 * Keeps a process-wide, timestamped log of activity lifecycle events and a list of live
 * activities, and turns them into a diagnostic report. Each created activity is added to the list
 * and removed on destroy, and every callback except save-state writes a log line; both stores are
 * static, so every instance writes to the same ones. collectNecessaryInfo adds the current
 * activity and intent, running processes, system and app memory, and app tasks, followed by the
 * activity list, the log and the time spent building the report. It also hands each created
 * activity other than GalaBaseInitActivity to tryInitSdksOnBypassStart.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Process;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GalaActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
    /**
     * Lifecycle log shared by all instances; it is only ever appended to, and collectNecessaryInfo
     * copies it whole into each report.
     */
    private static final StringBuilder stringBuilder = new StringBuilder();
    /**
     * Entries are added in creation order, so the list reads from bottom to top; getActivityInfo
     * gives the entry format.
     */
    private static final LinkedList<String> activityInfoStack = new LinkedList<>();

    private static final int BYTE = 1;
    private static final int KB = 1024;
    private static final int MB = 1024*1024;
    private static final int GB = 1024*1024*1024;

    public GalaActivityLifecycleCallbacks(Application application) {
        String processName = ApplicationInfoUtil.getAppProcessName(application);
        String mainProcessName = application.getPackageName();
        // Compares the current process name with the package name, which is the main process's
        // default name, and logs the result with the pid.
        if (TextUtils.equals(mainProcessName, processName)) {
            appendLog("It's in main process, pid: " + Process.myPid());
        } else {
            appendLog("It's not in main process, processName: " + processName + ", pid: " + Process.myPid());
        }
    }

    public static String collectNecessaryInfo(Context context) {
        final long start = System.currentTimeMillis();
        StringBuilder info = new StringBuilder();
        // A null context skips the device sections, but the activity list, the log and the cost
        // are still written.
        if (context == null) {
            info.append("Error: context == null\n\n");
        } else {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                info.append("CurrentActivity: ").append(activity).append("\nintent: ");
                Intent intent = activity.getIntent();
                info.append(intent).append(", extras: ").append(intent.getExtras()).append('\n');
            } else {
                info.append("CurrentContext: ").append(context).append('\n');
            }

            info.append("\nRunningAppProcessInfos:\n");
            // The process, memory-info and task queries each have their own try, so one failure
            // only writes an exception into its own section.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            try {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
                if (runningAppProcessInfos == null) {
                    info.append("runningAppProcessInfos is null\n");
                } else {
                    int index = 0;
                    for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfos) {
                        info.append('[').append(index++).append("] ");
                        info.append("processName: ").append(runningAppProcessInfo.processName).append(", pid: ").append(runningAppProcessInfo.pid).append('\n');
                    }
                }
                info.append('\n');
            } catch (Exception e) {
                info.append("Exception: ").append(GalaLogManager.getThrowableStackTrace(e)).append('\n');
            }

            info.append("Memory Info:\n");
            try{
                // 创建MemoryInfo对象并获取信息
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memoryInfo);

                // 输出信息
                info.append("Total Memory: ").append(formatBytes(memoryInfo.totalMem)).append('\n');
                info.append("Available Memory: ").append(formatBytes(memoryInfo.availMem)).append('\n');
                info.append("Low Memory: ").append(memoryInfo.lowMemory).append('\n');
                info.append("Threshold: ").append(formatBytes(memoryInfo.threshold)).append('\n');

            }catch (Exception e) {
                info.append("Exception: ").append(GalaLogManager.getThrowableStackTrace(e)).append('\n');
            }

            // 获取应用的内存信息
            Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugMemoryInfo);
            // getTotalPss reports kilobytes, so it is multiplied by 1024L to get bytes; for
            // example, 204800 KB becomes 209715200 bytes, printed as 200.00MB.
            info.append("App Total Pss Memory: ").append(formatBytes(debugMemoryInfo.getTotalPss()*1024L)).append("\n\n");

                try {
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    if (tasks == null) {
                        info.append("appTasks is null\n");
                    } else {
                        info.append("AppTasks:\n");
                        int index = 0;
                        for (ActivityManager.AppTask task : tasks) {
                            ActivityManager.RecentTaskInfo recentTaskInfo = task.getTaskInfo();
                            info.append('[').append(index++).append("] recentTaskInfo: ").append(recentTaskInfo).append('\n');
                        }
                    }
                } catch (Exception e) {
                    info.append("Exception: ").append(GalaLogManager.getThrowableStackTrace(e)).append('\n');
                }
                info.append('\n');
        }

        info.append("ActivityStack: (from bottom to top):\n");
        int index = 0;
        for (String activityInfo : activityInfoStack) {
            info.append('[').append(index++).append("] ").append(activityInfo).append('\n');
        }

        info.append("\nLifecycle Log:\n");
        info.append(stringBuilder);
        info.append("\ncost: ");
        // Elapsed time of this call in milliseconds, measured from start.
        info.append(System.currentTimeMillis() - start).append("ms");

        return info.toString();
    }

    /**
     * Picks the largest unit not above the value, with float division and two decimals: 512 gives
     * "512B", 1536 gives "1.50KB", and 3221225472 gives "3.00GB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < KB) {
            return String.format(Locale.CHINA, "%dB", bytes);
        }
        if (bytes < MB){
            return String.format(Locale.CHINA, "%.2fKB", (float) bytes / KB);
        }
        if (bytes < GB) {
            return String.format(Locale.CHINA, "%.2fMB", (float) bytes / MB);
        }
        return String.format(Locale.CHINA, "%.2fGB", (float) bytes / GB);
    }

    private String getActivityInfo(Activity activity) {
        // Class name plus hex hash code, which tells instances of one class apart, so
        // onActivityDestroyed can remove the same string that was added at creation.
        return activity.getLocalClassName() + " (" + Integer.toHexString(activity.hashCode()) + ")";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        appendLog(activity.getLocalClassName() + " onCreate (" + Integer.toHexString(activity.hashCode()) + "), intent: " + intent + ", extras: " + intent.getExtras());
        activityInfoStack.add(getActivityInfo(activity));
        // GalaBaseInitActivity itself is excluded, and each other created activity is passed to
        // tryInitSdksOnBypassStart.
        if (!(activity instanceof GalaBaseInitActivity)) {
            GalaBaseInitActivity.tryInitSdksOnBypassStart(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        appendLog(activity.getLocalClassName() + " onStarted (" + Integer.toHexString(activity.hashCode()) + ")");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        appendLog(activity.getLocalClassName() + " onResumed (" + Integer.toHexString(activity.hashCode()) + ")");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        appendLog(activity.getLocalClassName() + " onPaused (" + Integer.toHexString(activity.hashCode()) + ")");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        appendLog(activity.getLocalClassName() + " onStopped (" + Integer.toHexString(activity.hashCode()) + ")");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        appendLog(activity.getLocalClassName() + " onDestroyed (" + Integer.toHexString(activity.hashCode()) + ")");
        // LinkedList.remove drops the first equal entry, matching the string added in
        // onActivityCreated.
        activityInfoStack.remove(getActivityInfo(activity));
    }

    private void appendLog(String str) {
        // Each entry is one line: a "yyyy-MM-dd HH:mm:ss.SSS" timestamp, a space, then the
        // message.
        stringBuilder.append(DATE_FORMATTER.format(System.currentTimeMillis()))
                .append(' ')
                .append(str)
                .append('\n');
    }
}
