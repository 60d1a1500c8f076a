/*
 * Runs a foreground service that holds one recording session inside the ScreenRecordBinder it
 * hands to clients. onCreate makes a single-thread stop executor and a main-looper Handler,
 * attaches them to the binder and starts foreground mode; binds and rebinds attach them again. A
 * client calls prepareRecorder with the projection permission result, then startRecord. Stopping
 * always goes through stopRecordAndGetResult: stopRecord runs it on the calling thread and is also
 * used by onDestroy, while a stop ordered by the system runs it on the stop executor and posts the
 * result back to the main thread. Results go to the game as named success or fail events.
 */
package com.rendario.galarecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galarecord.encoder.OnRecordErrorListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 屏幕录制前台服务，承载一次完整的录制会话。
 * <p>
 * {@link #onCreate()} 建立主线程调度器和停止线程，并通过 {@link #prepareForScreenRecording()} 提升为前台服务。
 * 重绑后复用同一个 Binder 实例以保留已准备的录制器。
 * 主线程 {@link Handler} 由 Service 持有并在 {@link #onDestroy()} 清空。
 */
public class ScreenRecordService extends Service {

    /**
     * A single final instance, so the prepared Recorder and its flags survive an unbind followed
     * by a rebind.
     */
    private final ScreenRecordBinder binder = new ScreenRecordBinder();
    private Handler mainHandler;
    /**
     * It has one thread, so stops ordered by the system run one at a time and off the projection
     * callback thread.
     */
    private ExecutorService stopExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        GalaLogManager.i("GalaRecord", "ScreenRecordService onCreate");
        stopExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, "GalaRecord-Stop");
            }
        });
        mainHandler = new Handler(Looper.getMainLooper());
        // Attached before the notification is posted, so the binder works even if going to
        // foreground fails.
        binder.attach(this, stopExecutor, mainHandler);
        prepareForScreenRecording();
    }

    /**
     * 启动前台服务，根据系统版本适配 NotificationChannel 与重要性。
     */
    private void prepareForScreenRecording() {
        try {
            // The app's launcher icon serves as both the small icon and the large icon.
            int iconId = getApplicationInfo().icon;
            String description = getString(R.string.recording);
            Notification.Builder builder = new Notification.Builder(getApplicationContext())
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), iconId))
                    .setSmallIcon(iconId)
                    .setContentText(description);

            // Notification channels are required from Android O; creating a channel again with the
            // same id does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "notification_record";
                builder.setChannelId(channelId);
                NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(channelId,
                        "notification_record",
                        NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channel);
            }
            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_SOUND;
            // If this throws, the catch sends a fail event to the game, but the service keeps
            // running as a normal, non-foreground service.
            startForeground(1, notification);
        } catch (Exception e) {
            GalaLogManager.e("GalaRecord", "启动录屏服务失败", e);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "启动录屏服务失败");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        GalaLogManager.i("GalaRecord", "ScreenRecordService onBind");
        // Attaches the same executor and Handler again, so a binder that has been reused keeps
        // working references.
        binder.attach(this, stopExecutor, mainHandler);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        GalaLogManager.i("GalaRecord", "ScreenRecordService onUnbind");
        // 保留 Binder 中已准备的录制器，重绑时走 onRebind
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        GalaLogManager.i("GalaRecord", "ScreenRecordService onRebind");
        binder.attach(this, stopExecutor, mainHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GalaLogManager.i("GalaRecord", "ScreenRecordService onDestroy");
        // 停止尚未结束的录制并分发结果；已停止过的录制不会重复分发结束事件
        binder.stopRecord();
        // shutdown() still lets queued stop tasks finish. The binder keeps its own reference, so a
        // later execute() throws RejectedExecutionException, and stopRecordAsync turns that into
        // an error callback.
        if (stopExecutor != null) {
            stopExecutor.shutdown();
            stopExecutor = null;
        }
        mainHandler = null;
    }

    /**
     * 录屏服务的内部 Binder。提供 {@link #prepareRecorder} 初始化 Recorder、
     * {@link #startRecord()} 启动录制、{@link #stopRecord()} 停止录制三个对外方法。
     * <p>
     * {@link #stopRecord()} 在调用线程上同步停止录制器。
     */
    public static class ScreenRecordBinder extends Binder {

        /**
         * Replaced on each prepareRecorder; the old instance is only dropped from this field.
         */
        private Recorder recorder;
        private Context serviceContext;
        private ExecutorService stopExecutor;
        private Handler mainHandler;
        /**
         * True only when Recorder.start() has returned true for the current recorder; the
         * StopResult copies it to decide which event to send.
         */
        private boolean started = false;
        /**
         * 幂等标志：系统停止回调和主动停止请求两条路径共用同一个临界区，
         * 确保一次录制只产出并分发一个结束事件。
         */
        private boolean stopped = false;

        void attach(Context context, ExecutorService executor, Handler handler) {
            this.serviceContext = context;
            this.stopExecutor = executor;
            this.mainHandler = handler;
        }

        public synchronized void prepareRecorder(int resultCode, Intent resultData) {
            // Uses the context last given to attach, so attach must have run first, as onCreate
            // does.
            this.recorder = new Recorder(this.serviceContext, resultCode, resultData);
            started = false;
            // 复用同一个 Binder 时必须重置上一轮 stop 后的已停止状态，
            // 否则第二次录制的停止请求会被忽略。
            stopped = false;
        }

        /**
         * Both listeners are set before recorder.start(), because the Recorder copies the error
         * listener into its encoder and audio capture while it starts.
         */
        public synchronized void startRecord() {
            final Recorder recorder = this.recorder;
            GalaLogManager.i("GalaRecord", "ScreenRecordBinder startRecord: " + recorder);
            if (recorder != null) {
                // 系统停止录屏时，不在 MediaProjection 回调线程上同步停止，而是交给独立停止线程收尾
                recorder.setOnStoppedBySystemListener(new Recorder.OnStoppedBySystemListener() {
                    @Override
                    public void onStoppedBySystem() {
                        // If the manager refuses, nothing happens here and the stop is left to the
                        // other path.
                        if (!RecordManager.getInstance().tryBeginStoppingBySystem()) {
                            return;
                        }
                        // Hands the teardown to the stop thread so the projection callback thread
                        // is not held while the Recorder releases its parts.
                        stopRecordAsync(new StopCallback() {
                            @Override
                            public void onStopped(StopResult result, Exception error) {
                                // The manager is told even when stopping failed, before either the
                                // fail event or the result is sent.
                                RecordManager.getInstance().onStoppedBySystem();
                                if (error != null) {
                                    GalaLogManager.e(error);
                                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "停止录屏失败");
                                    return;
                                }
                                dispatchStopResult(result);
                            }
                        });
                    }
                });
                recorder.setOnErrorListener(new OnRecordErrorListener() {
                    @Override
                    public void onError(String message) {
                        GalaLogManager.e("GalaRecord", "onError: " + message);
                        GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏失败");
                        // 通知生命周期管理器：编码/写出运行时异常视为录制失败
                        RecordManager.getInstance().onScreenRecordingFail();
                    }
                });
                // On failure, started stays false; a later stop still releases the parts that were
                // built but sends no event.
                if (recorder.start()) {
                    started = true;
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_start_recording", "");
                    if (recorder.isAudioEnabled()) {
                        GalaLogManager.i("GalaRecord", "开始录制（含音频）");
                    } else {
                        GalaLogManager.i("GalaRecord", "开始录制（无音频）：" + recorder.getAudioDisabledReason());
                    }
                } else {
                    GalaLogManager.e("GalaRecord", "开始录制失败");
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏失败");
                    RecordManager.getInstance().onScreenRecordingFail();
                }
            }
        }

        /**
         * Every outcome reaches the callback by a post to the main thread and never synchronously.
         * For example, with no executor the callback gets a null result and an
         * IllegalStateException.
         */
        void stopRecordAsync(final StopCallback callback) {
            final ExecutorService executor = stopExecutor;
            final Handler handler = mainHandler;
            if (executor == null || handler == null) {
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStopped(null, new IllegalStateException("录屏服务停止线程未初始化"));
                        }
                    });
                }
                return;
            }
            try {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        StopResult result = null;
                        Exception error = null;
                        try {
                            // Exceptions from the teardown are caught here and passed to the
                            // callback instead of ending the stop thread.
                            result = stopRecordAndGetResult();
                        } catch (Exception e) {
                            error = e;
                        }
                        final StopResult finalResult = result;
                        final Exception finalError = error;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onStopped(finalResult, finalError);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                if (callback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStopped(null, e);
                        }
                    });
                }
            }
        }

        /**
         * Shares the binder lock with prepareRecorder and startRecord, so a stop cannot overlap
         * them. It returns null when there is nothing to stop, and dispatchStopResult ignores
         * null.
         */
        private synchronized StopResult stopRecordAndGetResult() {
            final Recorder recorder = this.recorder;
            GalaLogManager.i("GalaRecord", "ScreenRecordBinder stopRecord，recorder: " + recorder);
            // 幂等：未 prepare 或已执行过停止时直接忽略，保证一次录制只分发一个结束事件
            if (recorder == null || stopped) {
                return null;
            }
            stopped = true;
            final String videoPath = recorder.getVideoPath();
            recorder.stop();
            // isOutputValid is read after recorder.stop(), which is where the Recorder sets it.
            return new StopResult(started, recorder.isOutputValid(), videoPath);
        }

        /**
         * For example, started true with outputValid false sends the fail event, while started
         * true with outputValid true sends the success event with the file path.
         */
        void dispatchStopResult(StopResult result) {
            if (result == null) {
                return;
            }
            // 未实际开始录制即被停止：不向游戏侧再发失败事件
            if (!result.started) {
                GalaLogManager.i("GalaRecord", "未开始录制即停止，不派发失败事件");
                return;
            }
            if (result.outputValid) {
                GalaLogManager.i("GalaRecord", "结束录制，视频文件位置：" + result.videoPath);
                // 以成功结束事件派发，dataText 携带视频文件绝对路径
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_success", result.videoPath);
            } else {
                // 已开始录制但未产出有效文件，派发失败事件
                GalaLogManager.w("GalaRecord", "录制流程异常，未产出有效文件");
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_recording_fail", "录屏失败");
            }
        }

        /**
         * Runs the whole Recorder teardown on the calling thread, which is the main thread when
         * onDestroy calls it.
         */
        public void stopRecord() {
            dispatchStopResult(stopRecordAndGetResult());
        }

        /**
         * A fixed snapshot taken while the binder lock is held; the binder reads its private
         * fields directly because the class is nested inside it.
         */
        static final class StopResult {
            private final boolean started;
            private final boolean outputValid;
            private final String videoPath;

            private StopResult(boolean started, boolean outputValid, String videoPath) {
                this.started = started;
                this.outputValid = outputValid;
                this.videoPath = videoPath;
            }
        }

        /**
         * Gets a null result with an error on failure, or a null result with no error when there
         * was nothing to stop.
         */
        interface StopCallback {
            void onStopped(StopResult result, Exception error);
        }
    }
}
