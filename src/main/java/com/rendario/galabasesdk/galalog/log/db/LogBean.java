/*
 * A plain mutable record of one log entry. The gala_log table mirrors its fields column for
 * column, and toJson builds the upload payload from it.
 */
package com.rendario.galabasesdk.galalog.log.db;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条日志记录
 */
public class LogBean {

    /**
     * 上传状态：-1 延迟上传（上传失败，一天后重新准备），0 准备上传，1 已上传
     */
    public static final int STATUS_DELAYED = -1;
    public static final int STATUS_READY = 0;
    public static final int STATUS_UPLOADED = 1;

    /**
     * 0 until the row is inserted. insertOrUpdate then stores the generated key here, and a
     * positive id makes later writes update that row.
     */
    public long id;
    public String logInfo;
    public String extraInfo;
    public String ip;
    public String userId;
    public String systemVersion;
    public String gameVersion;
    public String serverId;
    public String serverName;
    public String packageTag;
    public long startTime;
    public long endTime;
    /**
     * Set to the time of the attempt when a stored batch is marked uploaded or delayed. Uploaded
     * rows older than a given time are deleted by it.
     */
    public long uploadTime;
    public int tag;
    public int logLevel;
    public int uploadStatus;
    public int networkType;

    /**
     * 上传到日志服务器的内容
     */
    public JSONObject toJson() throws JSONException {
        // id, uploadTime and uploadStatus are local bookkeeping and are left out of the payload.
        // org.json drops a key when put is given null, so null strings are omitted.
        JSONObject json = new JSONObject();
        json.put("tag", tag);
        json.put("logLevel", logLevel);
        json.put("logInfo", logInfo);
        json.put("extraInfo", extraInfo);
        json.put("startTime", startTime);
        json.put("endTime", endTime);
        json.put("networkType", networkType);
        json.put("ip", ip);
        json.put("userId", userId);
        json.put("systemVersion", systemVersion);
        json.put("gameVersion", gameVersion);
        json.put("serverId", serverId);
        json.put("serverName", serverName);
        json.put("packageTag", packageTag);
        return json;
    }
}
