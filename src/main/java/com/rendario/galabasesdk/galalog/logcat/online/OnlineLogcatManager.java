/*
 * Runs directed online logging, which depends on a per-device configuration fetched from the
 * server. init creates the "GalaLog" folder and requests that configuration. If the request fails,
 * nothing starts. On success the platform part is handled first. With no platform config, the
 * local log folder is deleted. Otherwise logging is switched on, the attach options are applied,
 * capture starts (XLog by default, IO when "type=io"), and the .xlog/.txt files already present
 * are uploaded. The game part is then forwarded to the game, and the files in the game's saved log
 * folder are uploaded. useIO is written during attach parsing and must be set before start reads
 * it.
 */
package com.rendario.galabasesdk.galalog.logcat.online;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.norlelor.okhttp.net.OkHttpException;
import com.norlelor.okhttp.net.ResponseCallback;
import com.norlelor.okhttp.oss.DeviceLogOssManager;
import com.norlelor.okhttp.oss.DeviceLogOssResult;
import com.norlelor.okhttp.oss.OssHttpRequest;
import com.norlelor.okhttp.oss.OssParams;
import com.rendario.galabasesdk.galalog.GalaLogListener;
import com.rendario.galabasesdk.galalog.logcat.LogcatFileWritingTask;
import com.rendario.galabasesdk.galalog.logcat.base.ILogcatManager;
import com.rendario.galabasesdk.galalog.logcat.offline.IOFileWriter;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.rendario.support.pub.bean.proto.GameInfoProtos;

/**
 * 定向日志，线上用的
 *
 */
public class OnlineLogcatManager implements ILogcatManager {

    public static final String TAG = "定向日志";
    private static final String KEY_DEVICE_LOG_DIR_FOR_GAME = "device_log_dir";
    private volatile File logDir;
    /**
     * False selects the XLog writer; it changes only while the attach string is parsed, before
     * start runs.
     */
    private volatile boolean useIO = false;

    @Override
    public void init(Context context) {
        GalaLogManager.d(TAG, "初始化定向日志");
        logDir = new File(context.getExternalFilesDir(null), "GalaLog");
        if (!logDir.exists()) {
            GalaLogManager.d(TAG, "新建日志文件夹：" + logDir.mkdirs());
        }

        // 检查是否有返回平台的配置
        checkWhiteList(context);
    }

    @Override
    public void start() {
        GalaLogManager.d(TAG, "开始读写日志");
        if (useIO) {
            LogcatFileWritingTask.withIO(logDir).start();
        } else {
            LogcatFileWritingTask.withXLog(logDir).start();
        }
    }

    @Override
    public void checkWhiteList(final Context context) {
        GalaLogManager.d(TAG, "检查白名单");

        // With channel "a", channelInfo "b" and version code 12, ext is "a{#}b{#}12".
        String ext = getExt(context);
        GalaLogManager.i(TAG, "ext：" + ext);

        OssParams ossParams = new OssParams.Builder()
                .scene(1)
                .fileMimeType(OssHttpRequest.getMimeTypeFromExtension("zip"))
                .fileType("zip")
                .ext(ext)
                .build();
        GalaLogManager.d(TAG, "请求白名单配置");
        DeviceLogOssManager.requestDeviceLogConfig(ossParams, new ResponseCallback<DeviceLogOssResult>() {
            @Override
            public void onSuccess(DeviceLogOssResult result) {
                GalaLogManager.d(TAG, "请求白名单配置成功");

                // 处理平台配置的日志开关
                GameInfoProtos.DeviceLogOss platformConfig = result.getPlatformConfig();
                // The platform config is handled before the game config, so local platform logs
                // are dealt with before game files are uploaded.
                handlePlatformLog(platformConfig);

                // 处理透传给游戏的日志开关
                GameInfoProtos.DeviceLogOss gameConfig = result.getGameConfig();
                handleGameLog(context, gameConfig);
            }

            @Override
            public void onFailure(OkHttpException e) {
                // On failure no capture task starts and nothing is uploaded.
                GalaLogManager.w(TAG, "请求白名单配置失败, code" + e.getEcode() + ", message: " + e.getEmsg());
            }
        });
    }

