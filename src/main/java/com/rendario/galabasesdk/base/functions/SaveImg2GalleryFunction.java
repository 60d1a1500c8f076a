/*
 * Copies a local image or video file into the device's DCIM storage and reports the outcome to the
 * game as a share success or fail event. It implements the share-manager interface, accepts only
 * shareType "Image" or "Video" and reads the file path from "imageUrl". On Android 10 and later it
 * copies straight away. On older versions it first requests WRITE_EXTERNAL_STORAGE and copies only
 * inside the permission callback. JSON errors are logged, and no event reaches the game.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.rendario.galabasesdk.permission.GalaPermissionListener;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveImg2GalleryFunction implements IGalaSDKManagerWithShare {

    private static final String TAG = "SaveImg2GalleryFunction";

    @Override
    public void sdkShare(Activity activity, String shareParamsJson) {
        try {
            // 解析 JSON 参数
            JSONObject json = new JSONObject(shareParamsJson);
            // A missing "shareType" throws JSONException and ends in the catch with no event. Any
            // other type, e.g. "Link", is logged and stops without an event.
            if (!"Image".equals(json.getString("shareType")) && !"Video".equals(json.getString("shareType"))) {
                GalaLogManager.e(TAG, "数据不对,终止分享,shareType:" + json.getString("shareType"));
                return;
            }
            // "imageUrl" is used as a local file path, and the same key serves both images and
            // videos.
            String imageUrl = json.getString("imageUrl");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 无需 WRITE_EXTERNAL_STORAGE 权限
                GalaLogManager.d(TAG, "Android 10+: saving to DCIM without WRITE permission, path=" + imageUrl);
                // The boolean from copyFileToDCIM alone decides between the success and fail
                // events, and both carry a null payload.
                if (FileUtil.copyFileToDCIM(activity, new File(imageUrl))) {
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                } else {
                    GalaLogManager.e(TAG, "Android 10+: copyFileToDCIM failed, path=" + imageUrl);
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", null);
                }
            } else {
                // Android 9 及以下需要先请求 WRITE_EXTERNAL_STORAGE 权限
                GalaLogManager.d(TAG, "Android 9-: requesting WRITE_EXTERNAL_STORAGE before save, path=" + imageUrl);
                // The copy and its event happen inside the listener, whenever requestPermission
                // delivers a result. activity and imageUrl are captured for that later call.
                GalaPermissionManager.getInstance().requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new GalaPermissionListener() {
                    @Override
                    public void onResult(int permission) {
                        // 2 表示已授权
                        if (permission == 2) {
                            if (FileUtil.copyFileToDCIM(activity, new File(imageUrl))) {
                                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                            } else {
                                GalaLogManager.e(TAG, "Android 9-: copyFileToDCIM failed after permission granted, path=" + imageUrl);
                                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", null);
                            }
                        } else {
                            // Any result other than 2 counts as denied and sends the fail event
                            // without copying.
                            GalaLogManager.e(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", null);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "JSON parse failed: " + e.getMessage());
        }
    }
}
