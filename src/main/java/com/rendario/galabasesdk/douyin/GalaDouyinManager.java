/*
 * Starts a Douyin share from a JSON request, either to the publish page with images or videos and
 * optional hashtags, or to a friend with one image. sdkShare initialises the SDK once per process,
 * checks that Douyin is installed, then branches on shareWayType. Each local path is checked to
 * exist and, when Douyin supports FileProvider, turned into a content URI with read access granted
 * to three Douyin packages. Requests name GalaDouyinEntryActivity as their entry, so the share
 * result is reported from there; failures found before launching Douyin are sent to the game here
 * as JSON events.
 */
package com.rendario.galabasesdk.douyin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithShare;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.dataProcessing.GalaFileProvider;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抖音分享实现类。
 */
public class GalaDouyinManager implements IGalaSDKManagerWithShare {

    private static final String TAG = "DouyinShare";

    /**
     * Read permission on each shared URI is granted to all three packages, since the code does not
     * pick which one is installed.
     */
    private static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    private static final String DOUYIN_LITE_PACKAGE = "com.ss.android.ugc.aweme.lite";
    private static final String DOUYIN_HOTSOON_PACKAGE = "com.ss.android.ugc.live";

    // SDK 是否已初始化
    private static volatile boolean sSdkInited = false;

    @Override
    public void sdkShare(final Activity activity, final String channelData) {
        // 初始化抖音 SDK（读取 clientKey）
        initSdkIfNeeded(activity);

        // 检测抖音是否安装
        DouYinOpenApi api = DouYinOpenApiFactory.create(activity);
        // Checked before any parsing, so a missing app gives code 2001 even for malformed
        // channelData.
        if (!api.isAppInstalled()) {
            GalaLogManager.e(TAG, "抖音未安装");
            dispatchFail(2001, "抖音未安装", "");
            return;
        }

        try {
            JSONObject json = new JSONObject(channelData);
            String shareWayType = json.optString("shareWayType");
            // shareType defaults to "Image"; any value other than "Video" is later handled as
            // images.
            String shareType = json.optString("shareType", "Image");

            // A missing shareWayType reads as an empty string and falls to the default branch with
            // code 2002.
            switch (shareWayType) {
                case "DouyinPublish":
                    shareToPublishPage(activity, api, json, shareType);
                    break;
                case "DouyinFriend":
                    shareToFriend(activity, api, json);
                    break;
                default:
                    GalaLogManager.e(TAG, "未知的 shareWayType: " + shareWayType);
                    dispatchFail(2002, "未知的分享方式: " + shareWayType, shareWayType);
                    break;
            }
        } catch (JSONException e) {
            // Malformed channelData is reported with an empty shareWayType because it could not be
            // read.
            GalaLogManager.e(TAG, "JSON 解析失败", e);
            dispatchFail(2002, "JSON 解析失败: " + e.getMessage(), "");
        }
    }

    // -----------------------------------------------------------------------
    // SDK 初始化
    // -----------------------------------------------------------------------

    private void initSdkIfNeeded(Activity activity) {
        // Double-checked locking on a volatile flag: the unlocked check skips the lock after the
        // first call, and the second check stops two threads that both passed the first from
        // initialising twice.
        if (sSdkInited) return;
        synchronized (GalaDouyinManager.class) {
            if (sSdkInited) return;
            String clientKey = FileUtil.readSDKPropertyInfo(activity, "gala_base_douyin_share_clientkey");
            DouYinOpenApiFactory.init(new DouYinOpenConfig(clientKey));
            // Set only after init returns, so if reading the key or init throws, the flag stays
            // false and the next share retries.
            sSdkInited = true;
        }
    }

    // -----------------------------------------------------------------------
    // 分享到发布页
    // -----------------------------------------------------------------------

