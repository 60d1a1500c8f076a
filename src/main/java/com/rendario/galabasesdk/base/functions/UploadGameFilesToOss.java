/*
 * Uploads a local game file to OSS storage under the GAMELOG scene and reports the outcome to the
 * game through named events. The data string is JSON with accountId, token and filePath. A signing
 * payload is built from those fields plus the game id, the file name parts, the MIME type, the
 * device id and a millisecond timestamp, and its ms5Sign value goes with the upload. Success or
 * failure arrives later through a ResponseCallback, while call itself returns an empty string
 * straight away.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.text.TextUtils;

import com.norlelor.okhttp.net.OkHttpException;
import com.norlelor.okhttp.net.ResponseCallback;
import com.norlelor.okhttp.oss.OssHttpRequest;
import com.norlelor.okhttp.oss.OssManager;
import com.norlelor.okhttp.oss.SceneEnum;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.StringUtil;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadGameFilesToOss implements GalaSdkIFunction {

    @Override
    public Object call(String data, Activity activity) {
        try {
            JSONObject dataObject = new JSONObject(data);

            // optString yields "" for a missing key, so absent fields go on as empty strings
            // rather than null.
            String accountId = dataObject.optString("accountId");
            String token = dataObject.optString("token");
            String filePath = dataObject.optString("filePath");
            // gameType is read from the game properties with every hyphen removed, e.g. "ab-12"
            // becomes "ab12".
            String GAME_ID = FileUtil.readGamePropertyInfo(GalaContext.applicationContext, "gameType").replace("-", "");

            int lastSlash = filePath.lastIndexOf("/");
            int lastDot = filePath.lastIndexOf(".");
            String androidID = DeviceInfoUtil.getAndroidID(activity);
            // Milliseconds since the epoch, as a decimal string.
            String timestamp = System.currentTimeMillis() + "";
            String contentMimeType = OssHttpRequest.getMimeType(filePath);
            String fileName = "";
            String fileType = "";

            // fileName and fileType stay empty unless the path has a slash with a dot after it, e.g.
            // "/logs/run.txt" gives "run" and "txt".
            if (lastSlash != -1 && lastDot > lastSlash) {
                fileName = filePath.substring(lastSlash + 1, lastDot);
                fileType = filePath.substring(lastDot + 1);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("game", GAME_ID);
                // accountId and token join the signed payload only when non-empty, while the other
                // fields are always put, even when empty.
                if (!TextUtils.isEmpty(accountId)) {
                    jsonObject.put("accountId", accountId);
                }
                if (!TextUtils.isEmpty(token)) {
                    jsonObject.put("token", token);
                }
                jsonObject.put("fileType", fileType);
                jsonObject.put("fileMimeType", contentMimeType);
                jsonObject.put("fileName", fileName);
                jsonObject.put("deviceId", androidID);
                jsonObject.put("timestamp", timestamp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The payload is built before these checks; an empty path or a missing file sends the
            // fail event and returns "" without uploading.
            if (TextUtils.isEmpty(filePath)) {
                GalaLogManager.LogD("文件路径为空，无法上传");
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_on_upload_file_fail", "");
                return "";
            }

            File file = new File(filePath);
            if (!file.exists()) {
                GalaLogManager.LogE("文件不存在，无法上传");
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_on_upload_file_fail", "");
                return "";
            }

            ResponseCallback callback = new ResponseCallback() {
                @Override
                public void onSuccess(Object obj) {
                    JSONObject responseObject = (JSONObject) obj;
                    try {
                        // Only a code of exactly 200 counts as success, and any other code sends
                        // the fail event. A missing or non-integer code throws JSONException,
                        // which is printed and sends no event at all.
                        if (responseObject.getInt("code") == 200) {
                            GalaLogManager.LogD("上传文件成功");
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_on_upload_file_succ", "");
                        } else {
                            GalaLogManager.LogD("上传文件失败:" + responseObject.getInt("code"));
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_on_upload_file_fail", "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(OkHttpException e) {
                    GalaLogManager.LogD("上传文件失败:" + e.getEcode());
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_on_upload_file_fail", "");
                }
            };

            // fileName and fileType may be empty strings here when the path has no dot after its
            // last slash, and the signature covers the same payload built above.
            OssManager.getInstance().uploadFile(
                    SceneEnum.GAMELOG,
                    filePath,
                    fileName,
                    fileType,
                    contentMimeType,
                    accountId,
                    token,
                    "",
                    false,
                    StringUtil.ms5Sign(jsonObject),
                    false,
                    callback);
        } catch (JSONException e) {
            // Malformed data JSON is only logged: no fail event is sent, and "" is returned.
            GalaLogManager.e(e);
        }
        return "";
    }
}
