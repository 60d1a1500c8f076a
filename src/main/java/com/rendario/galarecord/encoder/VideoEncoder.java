package com.rendario.galarecord.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.nio.ByteBuffer;

/**
 * 视频编码器（Surface 输入模式，H.264 编码）。
 * <p>
 * 通过 {@link #getInputSurface()} 获取的 Surface 作为编码输入——渲染到该 Surface 的内容
 * 由 MediaCodec 编码为 H.264 帧。
 * <p>
 * 内部有一个 drain 线程：不断 dequeueOutputBuffer 取出编码好的帧，writeSample 给 MuxerWrapper。
 */
public class VideoEncoder {

    private static final String MIME_TYPE = "video/avc";
    // I 帧间隔（秒）
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue blocks at most 10 ms, which bounds how late the drain thread notices that the
     * stop drain timeout has passed.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10000; // 10ms
    // stop 等待 drain 线程退出的最长时间
    private static final long JOIN_TIMEOUT_MS = 5000;
    // stop 后等待编码器排空（收 EOS）的最长时间。EOS 可能迟迟不到，需此上限避免死等；
    // 取值低于 JOIN_TIMEOUT_MS，使 drain 线程能在 join 超时前自行收尾。
    private static final long DRAIN_TIMEOUT_MS = 3000;

    private final MuxerWrapper muxer;
    private MediaCodec codec;
    private Surface inputSurface;

    // 视频轨索引由 INFO_OUTPUT_FORMAT_CHANGED 后 codec.getOutputFormat() 给出
    private int trackIndex = -1;

    /** drain 线程回调错误的监听器（编码错误）。调用方需注意可能在非主线程触发 */
    private OnRecordErrorListener onErrorListener;
    // 编码链路已停止的标志：stop() 后置真。跨线程可见，用 volatile。
    private volatile boolean stopping;

    public VideoEncoder(MuxerWrapper muxer) {
        this.muxer = muxer;
    }

    /** 设置编码线程出错时的回调，业务侧可按需停止录制或做失败上报 */
    public void setOnErrorListener(OnRecordErrorListener listener) {
        this.onErrorListener = listener;
    }

    /** 录制起点（微秒） */
    private long startUs;

    // 视频 PTS 折算基准（微秒）。默认值为 long 最小值作未初始化哨兵，首帧时确定。
    private static final long PTS_OFFSET_UNSET = Long.MIN_VALUE;
    private long ptsOffsetUs = PTS_OFFSET_UNSET;

    // 首帧时间戳与录制起点的差值超过此阈值时，视为两者非同源时钟，改用首帧时间戳作折算基准
    private static final long CLOCK_MISMATCH_THRESHOLD_US = 10_000_000L;

