/*
 * Each mode is its own bit, so modes can be combined with |; for example, 1 | 4 = 5.
 */
package com.prinovik.iris.mvdlibrary;

/**
 * 插帧模式（位标志，可组合）
 */
public class FRCMode {
    public static final int FRC_X7_SINGLE_CH_IMV = 1;
    public static final int FRC_X7_SINGLE_CH_EMV = 1 << 1;
    public static final int FRC_X7_DUAL_CH_IMV = 1 << 2;
    public static final int FRC_X7_DUAL_CH_EMV3 = 1 << 3;
}
