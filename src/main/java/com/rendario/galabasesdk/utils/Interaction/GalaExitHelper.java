package com.rendario.galabasesdk.utils.Interaction;

import android.app.Activity;
import android.os.Process;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 关闭app原生进程: finishes the activities of the task, then ends the process.
 */
public class GalaExitHelper {
    public static void exitApp(Activity activity) {
        GalaLogManager.LogI("exitApp");
        if (activity != null) {
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }
}
