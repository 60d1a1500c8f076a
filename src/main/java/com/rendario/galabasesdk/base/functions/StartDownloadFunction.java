/*
 * Starts a file download for the game from a JSON request, calling the downloader's init with a
 * fresh config before each download. It returns whatever download returns, or an empty string when
 * the downloader class is absent, url is missing or anything throws.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galadownloader.DownloadConfig;
import com.rendario.galadownloader.GalaDownloader;

import org.json.JSONObject;

public class StartDownloadFunction implements GalaSdkIFunction {

    @Override
    public Object call(String params, Activity activity) {
        // Checked by class name so the call does nothing when the downloader library is not on the
        // classpath.
        if (!ClassUtil.checkIfExistsClass("com.rendario.galadownloader.GalaDownloader")) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(params);
            // url is the only required field; getString throws when it is missing and the catch
            // returns an empty string.
            String url = jsonObject.getString("url");
            String fileName = jsonObject.optString("title", "");
            boolean allowOnMobileNetwork = jsonObject.optBoolean("isEnableMobile", false);
            // MODE_GALA 对应 0，其余（默认 MODE_SYSTEM）对应 1
            int downloadType = !jsonObject.optString("mode", "MODE_SYSTEM").equals("MODE_GALA") ? 1 : 0;
            // Optional fields default to no mobile network, notification shown, no MD5 check and a
            // 1000 ms progress interval; any mode other than exactly MODE_GALA, including a
            // missing one, gives download type 1.
            boolean showNotification = jsonObject.optBoolean("showNotification", true);
            String verifyMd5 = jsonObject.optString("md5", "");
            long progressUpdateInterval = jsonObject.optLong("callbackInterval", 1000);
            // 开始下载
            DownloadConfig.Builder builder = new DownloadConfig.Builder(activity);
            builder.setProgressCallbackInterval(progressUpdateInterval);
            // init is called with a new config before every download, carrying this request's
            // progress interval.
            GalaDownloader.getInstance().init(builder.build());
            return GalaDownloader.getInstance().download(url, fileName, verifyMd5, allowOnMobileNetwork, showNotification, null, downloadType);
        } catch (Exception e) {
            GalaLogManager.e(e);
            return "";
        }
    }
}
