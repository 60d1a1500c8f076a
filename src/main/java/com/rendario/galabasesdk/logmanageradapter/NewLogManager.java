/*
 * Adapts the shared logging calls to the newer log module. Messages from the game side arrive as
 * one JSON string whose way and type fields pick a target: game info, warning or error logs, a
 * network diagnosis, or the batched tracking queue in TAManager. Platform calls map to the
 * module's config editor, newLog, TAReporter and TAManager.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.galalog.ta.TAManager;
import com.rendario.galabasesdk.galalog.ta.TAReporter;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLogManager implements ILogManager {

    //暴露给unity调用的日志接口
    @Override
    public void logFromUnity(Activity activity, String logMsg) {
        try {
            // A malformed string throws here and is only logged by the catch below; optString
            // returns an empty string for missing keys, so the comparisons below never see null.
            JSONObject jsonObject = new JSONObject(logMsg);
            // 输出管道
            String logWayType = jsonObject.optString("logWayType");
            // 日志类型
            String logType = jsonObject.optString("logType");
            // 记录内容
            String logContent = jsonObject.optString("logContent");
            // 额外信息
            String extraInfos = jsonObject.optString("extraInfos");
            // Any other way value, including empty, is ignored, and an unknown type under an
            // accepted way is ignored too.
            if (logWayType.equals("ALL") || logWayType.equals("GalaLog") || logWayType.equals("Kibana")) {
                switch (logType) {
                    case "Info":
                        LogManager.game().info(logContent, extraInfos);
                        break;
                    case "Error":
                        LogManager.game().error(logContent, extraInfos);
                        break;
                    case "CheckUrl":
                        String checkUrl = null;
                        String socketHost = "";
                        // Defaults used when the message has no checkUrl key: port 80, 4 pings, an
                        // empty socket host, no server list and no download test.
                        int socketPort = 80;
                        int pingCount = 4;
                        List<String> serverList = null;
                        String downloadTestUrl = null;
                        boolean shouldPublishProgress = false;
                        if (jsonObject.has("checkUrl")) {
                            checkUrl = jsonObject.optString("checkUrl");
                            socketHost = jsonObject.optString("socketHost");
                            socketPort = jsonObject.optInt("socketPort", 80);
                            pingCount = jsonObject.optInt("pingCount", 4);
                            // serverList is itself a JSON array string; a malformed one throws,
                            // and the whole message is dropped by the catch.
                            String serverListStr = jsonObject.optString("serverList");
                            if (!TextUtils.isEmpty(serverListStr)) {
                                JSONArray jsonArray = new JSONArray(serverListStr);
                                serverList = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    serverList.add(jsonArray.optString(i));
                                }
                            }
                            downloadTestUrl = jsonObject.optString("downloadTestUrl");
                            shouldPublishProgress = jsonObject.optBoolean("shouldPublishProgress", false);
                        } else {
                            // Short form: the content string serves as both the message and the
                            // address to diagnose.
                            checkUrl = logContent;
                        }
                        LogManager.diagnose(logContent, extraInfos, checkUrl, socketHost, socketPort, pingCount, serverList, downloadTestUrl, shouldPublishProgress);
                        break;
                    case "Warning":
                        LogManager.game().warn(logContent, extraInfos);
                        break;
                }
            } else if (logWayType.equals("TGA")) {
                // The content is queued as is; TAManager's upload parses each entry as a JSON
                // array, so it must hold an array of event objects.
                TAManager.getInstance().log(logContent);
            }
        } catch (JSONException e) {
            GalaLogManager.logE(e);
        }
    }

    @Override
    public void updateUserInfo(Activity activity, String userId, String serverId, String serverName) {
        LogManager.getInstance().configEditor()
                .userId(userId)
                .serverId(serverId)
                .serverName(serverName)
                .apply();
    }

    @Override
    public void log(Context context, int level, String content, String extraInfo) {
        // Forwards the level and text unchanged to the module's newLog; the context is not used.
        LogManager.newLog(0, level, content, extraInfo);
    }

    @Override
    public void logTAFromPlatform(Context context, String eventName, String ext) {
        new TAReporter().eventName(eventName).ext(ext).commit();
    }

    @Override
    public void logTAFromPlatform(Context context, JSONObject jsonObject) {
        // The object gets the common device and player fields added before it is queued.
        TAManager.getInstance().log(jsonObject);
    }

    @Override
    public void clear() {
        LogManager.getInstance().clear();
    }
}
