/*
 * At app start, and only if the SDK property gala_base_logmanager_switch parses as true, this sets
 * up logging in order. It installs the crash handler, initializes LogManager with a config holding
 * the app's version name, initializes TAManager with the game type and the tgaSystemServer
 * address, and starts a logcat manager. The logcat manager used depends on whether the device is
 * on the intranet.
 */
package com.rendario.galabasesdk.galalog;

import android.app.Application;
import android.content.pm.PackageManager;

import com.rendario.galabasesdk.galalog.log.CrashHandler;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.log.internal.LogConfig;
import com.rendario.galabasesdk.galalog.log.internal.UploadLogService;
import com.rendario.galabasesdk.galalog.logcat.base.ILogcatManager;
import com.rendario.galabasesdk.galalog.logcat.offline.OfflineLogcatManager;
import com.rendario.galabasesdk.galalog.logcat.online.OnlineLogcatManager;
import com.rendario.galabasesdk.galalog.ta.TAManager;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 应用启动时启动日志系统（gala_base_logmanager_switch 为 true 时）：崩溃捕获、平台日志、TA 打点与日志文件
 */
public class GalaLogStarter {

    private static final String TAG = "日志系统";

    public static void start(Application application) {
        // Boolean.parseBoolean returns true only for "true" in any case, so a missing or other
        // value leaves the log system off.
        if (!Boolean.parseBoolean(FileUtil.readSDKPropertyInfo(application, "gala_base_logmanager_switch"))) {
            GalaLogManager.d(TAG, "日志系统未开启");
            return;
        }
        CrashHandler.init(application);

        String versionName = "";
        try {
            // If the lookup fails, versionName stays empty and startup continues.
            versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(TAG, "版本名称获取失败", e);
        }
        LogConfig logConfig = new LogConfig();
        // Editor copies the new config's values, sets only gameVersion and writes all of them back
        // on apply.
        new LogConfig.Editor(logConfig).gameVersion(versionName).apply();
        LogManager.getInstance().init(application, logConfig);

        int gameType = 0;
        try {
            // Dashes are removed before parsing, so "-12" becomes 12 and "1-2" also becomes 12. A
            // non-numeric value leaves gameType at 0.
            gameType = Integer.parseInt(FileUtil.readGamePropertyInfo(application, "gameType").replace("-", ""));
        } catch (NumberFormatException e) {
            GalaLogManager.w(TAG, "gameType 不是数字");
        }
        TAManager.getInstance().init(application, gameType, UploadLogService.readServerUrl(application, "tgaSystemServer"));

        // 内网测试服写全局日志，线上由服务器白名单决定是否写定向日志并上传
        ILogcatManager logcatManager = ApplicationInfoUtil.isIntranet() ? new OfflineLogcatManager() : new OnlineLogcatManager();
        logcatManager.init(application);
    }
}