    private void shareToPublishPage(Activity activity, DouYinOpenApi api,
                                    JSONObject json, String shareType) throws JSONException {
        ArrayList<String> mediaPaths = buildMediaPaths(activity, api, json, shareType);
        // Empty means no given path pointed to an existing file, so nothing is shared and the
        // failure carries "DouyinPublish".
        if (mediaPaths.isEmpty()) {
            dispatchFail(2002, "文件路径无效或文件不存在", "DouyinPublish");
            return;
        }

        MediaContent mediaContent = new MediaContent();
        Share.Request request = new Share.Request();

        // Names the activity whose onResp turns Douyin's reply into a success or failure event.
        request.callerLocalEntry = "com.rendario.galabasesdk.douyin.GalaDouyinEntryActivity";

        if ("Video".equals(shareType)) {
            VideoObject videoObject = new VideoObject();
            videoObject.mVideoPaths = mediaPaths;
            mediaContent.mMediaObject = videoObject;

            // shareToPublish 为 true 且抖音支持时，直接进入发布页
            String shareToPublishStr = json.optString("shareToPublish");
            // Only a case-insensitive "true" enables it; a missing field reads as "" and stays
            // false.
            boolean shareToPublish = "true".equalsIgnoreCase(shareToPublishStr);
            // Even when asked, the flag is set only if the installed Douyin supports it, otherwise
            // the normal share flow is used.
            if (shareToPublish && api.isAppSupportShareToPublish()) {
                request.shareToPublish = true;
            }
        } else {
            // 默认按图片处理
            ImageObject imageObject = new ImageObject();
            imageObject.mImagePaths = mediaPaths;
            mediaContent.mMediaObject = imageObject;
        }

        request.mMediaContent = mediaContent;

        // 话题标签（可选）
        String hashtagsStr = json.optString("hashtags");
        // Hashtags come as one comma-separated string, e.g. "a, ,b " becomes ["a","b"]; if every
        // part is blank the tag list is left unset.
        if (!hashtagsStr.isEmpty()) {
            ArrayList<String> hashTagList = new ArrayList<>();
            for (String tag : hashtagsStr.split(",")) {
                String trimmed = tag.trim();
                if (!trimmed.isEmpty()) {
                    hashTagList.add(trimmed);
                }
            }
            if (!hashTagList.isEmpty()) {
                request.mHashTagList = hashTagList;
            }
        }

        // Sending the request only launches Douyin; the outcome arrives later in the entry
        // activity, not here.
        api.share(request);
    }

    // -----------------------------------------------------------------------
    // 分享给好友
    // -----------------------------------------------------------------------

    private void shareToFriend(Activity activity, DouYinOpenApi api, JSONObject json) throws JSONException {
        // Checked first, so an unsupported version fails before imageUrl is read.
        if (!api.isAppSupportShareToContacts()) {
            dispatchFail(2002, "当前抖音版本不支持分享给好友（需 11.4.0+）", "DouyinFriend");
            return;
        }

        String imageUrl = json.optString("imageUrl");
        if (imageUrl.isEmpty()) {
            dispatchFail(2002, "好友分享需要提供 imageUrl", "DouyinFriend");
            return;
        }

        // Null means the file does not exist; a FileProvider error does not give null, since the
        // raw path is returned instead.
        String filePath = prepareFilePath(activity, api, imageUrl);
        if (filePath == null) {
            dispatchFail(2002, "文件不存在: " + imageUrl, "DouyinFriend");
            return;
        }

        ArrayList<String> imagePaths = new ArrayList<>();
        imagePaths.add(filePath);

        ImageObject imageObject = new ImageObject();
        imageObject.mImagePaths = imagePaths;

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;

        ShareToContact.Request request = new ShareToContact.Request();
        request.mMediaContent = mediaContent;
        // Replies go to the same entry activity, which tells them apart from publish replies by
        // response class.
        request.callerLocalEntry = "com.rendario.galabasesdk.douyin.GalaDouyinEntryActivity";

        api.shareToContacts(request);
    }

    // -----------------------------------------------------------------------
    // 构建媒体路径
    // -----------------------------------------------------------------------

