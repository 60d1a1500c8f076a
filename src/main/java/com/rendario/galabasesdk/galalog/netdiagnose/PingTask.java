/*
 * Pings one hop address and condenses the ping output into a one-line summary of packet count,
 * loss and RTT figures, as a Callable whose result is collected later. The two regexes are
 * compiled once per instance and matched against the raw text returned by Utils.ping.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import android.text.TextUtils;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTask implements Callable<String> {

    private static final String TAG = "PingTask";
    private final String ip;
    private final int pingCount;
    private final double timeoutSecondsForPingTask;
    /**
     * Matches the ping summary line, e.g. "10 packets transmitted, 9 received, 10% packet loss",
     * giving sent count, received count and a loss percent that may be fractional.
     */
    private static final String MATCH_PACKETS_STATS = "(\\d+) packets transmitted, (\\d+) received, (\\d+(?:\\.\\d+)?)% packet loss";
    private static final String MATCH_RTT_STATS = "rtt min/avg/max/mdev = ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+) ms";
    private final Pattern patternPacketsStats;
    private final Pattern patternRttStats;

    public PingTask(String ip, int pingCount, double timeoutSecondsForPingTask) {
        this.patternPacketsStats = Pattern.compile(MATCH_PACKETS_STATS);
        this.patternRttStats = Pattern.compile(MATCH_RTT_STATS);
        this.ip = ip;
        this.pingCount = pingCount;
        this.timeoutSecondsForPingTask = timeoutSecondsForPingTask;
    }

    @Override
    public String call() {
        // An empty ip is a hop that gave no address during the trace, so it is reported as timeout
        // without pinging.
        if (TextUtils.isEmpty(ip)) {
            return "timeout";
        }
        return getHopDetails(ip);
    }

    private String getHopDetails(String ip) {
        GalaLogManager.d(TAG, "getHopDetails: " + ip);

        StringBuilder str = new StringBuilder();
        // Sends pingCount probes with a 1 s reply wait, an overall deadline of
        // timeoutSecondsForPingTask seconds and 0.5 s spacing, with no TTL limit.
        String result = Utils.ping(ip, pingCount, 1, timeoutSecondsForPingTask, 0.5d, -1);

        Matcher matcher = patternPacketsStats.matcher(result);

        if (matcher.find()) {
            String packetCountTransmitted = matcher.group(1);
            String packetLoss = matcher.group(3) + "%";
            str.append("packets count: ").append(packetCountTransmitted).append(", ");
            str.append("packet loss: ").append(packetLoss).append(", ");
        } else {
            // Placeholders keep the line shape when the output has no summary, such as when ping
            // produced nothing.
            str.append("packet loss: ???  ");
        }

        matcher = patternRttStats.matcher(result);

        if (matcher.find()) {
            String rttMin = matcher.group(1);
            String rttAvg = matcher.group(2);
            String rttMax = matcher.group(3);
            String rttMdev = matcher.group(4);
            str.append("RTT: ").append("max=").append(rttMax).append("ms, ");
            str.append("min=").append(rttMin).append("ms, ");
            str.append("avg=").append(rttAvg).append("ms, ");
            str.append("mdev=").append(rttMdev).append("ms");
        } else {
            str.append("RTT: ???");
        }

        return str.toString();
    }

}
