/*
 * Static entry points that build OkHttp requests and hand them to CommonOkHttpClient. The get,
 * byte-array post and multipart methods pair the caller's ResponseCallback and target class in a
 * ResposeDataHandle and go through createCallWithPbAnalysis. The map, JSON and PUT methods pass a
 * plain OkHttp Callback to createCall instead. downloadRequest prepares the target file on the
 * calling thread, then streams the body into it from the callback and reports progress through
 * OnDownloadListener; backgroundDownloadRequest binds DownloadService and lets it run the
 * download.
 */
package com.norlelor.okhttp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.norlelor.okhttp.net.CommonOkHttpClient;
import com.norlelor.okhttp.net.DownloadService;
import com.norlelor.okhttp.net.RequestCreateManager;
import com.norlelor.okhttp.net.RequestParams;
import com.norlelor.okhttp.net.ResponseCallback;
import com.norlelor.okhttp.net.ResposeDataHandle;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * 描述：网络请求管理类
 * <p>
 *
 */
public class RequestManager {

    /**
     * 发送get请求
     *
     * @param url
     * @param params
     * @param callBack
     */
    public static void getRequest(String url, RequestParams params, ResponseCallback callBack, Class<?> clz) {
        CommonOkHttpClient.createCallWithPbAnalysis(
                RequestCreateManager.createGetRequest(url, params),
                new ResposeDataHandle<>(callBack, clz));
    }

    /**
     * 发送post请求
     *
     * @param url
     * @param params
     * @param callBack
     */
    public static <T> void postRequest(String url, byte[] params, ResponseCallback<T> callBack, Class<T> clz) {

        // clz is typed T here, unlike getRequest and postMultipart, so the callback and the class
        // must agree at compile time.
        CommonOkHttpClient.createCallWithPbAnalysis(
                RequestCreateManager.createPostRequest(url, params),
                new ResposeDataHandle<>(callBack, clz));
    }
    /**
     * 发送post请求
     *
     * @param url
     * @param params
     * @param call
     */
    public static <T> void postRequestByMap(String url,Map<String, String> params, Callback call) {
        // The response is not parsed here: the caller's OkHttp Callback gets the raw Call and
        // Response.
        CommonOkHttpClient.createCall(
                RequestCreateManager.createPostRequest(url, params),
                call);
    }

    public static <T> void postRequestByJson(String url, JSONObject params, Callback call) {
        CommonOkHttpClient.createCall(
                RequestCreateManager.createPostRequest(url, params),
                call);
    }

    /**
     * Same as the JSONObject overload but takes an already serialized body; which
     * createPostRequest overload runs follows from the static type of params.
     */
    public static <T> void postRequestByJson(String url, String params, Callback call) {
        CommonOkHttpClient.createCall(
                RequestCreateManager.createPostRequest(url, params),
                call);
    }

    /**
     * 通用的上传文件(文件和字段一起上传)
     *
     * @param url
     * @param params
     * @param files
     * @param callBack
     */
    public static void postMultipart(String url, RequestParams params, List<File> files, ResponseCallback callBack, Class<?> clz) {

        CommonOkHttpClient.createCallWithPbAnalysis(
                RequestCreateManager.createMultipartRequest(url, params, files),
                new ResposeDataHandle<>(callBack, clz));
    }

    /**
     * 上传文件（PUT）
     *
     * @param url
     * @param filePath
     * @param UploadListener
     */
    public static void putRequest(MediaType mediaType, String url, String filePath, Callback UploadListener) {
        File file = new File(filePath);
        if (!file.exists()) {
            GalaLogManager.LogD("文件未找到");
        }
        // OkHttp reads the file when the request body is written, not here, so the file must still
        // exist at that point.
        RequestBody body = RequestBody.create(mediaType, file);
        CommonOkHttpClient.createCall(
                new Request.Builder().url(url).put(body).build(),
                UploadListener);
    }

    /**
     * 上传文件（PUT，附带"名称:值"格式的请求头）
     *
     * @param url
     * @param filePath
     * @param UploadListener
     */
    public static void putRequest(MediaType mediaType, String url, String filePath, List<String> heads, Callback UploadListener) {
        File file = new File(filePath);
        if (!file.exists()) {
            GalaLogManager.LogD("文件未找到");
        }
        RequestBody body = RequestBody.create(mediaType, file);
        Request.Builder bld = new Request.Builder().url(url).put(body);
        for(String x :heads){
            // Each entry is split at its first colon, so "Content-Type:image/png" gives name
            // Content-Type and value image/png, while "X: y" keeps the value " y". An entry with
            // no colon makes substring throw before anything is sent. header() replaces an earlier
            // value of the same name, so with duplicate names the last entry wins.
            bld.header(x.substring(0,x.indexOf(":")),x.substring(x.indexOf(":")+1));
        }
        CommonOkHttpClient.createCall(
                bld.build(),
                UploadListener);
    }

