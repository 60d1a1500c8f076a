/*
 * Adapts the shared logging calls to the older log module. Game messages go either to commitError
 * with a numeric level and game tags, or to TGAManager for tracking. Platform logs use platform
 * tags. Tracking events from the platform are posted through NetworkManager, and the result only
 * produces a log line.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;
import android.content.Context;

import com.rendario.galabasesdk.logmanager.data.GalaTags;
import com.rendario.galabasesdk.logmanager.log.LogManager;
import com.rendario.galabasesdk.logmanager.log.TGAManager;
import com.rendario.galabasesdk.logmanager.net.NetworkManager;
import com.rendario.galabasesdk.logmanager.net.ResponseCallback;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import okhttp3.Call;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OldLogManager implements ILogManager {

    @Override
    public void logFromUnity(Activity activity, String logMsg) {
        try {
            // getString throws when a key is missing, so logWayType, logType, logContent and
            // extraInfos are all required; otherwise the catch only logs the error.
            JSONObject jsonObject = new JSONObject(logMsg);
            // 输出管道
            String logWayType = jsonObject.getString("logWayType");
            // 日志类型
            String logType = jsonObject.getString("logType");
            // 记录内容
            String logContent = jsonObject.getString("logContent");
            // 额外信息
            String extraInfos = jsonObject.getString("extraInfos");
            // Accepts fewer way values than the newer adapter; anything other than these and TGA
            // is dropped.
            if (logWayType.equals("ALL") || logWayType.equals("GalaLog")) {
                switch (logType) {
                    // Types map to levels Warning 2, Info 1 and Error 3, each with the game tag
                    // added.
                    case "Warning":
                        LogManager.getInstance().commitError(activity, logContent, GalaTags.getInstance().addGameTag().commit(), 2, extraInfos, false);
                        break;
                    case "Info":
                        LogManager.getInstance().commitError(activity, logContent, GalaTags.getInstance().addGameTag().commit(), 1, extraInfos, false);
                        break;
                    case "Error":
                        LogManager.getInstance().commitError(activity, logContent, GalaTags.getInstance().addGameTag().commit(), 3, extraInfos, false);
                        break;
                    case "CheckUrl":
                        // Sent at level 1, with the content passed again as the final argument in
                        // place of the false flag used above.
                        LogManager.getInstance().commitError(activity, logContent, GalaTags.getInstance().addGameTag().commit(), 1, extraInfos, logContent);
                    default:
                }
            } else if (logWayType.equals("TGA")) {
                TGAManager.getInstance().commitLog(activity, logContent);
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
    }

    @Override
    public void updateUserInfo(Activity activity, String userId, String serverId, String serverName) {
        // The old API takes the server name before the server id, the reverse of this method's
        // parameter order.
        LogManager.getInstance().setUserData(userId, serverName, serverId);
    }

    @Override
    public void log(Context context, int level, String content, String extraInfo) {
        // With a null context nothing is logged.
        if (context != null) {
            List<String> tags = GalaTags.getInstance().addPlatformTag().commit();
            LogManager.getInstance().commitError(context, content, tags, level, extraInfo, false);
        }
    }

    @Override
    public void logTAFromPlatform(Context context, String eventName, String ext) {
        // The result is only logged; a failed event is not retried.
        NetworkManager.getInstance().platformLogTGA(context, eventName, ext, new ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                GalaLogManager.e("", "提交TGA打点失败", e);
            }

            @Override
            public void onResponse(String responseString) {
                GalaLogManager.i("", "提交TGA打点成功: " + responseString);
            }
        });
    }

    @Override
    public void logTAFromPlatform(Context context, JSONObject jsonObject) {
    }

    @Override
    public void clear() {
        LogManager.getInstance().cleanLogStore();
    }
}
