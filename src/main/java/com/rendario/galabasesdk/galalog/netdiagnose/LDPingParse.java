/*
 * Static helpers for ping command text. getFormattingStr replaces output that mentions a timeout
 * or an unknown host with a one-line resolve error. parsePingResult pulls the packet loss rate and
 * the average round-trip time from the statistics summary into a PingResult.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LDPingParse {

    public static String getFormattingStr(final String domain, final String readInfo) {
        final StringBuilder pingStrBuf = new StringBuilder();
        // "timeout" is checked first and case-sensitively, so text holding both words reports
        // Timeout; readInfo must not be null.
        if (readInfo.contains("timeout")) {
            pingStrBuf.append("ping: cannot resolve ").append(domain)
                    .append(": Timeout");
        } else if (readInfo.contains("unknown")) {
            pingStrBuf.append("ping: cannot resolve ").append(domain)
                    .append(": Unknown host");
        } else {
            pingStrBuf.append(readInfo);
        }
        return pingStrBuf.toString();
    }

    public static PingResult parsePingResult(final String pingInfoStr) {
        final PingResult pingResult = new PingResult();
        // Without a "ping statistics" section, the PingResult is returned with whatever defaults
        // its fields have.
        if (pingInfoStr != null && pingInfoStr.contains("ping statistics")) {
            try {
                Pattern pattern = Pattern.compile("(\\d+(?:\\.\\d+)?)% packet loss");
                Matcher matcher = pattern.matcher(pingInfoStr);
                if (matcher.find()) {
                    final String rateStr = matcher.group(1);
                    // Converts the percent to a fraction, e.g. "12.5% packet loss" gives 0.125.
                    final double loss = Double.parseDouble(rateStr) / 100D;
                    pingResult.packetLossRate = loss;
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
            // Each value is parsed in its own try, so a failure on loss does not prevent reading
            // the average, and the reverse.
            try {
                // 提取平均时间
                Pattern pattern = Pattern.compile(".*avg.* = [\\d.]+/([\\d.]+)/[\\d.]+/[\\d.]+");
                final Matcher matcher = pattern.matcher(pingInfoStr);
                if (matcher.find()) {
                    final String timeStr = matcher.group(1);
                    final double averageRttTime = Double.parseDouble(timeStr);
                    pingResult.averageRttTime = averageRttTime;
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        return pingResult;
    }
}
