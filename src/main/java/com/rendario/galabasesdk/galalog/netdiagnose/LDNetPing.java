/*
 * Runs the system ping for a host and reports the result. The formatted text goes to the
 * ExecutionCallback. When a ProgressCallback is given, the run is wrapped in test_ping start and
 * end events, and the parsed loss rate decides success.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import android.text.TextUtils;

/**
 * 调用系统 ping，把格式化后的输出写入回调
 */
public class LDNetPing {

    public static final String STEP_PING = "test_ping";

    private final ExecutionCallback<String> callback;

    public LDNetPing(ExecutionCallback<String> callback) {
        this.callback = callback;
    }

    public void ping(String host, int count) {
        ping(host, count, null);
    }

    /**
     * 带进度回调时报告 test_ping 步骤：收到回复为 0（data 为平均往返时间），否则为 -1
     */
    public void ping(String host, int count, ProgressCallback progressCallback) {
        if (progressCallback != null) {
            progressCallback.onStepStart(STEP_PING);
        }
        // Only the ping target is narrowed by findHost; messages keep the raw host string.
        String output = Utils.ping(findHost(host), count);
        if (TextUtils.isEmpty(output)) {
            callback.onUpdate("ping " + host + ": 无输出（ping 不可用或主机无效）");
        } else {
            callback.onUpdate(LDPingParse.getFormattingStr(host, output));
        }
        if (progressCallback != null) {
            PingResult result = LDPingParse.parsePingResult(output);
            // Any loss rate below 1 means at least one reply. For example, 0.25 (one of four lost)
            // reports code 0 with the average RTT, while 1 reports -1 with empty data.
            boolean replied = result.packetLossRate < 1D;
            progressCallback.onStepEnd(STEP_PING, replied ? 0 : -1, replied ? String.valueOf(result.averageRttTime) : "");
        }
    }

    /**
     * "name (1.2.3.4)" 取括号中的地址，其余原样去掉首尾空白
     */
    public static String findHost(String ip) {
        if (ip == null) {
            return null;
        }
        int start = ip.indexOf('(');
        int end = ip.indexOf(')', start + 1);
        if (start >= 0 && end > start) {
            return ip.substring(start + 1, end).trim();
        }
        return ip.trim();
    }
}
