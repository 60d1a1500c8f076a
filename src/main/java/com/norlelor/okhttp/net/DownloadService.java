/*
 * A bound Service whose binder hands clients the service itself, so they can call download
 * directly. download passes the URL and target file to RequestManager.downloadRequest, and its
 * listener only logs the start, progress, success and failure through GalaLogManager.
 */
package com.norlelor.okhttp.net;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norlelor.okhttp.RequestManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;

/**
 * 后台下载服务（绑定后调用 download）
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * One binder per service instance, so every onBind returns the same object.
     */
    private final DownloadBinder binder = new DownloadBinder();

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns at once, and nothing is reported back to the caller because the listener only writes
     * log lines.
     */
    public void download(String url, File file) {
        RequestManager.downloadRequest(url, file, new RequestManager.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
                GalaLogManager.i(TAG, "开始下载：" + url);
            }

            @Override
            public void onDownloading(int pro) {
                GalaLogManager.d(TAG, "下载进度：" + pro);
            }

            @Override
            public void onDownloadSuccess(File downloaded) {
                GalaLogManager.i(TAG, "下载成功：" + downloaded.getAbsolutePath());
            }

            @Override
            public void onDownloadFailed() {
                GalaLogManager.e(TAG, "下载失败：" + url);
            }
        });
    }
}