    /**
     * onDownloadStart runs on the caller's thread before the request is handed to
     * CommonOkHttpClient. The other callbacks come from the OkHttp callback: onDownloading gets
     * whole percentages that only grow, and the download ends with onDownloadSuccess or
     * onDownloadFailed.
     */
    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloading(int pro);

        void onDownloadSuccess(File file);

        void onDownloadFailed();
    }


    /**
     * 下载文件
     *
     * @param url
     * @param listener
     */
    public static void downloadRequest(String url, final File downloadFile, OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).get().build();
        if (listener != null) {
            listener.onDownloadStart();
        }
        try {
            File cacheFile = new File(downloadFile.getParent());
            if (!cacheFile.exists()) {
                cacheFile.mkdir();
            }
            // An existing file is deleted and created again, so each download starts from an empty
            // file. An IOException here is only logged, and the request is still sent.
            if (!downloadFile.createNewFile()) {
                downloadFile.delete();
                downloadFile.createNewFile();
            }
        } catch (IOException e) {
            GalaLogManager.e(e);
        }
        CommonOkHttpClient.createCall(request, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //下载失败
                if (listener != null) {
                    listener.onDownloadFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error status is a failed download, not a file.
                if (!response.isSuccessful()) {
                    response.close();
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                    return;
                }
                ResponseBody body = response.body();
                // With OkHttp, contentLength is -1 when the server gives no length; then no
                // percentage beyond the first 0 is reported.
                long contentLength = body.contentLength();
                InputStream is = body.byteStream();


                FileOutputStream fos;
                try {
                    // The file is opened only after a successful status, so a failed request
                    // leaves the empty file from the preparation step in place.
                    fos = new FileOutputStream(downloadFile);
                } catch (IOException e) {
                    response.close();
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                    return;
                }
                try {
                    byte[] buf = new byte[2048];
                    int len = 0;
                    //当前完成百分比
                    int currentPro = -1;
                    //当前已读字节总数
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        if (listener != null) {
                            sum += len;
                            //已完成百分比
                            int pro = contentLength > 0 ? (int) ((sum * 1.0f / contentLength * 100)) : 0;
                            // The first chunk always reports 0, whatever pro is; later chunks
                            // report only when the whole percentage has grown. With contentLength
                            // 10000 and reads that fill the 2048-byte buffer, the sums 2048, 4096,
                            // 6144, 8192 and 10000 report 0, 40, 61, 81 and 100; for example,
                            // 4096*1.0f/10000*100 is 40.96, which is cast to 40.
                            if (currentPro == -1) {
                                listener.onDownloading(0);
                                currentPro = 0;

                            } else {
                                if (pro > currentPro) {
                                    listener.onDownloading(pro);
                                    currentPro = pro;
                                }
                            }

                        }
                    }
                    fos.flush();
                } catch (Exception e) {
                    // Any exception in the copy loop, including one thrown by
                    // listener.onDownloading, becomes onDownloadFailed; the finally block still
                    // closes both streams before the return.
                    GalaLogManager.LogE("Get下载异常");
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                    return;
                } finally {
                    fos.close();
                    is.close();
                    GalaLogManager.LogE("流关闭");
                }
                // Success is reported only after both streams are closed, so the file is complete
                // when the listener gets it.
                if (listener != null) {
                    listener.onDownloadSuccess(downloadFile);
                }
                GalaLogManager.LogE("下载成功");

            }

        });
    }

    /**
     * A null context falls back to GalaContext.mainActivityContext for the intent, the bind and
     * the unbind. Unbinding needs the same context that bound, which the repeated expression
     * gives.
     */
    public static void backgroundDownloadRequest(String downloadUrl, File cacheFile, Context context) {

        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) iBinder;
                DownloadService downloadService = downloadBinder.getService();
                downloadService.download(downloadUrl, cacheFile);
                // The download runs on the HTTP client's threads, so the binding is not needed any more.
                (context == null ? GalaContext.mainActivityContext : context).unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };

        // BIND_AUTO_CREATE creates the service if needed. The download starts only when
        // onServiceConnected receives the binder, which must be a DownloadService.DownloadBinder
        // or the cast fails.
        Intent intent = new Intent(context == null ? GalaContext.mainActivityContext : context,
                DownloadService.class);
        (context == null ? GalaContext.mainActivityContext : context).bindService
                (intent, connection, Context.BIND_AUTO_CREATE);

    }




}
