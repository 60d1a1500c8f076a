/*
 * Bridges game-side requests to the VNG platform SDK: it opens the support center, the
 * user-notification page, an arbitrary URL page, the store rating prompt, and Facebook or
 * Instagram photo sharing. Each public entry point takes the caller's Activity plus a JSON or URL
 * string and hops onto the UI thread before touching the SDK. Role fields missing from the JSON
 * fall back to the values cached in BaseUpdateUserInfoFunction through getStringValue. Outcomes
 * return to the game only as events sent through GalaBaseSdkInteractionHelper; every share failure
 * becomes one "gala_base_sdk_share_fail" event with code 2002.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.functions.BaseUpdateUserInfoFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vng.com.sdk.PASS;
import vng.com.sdk.VGSDKSupport;
import vng.com.sdk.core.data.models.ShareType;
import vng.com.sdk.core.data.models.UserNotificationInfo;
import vng.com.sdk.core.data.models.VGSDKError;
import vng.com.sdk.core.data.models.VGSDKSupportInfo;
import vng.com.sdk.core.interfaces.ShowPageListener;
import vng.com.sdk.core.interfaces.SocialListener;
import vng.com.sdk.core.interfaces.UserNotificationListener;
import vng.com.sdk.core.interfaces.VGSDKSupportCenterListener;

/**
 * VNG方法调用辅助类
 */