    /**
     * 初始化编码器并创建输入 Surface。
     *
     * @param width      画面宽度（像素）
     * @param height     画面高度（像素）
     * @param frameRate  帧率
     * @param bitRate    码率（bps）
     * @param startTimeNs 录制起点（纳秒）。用于把视频帧时间戳折算为相对起点
     */
    public boolean prepare(int width, int height, int frameRate, int bitRate, long startTimeNs) {
        GalaLogManager.i("GalaRecord", "VideoEncoder prepare, " + width + "x" + height
                + ", frameRate: " + frameRate + ", bitRate: " + bitRate);
        // bufferInfo.presentationTimeUs 为微秒，入参 startTimeNs 为纳秒；换算到微秒便于相减
        this.startUs = startTimeNs / 1000L;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface 模式下，pixel format 由 Surface 决定，这里设为 COLOR_FormatSurface
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        try {
            // 按 MIME 类型由系统选择编码器
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            return true;
        } catch (Exception e) {
            GalaLogManager.e(e);
            // After a failed configure or createInputSurface, codec is null again, so a later
            // start() returns false.
            releaseCodec();
            return false;
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /** 启动编码器并开启 drain 线程 */
    public boolean start() {
        // start only works after a successful prepare.
        if (codec == null) return false;
        try {
            codec.start();
        } catch (Exception e) {
            GalaLogManager.e(e);
            return false;
        }
        // The drain thread is created only after codec.start succeeds. If it fails, drainThread
        // stays null and stop skips the join.
        drainThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drainLoop();
            }
        }, "GalaRecord-VideoDrain");
        drainThread.start();
        GalaLogManager.i("GalaRecord", "VideoEncoder 已启动");
        return true;
    }

    /**
     * 停止编码器：发送 EOS 通知编码器收尾，drain 线程排完最后一帧后退出。
     * <p>
     * drain 线程退出后才能安全 release codec，所以这里会 join 等待线程结束。
     */
    public void stop() {
        GalaLogManager.i("GalaRecord", "VideoEncoder stop");
        // 打 stop 起始时刻（纳秒），供 drain 线程判断是否需要兜底强制结束
        stopStartedNs = System.nanoTime();
        // stopStartedNs is written before the volatile stopping flag, so once the drain thread
        // sees stopping it also sees the start time. Setting the flag also stops notifyError from
        // reporting failures raised during shutdown.
        stopping = true;
        // 发送 EOS，编码器会把缓冲区剩余帧编码完后返回一帧带 EOS flag
        if (codec != null) {
            try {
                codec.signalEndOfInputStream();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        // 等待 drain 线程把收尾帧写入 muxer。若线程未能结束（超时或等待被中断），
        // 不释放 codec/Surface，避免与仍在运行的 drain 线程并发访问。
        if (drainThread != null) {
            try {
                drainThread.join(JOIN_TIMEOUT_MS);
                if (drainThread.isAlive()) {
                    GalaLogManager.e("GalaRecord", "VideoEncoder drain 线程未能结束，放弃释放编码器以避免与其并发访问", null);
                    return;
                }
            } catch (InterruptedException e) {
                // This restores the interrupt flag. As on a join timeout, codec and Surface are
                // left unreleased.
                Thread.currentThread().interrupt();
                return;
            } finally {
                drainThread = null;
            }
        }
        releaseCodec();
    }

    // ── drain 线程 ──────────────────────────────────────────────────────

    private Thread drainThread;
    // stop() 调用的单调时钟起始时刻，供 drain 线程在 EOS 迟迟不到时兜底强制结束
    private volatile long stopStartedNs;

    private void drainLoop() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The loop exits only on EOS, on the drain timeout after stop, on addTrack failure or on a
        // codec exception.
        while (true) {
            int outputIndex;
            try {
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
            } catch (Exception e) {
                GalaLogManager.e(e);
                notifyError("视频编码异常");
                break;
            }
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 无可用输出：仅当 stop 已发 EOS 且等待超过上限才强制结束。
                // 非 stop 状态下短暂无可用帧属正常，不能退出，否则录像被提前截断。
                if (stopping
                        && (System.nanoTime() - stopStartedNs) > DRAIN_TIMEOUT_MS * 1_000_000L) {
                    GalaLogManager.w("GalaRecord", "VideoEncoder 等待 EOS 超时，强制结束收尾");
                    break;
                }
                continue;
            }
            // Other negative codes are in neither branch, so the loop just dequeues again.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 编码器给出最终 format（含 SPS/PPS），此时才能 addTrack
                MediaFormat outputFormat = codec.getOutputFormat();
                trackIndex = muxer.addTrack(outputFormat);
                if (trackIndex < 0) {
                    notifyError("视频轨道创建失败");
                    break;
                }
            } else if (outputIndex >= 0) {
                try {
                    ByteBuffer encodedData = codec.getOutputBuffer(outputIndex);
                    // CODEC_CONFIG 帧携带的是 CSD（SPS/PPS），已随 output format 在 addTrack 时提供，
                    // 清零 size 使其不写入 muxer。
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size > 0 && encodedData != null) {
                        // 把视频帧原始 PTS 折算为相对录制起点的时间轴
                        bufferInfo.presentationTimeUs = normalizePts(bufferInfo.presentationTimeUs);
                        muxer.writeSample(trackIndex, encodedData, bufferInfo);
                    }
                    // The buffer goes back to the codec whether or not it was written. bufferInfo
                    // still holds the flags checked below.
                    codec.releaseOutputBuffer(outputIndex, false);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    notifyError("视频编码异常");
                    break;
                }
                // EOS is checked after writing, so a last buffer that carries both data and the
                // EOS flag is still muxed.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    GalaLogManager.i("GalaRecord", "VideoEncoder 收到 EOS，编码结束");
                    break;
                }
            }
        }
    }

    /**
     * 把视频帧原始 PTS 折算成相对录制起点的时间戳（微秒）。
     * <p>
     * 首个视频帧决定折算基准：默认按录制起点（{@link #startUs}）折算；仅当差值超过
     * {@link #CLOCK_MISMATCH_THRESHOLD_US}（帧时间戳与录制起点非同源时钟）才退回该帧时间戳作基准。
     * 之后所有帧减同一偏移，保持时间轴连续；负值降为 0。
     * <p>
     * 注意：本方法读写 {@link #ptsOffsetUs}，只能在 drain 线程里调用。
     */
    private long normalizePts(long rawPtsUs) {
        // Example: with startUs 5,000,000 and a first raw PTS of 5,040,000, the delta is 40 ms,
        // the offset becomes startUs and the frame lands at 40,000. A first raw PTS 30 s away
        // makes itself the offset, and that frame lands at 0.
        if (ptsOffsetUs == PTS_OFFSET_UNSET) {
            // 打一条日志，方便排查时确认录制起点与视频帧时间戳是否同源
            long deltaUs = rawPtsUs - startUs;
            GalaLogManager.i("GalaRecord", "视频首帧 PTS：raw=" + rawPtsUs + "us, 起点=" + startUs
                    + "us, 差值=" + (deltaUs / 1000L) + "ms");
            if (Math.abs(deltaUs) > CLOCK_MISMATCH_THRESHOLD_US) {
                // 帧时间戳与录制起点非同源时钟，按起点折算会得到巨大差值，退回"首帧归零"
                ptsOffsetUs = rawPtsUs;
                GalaLogManager.w("GalaRecord", "视频帧时间戳与录制起点非同源时钟，改用首帧为基准，音画可能存在小偏移");
            } else {
                // 同源：按录制起点折算
                ptsOffsetUs = startUs;
            }
        }
        long result = rawPtsUs - ptsOffsetUs;
        // A frame before the base, such as raw 4,990,000 against base 5,000,000, is clamped to 0
        // and never written negative.
        return result < 0 ? 0 : result;
    }

    // ── 错误通知（drain 线程内调用）────────────────────────

    /**
     * 通过已注册的 listener 回调编码错误（dequeue/writeSample 异常、addTrack 失败）。
     * <p>
     * stop 置起 stopping 后不再回调，避免收尾过程中的异常被当作新错误上报。
     *
     * @param msg 错误描述
     */
    private void notifyError(String msg) {
        if (stopping) {
            return;
        }
        // The listener is read once into a local, so a concurrent setOnErrorListener(null) cannot
        // clear it between the check and the call.
        OnRecordErrorListener listener = onErrorListener;
        if (listener != null) {
            listener.onError(msg);
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                // stop and release are tried separately, so a failing stop still releases. Fields
                // are nulled afterwards, so a repeated call does nothing.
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
        if (inputSurface != null) {
            try {
                inputSurface.release();
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            inputSurface = null;
        }
    }
}
