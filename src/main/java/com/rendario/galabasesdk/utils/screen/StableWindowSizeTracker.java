/*
 * Tracks consecutive window-size samples. record returns true once the same positive width and
 * height have been seen requiredStableSamples times in a row, and any change restarts the count.
 */
package com.rendario.galabasesdk.utils.screen;

/** 记录窗口尺寸样本，连续相同的样本数达到要求后判定尺寸已稳定。 */
final class StableWindowSizeTracker {
    private final int requiredStableSamples;
    private int candidateWidth;
    private int candidateHeight;
    private int stableSampleCount;

    StableWindowSizeTracker(int requiredStableSamples) {
        if (requiredStableSamples < 1) {
            throw new IllegalArgumentException("requiredStableSamples must be positive");
        }
        this.requiredStableSamples = requiredStableSamples;
    }

    boolean record(int widthPixels, int heightPixels) {
        // A non-positive dimension clears the candidate, so counting starts over after it.
        if (widthPixels <= 0 || heightPixels <= 0) {
            reset();
            return false;
        }
        // reset zeroes the candidate and zero sizes never reach this check, so the first valid
        // sample always starts a streak of 1. E.g. with 3 required, 1080x2400 three times returns
        // false, false, true; a 1080x2340 in between restarts the count at 1.
        if (widthPixels == candidateWidth && heightPixels == candidateHeight) {
            stableSampleCount++;
        } else {
            candidateWidth = widthPixels;
            candidateHeight = heightPixels;
            stableSampleCount = 1;
        }
        // Further identical samples keep returning true.
        return stableSampleCount >= requiredStableSamples;
    }

    int getCandidateWidth() {
        return candidateWidth;
    }

    int getCandidateHeight() {
        return candidateHeight;
    }

    void reset() {
        candidateWidth = 0;
        candidateHeight = 0;
        stableSampleCount = 0;
    }
}
