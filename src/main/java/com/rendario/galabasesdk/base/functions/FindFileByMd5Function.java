/*
 * Searches for a file whose MD5 matches targetMd5 and reports its path to the game asynchronously,
 * returning "" at once. When the Xiaomi pre-download manager class is present, that manager is
 * first asked to find and restore a matching downloaded APK, with a scan of searchDirectory as the
 * fallback. Otherwise the directory is scanned directly. Either way the answer arrives as one
 * download-state event, whose filePath is empty when nothing matched.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.xiaomi.predownload.XiaomiGamePreDownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFileByMd5Function implements GalaSdkIFunction {

    /**
     * Static and single-threaded, so searches from all calls run one after another rather than in
     * parallel.
     */
    private static final ExecutorService FILE_SEARCH_EXECUTOR =
            Executors.newSingleThreadExecutor();

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String targetMd5 = jsonObject.getString("targetMd5");
            String searchDirectory = jsonObject.getString("searchDirectory");
            // An empty searchDirectory defaults to the app's external Downloads directory.
            if (TextUtils.isEmpty(searchDirectory)) {
                searchDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }

            // Checked by class name, so this path is taken only when the Xiaomi module is present
            // at runtime.
            if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.xiaomi.predownload.XiaomiGamePreDownloadManager")) {
                findXiaomiPreDownloadApk(activity.getApplicationContext(), targetMd5, searchDirectory);
            } else {
                findInDirectory(searchDirectory, targetMd5);
            }

        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    private void findXiaomiPreDownloadApk(Context context, String targetMd5, String fallbackDirectory) {
        FILE_SEARCH_EXECUTOR.execute(() -> {
            File file = null;
            try {
                file = XiaomiGamePreDownloadManager.findAndRestoreDownloadedApk(context, targetMd5);
            } catch (IOException | RuntimeException | LinkageError e) {
                GalaLogManager.e("XiaomiGamePreDownload", "校验或恢复小米预下载 APK 失败", e);
            }
            if (file != null) {
                notifyResult(file);
            } else {
                // Submits a new task to the same executor, which runs after the current task
                // returns; a restored APK is reported without any scan, and a miss still produces
                // exactly one report.
                findInDirectory(fallbackDirectory, targetMd5);
            }
        });
    }

    private void findInDirectory(String directory, String targetMd5) {
        FILE_SEARCH_EXECUTOR.execute(() -> {
            File file = null;
            try {
                file = FileUtil.findFileByMD5(new File(directory), targetMd5);
            } catch (RuntimeException e) {
                GalaLogManager.e("FindFileByMd5Function", "按 MD5 查找文件失败", e);
            }
            // Sent even when the search threw, in which case the path is empty.
            notifyResult(file);
        });
    }

    private void notifyResult(File file) {
        JSONObject resultJson = new JSONObject();
        try {
            // The result type sits inside the JSON body, and url is always empty here.
            resultJson.put("type", "on_base_call_back_gala_download_check_md5");
            resultJson.put("url", "");
            resultJson.put("filePath", file != null ? file.getAbsolutePath() : "");
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_download_state_changed", resultJson.toString());
    }
}
