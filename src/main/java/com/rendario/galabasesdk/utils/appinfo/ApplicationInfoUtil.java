/*
 * Static helpers that query the Android package manager and process list for facts about this app
 * or other packages. Most lookups catch their exceptions, log them and return a fallback value
 * (false, 0, "" or "0") instead of throwing. Two flags, isChina and isIntranet, are worked out
 * once from the "chooseServer" game property and cached for the life of the process. The class
 * also kills the current process and builds an install intent that exposes an APK through the
 * SDK's file provider.
 */
package com.rendario.galabasesdk.utils.appinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.GalaFileProvider;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.io.File;
import java.util.List;

/**
 * 描述：关于application的一些方法
 */
public class ApplicationInfoUtil {
    public static final String TAG = "ApplicationInfoUtil 日志";
    /**
     * Boxed so that null means "not computed yet"; after the first call the cached value is
     * returned without reading the property again.
     */
    private static Boolean isChina = null;
    private static Boolean isIntranet = null;

    /**
     * 검사대상 패키지가 존재하면 true, 아니면 false.
     */
    public static boolean isAppInstalled(Context ctx, String targetPackage) {

        boolean ok = false;

        PackageInfo info = null;

        try {
            // A missing package throws NameNotFoundException, which is logged and leaves info
            // null, so the result is false.
            info = ctx.getPackageManager().getPackageInfo(targetPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(e);
        }

        if (info != null) {
            ok = true;
        }

        return ok;
    }

    public static void killProcess() {
        // Kills the calling process itself; code after this call should not be expected to run.
        Process.killProcess(Process.myPid());
    }

    /**
     * Looks up the running process whose pid matches this one and returns its name, or "" when the
     * list is null or has no match.
     */
    public static String getAppProcessName(Context context) {
        //当前应用pid
        int pid = Process.myPid();
        //任务管理类
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //遍历所有应用
        List<ActivityManager.RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        if(infos!=null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (info.pid == pid)//得到当前应用
                    return info.processName;//返回进程名
            }
        }
        return "";
    }

    /**
     * <p>获取app的名称</p>
     */
    public static String getAppName(Context ctx) {
        // A null context returns null, while a failed label lookup returns "", so callers can
        // receive either.
        if (ctx == null) {
            return null;
        }

        String appPackageName = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            appPackageName = String.valueOf(pm.getApplicationLabel(ctx.getApplicationInfo()));
        } catch (Throwable e) {
            GalaLogManager.e(e);
        }
        return appPackageName;
    }

    public static long getAppVersion(Context ctx){
        long versionCode = 0;
        // From Android P the long version code is read through getLongVersionCode; older versions
        // use the int versionCode field. Any failure returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            PackageManager packageManager = ctx.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                versionCode = packageInfo.getLongVersionCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return versionCode;
        }

        else {
            PackageManager packageManager = ctx.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return versionCode;
        }
    }

    /**
     * <p>获取app的版本名称</p>
     */
    public static String getAppVersionName(Context ctx) {
        // Falls back to "0" when the own package is not found, whereas the overload for another
        // package falls back to "".
        String versionName = "0";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(TAG,"版本名称获取失败",e);
        }
        return versionName;
    }
    public static String getAppVersionName(Context ctx,String pkgName) {
        String versionName = "";
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(TAG,"版本名称获取失败："+ pkgName + " not Found",e);
        }
        return versionName;
    }


    /**
     * Returns 0 when the package info or its applicationInfo cannot be read, so 0 means "unknown"
     * here.
     */
    public static int getTargetSdkVersion(Activity activity) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            return packageInfo.applicationInfo.targetSdkVersion;
        }
        return 0;

    }

    public static boolean isChina(){
        if (isChina == null) {
            // Reads through GalaContext.applicationContext, so that context has to be set before
            // the first call.
            String serverName = FileUtil.readGamePropertyInfo(GalaContext.applicationContext, "chooseServer");
            // True when the server name contains any of three marker substrings; the result is
            // cached on the first call and not checked again.
            if (serverName.contains("192") || serverName.contains("pub-dev") || serverName.contains("studio.example")) {
                isChina = true;
            }
            else {
                isChina = false;
            }
        }
        GalaLogManager.LogD("isChina = " + isChina);
        return isChina;
    }

    public static boolean isIntranet(){
        if (isIntranet == null) {
            String serverName = FileUtil.readGamePropertyInfo(GalaContext.applicationContext, "chooseServer");
            // Matches two of the three markers used by isChina, so whenever isIntranet is true,
            // isChina is also true.
            if (serverName.contains("192") || serverName.contains("pub-dev")) {     //内网测试服
                isIntranet = true;
            }
            else {
                isIntranet = false;
            }
        }
        GalaLogManager.LogD("isIntranet = " + isIntranet);
        return isIntranet;
    }
    public static String getMetadataValueFromActivity(Context context, String activity, String key) {
        try {
            // The class name is resolved inside the given context's package, and the metadata
            // value is turned into text through toString, so an integer entry comes back as its
            // digits; a missing entry or any failure gives "".
            ComponentName cn = new ComponentName(context, activity);
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
            if (activityInfo.metaData != null) {
                Object value = activityInfo.metaData.get(key);
                if (value != null) {
                    return value.toString();
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    public static int getAppIconResourceId(Context context) {
        try {
            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            // Returns the icon resource id from the manifest, or 0 if the lookup fails.
            return appInfo.icon;
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return 0;
    }

    /**
     * Returns null when the context or path is null or the file does not exist; otherwise it
     * returns an intent that is ready to start.
     */
    public static Intent getInstallApk(Context context, String path){
        if(context == null || path == null){
            return null;
        }
        File installFile = new File(path);
        if(installFile.exists() == false){
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".galafileprovider" and must match the provider
        // declared in the manifest, or no URI can be built.
        Uri uri = GalaFileProvider.getUriForFile(context,context.getPackageName()+".galafileprovider",installFile);
        // Lets the activity that receives the intent read the content URI without needing storage
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//临时读取权限
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the intent be started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