    private ArrayList<String> buildMediaPaths(Activity activity, DouYinOpenApi api,
                                               JSONObject json, String shareType) throws JSONException {
        // Paths that fail preparation are dropped, not reported, so the list may be shorter than
        // the input or empty.
        ArrayList<String> result = new ArrayList<>();

        // 优先使用 mediaPaths（JSON 数组）
        String mediaPathsStr = json.optString("mediaPaths");
        if (!mediaPathsStr.isEmpty()) {
            try {
                // The mediaPaths text is parsed as a JSON array, e.g. ["/a.png","/missing.png"]
                // yields only the first entry; text that is not an array, e.g. /a.png, throws and
                // is tried as one path instead.
                JSONArray jsonArray = new JSONArray(mediaPathsStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String path = jsonArray.getString(i);
                    String prepared = prepareFilePath(activity, api, path);
                    if (prepared != null) {
                        result.add(prepared);
                    }
                }
            } catch (JSONException e) {
                // 若不是 JSON 数组，尝试作为单个路径
                String prepared = prepareFilePath(activity, api, mediaPathsStr);
                if (prepared != null) {
                    result.add(prepared);
                }
            }
        }

        // 若 mediaPaths 为空，按 shareType 取 videoUrl / imageUrl
        if (result.isEmpty()) {
            // Fallback used only when mediaPaths gave nothing: videoUrl for "Video", imageUrl for
            // every other shareType.
            String url;
            if ("Video".equals(shareType)) {
                url = json.optString("videoUrl");
            } else {
                url = json.optString("imageUrl");
            }
            if (!url.isEmpty()) {
                String prepared = prepareFilePath(activity, api, url);
                if (prepared != null) {
                    result.add(prepared);
                }
            }
        }

        return result;
    }

    // -----------------------------------------------------------------------
    // 准备文件路径（验证文件存在，转换 FileProvider URI）
    // -----------------------------------------------------------------------

    /**
     * 验证文件存在；若抖音支持 FileProvider，则转换为 content URI 字符串并授予抖音读取权限。
     *
     * @return 有效的字符串路径，若文件不存在则返回 null
     */
    private String prepareFilePath(Activity activity, DouYinOpenApi api, String rawPath) {
        // rawPath must be a local file path; the existence check is the only validation, and a
        // missing file gives null.
        File file = new File(rawPath);
        if (!file.exists()) {
            GalaLogManager.e(TAG, "文件不存在: " + rawPath);
            return null;
        }

        // Without FileProvider support the plain path is passed to Douyin unchanged.
        if (api.isShareSupportFileProvider()) {
            try {
                // The authority is the app package plus ".galafileprovider", e.g.
                // "com.example.game.galafileprovider".
                Uri uri = GalaFileProvider.getUriForFile(
                        activity,
                        activity.getPackageName() + ".galafileprovider",
                        file);
                // 授予抖音所有包权限
                activity.grantUriPermission(DOUYIN_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Grants are per package, so each Douyin variant needs its own call to read the
                // same URI.
                activity.grantUriPermission(DOUYIN_LITE_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission(DOUYIN_HOTSOON_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return uri.toString();
            } catch (IllegalArgumentException e) {
                GalaLogManager.e(TAG, "FileProvider 获取 URI 失败，回退到文件路径: " + rawPath, e);
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths; the raw path is used instead of failing the share.
                return rawPath;
            }
        }
        return rawPath;
    }

    // -----------------------------------------------------------------------
    // 回调分发
    // -----------------------------------------------------------------------

    private void dispatchFail(int errorCode, String message, String shareWayType) {
        // Same payload shape as the entry activity uses, so the game reads launch-time and
        // result-time failures alike; this version shows no toast.
        try {
            JSONObject json = new JSONObject();
            json.put("code", errorCode);
            json.put("message", message);
            json.put("shareWayType", shareWayType);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", json.toString());
        } catch (JSONException e) {
            GalaLogManager.e(TAG, "dispatchFail 失败", e);
        }
    }
}