    /**
     * 处理平台的日志开关
     */
    private void handlePlatformLog(GameInfoProtos.DeviceLogOss config) {
        // 没有配置直接返回
        if (config == null) {
            // In this case logging is never started, and existing local logs are removed.
            GalaLogManager.d(TAG, "平台没有配置白名单，删除日志目录");

            //删除本地日志文件及文件夹
            FileUtil.deleteDirectory(logDir);
            return;
        }

        // 日志总开关开启
        GalaLogManager.setLogSwitch(true);
        GalaLogManager.d(TAG, "平台配置了白名单");
        // Files are listed before start() runs, so the upload contains only files that existed
        // before this session's capture began.
        List<File> localLogFiles = findLocalLogFiles();
        String attachStr = config.getAttach();
        // With no attach options, defaults apply: XLog capture, no fallback writer.
        if (TextUtils.isEmpty(attachStr)) {
            start(); // 开始读写日志
            UploadFileTask uploadTask = new UploadFileTask(config, localLogFiles);
            uploadTask.start(); // 上传文件
            return;
        }

        GalaLogManager.i(TAG, "attach: " + attachStr);
        // For "enableFallbackLogging=1&type=io", the fallback writer is installed and useIO
        // becomes true. Parts without '=' are skipped.
        String[] keyValuePair = attachStr.split("&");
        if (keyValuePair != null) {
            for (String keyAndValue : keyValuePair) {
                int index = keyAndValue.indexOf("=");
                if (index == -1) {
                    continue;
                }

                String key = keyAndValue.substring(0, index);
                // Only the first '=' splits the pair, so a value may itself contain '='.
                String value = keyAndValue.substring(index + 1);

                switch (key) {
                    // Only the key matters here; its value is ignored.
                    case "enableFallbackLogging":
                        // 开启兜底日志
                        GalaLogManager.setLogListener(new GalaLogListener(new IOFileWriter(logDir, "GalaLog")));
                        break;

                    case "type":
                        // Any other value, such as "xlog", sets false, and when "type" appears
                        // more than once the last one wins.
                        useIO = "io".equalsIgnoreCase(value);
                        break;
                }
            }
        }

        // 开始读写日志
        start();

        //开始上传文件
        UploadFileTask uploadTask = new UploadFileTask(config, localLogFiles);
        // The upload is started after capture, and it uses the list taken before capture began.
        uploadTask.start();
    }

    /**
     * 处理透传给游戏的日志开关
     */
    private void handleGameLog(Context context, GameInfoProtos.DeviceLogOss config) {
        if (config == null) {
            GalaLogManager.d(TAG, "游戏没有配置白名单");
            return;
        }

        // The attach string goes to the game unparsed.
        GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_device_log_oss_extra", config.getAttach());
        GalaLogManager.d(TAG, "游戏配置了白名单");
        List<File> localGameLogFiles = findLocalGameLogFiles(context);
        UploadFileTask uploadGameLogTask = new UploadFileTask(config, localGameLogFiles);
        uploadGameLogTask.start();
    }

    /**
     * 获取平台需要上传的日志文件
     */
    private List<File> findLocalLogFiles() {
        // listFiles returns null when the folder is missing, for example after a previous call
        // deleted it; that case becomes an empty list.
        File[] files = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".xlog") || name.endsWith(".txt");
            }
        });

        // Arrays.asList gives a fixed-size list backed by the array.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /**
     * 获取游戏需要上传的日志文件
     */
    private List<File> findLocalGameLogFiles(Context context) {
        // The folder path comes from shared preferences, with "" as the default when nothing was
        // saved.
        String deviceLogDir = SharedPreferenceManager.getString(KEY_DEVICE_LOG_DIR_FOR_GAME, "", context);
        File[] files = new File(deviceLogDir).listFiles();
        // When the path is not a listable directory, listFiles gives null, the list is empty, and
        // UploadFileTask stops before zipping.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /**
     * 拼接渠道、渠道信息和版本号作为 ext
     */
    private String getExt(Context context) {
        String channel = FileUtil.readGamePropertyInfo(context, "channel");
        String channelInfo = FileUtil.readGamePropertyInfo(context, "channelInfo");

        String versionName = "";
        try {
            // The integer versionCode, not the version name, is used; it stays "" if the package
            // lookup fails.
            versionName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(TAG, "版本号获取失败", e);
        }

        return TextUtils.join("{#}", new String[]{channel, channelInfo, versionName});
    }
}
