/*
 * Zips a list of log files into one uniquely named archive and uploads it using the OSS settings
 * of one log config. start runs on the caller's thread and checks that the application context,
 * the OSS URL and the file list are present. It then hands zipping and upload to a new background
 * thread. After a successful upload the archive and the original files are deleted. After a failed
 * upload only the archive is deleted, so the originals stay on disk for a later run. Every message
 * carries a label for the collect type.
 */
package com.rendario.galabasesdk.galalog.logcat.online;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norlelor.okhttp.oss.DeviceLogOssManager;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.zip.ZipHelper;

import java.io.File;
import java.util.List;
import java.util.UUID;

import net.rendario.support.pub.bean.proto.GameInfoProtos;

/**
 * 开始上传日志文件
 */
@SuppressWarnings("ConstantConditions")
class UploadFileTask {

    private static final String TAG = OnlineLogcatManager.TAG;

    /**
     * Set once in the constructor, for example "[平台]" for collect type 1, so each message shows
     * which config it belongs to.
     */
    private final String LOG_TYPE;
    private final GameInfoProtos.DeviceLogOss deviceLogOss; // 日志配置
    private final List<File> files; // 待上传的日志文件

    public UploadFileTask(GameInfoProtos.DeviceLogOss deviceLogOss, List<File> files) {
        this.deviceLogOss = deviceLogOss; // 日志配置
        this.files = files;
        // getCollectTypeName accepts a null config, but start needs a non-null one because it
        // reads the OSS URL.
        LOG_TYPE = "[" + getCollectTypeName(deviceLogOss) + "]";
    }

    public void start() {
        final Context context = GalaContext.applicationContext; // 上下文
        if (context == null) {
            GalaLogManager.w(TAG, getFullLogMessage("GalaContext.applicationContext 为 null"));
            return;
        }

        if (TextUtils.isEmpty(deviceLogOss.getOssUrl())) {
            GalaLogManager.w(TAG, getFullLogMessage("OSS 链接为空或者 null"));
            return;
        }

        // An empty list returns before any archive is created.
        if (files == null || files.isEmpty()) {
            GalaLogManager.i(TAG, getFullLogMessage("待上传日志文件数量：" + 0));
            return;
        }
        GalaLogManager.d(TAG, getFullLogMessage("待上传日志文件数量：" + files.size()));
        // The file count is also reported through the platform LogManager, not only to the local
        // log.
        LogManager
                .platform()
                .info("待上传日志文件数量：" + files.size(), "定向日志打点");

        // Each start call creates its own thread, so zipping and the network upload never block
        // the caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                zipAndUploadFile(context);
            }
        });
        thread.start();
    }

    private void zipAndUploadFile(Context context) {
        // 开始压缩日志，可能异常
        GalaLogManager.d(TAG, getFullLogMessage("开始压缩日志文件"));
        // The archive is named after the current time in ms plus a random id. It is deleted after the
        // upload either succeeds or fails.
        File zipFile = new File(FileUtil.getTempDirForCopyingFiles(context), System.currentTimeMillis() + "_" + UUID.randomUUID() + ".zip"); // 压缩日志后的压缩包
        try {
            // If zipping fails, the method returns without uploading, and the original files are
            // kept.
            ZipHelper.zipFiles(zipFile, files);
        } catch (Exception e) {
            LogManager.platform()
                    .error(getFullLogMessage("日志文件压缩失败\n" + GalaLogManager.getThrowableStackTrace(e)), "Exception");
            GalaLogManager.e(TAG, getFullLogMessage("日志文件压缩失败"));
            return;
        }

        // 开始上传日志
        GalaLogManager.d(TAG, getFullLogMessage("开始上传日志文件"));
        // zipFile is effectively final, so both callbacks can delete it.
        DeviceLogOssManager.uploadFile(deviceLogOss, zipFile.getAbsolutePath(), new DeviceLogOssManager.UploadFileCallback() {
            @Override
            public void onSuccess() {
                // 成功回调
                GalaLogManager.d(TAG, getFullLogMessage("日志文件上传成功"));
                // oss 成功后删除临时文件
                GalaLogManager.d(TAG, getFullLogMessage("删除日志压缩包文件，删除成功：" + zipFile.delete()));
                // 依次删除原始文件，遇到删除失败后不再继续删除
                boolean isDeleted = true;
                // Once one delete fails, the short-circuit skips the rest. With files A, B and C
                // where B fails, A is deleted, B stays, and C is never tried.
                for (File file : files) {
                    if (!isDeleted || !file.delete()) {
                        isDeleted = false;
                    }
                }
                GalaLogManager.d(TAG, getFullLogMessage("删除日志原始文件，全部删除成功：" + isDeleted));

                LogManager
                        .platform()
                        .info("定向日志文件上传成功，本地文件全部删除是否成功：" + isDeleted, "定向日志打点");
            }

            @Override
            public void onFail(Exception e) {
                // 失败回调
                GalaLogManager.w(TAG, getFullLogMessage("日志文件上传失败, exception: " + e));
                // oss 失败也删除临时文件
                GalaLogManager.d(TAG, getFullLogMessage("删除日志压缩包文件，删除成功：" + zipFile.delete()));

                // The original files are not touched here, so the next upload can include them
                // again.
                LogManager
                        .platform()
                        .info("定向日志文件上传失败，exception: " + Log.getStackTraceString(e), "定向日志异常打点");
            }
        });
    }

    /**
     * 获取 collectType 表示的类型
     *
     * @param deviceLogOss 日志配置
     * @return 类型的名称
     */
    private String getCollectTypeName(GameInfoProtos.DeviceLogOss deviceLogOss) {
        // Any collect type other than 1 or 2, or a null config, maps to "未知".
        if (deviceLogOss != null) {
            int collectType = deviceLogOss.getCollectType();
            if (collectType == 1) {
                return "平台";
            } else if (collectType == 2) {
                return "游戏";
            }
        }
        return "未知";
    }

    private String getFullLogMessage(String message) {
        // The message "开始上传日志文件" becomes "[游戏] 开始上传日志文件" for a game config.
        return LOG_TYPE + " " + message;
    }

}
