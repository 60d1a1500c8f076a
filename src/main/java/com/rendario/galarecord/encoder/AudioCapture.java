/*
 * Captures this app's own playback audio through a media projection, encodes it as AAC and hands
 * the encoded samples to a shared muxer. Callers check support, call prepare with the projection
 * and recording start time, then start, which launches one capture thread. That thread loops: it
 * reads PCM, queues it into the codec and drains codec output into the muxer. stop raises the
 * stopping flag, stops the recorder so a blocked read returns, joins the thread (which sends end
 * of stream) and then releases the codec and recorder. Timestamps come from a base offset fixed on
 * the first chunk plus the count of frames queued so far.
 */
package com.rendario.galarecord.encoder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Process;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.nio.ByteBuffer;

/**
 * 应用内音频捕获 + AAC 编码。
 * <p>
 * 使用 {@link AudioPlaybackCaptureConfiguration} 通过 {@link MediaProjection}
 * 捕获本 uid 与指定 usage 的播放音频，编码为 AAC（44.1 kHz / 立体声 / 128 kbps），
 * 随后直接写入 {@link MuxerWrapper}。
 * <p>
 * 最低要求 Android 10（API 29）。
 */
public class AudioCapture {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    /**
     * Two bytes per sample matches 16-bit PCM, so one stereo frame is 4 bytes and one second is
     * 44,100 × 4 = 176,400 bytes.
     */
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int BIT_RATE = 128_000;
    /**
     * Each dequeue attempt waits up to 10 ms. So a data chunk gets up to 3 × 10 = 30 ms to find an
     * input buffer, and end of stream gets up to 50 × 10 = 500 ms.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;
    private static final long JOIN_TIMEOUT_MS = 5_000L;
    private static final long DRAIN_TIMEOUT_MS = 3_000L;
    private static final int INPUT_QUEUE_RETRY = 3;
    private static final int EOS_QUEUE_RETRY = 50;

    private final MuxerWrapper muxer;
    private OnRecordErrorListener onErrorListener;

    private AudioRecord audioRecord;
    private MediaCodec codec;
    private Thread captureThread;
    /**
     * running and stopping are written by the caller's thread and read by the capture thread, so
     * both are volatile.
     */
    private volatile boolean running;
    private volatile boolean stopping;

    /**
     * Stays -1 until the codec reports its output format and the muxer adds the track. The muxer
     * ignores samples written with a negative index.
     */
    private int trackIndex = -1;
    private int bufferSize;
    /**
     * Counts dropped PCM chunks, one per failed input dequeue, not individual samples.
     */
    private int droppedSampleCount;
    private long startNs;
    /**
     * -1 means no base yet. It is set once, from the first non-empty read.
     */
    private long audioBaseUs = -1;
    /**
     * Frames (per-channel samples) already given a timestamp, whether queued or dropped. This
     * count drives every presentation time.
     */
    private long totalSamples;
    /**
     * Start of the end-of-stream drain, used for its 3 s limit.
     */
    private long drainDeadlineBaseNs;

    /** 能力報告：接入端 dump 时记录下是否启用、及未启用原因。*/
    public static class Support {
        public final boolean supported;
        /**
         * Empty when supported, otherwise the first failed check in checkSupport.
         */
        public final String reason;

        Support(boolean supported, String reason) {
            this.supported = supported;
            this.reason = reason;
        }
    }

