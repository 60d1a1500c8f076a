/*
 * Reports memory use under the memory key as "app_total_percent", for example "300_5733_5". App
 * usage is this process's total PSS and total is MemTotal from /proc/meminfo, both turned from kB
 * into whole MB by integer division by 1024.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.os.Debug;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取手机内存信息
 */
public class GetSystemUsageInfoFunction implements GalaSdkIFunction {

    @Override
    public Object call(String s, Activity activity) {
        JSONObject returnValue = new JSONObject();
        try {
            int appUsage = getAppPssMemory();
            int total = getPhoneTotalMemory();
            String usageInfo = appUsage + "_" + total + "_" + getUsedPercentValue(appUsage, total);
            returnValue.put("memory", usageInfo);
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        return returnValue.toString();
    }

    public static String getUsedPercentValue() {
        return getUsedPercentValue(getAppPssMemory(), getPhoneTotalMemory());
    }

    /**
     * 获取当前应用占比
     */
    public static String getUsedPercentValue(float pss, int total) {
        // A total of 0, which getPhoneTotalMemory returns when reading fails, gives "0" rather
        // than dividing by zero.
        if (total == 0) {
            return "0";
        }
        // pss is a float, so the ratio is not cut to zero before scaling: 300 / 5733 * 100 is
        // about 5.23, which is cast to 5.
        return String.valueOf((int) (pss / total * 100));
    }

    public static int getAppPssMemory() {
        int pss = 0;
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        // getTotalPss is in kB, so dividing by 1024 gives whole MB.
        pss = info.getTotalPss() / 1024;
        return pss;
    }

    /**
     * 获得android总内存，通过读取/proc/meminfo文件
     */
    public static int getPhoneTotalMemory() {
        String path = "/proc/meminfo";
        String content;
        FileReader fr;
        BufferedReader br;
        try {
            fr = new FileReader(path);
            br = new BufferedReader(fr, 2048);
            //只需获得第一行内容
            content = br.readLine();

            String subStr = "MemTotal:";
            int beginIndex = content.indexOf(subStr);
            // indexOf gives -1 when MemTotal: is absent, and substring(-1) then throws, which
            // makes the method return 0.
            content = content.substring(beginIndex);
            br.close();
            // 获得数字字符串
            String num = content.replaceAll("\\D+", "");
            return Integer.parseInt(num) / 1024;
        } catch (Exception e) {
            // Any failure, including a null first line, is logged and reported as 0 MB.
            LogManager.platform().error(GalaLogManager.getThrowableStackTrace(e), "getPhoneTotalMemory 异常");
            return 0;
        }
    }
}
