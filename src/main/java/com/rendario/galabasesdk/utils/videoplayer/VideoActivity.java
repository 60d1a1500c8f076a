/*
 * Full-screen player that shows one local video file named by the "filePath" intent extra and
 * closes itself when playback completes, when the video is touched, or when the file is missing.
 * The playback position is saved in onPause and restored in onResume. The back key is swallowed,
 * as is the back callback on API 36 devices for apps targeting 36, so only completion or a tap
 * ends playback.
 */
package com.rendario.galabasesdk.utils.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.File;

public class VideoActivity extends Activity {
    private VideoView video;
    private String fileName;
    /**
     * Position in milliseconds saved on pause; it starts at 0, so the first onResume seeks to the
     * start.
     */
    private int stopPosition;
    /**
     * Typed as Object so the field does not name the API 36 callback class; it is null whenever no
     * callback is registered.
     */
    private Object android16BackCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so a registered callback lasts as long as the
        // activity.
        registerAndroid16BackCallback();
        AbScreenUtil.adaptNotchScreen(this, true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Intent intent = getIntent();
        fileName = intent.getStringExtra("filePath");
        initVideo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // return true表示屏蔽系统按键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (video != null) {
            // This also runs right after onCreate, so playback is started here as well as in
            // initVideo.
            video.seekTo(stopPosition);
            video.start(); // 播放
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video != null) {
            video.pause();
            // Read after pausing so the next onResume continues from where playback stopped.
            stopPosition = video.getCurrentPosition();
        }
    }


    private void initVideo() {
        video = new VideoView(this);

        //VideoView绑定消息监听事件，播放完毕后finish关闭全屏activity
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishVideo();
            }
        });

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });

        //根据filepath，判断该资源是否存在，不存在则直接finish，返回上级activity
        File file = new File(fileName == null ? "" : fileName);

        if (file.exists()) {
            video.setVideoPath(file.getAbsolutePath());//指定视频播放路径
            video.setZOrderOnTop(true);
            video.start();//开始播放视频

            //设置VideoView播放视频的宽高充满全屏
            addContentView(video,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            //为VideoView添加点击事件，点击VideoView时也finish消失
            video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    finishVideo();
                    // Returning false leaves the touch event unconsumed; closing is already
                    // scheduled by finishVideo.
                    return false;
                }
            });
        } else {
            GalaLogManager.LogD("视频文件不存在--》" + fileName);
            finishVideo();
        }
    }

    //停止播放，200毫秒后以淡入淡出动画关闭activity
    protected void finishVideo() {
        if (video != null) {
            video.stopPlayback();
        }
        // Finish after 200 ms through a Handler on the calling thread, with a fade replacing the
        // default closing animation.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                VideoActivity.this.finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 200);

    }

    @Override
    protected void onDestroy() {
        unregisterAndroid16BackCallback();
        super.onDestroy();
    }

    private void registerAndroid16BackCallback() {
        // Needs both an API 36 device and an API 36 target; otherwise onKeyDown alone handles the
        // back key.
        if (Build.VERSION.SDK_INT < 36 || getApplicationInfo().targetSdkVersion < 36) {
            return;
        }
        android16BackCallback = Api36Impl.register(this);
    }

    private void unregisterAndroid16BackCallback() {
        // Only the device level is checked here; the null test covers the case where the target
        // level skipped registration.
        if (Build.VERSION.SDK_INT < 36 || android16BackCallback == null) {
            return;
        }
        Api36Impl.unregister(this, android16BackCallback);
        android16BackCallback = null;
    }

    /**
     * Keeps the API 36 back types in a nested class that is reached only after the version checks;
     * the registered callback does nothing, so back events at default priority are consumed.
     */
    private static final class Api36Impl {
        private static Object register(VideoActivity activity) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    // Back is ignored while the video plays, like in onKeyDown.
                }
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
            return callback;
        }

        private static void unregister(VideoActivity activity, Object callback) {
            activity.getOnBackInvokedDispatcher()
                    .unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }
}
