/*
 * Queues tracking events as JSON array strings and uploads them in batches. Callers add entries
 * through log, either as a ready JSON array string or as a single JSONObject that first gets
 * device, game and player fields added. init, called once, captures those common fields. When a
 * base URL is given, init also starts one scheduler thread that every 15 seconds snapshots the
 * queue, merges all entries into one JSON array and posts it to the base URL plus "/tga/log". The
 * queue and the uploading flag are shared between callers, the scheduler thread and the request
 * callback, and the queue is guarded by the TAManager class lock.
 */
package com.rendario.galabasesdk.galalog.ta;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.norlelor.okhttp.RequestManager;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesHelper;
import com.rendario.galabasesdk.utils.dataProcessing.PropertiesReader;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TAManager {
    public static final String TAG = "TA 日志";

    /**
     * Used as both the initial delay and the gap between ticks, so the first upload happens 15
     * seconds after init.
     */
    private static final int UPLOAD_INTERVAL_IN_SECONDS = 15;

    private static volatile TAManager sInstance;

    /**
     * Each entry is one JSON array string; it is read and written only while holding the TAManager
     * class lock.
     */
    private final List<String> logList = new ArrayList<>();

    /**
     * Non-null once init has run; it doubles as the guard that makes later init calls return at
     * once.
     */
    private volatile ScheduledExecutorService scheduledExecutorService;
    /**
     * True while a batch request is in flight; set on the scheduler thread and cleared from the
     * request callback, so ticks in between skip instead of sending the same entries again.
     */
    private volatile boolean uploading;
    private int gameType;
    private String deviceId;
    private String gameVersionName;
    private String channel;
    private String channelInfo;

    private TAManager() {
    }

    /**
     * Lazily creates the shared instance with double-checked locking; the volatile field keeps
     * other threads from seeing a half-built object.
     */
    public static TAManager getInstance() {
        if (sInstance == null) {
            synchronized (TAManager.class) {
                if (sInstance == null) {
                    sInstance = new TAManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context, int gameType, String bizUrl) {
        // The second null check inside the lock means two racing init calls create only one
        // executor, and the losing call returns.
        if (scheduledExecutorService == null) {
            synchronized (TAManager.class) {
                if (scheduledExecutorService != null) {
                    return;
                }
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            }
            this.gameType = gameType;
            try {
                gameVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                GalaLogManager.e(TAG, "版本名称获取失败", e);
                gameVersionName = "";
            }
            deviceId = DeviceInfoUtil.getDeviceId(context);
            PropertiesReader gameConfig = PropertiesHelper.getGameConfig(context);
            channel = gameConfig.getString("channel");
            channelInfo = gameConfig.getString("channelInfo");
            // With an empty or null base URL the common fields are still set but nothing is ever
            // uploaded, so entries just accumulate in the queue.
            if (!TextUtils.isEmpty(bizUrl)) {
                scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        List<String> sendLogList;
                        synchronized (TAManager.class) {
                            if (uploading) {
                                return;
                            }
                            // Copies the queue under the lock so the parsing and network work
                            // below run without holding it.
                            sendLogList = new ArrayList<>(logList);
                        }
                        GalaLogManager.d(TAG, "待上传日志数量：" + sendLogList.size());
                        if (!sendLogList.isEmpty()) {
                            JSONArray jsonArray = new JSONArray();
                            // Flattens every queued array into one, e.g. entries "[{a},{b}]" and
                            // "[{c}]" become a single array of three objects.
                            for (String item : sendLogList) {
                                try {
                                    JSONArray tempArray = new JSONArray(item);
                                    for (int i = 0, len = tempArray.length(); i < len; i++) {
                                        jsonArray.put(tempArray.getJSONObject(i));
                                    }
                                } catch (JSONException e) {
                                    // An entry that fails to parse is left out of the payload but
                                    // is still in the snapshot, so a successful upload removes it
                                    // as well.
                                    GalaLogManager.e(TAG, "日志解析异常", e);
                                }
                            }
                            String data = jsonArray.toString();
                            // Set before the request is sent and cleared in every branch of the
                            // callback; until then each tick returns early, so two batches are
                            // never in flight together.
                            uploading = true;
                            RequestManager.postRequestByJson(bizUrl + "/tga/log", data, new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    GalaLogManager.e(TAG, "上传失败: " + data, e);
                                    uploading = false;
                                }

                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    // The body is never read, so the response is closed first; the
                                    // status code is still available afterwards.
                                    response.close();
                                    if (!response.isSuccessful()) {
                                        GalaLogManager.e(TAG, "上传失败，code: " + response.code() + ", data: " + data);
                                        uploading = false;
                                        return;
                                    }
                                    GalaLogManager.d(TAG, "上传成功: " + data);
                                    // Removes only the snapshot's entries, so logs added during
                                    // the request stay queued. On failure or an error status
                                    // nothing is removed and the whole batch is sent again next
                                    // tick.
                                    synchronized (TAManager.class) {
                                        logList.removeAll(sendLogList);
                                        uploading = false;
                                    }
                                }
                            });
                        }
                    }
                }, UPLOAD_INTERVAL_IN_SECONDS, UPLOAD_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
            }
        }
    }

    public void log(String jsonArrayStr) {
        GalaLogManager.d(TAG, "新日志：" + jsonArrayStr);
        synchronized (TAManager.class) {
            logList.add(jsonArrayStr);
        }
    }

    public void log(JSONObject jsonObject) {
        try {
            appendCommonField(jsonObject);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            log(jsonArray.toString());
        } catch (Exception e) {
            GalaLogManager.e(TAG, "日志解析异常", e);
        }
    }

    /**
     * Uses the fields set by init, so events logged before init carry a zero game value, and
     * org.json put drops any key whose value is null.
     */
    private void appendCommonField(JSONObject jsonObject) throws JSONException {
        jsonObject.put("game", gameType); // 游戏标识
        jsonObject.put("system", "android"); // 操作系统
        jsonObject.put("systemVersion", Build.VERSION.RELEASE); // 操作系统版本
        jsonObject.put("deviceType", Build.MODEL); // 机型
        jsonObject.put("version", gameVersionName); // 游戏版本
        jsonObject.put("androidIdUuid", deviceId); // 设备ID
        jsonObject.put("utcTime", System.currentTimeMillis()); // utc时间
        jsonObject.put("roleId", LogManager.getInstance().getConfig().getUserId()); // 玩家ID
        jsonObject.put("serverId", LogManager.getInstance().getConfig().getServerId()); // 服务器ID
        jsonObject.put("channel", channel); // 渠道
        jsonObject.put("channelInfo", channelInfo); // 渠道信息
    }

}
