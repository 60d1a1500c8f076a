/*
 * Applies a binary diff patch to the installed APK to produce a new APK file, reporting the
 * outcome to the game through dispatched events. call reads "patchPath" (required) and
 * "newApkPath" (optional) and hands them to patch. An empty output path only deletes a leftover
 * new.apk in the app's external files directory, and an existing output file is reported as a
 * failure. Otherwise the installed APK is the old file and HPatch runs on a new background thread.
 * call returns "" before patching finishes, so results arrive only as events.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.github.sisong.HPatch;

import java.io.File;

import org.json.JSONObject;

public class PatchFunction implements GalaSdkIFunction {
    @Override
    public Object call(String jsonData, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // getString throws when "patchPath" is missing, so no patch or cleanup happens.
            // optString gives "" for a missing "newApkPath", which selects the cleanup-only
            // branch.
            String patchDpath = jsonObject.getString("patchPath");
            String newFilePath = jsonObject.optString("newApkPath");

            patch(activity, patchDpath, newFilePath);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    private void patch(Activity activity, String patchPath, String newApkPath) {
        String finalNewApkPath = newApkPath;

        // Cleanup-only path: nothing is patched and no event is sent to the game.
        if (TextUtils.isEmpty(newApkPath)) {
            // 未指定输出路径时，仅删除默认位置的旧 new.apk
            String defaultApkPath = new File(activity.getExternalFilesDir(null), "new.apk").getAbsolutePath();
            File newFile = new File(defaultApkPath);
            if (newFile.exists()) {
                newFile.delete();
            }
            return;
        }

        File newFile = new File(finalNewApkPath);
        // Refuses to overwrite: an existing output file sends on_base_call_back_patch_fail with a
        // message and stops before any patching.
        if (newFile.exists()) {
            // 文件已存在时通知游戏，并停止合成
            GalaLogManager.i("IncrementalUpdateFunction", "文件已存在" + newFile.getAbsolutePath());
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_patch_fail", "文件已存在");
            return;
        }

        PackageManager pkgMgr = activity.getApplication().getPackageManager();
        try {
            // 获取当前应用的包信息
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(activity.getApplication().getPackageName(), PackageManager.GET_META_DATA);
            // 这个就是我们要找的该APK包在本机的位置了！
            String oldFile = pkgInfo.applicationInfo.sourceDir;
            // Patching runs off the calling thread, and both result events are dispatched from
            // that worker thread. No reference to the thread is kept.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = HPatch.patch(oldFile, patchPath, finalNewApkPath);
                    // Only 0 counts as success; any other code is forwarded as the failure
                    // payload, e.g. a result of 3 sends "3".
                    if (result == 0) {
                        GalaLogManager.i("IncrementalUpdateFunction", "patch success");
                        GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_patch_success", finalNewApkPath);
                    } else {
                        GalaLogManager.i("IncrementalUpdateFunction", "patch failed:" + result);
                        GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_patch_fail", result + "");
                    }
                }
            }).start();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the app's own package lookup fails; it is logged and no event is
            // sent to the game.
            GalaLogManager.e(e);
        }
    }
}
