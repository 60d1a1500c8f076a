/*
 * Asks the log system for the device-log upload configuration, then uploads a log archive to the
 * address that configuration gives. requestDeviceLogConfig adds the device id to the OssParams
 * JSON, POSTs it to server + CONFIG_PATH and builds a DeviceLogOssResult from the answer's
 * platformConfig and gameConfig objects. Every outcome of that request, including the early
 * failures, reaches the callback through a main-thread Handler. uploadFile PUTs the archive to the
 * config's ossUrl, with a MIME type taken from the file's extension, and reports straight from the
 * network thread.
 */
package com.norlelor.okhttp.oss;

import android.os.Handler;
import android.os.Looper;

import com.norlelor.okhttp.RequestManager;
import com.norlelor.okhttp.net.OkHttpException;
import com.norlelor.okhttp.net.ResponseCallback;
import com.rendario.galabasesdk.galalog.log.internal.UploadLogService;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import net.rendario.support.pub.bean.proto.GameInfoProtos;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 设备日志（定向日志）：向日志服务（game_config.properties 的 logSystemServer）请求白名单配置，
 * 把日志压缩包 PUT 到配置给出的上传地址
 */
public class DeviceLogOssManager {

    public static final String CONFIG_PATH = "/oss/deviceLog/config";
    /**
     * Negative codes mark local failures, so they never collide with the HTTP status codes passed
     * on for a non-2xx answer.
     */
    private static final int NETWORK_ERROR = -1;
    private static final int JSON_ERROR = -2;
    private static final int OTHER_ERROR = -3;

    public interface UploadFileCallback {
        void onSuccess();

        void onFail(Exception e);
    }

    /**
     * 回调在主线程
     */
    public static void requestDeviceLogConfig(OssParams params, final ResponseCallback<DeviceLogOssResult> callback) {
        // Created before any check, so even the synchronous early failures are posted. The
        // callback therefore always runs on the main thread, and never inside this call.
        final Handler handler = new Handler(Looper.getMainLooper());
        String server = UploadLogService.readServerUrl(GalaContext.applicationContext, "logSystemServer");
        if (server == null) {
            fail(handler, callback, new OkHttpException(OTHER_ERROR, "no logSystemServer configured"));
            return;
        }
        JSONObject body;
        try {
            // put returns the same JSONObject, so the device id joins the params' own fields; any
            // exception here becomes a JSON_ERROR.
            body = params.toJson().put("deviceId", DeviceInfoUtil.getDeviceId(GalaContext.applicationContext));
        } catch (Exception e) {
            fail(handler, callback, new OkHttpException(JSON_ERROR, String.valueOf(e.getMessage())));
            return;
        }
        RequestManager.postRequestByJson(server + CONFIG_PATH, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(handler, callback, new OkHttpException(NETWORK_ERROR, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final DeviceLogOssResult result;
                // try-with-resources closes the answer on every path, including the early return
                // for a non-2xx status.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        fail(handler, callback, new OkHttpException(r.code(), r.message()));
                        return;
                    }
                    JSONObject json = new JSONObject(r.body().string());
                    // optJSONObject yields null when a key is absent, and that null is passed on
                    // to fromJson.
                    result = new DeviceLogOssResult(GameInfoProtos.DeviceLogOss.fromJson(json.optJSONObject("platformConfig")),
                            GameInfoProtos.DeviceLogOss.fromJson(json.optJSONObject("gameConfig")));
                } catch (Exception e) {
                    fail(handler, callback, new OkHttpException(JSON_ERROR, String.valueOf(e.getMessage())));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                });
            }
        });
    }

    /**
     * 回调在网络线程；2xx 为成功
     */
    public static void uploadFile(GameInfoProtos.DeviceLogOss config, String zipPath, final UploadFileCallback callback) {
        RequestManager.putRequest(MediaType.parse(OssHttpRequest.getMimeType(zipPath)), config.getOssUrl(), zipPath, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing first still works, because only the status code is read afterwards and
                // never the body.
                response.close();
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFail(new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Posts the failure so that it arrives on the main thread, as success does.
     */
    private static void fail(Handler handler, final ResponseCallback<DeviceLogOssResult> callback, final OkHttpException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }
}
