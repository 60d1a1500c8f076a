package com.rendario.galabasesdk.utils.image;

/**
 * Parameters for ImageUtils' scale search: JPEG quality, byte limit, how close to the limit is
 * good enough, and scale granularity as a power of ten.
 */
public class CompressOptions {
    private int quality = 100;
    /**
     * The default -1 sets no usable limit. With a limit of 0 or less, the scale search never finds
     * a fitting size and the result is empty, so loadBitmap compresses only when maxLength > 0.
     */
    private long maxLength = -1;
    /**
     * A fit at or above threshold * maxLength ends the search early. At 1 that can never happen,
     * since a fit is strictly below maxLength, so the search runs to completion.
     */
    private double threshold = 1.;
    private int precision = 3;

    public CompressOptions() {
    }

    /**
     * @param quality 取值区间 [0, 100]
     *                100 = 不压缩
     *                0 = 最小质量压缩
     */
    public CompressOptions(int quality) {
        setQuality(quality);
    }

    public CompressOptions(int quality, long maxLength) {
        setQuality(quality);
        setMaxLength(maxLength);
    }

    /**
     * @param quality   取值区间 [0, 100]
     *                  100 = 不压缩
     *                  0 = 最小质量压缩
     * @param maxLength 压缩后最大大小
     * @param threshold 取值区间 [0, 1]
     *                  0 = 压缩到与 maxLength 相差的差距最大的一次
     *                  1 = 压缩到与 maxLength 相差的差距最小的一次
     */
    public CompressOptions(int quality, long maxLength, double threshold) {
        setQuality(quality);
        setMaxLength(maxLength);
        setThreshold(threshold);
    }

    /**
     * @return 压缩品质
     */
    public int getQuality() {
        return quality;
    }

    /**
     * @param quality 取值区间 [0, 100]
     *                100 = 不压缩
     *                0 = 最小质量压缩
     */
    public void setQuality(int quality) {
        // Clamped to [0, 100], e.g. -5 becomes 0 and 150 becomes 100.
        if (quality < 0) {
            this.quality = 0;
            return;
        }
        this.quality = Math.min(quality, 100);
    }

    /**
     * @return 最大压缩后大小
     */
    public long getMaxLength() {
        return maxLength;
    }

    /**
     * @param maxLength 压缩后最大大小
     */
    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * @return 阈值，默认是1
     */
    public double getThreshold() {
        return threshold;
    }

    /**
     * @param threshold 阈值，默认是1
     */
    public void setThreshold(double threshold) {
        if (threshold < 0) {
            this.threshold = 0;
            return;
        }
        this.threshold = Math.min(threshold, 1);
    }

    /**
     * @return 精度 默认 3
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * @param precision 默认 3
     * @see #getPrecision()
     */
    public void setPrecision(int precision) {
        // Precision p gives 10^p scale steps, e.g. 3 gives steps of 0.001. The floor of 1 keeps
        // steps no coarser than 0.1.
        this.precision = Math.max(1, precision);
    }
}
