/*
 * Immutable outcome of a download test, built only through its two factories.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * 下载测试结果
 */
public class DownloadResult {
    public final boolean successful;
    public final long totalSize;
    public final long timeCostInMillis;
    /**
     * Null on success. On failure it is set while size and time are both 0, so check successful
     * before reading them.
     */
    public final Exception exception;

    private DownloadResult(boolean successful, long totalSize, long timeCostInMillis, Exception exception) {
        this.successful = successful;
        this.totalSize = totalSize;
        this.timeCostInMillis = timeCostInMillis;
        this.exception = exception;
    }

    public static DownloadResult success(long totalSize, long timeCostInMillis) {
        return new DownloadResult(true, totalSize, timeCostInMillis, null);
    }

    public static DownloadResult failure(Exception exception) {
        return new DownloadResult(false, 0, 0, exception);
    }
}