public class VNGHelper {
    /**
     * 打开客服中心
     * @param activity 当前Activity
     * @param json 角色信息JSON字符串
     */
    public static void showCS(Activity activity, String json) {
        // runOnUiThread runs the body at once when already on the main thread and otherwise posts
        // it, so the method returns before the support center opens and any exception surfaces
        // only in the log.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null, empty or malformed json leaves jsonObject null, and getStringValue
                    // then falls back to the cached role fields instead of aborting the call.
                    JSONObject jsonObject = null;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            jsonObject = new JSONObject(json);
                        } catch (Exception e) {
                            GalaLogManager.e("VNGHelper", "JSON 解析失败: " + e.getMessage());
                        }
                    }

                    // Each field prefers the JSON value and falls back to the static field last
                    // stored in BaseUpdateUserInfoFunction, or to "" when that is null too.
                    String roleName = getStringValue(jsonObject, "roleName", BaseUpdateUserInfoFunction.roleName);
                    String level = getStringValue(jsonObject, "roleLevel", BaseUpdateUserInfoFunction.roleLevel);
                    String guild = getStringValue(jsonObject, "partyName", BaseUpdateUserInfoFunction.partyName);
                    String serverId = getStringValue(jsonObject, "zoneId", BaseUpdateUserInfoFunction.zoneId);
                    String serverName = getStringValue(jsonObject, "zoneName",  BaseUpdateUserInfoFunction.zoneName);
                    // hotfixVersion has no cached counterpart, so an absent or empty value becomes
                    // "0".
                    String hotfix = getStringValue(jsonObject, "hotfixVersion", "0");



                    String modelName = Build.MODEL;
                    String deviceId = DeviceInfoUtil.getAndroidID(activity);
                    String appVersion = ApplicationInfoUtil.getAppVersionName(activity);
                    // The content line joins four parts with underscores, e.g. version "1.2.0",
                    // hotfix "3", model "Pixel 7" and an Android ID give "1.2.0_3_Pixel 7_<id>";
                    // an empty hotfix still shows as "0".
                    String content = appVersion+"_"+hotfix+"_"+modelName+"_"+deviceId;
                    VGSDKSupportInfo supportInfo = new VGSDKSupportInfo();
                    supportInfo.setRoleName(roleName);
                    supportInfo.setLevel(level);
                    supportInfo.setGuild(guild);
                    supportInfo.setServerId(serverId);
                    supportInfo.setContent(content);

                    // The listener outlives this call: the SDK invokes onAction, onClosed and
                    // onError later from its own flow.
                    VGSDKSupport.openSupportCenter(supportInfo, new VGSDKSupportCenterListener() {
                        @Override
                        public void onAction(Map<String, ?> payload) {
                            GalaLogManager.d("VNGHelper", "CS 门户操作: " + payload);
                            // An empty payload is logged and dropped, so the game gets no ticket
                            // event for it.
                            if (payload == null || payload.isEmpty()) {
                                GalaLogManager.e("VNGHelper", "CS 门户操作 payload 为空");
                                return;
                            }
                            try {
                                // Each map entry is copied one-to-one into a flat JSON object,
                                // e.g. a single-entry map becomes {"key":value}; if any put is
                                // rejected, nothing at all is sent.
                                JSONObject payloadJson = new JSONObject();
                                for (Map.Entry<String, ?> entry : payload.entrySet()) {
                                    payloadJson.put(entry.getKey(), entry.getValue());
                                }
                                // The serialized payload is forwarded unchanged as a string, so
                                // the game must parse the same keys the SDK supplied.
                                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_vng_cs_ticket_report", payloadJson.toString());
                            } catch (JSONException e) {
                                GalaLogManager.e("VNGHelper", "payload 转 JSON 失败: " + e.getMessage());
                            }
                        }


                        @Override
                        public void onClosed() {
                            GalaLogManager.d("VNGHelper", "客服关闭");
                        }

                        @Override
                        public void onError(VGSDKError error) {
                            // Support-center errors are only logged; nothing is dispatched to the
                            // game.
                            GalaLogManager.e("VNGHelper", "客服异常:"+error.getMessage());
                        }
                    });
                } catch (Exception e) {
                    // This catch covers only work done synchronously inside run(), such as
                    // building the support info or the openSupportCenter call itself.
                    GalaLogManager.e("VNGHelper", "showCS 异常: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 显示用户通知WebView
     * @param activity 当前Activity
     * @param json 角色信息JSON字符串
     */
    public static void showWebView(Activity activity, String json) {
        // The notification page is opened on the UI thread, with the same empty or invalid JSON
        // fallback as showCS.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = null;
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            jsonObject = new JSONObject(json);
                        } catch (Exception e) {
                            GalaLogManager.e("VNGHelper", "JSON 解析失败: " + e.getMessage());
                        }
                    }

                    // The role lookup follows showCS, with roleId added, which this page needs and
                    // the support center does not.
                    String roleName = getStringValue(jsonObject, "roleName", BaseUpdateUserInfoFunction.roleName);
                    String roleId = getStringValue(jsonObject, "roleId", BaseUpdateUserInfoFunction.roleId);
                    String level = getStringValue(jsonObject, "roleLevel", BaseUpdateUserInfoFunction.roleLevel);
                    String guild = getStringValue(jsonObject, "partyName", BaseUpdateUserInfoFunction.partyName);
                    String serverId = getStringValue(jsonObject, "zoneId", BaseUpdateUserInfoFunction.zoneId);
                    String serverName = getStringValue(jsonObject, "zoneName",  BaseUpdateUserInfoFunction.zoneName);

                    UserNotificationInfo userNotificationInfo;
                    userNotificationInfo = new UserNotificationInfo();
                    userNotificationInfo.setRoleName(roleName);
                    userNotificationInfo.setRoleId(roleId);
                    userNotificationInfo.setLevel(level);
                    userNotificationInfo.setGuild(guild);
                    userNotificationInfo.setServerId(serverId);
                    // Both the close and error callbacks only log, so the game receives no event
                    // from this page.
                    PASS.showUserNotification(userNotificationInfo, new UserNotificationListener() {
                        @Override
                        public void onComplete() {
                            GalaLogManager.d("VNGHelper","用户关闭了webview");
                        }

                        @Override
                        public void onError(Error error) {
                            GalaLogManager.e("VNGHelper","webview异常"+error.getMessage());
                        }
                    });
                } catch (Exception e) {
                    GalaLogManager.e("VNGHelper", "showWebView 异常: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 显示自定义WebView
     * @param activity 当前Activity
     * @param url webview URL
     */
    public static void showCustomWebView(Activity activity, String url) {
        // The url is passed through without any check here; any handling of a null or malformed
        // address is left to PASS.showWebView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the page and page errors are both only logged.
                    PASS.showWebView(url, new ShowPageListener() {
                        @Override
                        public void onComplete() {
                            GalaLogManager.d("VNGHelper", "用户关闭自定义webview");
                        }

                        @Override
                        public void onError(Error error) {
                            GalaLogManager.e("VNGHelper", "自定义webview异常"+error.getMessage());
                        }
                    });
                } catch (Exception e) {
                    GalaLogManager.e("VNGHelper", "showCustomWebView 异常: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 调用商店评分弹窗
     */
    public static void goToStoreReview(Activity activity, String json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The rating prompt takes no arguments, and this call has no try/catch around it,
                // unlike the other entry points.
                PASS.rating();
            }
        });
    }

    /**
     * 分享
     * @param activity 当前Activity
     * @param json 包含分享参数的JSON字符串
     */
    public static void share(Activity activity, String json) {
        // Every failure path in share ends in dispatchShareResult, so the game gets exactly one
        // fail event per rejected request; success is reported later by the platform listener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parse errors fall to the JSONException branch below, which reports an empty
                    // shareWayType because the platform is not known yet.
                    JSONObject jsonObject = new JSONObject(json);
                    // optString with a "" fallback turns absent keys into empty strings, which the
                    // emptiness checks below then reject.
                    String shareWayType = jsonObject.optString("shareWayType", "");
                    String imageUrl = jsonObject.optString("imageUrl", "");
                    String caption = jsonObject.optString("caption", "");

                    // 验证必填字段
                    if (TextUtils.isEmpty(shareWayType)) {
                        GalaLogManager.e("VNGHelper", "分享失败: 分享平台为空");
                        dispatchShareResult(2002, "分享平台为空", "");
                        return;
                    }
                    // The checks run in a fixed order: platform, then path, then file existence;
                    // so a request missing both reports only "platform empty".
                    if (TextUtils.isEmpty(imageUrl)) {
                        GalaLogManager.e("VNGHelper", "分享失败: 图片路径为空");
                        dispatchShareResult(2002, "图片路径为空", shareWayType);
                        return;
                    }

                    // imageUrl is treated as a local filesystem path, not a web address; the
                    // existence check happens before any decoding or URI building.
                    File file = new File(imageUrl);
                    if (!file.exists()) {
                        GalaLogManager.e("VNGHelper", "分享失败: 图片文件不存在");
                        dispatchShareResult(2002, "图片文件不存在", shareWayType);
                        return;
                    }

                    // 根据平台调用不同的分享方法
                    if ("Facebook".equalsIgnoreCase(shareWayType)) {
                        // Platform matching ignores case, so "facebook" and "FACEBOOK" both take
                        // this branch; only Facebook gets the caption.
                        shareToFacebook(imageUrl, caption, shareWayType);
                    } else if ("Instagram".equalsIgnoreCase(shareWayType)) {
                        shareToInstagram(imageUrl, shareWayType);
                    } else {
                        // Any other platform string is reported back with the value the caller
                        // sent, e.g. "Twitter" yields code 2002 with shareWayType "Twitter".
                        GalaLogManager.e("VNGHelper", "分享失败: 不支持的分享平台 " + shareWayType);
                        dispatchShareResult(2002, "不支持的分享平台", shareWayType);
                    }
                } catch (JSONException e) {
                    // Both catch branches use code 2002 with the exception text appended, so the
                    // game can tell causes apart only by message.
                    GalaLogManager.e("VNGHelper", "JSON 解析失败: " + e.getMessage());
                    dispatchShareResult(2002, "JSON 解析失败: " + e.getMessage(), "");
                } catch (Exception e) {
                    GalaLogManager.e("VNGHelper", "分享异常: " + e.getMessage());
                    // Exceptions thrown by the share helpers are caught there and reported with
                    // the real platform; this branch sees only faults from this method's own
                    // steps.
                    dispatchShareResult(2002, "分享异常: " + e.getMessage(), "");
                }
            }
        });
    }

    /**
     * 分享到 Facebook
     * @param imageUrl 图片路径
     * @param caption 图片说明
     * @param shareWayType 分享平台
     */
    private static void shareToFacebook(String imageUrl, String caption, String shareWayType) {
        try {
            // BitmapFactory.decodeFile returns null rather than throwing when the file exists but
            // cannot be decoded, hence the explicit null check that follows.
            Bitmap photo = BitmapFactory.decodeFile(imageUrl);
            if (photo == null) {
                GalaLogManager.e("VNGHelper", "分享失败: 无法加载图片");
                dispatchShareResult(2002, "无法加载图片", shareWayType);
                return;
            }

            // Facebook receives the decoded Bitmap in memory together with the caption, unlike
            // Instagram, which is given a file URI.
            PASS.shareToSocial(new ShareType.FacebookPhoto(caption, photo), new SocialListener<Object>() {
                @Override
                public void onSuccess(Object data) {
                    GalaLogManager.d("VNGHelper", "Facebook 分享成功");
                    // Success sends a null payload, so the game learns only that some share
                    // succeeded and not which platform.
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                }

                @Override
                public void onFail(String reason) {
                    GalaLogManager.e("VNGHelper", "Facebook 分享失败: " + reason);
                    dispatchShareResult(2002, reason, shareWayType);
                }

                @Override
                public void onCancel() {
                    GalaLogManager.d("VNGHelper", "Facebook 分享取消");
                    // A user cancellation is reported as a failure with code 2002, just like a
                    // real error.
                    dispatchShareResult(2002, "用户取消分享", shareWayType);
                }
            });
        } catch (Exception e) {
            GalaLogManager.e("VNGHelper", "Facebook 分享异常: " + e.getMessage());
            dispatchShareResult(2002, "分享异常: " + e.getMessage(), shareWayType);
        }
    }

    /**
     * 分享到 Instagram
     * @param imageUrl 图片路径
     * @param shareWayType 分享平台
     */
    private static void shareToInstagram(String imageUrl, String shareWayType) {
        try {
            // The file was already checked in share; it is rebuilt here only to produce a URI.
            File imageFile = new File(imageUrl);
            Uri imageUri = Uri.fromFile(imageFile);

            // The success callback receives a post id string, which is only logged and then
            // ignored.
            PASS.shareToSocial(new ShareType.InstagramPhotoFeed(imageUri), new SocialListener<String>() {
                @Override
                public void onSuccess(String postId) {
                    GalaLogManager.d("VNGHelper", "Instagram 分享成功");
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                }

                @Override
                public void onFail(String reason) {
                    GalaLogManager.e("VNGHelper", "Instagram 分享失败: " + reason);
                    dispatchShareResult(2002, reason, shareWayType);
                }

                @Override
                public void onCancel() {
                    GalaLogManager.d("VNGHelper", "Instagram 分享取消");
                    dispatchShareResult(2002, "用户取消分享", shareWayType);
                }
            });
        } catch (Exception e) {
            GalaLogManager.e("VNGHelper", "Instagram 分享异常: " + e.getMessage());
            dispatchShareResult(2002, "分享异常: " + e.getMessage(), shareWayType);
        }
    }

    /**
     * 回调分享结果
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @param shareWayType 分享平台
     */
    private static void dispatchShareResult(int errorCode, String errorMessage, String shareWayType) {
        // Builds the single failure shape the game sees:
        // {"code":2002,"message":...,"shareWayType":...}; the caller's code is passed through
        // unchanged.
        try {
            JSONObject payload = new JSONObject();
            payload.put("code", errorCode);
            payload.put("message", errorMessage);
            payload.put("shareWayType", shareWayType);
            // If building the JSON fails, the event is not sent and the failure is only logged.
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", payload.toString());
        } catch (JSONException e) {
            GalaLogManager.e("VNGHelper", "回调失败: " + e.getMessage());
        }
    }

    /**
     * 安全获取 JSON 中的字符串值，如果解析失败或值为空则返回默认值
     * @param jsonObject JSON 对象（可能为 null）
     * @param key 字段名
     * @param defaultValue 默认值
     * @return 字符串值或默认值
     */
    private static String getStringValue(JSONObject jsonObject, String key, String defaultValue) {
        // isNull is true both for a missing key and for an explicit JSON null, so both take the
        // default.
        if (jsonObject == null || jsonObject.isNull(key)) {
            return defaultValue == null ? "" : defaultValue;
        }
        try {
            // optString converts non-string values to text, e.g. a numeric roleLevel 35 becomes
            // "35".
            String value = jsonObject.optString(key);
            // An empty string counts as missing, so {"roleName":""} still yields the cached name;
            // a null default always becomes "", never null.
            return TextUtils.isEmpty(value) ? (defaultValue == null ? "" : defaultValue) : value;
        } catch (Exception e) {
            GalaLogManager.e("VNGHelper", "获取 JSON 字段 " + key + " 失败: " + e.getMessage());
            // The fallback here mirrors the two earlier branches, so callers never receive null
            // from this method.
            return defaultValue == null ? "" : defaultValue;
        }
    }
}
