/*
 * Builds ACTION_SEND intents for text, an image, a video, or text plus an image, and sends each
 * one to a single app chosen by SocialPlatform. All four share methods go through
 * startShareIntent. It pins the package, and also the activity class when one is set. It then
 * launches the intent and reports the result to an optional listener. Success means only that the
 * activity started, not that the user finished sharing.
 */
package com.rendario.galabasesdk.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentShare {

    /**
     * onFail gets 2001 with "应用未安装" when no matching activity exists, and 2002 with the exception
     * message for any other launch error. Both cases also pass platform.name().
     */
    public interface onShareListener {
        void onSuccess();
        void onFail(int errno, String msg, String platform);
    }

    /**
     * Each constant pairs an app package with an optional activity class. An empty class pins only
     * the package, and the system then picks the activity inside that app that accepts the intent.
     */
    public enum SocialPlatform {
        Twitter("com.twitter.android", "com.twitter.composer.ComposerActivity"),
        Instagram("com.instagram.android", ""),
        TikTok("com.zhiliaoapp.musically", ""),
        QQ("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"),
        WECHAT_FRIEND_CIRCLE("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"),
        WECHAT_FRIEND( "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"),
        WEIBO("com.sina.weibo", ""),
        LINE("jp.naver.line.android", ""),
        KakaoTalk("com.kakao.talk", ""),
        Discord("com.discord", ""),
        VK("com.vkontakte.android","com.vkontakte.android.sharing.SharingExternalActivity"),
        TELEGRAM("org.telegram.messenger", "");
        private final String packageName;
        private final String cls;

        SocialPlatform(String packageName, String cls) {
            this.packageName = packageName;
            this.cls = cls;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getCls() {
            return cls;
        }
    }
    public static void shareText(Context context, SocialPlatform platform, String content, onShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        startShareIntent(context, platform, intent,listener);
    }
    public static void sharePicture(Context context, SocialPlatform platform, Uri imageUri, onShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startShareIntent(context, platform, intent, listener);
    }
    public static void shareVideo(Context context, SocialPlatform platform, Uri videoUri, onShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        startShareIntent(context, platform, intent, listener);
    }
    public static void shareTextAndPicture(Context context, SocialPlatform platform, String content, Uri imageUri, onShareListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startShareIntent(context, platform, intent, listener);
    }
    private static void startShareIntent(Context context, SocialPlatform platform, Intent intent, onShareListener listener) {
        intent.setPackage(platform.getPackageName());
        // Both a null and an empty class name skip the explicit component and leave only the
        // package filter.
        if (platform.getCls()!=null&&!platform.getCls().isEmpty()){
            intent.setClassName(platform.getPackageName(), platform.getCls());
        }
        try {
            context.startActivity(intent);
            // This runs as soon as startActivity returns without throwing.
            if (listener!=null){
                listener.onSuccess();
            }
        } catch (Exception e) {
            // For example, if the LINE package is not installed, the launch throws
            // ActivityNotFoundException, and the listener gets onFail(2001, "应用未安装", "LINE").
            if (e instanceof ActivityNotFoundException){
                if (listener!=null){
                    listener.onFail(2001,"应用未安装",platform.name());
                }
            } else {
                if (listener!=null){
                    listener.onFail(2002,e.getMessage(),platform.name());
                }
            }
        }
    }
}
