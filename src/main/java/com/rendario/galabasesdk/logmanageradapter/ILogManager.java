/*
 * Common contract for the game-log and TA-event backends, covering Unity log calls, user info,
 * typed logs, TA events and clearing.
 */
package com.rendario.galabasesdk.logmanageradapter;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

/**
 * 日志系统的统一入口，由 LogManagerHelper 选择新或旧的实现
 */
public interface ILogManager {

    void logFromUnity(Activity activity, String logParam);

    void updateUserInfo(Activity activity, String userId, String serverId, String serverName);

    void log(Context context, int logType, String content, String extraInfo);

    void logTAFromPlatform(Context context, String eventName, String ext);

    void logTAFromPlatform(Context context, JSONObject jsonObject);

    void clear();
}
