/*
 * Serializes writes from several encoder threads into one MPEG-4 file through a MediaMuxer. Every
 * public method synchronizes on the instance. Each encoder calls addTrack once its output format
 * is known. When the added count reaches the expected count, startMuxer starts the muxer and
 * flushes samples cached before that point. Until then writeSample deep-copies samples into a list
 * capped at 300, evicting the oldest and its dependent frames. stop starts the muxer with whatever
 * tracks exist, then stops and releases it, after which every call is ignored.
 */
package com.rendario.galarecord.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 线程安全的 {@link MediaMuxer} 封装。
 * <p>
 * MediaMuxer 要求全部轨道添加后再调用 start()，本类负责：
 * <ol>
 *     <li>按 {@link #expectedTrackCount} 等待全部轨道添加完成后才调用 start()；</li>
 *     <li>start() 之前的 {@link #writeSample(int, ByteBuffer, MediaCodec.BufferInfo)}
 *         写入缓存在有界队列中，start() 后补写，保证视频首帧不被丢失；</li>
 *     <li>轨道不足的场景可用 {@link #dropExpectedTrack()} 调整预期轨道数。</li>
 * </ol>
 */
public class MuxerWrapper {

    /** start（轨道到齐、muxer.start()）之前允许缓存的样本上限，用于限制启动前的
     * 内存占用；超出时会丢弃已缓存的样本。*/
    private static final int MAX_PENDING_SAMPLES = 300;

    private final MediaMuxer muxer;
    /**
     * Lowered by dropExpectedTrack, and set to the added count in stop.
     */
    private int expectedTrackCount;
    private int addedTrackCount;
    private boolean started;
    /**
     * Once set, addTrack, writeSample and dropExpectedTrack do nothing.
     */
    private boolean released;
    /**
     * Counts evicted cached samples, including dependent frames removed with a key frame.
     */
    private int droppedSampleCount;

    /** start() 之前被缓存、待 start() 后补写的样本。 */
    private static class PendingSample {
        final int trackIndex;
        final ByteBuffer buffer;        // 副本，原缓冲由编码器复用
        /**
         * A fresh BufferInfo whose offset is 0, matching the copied buffer.
         */
        final MediaCodec.BufferInfo info;
        /**
         * Recorded up front so eviction can keep frame dependencies intact.
         */
        final boolean keyFrame;

        PendingSample(int trackIndex, ByteBuffer buffer,
                      MediaCodec.BufferInfo info) {
            this.trackIndex = trackIndex;
            this.buffer = buffer;
            this.info = info;
            this.keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }
    }

    /**
     * Touched only inside synchronized methods or the private helpers they call.
     */
    private final List<PendingSample> pendingSamples = new ArrayList<>();

    /**
     * @param outputPath         输出 mp4 路径。
     * @param expectedTrackCount start() 前需要添加的轨道数。
     */
    public MuxerWrapper(String outputPath, int expectedTrackCount) throws IOException {
        // Any IOException from opening the output propagates to the caller.
        this.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.expectedTrackCount = expectedTrackCount;
        GalaLogManager.i("GalaRecord", "MuxerWrapper 创建，预期轨道数：" + expectedTrackCount);
    }

    /**
     * 添加编码器输出格式对应的轨道。所有预期轨道到齐后自动调用 start()。
     * @return 轨道索引；失败返回 -1。
     */
    public synchronized int addTrack(MediaFormat format) {
        if (released) {
            GalaLogManager.w("GalaRecord", "MuxerWrapper 已释放，忽略 addTrack");
            return -1;
        }
        if (started) {
            GalaLogManager.w("GalaRecord", "MuxerWrapper 已启动，不能再 addTrack");
            return -1;
        }
        int index;
        try {
            index = muxer.addTrack(format);
        } catch (Exception e) {
            GalaLogManager.e(e);
            return -1;
        }
        addedTrackCount++;
        GalaLogManager.i("GalaRecord",
                "MuxerWrapper addTrack: " + index + "，已添加 "
                        + addedTrackCount + "/" + expectedTrackCount);
        // With two expected tracks, the first call only records its index, and the second starts
        // the muxer and flushes the cache.
        if (addedTrackCount >= expectedTrackCount) {
            startMuxer();
        }
        return index;
    }

    /**
     * 预期轨道中的某一条不会添加时调用，避免 muxer 一直等待不会到来的轨道。
     */
    public synchronized void dropExpectedTrack() {
        // The count never drops below 1 here, so with no tracks the muxer keeps waiting.
        if (started || released || expectedTrackCount <= 1) {
            return;
        }
        expectedTrackCount--;
        GalaLogManager.w("GalaRecord",
                "MuxerWrapper 预期轨道数下调为 " + expectedTrackCount);
        // For example, with 2 expected and video already added, dropping audio lowers the count to
        // 1 and starts the muxer at once.
        if (addedTrackCount >= expectedTrackCount) {
            startMuxer();
        }
    }

    /**
     * 写入编码样本。尚未 start() 时缓存（深拷贝 ByteBuffer），start() 后按
     * 缓存顺序补写，保证视频首帧不丢失。
     */
    public synchronized void writeSample(int trackIndex, ByteBuffer buffer,
                                         MediaCodec.BufferInfo info) {
        // Samples with index -1 (a track not yet added) or with no payload are ignored.
        if (released || trackIndex < 0 || info.size <= 0) {
            return;
        }
        if (!started) {
            cachePendingSample(trackIndex, buffer, info);
            return;
        }
        try {
            muxer.writeSampleData(trackIndex, buffer, info);
        } catch (Exception e) {
            // Write failures are only logged, and the sample is lost.
            GalaLogManager.e(e);
        }
    }

    /**
     * 停止 muxer 并释放资源。若 start() 尚未触发但已有轨道，则按现有轨道启动；
     * 一条轨道都没有时直接释放，产物不可用。
     */
    public synchronized void stop() {
        if (released) {
            return;
        }
        // Set first so concurrent callers see the muxer as closed. startMuxer does not check this
        // flag, so it can still run below.
        released = true;
        if (droppedSampleCount > 0) {
            GalaLogManager.w("GalaRecord",
                    "MuxerWrapper 共丢弃 " + droppedSampleCount + " 个待写样本");
        }

        // 尚未启动但已有轨道：按现有轨道启动，保住已缓存的数据。
        if (!started && addedTrackCount > 0) {
            GalaLogManager.w("GalaRecord",
                    "停止时轨道未到齐（" + addedTrackCount + "/" + expectedTrackCount
                    + "），按现有轨道启动以保住已录数据");
            // Makes the added count sufficient, so the muxer starts with the tracks present.
            expectedTrackCount = addedTrackCount;
            startMuxer();
        }

        try {
            // If startMuxer failed, started stays false and only a warning is logged before
            // release.
            if (started) {
                muxer.stop();
            } else {
                GalaLogManager.w("GalaRecord",
                        "MuxerWrapper 未曾启动就停止，轨道数：" + addedTrackCount
                                + "/" + expectedTrackCount);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        try {
            muxer.release();
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        // Frees any copies that were never written.
        pendingSamples.clear();
        GalaLogManager.i("GalaRecord", "MuxerWrapper 已释放");
    }

    public synchronized boolean isStarted() {
        return started;
    }

    private void startMuxer() {
        try {
            // If start throws, started stays false and the cache is kept.
            muxer.start();
            started = true;
            GalaLogManager.i("GalaRecord",
                    "MuxerWrapper 启动，补写缓存样本 " + pendingSamples.size() + " 个");
        } catch (Exception e) {
            GalaLogManager.e(e);
            return;
        }
        // Samples are written in the order they were cached, across all tracks.
        for (PendingSample sample : pendingSamples) {
            try {
                muxer.writeSampleData(sample.trackIndex, sample.buffer, sample.info);
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        pendingSamples.clear();
    }

    /** start() 前缓存样本；容量封顶时从最旧的关键帧组开始丢弃以保视频可起播。 */
    private void cachePendingSample(int trackIndex, ByteBuffer buffer,
                                    MediaCodec.BufferInfo info) {
        // Evicting before adding keeps the list at 300 or fewer. One eviction can remove several
        // samples.
        if (pendingSamples.size() >= MAX_PENDING_SAMPLES) {
            evictOnePendingSample();
        }
        // ByteBuffer 由编码器复用，必须深拷贝
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        // The caller's position and limit are saved because the window below changes them.
        int position = buffer.position();
        int limit = buffer.limit();
        // Narrows the buffer to the payload [offset, offset + size).
        buffer.position(info.offset);
        buffer.limit(info.offset + info.size);
        copy.put(buffer);
        // Flips the copy so it reads from 0 to size.
        copy.flip();
        // 恢复调用方的 position/limit，避免副作用
        buffer.position(position);
        buffer.limit(limit);

        MediaCodec.BufferInfo infoCopy = new MediaCodec.BufferInfo();
        // Offset 0 because the payload sits at the start of the copy.
        infoCopy.set(0, info.size, info.presentationTimeUs, info.flags);
        pendingSamples.add(new PendingSample(trackIndex, copy, infoCopy));
    }

    private void evictOnePendingSample() {
        // The oldest sample goes. If it is a key frame, the following frames of its track that
        // depend on it, up to that track's next key frame, go with it.
        PendingSample oldest = pendingSamples.remove(0);
        droppedSampleCount++;
        if (!oldest.keyFrame) {
            return;
        }
        int i = 0;
        // Samples of other tracks are skipped and kept. With no later key frame on the same track,
        // every remaining sample of that track is removed. For example, evicting a video key frame
        // from [Vkey, A, V, V, Vkey] also removes the two V samples and keeps A.
        while (i < pendingSamples.size()) {
            PendingSample sample = pendingSamples.get(i);
            if (sample.trackIndex != oldest.trackIndex) {
                i++;
                continue;
            }
            if (sample.keyFrame) {
                break;
            }
            pendingSamples.remove(i);
            droppedSampleCount++;
        }
    }
}
