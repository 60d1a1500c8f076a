/*
 * Mutable holder for parsed ping statistics.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

/**
 * ping 统计结果：丢包率（0~1，未解析到时为 1）与平均往返时间（毫秒）
 */
public class PingResult {
    public double packetLossRate = 1D;
    public double averageRttTime;
}
