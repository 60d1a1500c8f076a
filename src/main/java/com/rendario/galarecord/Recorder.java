/*
 * Records the screen into an mp4 file under the app's external "Record" folder. A MediaProjection
 * mirrors the display into a VirtualDisplay that draws onto the VideoEncoder's input surface. An
 * optional AudioCapture runs beside it, and both write through one MuxerWrapper that is told how
 * many tracks to expect. start() builds these parts in a fixed order and returns false at the
 * first failed step; it leaves whatever it already built in the fields for stop() to release.
 * stop() runs once and tears down in order, then records whether the muxer ever started. A
 * Recorder cannot be reused after stop.
 */
package com.rendario.galarecord;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galarecord.encoder.AudioCapture;
import com.rendario.galarecord.encoder.MuxerWrapper;
import com.rendario.galarecord.encoder.OnRecordErrorListener;
import com.rendario.galarecord.encoder.VideoEncoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 屏幕录制的内部业务类，负责：
 * <ul>
 *   <li>通过 {@link MediaProjection} 拿到屏幕数据，交给 {@link VideoEncoder} 编码</li>
 *   <li>通过 {@link AudioCapture} 采集设备内部播放的音频</li>
 *   <li>由 {@link MuxerWrapper} 统一管理轨道，写入同一个 mp4 文件</li>
 * </ul>
 * 是否录制音频由 {@link AudioCapture#checkSupport} 决定；音频不可用或启动失败时只记录原因，不影响无音频录屏。
 * <p>
 * MediaProjection 的停止回调（onStop）跑在独立的 HandlerThread 上，避免阻塞主线程。
 */
public class Recorder {

    /**
     * Frame rate handed to VideoEncoder.prepare together with the screen size and the derived bit
     * rate.
     */
    private static final int FRAME_RATE = 60;

    /**
     * 码率系数：码率 = width * BIT_RATE_FACTOR * height。
     */
    private static final int BIT_RATE_FACTOR = 5;

    /**
     * 音频轨准备完成的等待超时。超时后封装器仍未启动（即 {@link MuxerWrapper#isStarted()} 为 false）时，
     * 放弃录音、保住视频。
     */
    private static final long TRACK_READY_TIMEOUT_MS = 5000L;

    /**
     * Needed by start() for checkSupport and getMediaProjection, and cleared at the end of stop();
     * the stopped check in start() comes first, so a stopped Recorder never reads it as null.
     */
    private volatile Context context;
    private final int resultCode;
    private final Intent data;
    /**
     * Assigned only after the stop callback is registered, so stop() finds a projection that
     * always carries the callback it must unregister.
     */
    private volatile MediaProjection mediaProjection;
    private volatile VirtualDisplay virtualDisplay;

    /**
     * Built in the constructor; stop() unregisters and drops it before stopping the projection.
     */
    private MediaProjection.Callback mediaProjectionCallback;
    /**
     * Hosts both the projection stop callback and the audio watchdog; it is created by start() and
     * quit last in stop().
     */
    private HandlerThread callbackThread;
    /**
     * Even values produced by initScreenParameter; they are used for the encoder size, the bit
     * rate and the VirtualDisplay, so all three agree.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenDpi;
    /**
     * Fixed once in the constructor from the local time to the second; two Recorders created in
     * the same second get the same path.
     */
    private final String videoPath;

    /** 写出的视频文件绝对路径。 */
    public String getVideoPath() {
        return videoPath;
    }
    /**
     * Copied into the encoder and the audio capture while start() builds them, so it must be set
     * before start(); a later call does not reach parts that already exist.
     */
    private OnRecordErrorListener onErrorListener;

    /**
     * When no listener is set, the projection callback calls stop() directly on the callback
     * thread instead.
     */
    public void setOnStoppedBySystemListener(OnStoppedBySystemListener listener) {
        this.onStoppedBySystemListener = listener;
    }

    // ====== 音视频组件，stop 中置空以防内存泄漏 ======
    private volatile VideoEncoder videoEncoder;
    private volatile MuxerWrapper muxer;
    /** 音频录制组件；音频不可用或录音失败时为 null。 */
    private volatile AudioCapture audioCapture;
    /** 当前视频录制是否带音频轨。 */
    private volatile boolean audioEnabled;
    /** 音频不可用原因；仅用于日志，不影响录屏成功事件。 */
    private volatile String audioDisabledReason = "";
    /**
     * Read once into a local by the projection callback, so a concurrent setter cannot change it
     * between the null check and the call.
     */
    private volatile OnStoppedBySystemListener onStoppedBySystemListener;

    /** 封装器是否曾成功启动，即是否产出了有效视频文件。 */
    private volatile boolean outputValid;

    /**
     * Guarded by this object's monitor, because start() and stop() are both synchronized; once
     * true, it makes start() refuse and later stop() calls return at once.
     */
    private boolean stopped;

    public interface OnStoppedBySystemListener {
        void onStoppedBySystem();
    }

    /**
     * Only reads display metrics, fixes the output path and builds the callback; the projection is
     * not acquired until start().
     */
    public Recorder(Context context, int resultCode, Intent data) {
        this.context = context;
        this.resultCode = resultCode;
        this.data = data;
        initScreenParameter(context);
        String videoPathFormat = "yyyy-MM-dd-HH-mm-ss";
        // 生成 路径yyyy-MM-dd-HH-mm-ss.mp4 的视频路径
        String format = new SimpleDateFormat(videoPathFormat).format(new Date());
        format = format.replace(" ", "");
        // Directory called "Record" under the app-specific external files dir; createMuxer creates
        // it if it is missing.
        File reocrdDir = context.getExternalFilesDir("Record");
        File videoFile = new File(reocrdDir, format + ".mp4");
        videoPath = videoFile.getAbsolutePath();
        // Delivered on callbackThread's Handler, never on the main thread.
        mediaProjectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                GalaLogManager.i("GalaRecord", "系统停止了录屏");
                OnStoppedBySystemListener listener = onStoppedBySystemListener;
                if (listener != null) {
                    listener.onStoppedBySystem();
                } else {
                    // stop() is synchronized, so this waits for any start() or stop() that is
                    // running on another thread.
                    stop();
                }
            }
        };
    }

    /**
     * Takes the current display metrics and rounds each odd dimension down by one, e.g. 1081x2341
     * becomes 1080x2340, while the dpi is kept as is.
     */
    private void initScreenParameter(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        screenDpi = displayMetrics.densityDpi;
        //传递进来的视频宽度和高度，需要是偶数，否则会出问题
        if ((screenWidth & 01) == 01) {
            screenWidth--;
        }
        if ((screenHeight & 01) == 01) {
            screenHeight--;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        GalaLogManager.d("GalaRecord", "屏幕宽高比为 " + screenWidth + ":" + screenHeight);

    }

    /**
     * 启动录制。依次注册 MediaProjection 回调、创建混音器、视频编码器、音频采集器和 VirtualDisplay，
     * 最后启动视频编码器与音频采集。
     *
     * @return 本次录制是否成功启动；任何关键步骤失败均会返回 false
     */
    public synchronized boolean start() {
        GalaLogManager.i("GalaRecord", "Recorder start");

        // Stops a second start() on the same Recorder after it has been stopped.
        if (stopped) {
            GalaLogManager.w("GalaRecord", "Recorder 已停止，不能重复使用");
            return false;
        }

        MediaProjection mediaProjection = getMediaProjection();
        if (mediaProjection == null) {
            GalaLogManager.w("GalaRecord", "mediaProject == null");
            return false;
        }

        // MediaProjection 停止回调放在独立线程，避免阻塞主线程
        callbackThread = new HandlerThread("GalaRecord-Projection");
        callbackThread.start();
        mediaProjection.registerCallback(mediaProjectionCallback, new Handler(callbackThread.getLooper()));
        // If any later step returns false, the fields set so far remain, and the caller's stop()
        // releases them.
        this.mediaProjection = mediaProjection;

        // Audio is optional: when it is unsupported, only the reason is stored and video recording
        // goes on.
        AudioCapture.Support support = AudioCapture.checkSupport(context);
        audioEnabled = support.supported;
        audioDisabledReason = support.reason;
        if (!audioEnabled) {
            GalaLogManager.w("GalaRecord", "本次录制无音频：" + audioDisabledReason);
        }
        // The muxer is told to expect 2 tracks with audio or 1 without; disableAudio later calls
        // dropExpectedTrack on it when audio is dropped.
        MuxerWrapper muxer = createMuxer(audioEnabled ? 2 : 1);
        if (muxer == null) {
            GalaLogManager.w("GalaRecord", "muxer == null");
            return false;
        }
        this.muxer = muxer;

        // 音视频共用的起始时间基
        final long activatedTimeNanos = System.nanoTime();

        // The encoder is prepared before the VirtualDisplay is made, because createVirtualDisplay
        // needs its input surface.
        VideoEncoder videoEncoder = createVideoEncoder(muxer, activatedTimeNanos);
        if (videoEncoder == null) {
            GalaLogManager.w("GalaRecord", "videoEncoder == null");
            return false;
        }
        this.videoEncoder = videoEncoder;

        // When audio fails to prepare, the expected track is dropped and the method goes on with
        // video only, without returning false.
        if (audioEnabled) {
            AudioCapture audioCapture = new AudioCapture(muxer);
            audioCapture.setOnErrorListener(this.onErrorListener);
            if (audioCapture.prepare(mediaProjection, activatedTimeNanos)) {
                this.audioCapture = audioCapture;
            } else {
                disableAudio("音频初始化失败");
            }
        }

        VirtualDisplay virtualDisplay = createVirtualDisplay(mediaProjection, videoEncoder);
        if (virtualDisplay == null) {
            GalaLogManager.w("GalaRecord", "virtualDisplay == null");
            return false;
        }
        this.virtualDisplay = virtualDisplay;

        if (!videoEncoder.start()) {
            return false;
        }
        // This reads the field, so a capture that disableAudio has already cleared is skipped.
        if (audioCapture != null && !audioCapture.start()) {
            disableAudio("音频采集启动失败");
        }
        // 音频启动后设置软超时兜底，防止音频轨一直未就绪导致 Muxer 不 start、视频也写不进去。
        startTrackReadyWatchdog();
        return true;
    }

    /**
     * 启动"音频轨准备就绪"的软超时。仅当音频实际可用时生效：
     * 超时仍未 start 则放弃录音、保住视频。
     */
    private void startTrackReadyWatchdog() {
        // Uses the callback thread's looper, so the check runs on the same thread as the
        // projection stop callback.
        HandlerThread ht = callbackThread;
        // No watchdog when audio was disabled during start(), because then the muxer no longer
        // expects an audio track.
        if (ht == null || !audioEnabled) {
            return;
        }
        Handler h = new Handler(ht.getLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                MuxerWrapper m = muxer;
                // Fires once, 5000 ms after start(); if the muxer has started by then, or stop()
                // has cleared the field, it does nothing.
                if (m != null && !m.isStarted()) {
                    GalaLogManager.w("GalaRecord", "音频轨 " + TRACK_READY_TIMEOUT_MS + "ms 内未就绪，放弃音频以保住视频");
                    disableAudio("音频轨未在超时内就绪");
                }
            }
        }, TRACK_READY_TIMEOUT_MS);
    }

    /** 关闭音频录制，释放未就绪音频轨标记，继续写入视频。 */
    private synchronized void disableAudio(String reason) {
        GalaLogManager.w("GalaRecord", "本次录制无音频：" + reason);
        audioEnabled = false;
        audioDisabledReason = reason;
        AudioCapture capture = audioCapture;
        // The field is cleared before stop() is called, so start() and stop() do not stop this
        // capture a second time.
        audioCapture = null;
        if (capture != null) {
            capture.stop();
        }

        MuxerWrapper currentMuxer = muxer;
        if (currentMuxer != null) {
            currentMuxer.dropExpectedTrack();
        }
    }


    /**
     * Any exception, such as a bad permission result, becomes null, and start() then returns
     * false.
     */
    private MediaProjection getMediaProjection() {
        GalaLogManager.d("GalaRecord", "getMediaProjection");
        try {
            MediaProjectionManager mpr = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            return mpr.getMediaProjection(resultCode, data);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return null;
    }

    /**
     * A failed mkdirs is only logged, but an exception from the MuxerWrapper constructor is caught
     * and turns into null.
     */
    private MuxerWrapper createMuxer(int expectedTrackCount) {
        GalaLogManager.d("GalaRecord", "createMuxer, path: " + videoPath + ", 轨道数: " + expectedTrackCount);
        try {
            File videoFile = new File(videoPath);
            File parent = videoFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                GalaLogManager.w("GalaRecord", "视频目录创建失败：" + parent);
            }
            return new MuxerWrapper(videoPath, expectedTrackCount);
        } catch (Exception e) {
            GalaLogManager.e(e);
            return null;
        }
    }

    private VideoEncoder createVideoEncoder(MuxerWrapper muxer, long activatedTimeNanos) {
        GalaLogManager.d("GalaRecord", "createVideoEncoder");
        VideoEncoder videoEncoder = new VideoEncoder(muxer);
        videoEncoder.setOnErrorListener(this.onErrorListener);
        // For example, 1080 × 5 × 2340 = 12,636,000 bits per second.
        int bitRate = screenWidth * BIT_RATE_FACTOR * screenHeight;
        return videoEncoder.prepare(screenWidth, screenHeight, FRAME_RATE, bitRate,
                activatedTimeNanos) ? videoEncoder : null;
    }

    /**
     * AUTO_MIRROR mirrors the default display onto the encoder's surface; no display callback or
     * handler is passed, and any exception becomes null.
     */
    private VirtualDisplay createVirtualDisplay(MediaProjection mediaProjection, VideoEncoder videoEncoder) {
        GalaLogManager.d("GalaRecord", "createVirtualDisplay");
        int flag = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        try {
            return mediaProjection.createVirtualDisplay("Recorder", screenWidth, screenHeight,
                    screenDpi, flag, videoEncoder.getInputSurface(), null, null);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return null;
    }

    /**
     * 停止录制并释放所有资源。顺序：VirtualDisplay → AudioCapture → VideoEncoder →
     * MuxerWrapper → MediaProjection → 回调线程。
     */
    public synchronized void stop() {
        // The flag is set first, so a re-entrant call coming from the projection callback returns
        // at once.
        if (stopped) {
            GalaLogManager.i("GalaRecord", "Recorder 已停止，忽略重复调用");
            return;
        }
        stopped = true;
        GalaLogManager.i("GalaRecord", "Recorder stop");

        // The display is released first, so no new frames reach the encoder surface while the
        // encoder shuts down.
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            virtualDisplay = null;
        }
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (videoEncoder != null) {
            videoEncoder.stop();
            videoEncoder = null;
        }
        if (muxer != null) {
            // Read before the muxer is stopped; this is the only value that isOutputValid reports
            // later.
            outputValid = muxer.isStarted();
            muxer.stop();
            muxer = null;
        }
        if (mediaProjection != null) {
            // Unregistering before mediaProjection.stop() keeps the system-stop listener from
            // firing for a stop that was asked for here.
            if (mediaProjectionCallback != null) {
                try {
                    mediaProjection.unregisterCallback(mediaProjectionCallback);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                }
                mediaProjectionCallback = null;
            }
            try {
                mediaProjection.stop();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            mediaProjection = null;
        }
        if (callbackThread != null) {
            // quitSafely drops the watchdog if it has not yet run, because its time has not come
            // yet.
            callbackThread.quitSafely();
            callbackThread = null;
        }
        context = null;
    }

    /**
     * 停止后是否存在有效输出文件（封装器曾成功 start），用于决定成功/失败事件。
     *
     * @return 有效输出文件可用返回 true
     */
    public boolean isOutputValid() {
        // Stays false until stop() has run on a Recorder that had a muxer.
        return outputValid;
    }

    /** 本次录制是否启用音频。 */
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /** 本次未启用音频时的原因。 */
    public String getAudioDisabledReason() {
        return audioDisabledReason;
    }

    /** 设置录制过程中的错误监听。 */
    public void setOnErrorListener(OnRecordErrorListener listener) {
        this.onErrorListener = listener;
    }
}
