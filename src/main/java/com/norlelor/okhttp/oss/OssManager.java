/*
 * Sends one file, with its scene, names, types and signature, as a multipart POST to the log
 * system's upload path, and hands the parsed JSON answer or an OkHttpException to the callback.
 * getInstance always returns the one shared instance. deliver either posts the callback to the
 * main thread or runs it where it is called, so without main-thread delivery the early failures
 * arrive on the caller's own thread. The local file is deleted only when the caller asked for it
 * and the answer's code is 200.
 */
package com.norlelor.okhttp.oss;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norlelor.okhttp.net.OkHttpException;
import com.norlelor.okhttp.net.ResponseCallback;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a game file to the log system's OSS service (game_config.properties logSystemServer, or
 * the system property of that name; path /oss/upload) as one multipart POST; the service answers
 * JSON with "code" (200 = stored).
 */
public class OssManager {
    public static final String UPLOAD_PATH = "/oss/upload";
    protected static final int NETWORK_ERROR = -1;
    protected static final int JSON_ERROR = -2;
    protected static final int OTHER_ERROR = -3;
    private static final OssManager INSTANCE = new OssManager();
    /**
     * This client is separate from CommonOkHttpClient's, so it has OkHttp's default timeouts and
     * no interceptor.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static OssManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param ext                  extra information stored with the file, "" for none
     * @param deleteAfterUpload    delete the local file once the service stored it
     * @param sign                 signature of the request fields
     * @param callbackOnMainThread deliver the answer on the main thread instead of the network
     *                             thread
     */
    public void uploadFile(SceneEnum scene, String filePath, String fileName, String fileType, String mimeType,
                           String accountId, String token, String ext, final boolean deleteAfterUpload,
                           String sign, boolean callbackOnMainThread, final ResponseCallback callback) {
        final File file = new File(filePath);
        // A system property of the same name overrides the config (a test or console host's local server).
        String server = System.getProperty("logSystemServer",
                FileUtil.readGamePropertyInfo(GalaContext.applicationContext, "logSystemServer"));
        // A null handler means deliver runs the callback on whichever thread reaches it: the
        // caller's thread for early failures, and OkHttp's thread for answers.
        final Handler handler = callbackOnMainThread ? new Handler(Looper.getMainLooper()) : null;
        // The file is tested first, so when both checks fail the message names the missing file.
        if (!file.isFile() || "unknow".equals(server)) {
            deliver(handler, callback, null, new OkHttpException(OTHER_ERROR, !file.isFile() ? "no file " + filePath : "no logSystemServer configured"));
            return;
        }
        // The required fields go in first and the file part last; optional fields are appended
        // after them only when they are non-empty.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("scene", scene.name())
                .addFormDataPart("fileName", fileName)
                .addFormDataPart("fileType", fileType)
                .addFormDataPart("fileMimeType", mimeType)
                .addFormDataPart("sign", sign)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
        // TextUtils.isEmpty treats null and "" alike, so either value leaves the part out.
        if (!TextUtils.isEmpty(accountId)) {
            body.addFormDataPart("accountId", accountId);
        }
        if (!TextUtils.isEmpty(token)) {
            body.addFormDataPart("token", token);
        }
        if (!TextUtils.isEmpty(ext)) {
            body.addFormDataPart("ext", ext);
        }
        Request request = new Request.Builder().url(server + UPLOAD_PATH).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Logged here because the callback receives only the message, not the stack trace.
                GalaLogManager.e(e);
                deliver(handler, callback, null, new OkHttpException(NETWORK_ERROR, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the answer on every path, including the non-2xx return
                // and both catches.
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        deliver(handler, callback, null, new OkHttpException(r.code(), r.message()));
                        return;
                    }
                    JSONObject answer = new JSONObject(r.body().string());
                    // A 2xx status alone is not enough: the body's own code must also be 200. For
                    // example, {"code":500} keeps the file, and optInt gives 0 when code is
                    // missing.
                    if (deleteAfterUpload && answer.optInt("code") == 200) {
                        file.delete();
                    }
                    // The whole parsed answer goes to onSuccess whatever its code is, so callers
                    // must check that code themselves.
                    deliver(handler, callback, answer, null);
                } catch (IOException e) {
                    // An IOException here comes from reading the body, while connection failures
                    // arrive in onFailure instead.
                    deliver(handler, callback, null, new OkHttpException(NETWORK_ERROR, e.getMessage()));
                } catch (JSONException e) {
                    deliver(handler, callback, null, new OkHttpException(JSON_ERROR, e.getMessage()));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Handler handler, final ResponseCallback callback, final JSONObject answer, final OkHttpException error) {
        Runnable r = () -> {
            if (error != null) {
                callback.onFailure(error);
            } else {
                callback.onSuccess(answer);
            }
        };
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