    /**
     * 供接入端 dump 上报的能力检测，依次检查：
     * <ol>
     *     <li>系统版本 &lt; Android 10（API 29）</li>
     *     <li>接入方未在 AndroidManifest 声明 RECORD_AUDIO</li>
     *     <li>RECORD_AUDIO 未授权</li>
     *     <li>应用不允许音频捕获（allowAudioPlaybackCapture 为 false）</li>
     * </ol>
     */
    public static Support checkSupport(Context context) {
        // The first failed check wins. The version test comes first because the later
        // capture-policy call needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new Support(false, "系统低于 Android 10，不支持应用内音频采集");
        }
        if (!isPermissionDeclared(context)) {
            return new Support(false, "接入方未在 AndroidManifest 中声明 RECORD_AUDIO 权限");
        }
        // A permission can be declared in the manifest yet not granted at runtime, so this is
        // checked separately.
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return new Support(false, "RECORD_AUDIO 权限未授予");
        }
        if (!isCaptureAllowed(context)) {
            return new Support(false, "应用禁止了音频捕获（allowAudioPlaybackCapture 为 false）");
        }
        return new Support(true, "");
    }

    /**
     * 检测接入方 AndroidManifest 中是否声明 RECORD_AUDIO。
     */
    public static boolean isPermissionDeclared(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Null when the manifest requests no permissions at all.
            if (info.requestedPermissions == null) {
                return false;
            }
            for (String permission : info.requestedPermissions) {
                if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            GalaLogManager.e(e);
            // Any lookup failure is reported as "not declared".
            return false;
        }
    }

    /**
     * 检测应用是否允许被捕获音频（API 29+，AndroidManifest 的
     * allowAudioPlaybackCapture）。
     */
    private static boolean isCaptureAllowed(Context context) {
        try {
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                // With no AudioManager, or on an exception below, capture is treated as allowed.
                // Only an explicit policy other than ALLOW_CAPTURE_BY_ALL makes the check fail.
                return true;
            }
            return audioManager.getAllowedCapturePolicy()
                    == AudioAttributes.ALLOW_CAPTURE_BY_ALL;
        } catch (Exception e) {
            GalaLogManager.e(e);
            return true;
        }
    }

    public AudioCapture(MuxerWrapper muxer) {
        this.muxer = muxer;
    }

    public void setOnErrorListener(OnRecordErrorListener listener) {
        this.onErrorListener = listener;
    }

    /**
     * 创建并配置好编码器与 AudioRecord，但不开跑。须在系统内录授权（MediaProjection）
     * 之后、{@link #start()} 之前调用。
     * @return 成功则为 true；失败记录日志后返回 false。
     */
    public boolean prepare(MediaProjection projection, long startNs) {
        GalaLogManager.i("GalaRecord", "AudioCapture prepare");
        // Must come from System.nanoTime, because computeAudioBaseUs subtracts it from nanoTime
        // and from a monotonic AudioTimestamp.
        this.startNs = startNs;
        try {
            // The capture filter names this process's uid and the game, media and unknown usages.
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUid(Process.myUid())
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();

            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer <= 0) {
                GalaLogManager.w("GalaRecord",
                        "AudioRecord.getMinBufferSize 返回 " + minBuffer);
                return false;
            }
            // Twice the minimum, used both as the read chunk size and as the codec's max input
            // size, so one read always fits one input buffer. For example, a minimum of 3,528
            // bytes gives 7,056-byte chunks, which is 1,764 frames or 40 ms.
            bufferSize = minBuffer * 2;

            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build();

            audioRecord = new AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(config)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(bufferSize)
                    .build();
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                GalaLogManager.w("GalaRecord", "AudioRecord 初始化失败");
                // Releasing here leaves both fields null, so a later start() returns false.
                release();
                return false;
            }

            MediaFormat mf = MediaFormat.createAudioFormat(
                    MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
            mf.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mf.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            mf.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            // Configured but not started. start() starts it.
            codec.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            GalaLogManager.e(e);
            release();
            return false;
        }
    }

    /**
     * 开始音频采集与编码线程。
     * @return 成功则为 true；失败记录日志后返回 false。
     */
    public boolean start() {
        // Both objects exist only after a successful prepare.
        if (audioRecord == null || codec == null) {
            return false;
        }
        try {
            codec.start();
            audioRecord.startRecording();
        } catch (Exception e) {
            GalaLogManager.e(e);
            // Nothing is released here. A later stop() finds no thread and so releases both
            // objects.
            return false;
        }
        // Set before the thread starts so the loop condition holds on its first check.
        running = true;
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                captureLoop();
            }
        }, "GalaRecord-AudioCapture");
        captureThread.start();
        GalaLogManager.i("GalaRecord", "AudioCapture 已启动");
        return true;
    }

    /**
     * 停止后 join 采集线程以保证 EOS 有序处理，然后释放编码器与 AudioRecord。
     */
    public void stop() {
        GalaLogManager.i("GalaRecord", "AudioCapture stop");
        // stopping is set before running is cleared. This way, errors and negative reads caused by
        // the shutdown lead to end of stream instead of an error callback.
        stopping = true;
        running = false;

        // AudioRecord.stop() 会唤醒 read() 阻塞，使采集线程在发出 EOS 后尽快结束。
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }

        if (droppedSampleCount > 0) {
            GalaLogManager.w("GalaRecord",
                    "AudioCapture 共丢弃 " + droppedSampleCount + " 段 PCM");
        }

        boolean canRelease = true;
        if (captureThread != null) {
            try {
                // The thread normally ends after the end-of-stream drain, which is bounded by
                // about 0.5 s of queue retries plus the 3 s drain limit, well under the 5 s join.
                captureThread.join(JOIN_TIMEOUT_MS);
                if (captureThread.isAlive()) {
                    // 线程没结束：遗留线程仍会访问编码器，此时释放会与其并发，故放弃释放。
                    GalaLogManager.e("GalaRecord",
                            "AudioCapture 采集线程未能结束，放弃释放编码器以避免与其并发访问", null);
                    canRelease = false;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Release is skipped because the thread may still be
                // running.
                Thread.currentThread().interrupt();
                canRelease = false;
            }
            // Cleared so a repeated stop() skips the join. release() also checks for null, so
            // calling it twice is harmless.
            captureThread = null;
        }
        if (canRelease) {
            release();
        }
    }

    private void captureLoop() {
        // A single buffer, sized in prepare, is reused for every read.
        byte[] buffer = new byte[bufferSize];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int read;
            try {
                read = audioRecord.read(buffer, 0, buffer.length);
            } catch (Exception e) {
                GalaLogManager.e(e);
                notifyError("音频采集异常");
                return;
            }
            // A zero result queues nothing, and the loop continues while running. Negative results
            // (error codes) end capture; while stopping they go straight to the EOS step.
            if (read < 0) {
                if (stopping) {
                    break;
                }
                GalaLogManager.w("GalaRecord", "AudioRecord.read 返回 " + read);
                notifyError("音频采集异常");
                return;
            }
            if (read > 0) {
                // The first non-empty chunk fixes the base offset that all later timestamps build
                // on.
                if (audioBaseUs < 0) {
                    audioBaseUs = computeAudioBaseUs(read);
                }
                if (!queueInput(buffer, read, false)) {
                    // queueInput returns false here only on a codec exception. Returning from any
                    // of these error paths ends the thread without sending end of stream.
                    return;  // 已通知错误
                }
            }
            // Without end of stream, drainOutput returns as soon as no output is ready, so reading
            // resumes promptly.
            if (!drainOutput(info, false)) {
                return;
            }
        }
        // 停止：送入带 EOS 标志的空输入缓冲，并排空至 EOS。
        drainDeadlineBaseNs = System.nanoTime();
        // The result is ignored. If end of stream cannot be queued, the drain below ends by
        // timeout.
        queueInput(buffer, 0, true);
        drainOutput(info, true);
    }

    /**
     * 将一段 PCM 送入编码器输入缓冲（或 EOS）。采集线程独占编码器输入端，
     * 此处无需加锁。
     * @return 输入已提交或已丢弃返回 true；EOS 入队失败或编码异常返回 false。
     */
    private boolean queueInput(byte[] buffer, int length, boolean eos) {
        int retry = eos ? EOS_QUEUE_RETRY : INPUT_QUEUE_RETRY;
        int inIndex = -1;
        try {
            // The post-decrement gives exactly retry attempts.
            while (retry-- > 0) {
                inIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (inIndex >= 0) {
                    break;
                }
            }
            if (inIndex < 0) {
                if (eos) {
                    GalaLogManager.w("GalaRecord", "音频 EOS 入队失败，收尾将依赖超时");
                    return false;
                }
                // 连续出不来输入缓冲：丢弃本段，但仍推进时间戳以免音画不同步。
                totalSamples += length / BYTES_PER_SAMPLE / CHANNEL_COUNT;
                droppedSampleCount++;
                return true;
            }
            ByteBuffer in = codec.getInputBuffer(inIndex);
            if (in != null) {
                in.clear();
                if (length > 0) {
                    in.put(buffer, 0, length);
                }
            }
            int bufferFlags = eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            // End of stream is queued with length 0. nextPresentationTimeUs(0) returns the next
            // timestamp without advancing the frame count.
            codec.queueInputBuffer(inIndex, 0, length,
                    nextPresentationTimeUs(length), bufferFlags);
            return true;
        } catch (Exception e) {
            GalaLogManager.e(e);
            notifyError("音频编码异常");
            return false;
        }
    }

    /**
     * 排空编码器输出。{@code endOfStream} 为 true 时调用方已发出 EOS，一直排空
     * 至收到 EOS 缓冲或等待超时为止。
     * @return 正常结束返回 true；编码异常返回 false（已通知）。
     */
    private boolean drainOutput(MediaCodec.BufferInfo info, boolean endOfStream) {
        while (true) {
            int outIndex;
            try {
                outIndex = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            } catch (Exception e) {
                GalaLogManager.e(e);
                notifyError("音频编码异常");
                return false;
            }
            // Outside end of stream, "no output ready" hands control back to the read loop. During
            // end of stream, polling continues until the EOS buffer arrives or 3 s pass.
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return true;
                }
                // 等待 EOS 出现，设时间上限以免无限阻塞。
                long waitedNs = System.nanoTime() - drainDeadlineBaseNs;
                if (waitedNs > DRAIN_TIMEOUT_MS * 1_000_000L) {
                    GalaLogManager.w("GalaRecord", "音频等待 EOS 超时，强制结束收尾");
                    return true;
                }
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // This call can start the muxer if it was the last expected track.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                if (trackIndex < 0) {
                    notifyError("音频轨道创建失败");
                    return false;
                }
            } else if (outIndex >= 0) {
                try {
                    ByteBuffer out = codec.getOutputBuffer(outIndex);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec config data is carried by the output format, so its size is
                        // zeroed. The buffer is still released and its flags are still checked.
                        info.size = 0;
                    }
                    if (info.size > 0 && out != null) {
                        muxer.writeSample(trackIndex, out, info);
                    }
                    // Released before the end-of-stream check so the last buffer goes back to the
                    // codec too. Other negative indexes simply loop again.
                    codec.releaseOutputBuffer(outIndex, false);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    notifyError("音频编码异常");
                    return false;
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    GalaLogManager.i("GalaRecord", "AudioCapture 收到 EOS，编码结束");
                    return true;
                }
            }
        }
    }

    /**
     * 计算音频 pts 基准（微秒），以录制起点 startNs 为零点。
     * <p>
     * 优先用 {@link AudioTimestamp} 推算采集起点的 MONOTONIC 时间并扣除录制起点；
     * {@code getTimestamp} 不可用时兜底为「当前时间 − firstBytes 对应时长」。
     *
     * @param firstBytes 已从 AudioRecord 读入但未送入编码器的块大小（字节数）。
     * @return 音频 pts 基准（微秒），即首块音频目标时间戳。
     */
    private long computeAudioBaseUs(int firstBytes) {
        // firstBytes 对应的时长，兜底估算时从当前时间中扣除
        final long bufDurUs = (long) firstBytes * 1_000_000L
                / ((long) SAMPLE_RATE * CHANNEL_COUNT * BYTES_PER_SAMPLE);
        // Microseconds since startNs at the moment the first chunk has already been read.
        final long nowUs = (System.nanoTime() - startNs) / 1_000L;
        try {
            AudioTimestamp ts = new AudioTimestamp();
            // A frame position of 0 carries no elapsed duration, so the fallback is used then.
            if (audioRecord.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS
                    && ts.framePosition > 0) {
                // (ts.nanoTime - 已采集帧时长) 为采集起点的 MONOTONIC 时间，扣除录制起点 startNs 得到相对偏移
                final long tsBased = Math.max(0, (ts.nanoTime
                        - ts.framePosition * 1_000_000_000L / SAMPLE_RATE - startNs) / 1_000L);
                GalaLogManager.i("GalaRecord",
                        "音频起始偏移(采集时间戳)：" + tsBased + "us，未补偿值 " + nowUs
                        + "us，补偿 " + (nowUs - tsBased) + "us");
                return tsBased;
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        // 兜底：getTimestamp 不可用时，以当前时间扣除 firstBytes 对应时长
        final long fallback = Math.max(0, nowUs - bufDurUs);
        GalaLogManager.w("GalaRecord",
                "音频起始偏移(缓冲区估算)：" + fallback + "us，未补偿值 " + nowUs
                + "us，扣除 " + bufDurUs + "us");
        return fallback;
    }

    /**
     * 计算下一段 PCM 的 presentation time（微秒）：本段起点（录制起点 PTS 基准
     * baseUs + 已编码样本对应时长）。此处只按已编码样本推进，严格单调，保证音轨连续。
     */
    private long nextPresentationTimeUs(int totalBytes) {
        // baseUs：本段起点（录制起点 PTS 基准 + 已编码样本对应时长），严格单调
        final long baseUs = Math.max(0, audioBaseUs);
        // For example, a base of 500,000 µs and 88,200 frames already counted give 500,000 +
        // 2,000,000 = 2,500,000 µs.
        final long presentationTimeUs = baseUs
                + totalSamples * 1_000_000L / SAMPLE_RATE;
        // The count advances after the value is computed, so the returned time is this chunk's
        // start.
        totalSamples += totalBytes / BYTES_PER_SAMPLE / CHANNEL_COUNT;
        return presentationTimeUs;
    }

    private void notifyError(String message) {
        // Errors during a requested stop are expected side effects of shutdown and are not
        // reported.
        if (stopping) {
            return;
        }
        // The listener field is read once so the null check and the call see the same object.
        OnRecordErrorListener listener = onErrorListener;
        if (listener != null) {
            listener.onError(message);
        }
    }

    private void release() {
        if (audioRecord != null) {
            try {
                // stop() is attempted only on an initialized recorder. release() runs regardless,
                // each inside its own try so one failure does not skip the rest.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            audioRecord = null;
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            try {
                codec.release();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            codec = null;
        }
    }
}
