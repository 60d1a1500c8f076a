/*
 * Routes a JSON share request from the game by its shareWayType to one of two paths: a platform
 * SDK manager whose sdkShare receives the raw params, or intentShare, which hands text or a local
 * image to IntentShare for a named social platform. For several channels a per-platform config
 * switch chooses between the two paths, and two channels also require their app to be installed.
 * call always returns an empty string. Results reach the game as events:
 * gala_base_sdk_share_success on success, or gala_base_sdk_share_fail with a JSON body from
 * dispatchResult that carries a code, a message and the channel name.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.IntentShare;
import com.rendario.galabasesdk.douyin.GalaDouyinManager;
import com.rendario.galabasesdk.facebook.GalaFaceBookManager;
import com.rendario.galabasesdk.qq.GalaQQManager;
import com.rendario.galabasesdk.sinaweibo.GalaSinaWeiboManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.appinfo.ApplicationInfoUtil;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.wechat.GalaWeChatManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFunction implements GalaSdkIFunction {
    private static final String TAG = "Share";
    /**
     * Reassigned by every switch case that breaks out before the shared sdkShare step, so at that
     * step it holds the manager picked by the current call.
     */
    private IGalaSDKManagerWithShare iGalaSDKManager;

    @Override
    public Object call(String params, Activity activity) {
        // Declared outside the try so the catch block can still name the channel; it stays empty
        // if params is not valid JSON.
        String shareWayType = "";
        // 处理分享逻辑
        try {
            JSONObject jsonObject = new JSONObject(params);
            shareWayType = jsonObject.optString("shareWayType");
            switch (shareWayType) {
                case "QQFriend":// QQ好友
                case "QQSpace":// QQ空间
                    // When the QQ switch is off, both QQ cases fall back to an intent share under
                    // the single QQ platform; the QQ SDK manager is used only when the switch is
                    // on.
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_qq_switch.name())) {
                        intentShare(activity, IntentShare.SocialPlatform.QQ, params);
                        return "";
                    }
                    iGalaSDKManager = new GalaQQManager();
                    break;
                // These channels have no SDK path here and always go through intentShare.
                case "KakaoTalk"://Kakao Talk
                    intentShare(activity, IntentShare.SocialPlatform.KakaoTalk, params);
                    return "";
                case "TikTok"://TikTok
                    intentShare(activity, IntentShare.SocialPlatform.TikTok, params);
                    return "";
                case "Telegram"://Telegram
                    intentShare(activity, IntentShare.SocialPlatform.TELEGRAM, params);
                    return "";
                case "VK":
                    intentShare(activity, IntentShare.SocialPlatform.VK, params);
                    return "";
                case "Discord":
                    intentShare(activity, IntentShare.SocialPlatform.Discord, params);
                    return "";
                case "SinaWeibo":// 新浪微博
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_sinaweibo_switch.name())) {
                        intentShare(activity, IntentShare.SocialPlatform.WEIBO, params);
                        return "";
                    }
                    iGalaSDKManager = new GalaSinaWeiboManager();
                    break;
                case "WeChatFriend":// 微信好友
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_wechat_switch.name())) {
                        intentShare(activity, IntentShare.SocialPlatform.WECHAT_FRIEND, params);
                        return "";
                    }
                    iGalaSDKManager = new GalaWeChatManager();
                    break;
                case "WeChatFriendCircle"://微信朋友圈
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_wechat_switch.name())) {
                        intentShare(activity, IntentShare.SocialPlatform.WECHAT_FRIEND_CIRCLE, params);
                        return "";
                    }
                    iGalaSDKManager = new GalaWeChatManager();
                    break;
                case "Facebook":
                    // The install check runs before the switch check, so a missing app is reported
                    // as 2001 even when this channel's switch is off.
                    if (!ApplicationInfoUtil.isAppInstalled(activity, "com.facebook.katana")) {
                        GalaLogManager.e(TAG, "尚未安装facebook");
                        dispatchResult(2001, "应用未安装", jsonObject.optString("shareWayType"));
                        return "";
                    }
                    // With the app installed but the switch off, the call returns with no intent
                    // fallback and no event sent to the game.
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_facebook_switch.name())) {
                        return "";
                    }
                    iGalaSDKManager = new GalaFaceBookManager();
                    break;
                case "Twitter":
                    intentShare(activity, IntentShare.SocialPlatform.Twitter, params);
                    return "";
                case "Instagram":
                    intentShare(activity, IntentShare.SocialPlatform.Instagram, params);
                    return "";
                case "Line"://Line好友
                    intentShare(activity, IntentShare.SocialPlatform.LINE, params);
                    return "";
                case "DouyinFriend"://抖音好友
                case "DouyinPublish"://抖音发布
                    // Checks run in a fixed order: a disabled switch reports 2002 without looking
                    // for the app, and only an enabled switch leads to the install check, which
                    // shows a toast and reports 2001.
                    if (!GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_douyin_share_switch.name())) {
                        dispatchResult(2002, "抖音分享未开启", shareWayType);
                        return "";
                    }
                    if (!ApplicationInfoUtil.isAppInstalled(activity, "com.ss.android.ugc.aweme")) {
                        Toast.makeText(activity, "尚未安装抖音客户端,请安装后重试", Toast.LENGTH_SHORT).show();
                        dispatchResult(2001, "应用未安装", shareWayType);
                        return "";
                    }
                    iGalaSDKManager = new GalaDouyinManager();
                    break;
                // Gallery needs no switch or install check; SaveImg2GalleryFunction is stored as
                // the share manager, so the common sdkShare step below receives the params.
                case "Gallery"://保存到相册
                    //调用保存相册方法
                    iGalaSDKManager = new SaveImg2GalleryFunction();
                    break;
                case "SystemShare"://系统分享
                    // The link is preferred and content is the fallback, the reverse of
                    // intentShare; for {"link":"","content":"hi"} the shared text is "hi".
                    String systemText = jsonObject.optString("link");
                    if (TextUtils.isEmpty(systemText)) {
                        systemText = jsonObject.optString("content");
                    }
                    if (!TextUtils.isEmpty(systemText)) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // 设置分享内容的类型为文本
                        intent.setType("text/plain");
                        // 添加你想分享的文字，可以是字符串或URL等
                        intent.putExtra(Intent.EXTRA_TEXT, systemText);
                        // 启动分享意图
                        activity.startActivity(Intent.createChooser(intent, "Share"));
                        // Success is sent as soon as the chooser is started, before the user picks
                        // a target or finishes sharing.
                        GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                    }else {
                        GalaLogManager.LogE("分享文本为空");
                        dispatchResult(2002, "分享文本为空", shareWayType);
                    }
                    return "";
                // Reached for an unknown or missing shareWayType; optString returns an empty
                // string for a missing key, which matches no case.
                default:
                    GalaLogManager.e(TAG, "未匹配到可用分享渠道");
                    dispatchResult(2002, "未匹配到可用分享渠道", jsonObject.optString("shareWayType"));
                    return "";

            }

            // Only the cases that break out of the switch get here, each having just assigned the
            // manager, which receives the original params string unchanged.
            iGalaSDKManager.sdkShare(activity, params);
        } catch (Exception e) {
            GalaLogManager.e(e);
            dispatchResult(2002, "程序错误" + e.getMessage(), shareWayType);
        }
        return "";
    }

    /**
     * Shares text or a local image through IntentShare; failures reported directly here use the
     * platform enum name as the channel, so QQSpace with its switch off is reported as QQ.
     */
    public void intentShare(Activity activity, IntentShare.SocialPlatform socialPlatform, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when shareType is missing, which lands in the JSONException handler
            // below as a 2002 failure.
            String shareType = jsonObject.getString("shareType");
            switch (shareType) {
                case "Text":
                case "Url":
                    String content = jsonObject.optString("content");
                    // Content is preferred over link here; an empty content falls back to link,
                    // and if both are empty an empty string is passed on.
                    String contentR = TextUtils.isEmpty(content) ? jsonObject.optString("link") : content;
                    IntentShare.shareText(activity, socialPlatform, contentR, new IntentShare.onShareListener() {
                        @Override
                        public void onSuccess() {
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                        }

                        @Override
                        public void onFail(int code, String message, String share) {
                            GalaLogManager.e(TAG, message);
                            dispatchResult(code, message, share);
                        }
                    });
                    break;
                case "Image":
                    String imageUrl = jsonObject.optString("imageUrl");
                    // imageUrl is treated as a local file path, not a web address, so a remote URL
                    // fails the existence check.
                    File imageFile = new File(imageUrl);
                    if (!imageFile.exists()) {
                        GalaLogManager.e(TAG, "文件不存在");
                        dispatchResult(2002, "文件不存在", socialPlatform.name());
                        return;
                    }
                    // The authority is the app package plus .galafileprovider, which must match a
                    // FileProvider declared for the app; getUriForFile throws
                    // IllegalArgumentException for a file outside that provider's configured
                    // paths, and since that is not a JSONException it propagates to the caller.
                    Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".galafileprovider", imageFile);
                    IntentShare.sharePicture(activity, socialPlatform, imageUri, new IntentShare.onShareListener() {
                        @Override
                        public void onSuccess() {
                            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_success", null);
                        }

                        @Override
                        public void onFail(int code, String message, String share) {
                            GalaLogManager.e(TAG, message);
                            dispatchResult(code, message, share);
                        }
                    });
                    break;
                // Any other shareType is reported as 2002 under the platform name.
                default:
                    GalaLogManager.e(TAG, "不支持的分享类型");
                    dispatchResult(2002, "不支持的分享类型", socialPlatform.name());
                    break;
            }
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "分享失败", e);
            dispatchResult(2002, "程序错误" + e.getMessage(), socialPlatform.name());
        }
    }

    /**
     * Packs a failure into {code, message, shareWayType} and sends it as gala_base_sdk_share_fail;
     * this file uses 2001 for a missing app and 2002 for other failures, while codes from
     * IntentShare listeners pass through as given.
     */
    public static void dispatchResult(int code, String message, String shareWayType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            jsonObject.put("shareWayType", shareWayType);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", jsonObject.toString());
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "回调失败", e);
        }
    }
}
