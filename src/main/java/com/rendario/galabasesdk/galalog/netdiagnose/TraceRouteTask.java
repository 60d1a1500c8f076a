/*
 * Finds the route to a host by pinging with increasing TTL and, for each hop found, submits a
 * PingTask to the given executor for detailed stats. run fills ipList and futures in step, one
 * entry per hop. getOutput then blocks on each future in order and assembles the MTR-style report.
 * stop can be called from another thread: it marks the task stopped and cancels every submitted
 * future, and the lock it shares with run keeps a new future from being added after that.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import android.text.TextUtils;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceRouteTask implements Runnable {

    private static final String TAG = "TraceRouteTask";
    private final String host;
    private final ExecutorService executorService;
    private final GalaNetMtrTraceRoute.Options options;
    private final Pattern patternTrace;
    private final Pattern patternIp;
    /**
     * Picks the address after "From " in an intermediate router's reply, which is what a probe
     * whose TTL ran out returns.
     */
    private final static String MATCH_TRACE_IP = "(?<=From )(?:[0-9]{1,3}\\.){3}[0-9]{1,3}";
    /**
     * Last hop: the address before ": icmp_seq=1 ttl=" in an echo reply, taken from the brackets
     * when a name precedes it.
     */
    private final static String MATCH_PING_IP = "(?<=from |\\()[^ ()]+(?=\\)?: icmp_seq=1 ttl=)";
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final List<Future<String>> futures = new ArrayList<>();
    private final List<String> ipList = new ArrayList<>();

    public TraceRouteTask(String host, ExecutorService executorService, GalaNetMtrTraceRoute.Options options) {
        this.patternTrace = Pattern.compile(MATCH_TRACE_IP);
        this.patternIp = Pattern.compile(MATCH_PING_IP);
        this.host = host;
        this.executorService = executorService;
        this.options = options;
    }

    @Override
    public void run() {
        GalaLogManager.i(TAG, "start traceRoute");
        final List<String> ipList = this.ipList;
        final List<Future<String>> futures = this.futures;
        final ExecutorService executorService = this.executorService;
        final int pingCount = options.pingCount;
        final double timeoutSecondsForPingTask = options.timeoutSecondsForPingTask;

        int ttl = 1;
        boolean loop = true;
        String ip = "";
        // Probes TTL 1 through 29 and stops early once the destination itself answers.
        while (loop && ttl < 30) {
            // Two probes with a 1 s deadline, 0.5 s spacing and the current TTL; timeout 0 adds no
            // -W option.
            String result = Utils.ping(host, 2, 0, 1, 0.5, ttl);

            Matcher matcherTrace = this.patternTrace.matcher(result);
            Matcher matcherIp = this.patternIp.matcher(result);

            if (matcherTrace.find()) {
                GalaLogManager.d(TAG, "找到路由的中间跳段");
                ip = matcherTrace.group();
            } else if (matcherIp.find()) {
                GalaLogManager.d(TAG, "找到路由的最后一跳");
                ip = matcherIp.group();
                loop = false;
            } else {
                // A silent hop is kept as an empty entry so hop numbering stays aligned; PingTask
                // turns it into timeout.
                ip = "";
                GalaLogManager.d(TAG, "未找到 IP，标记为超时");
            }

            ipList.add(ip);

            // Checking stopped and submitting under the same lock as stop means each future is
            // either cancelled by stop or never created.
            synchronized (this) {
                if (stopped.get()) {
                    return;
                }
                futures.add(executorService.submit(new PingTask(ip, pingCount, timeoutSecondsForPingTask)));
            }
            ttl += 1;
        }
    }

    public String getOutput() {
        final StringBuilder builder = new StringBuilder();
        builder.append(host).append(": MTR 结果\n");
        int hopIndex = 1;
        final List<Future<String>> futures = this.futures;
        final List<String> ipList = this.ipList;
        // Iterates by the future count, pairing each future with the ipList entry added just
        // before it.
        int size = futures.size();
        for (int i = 0; i < size; i++) {
            String ip = ipList.get(i);
            Future<String> future = futures.get(i);

            String output;
            builder.append(hopIndex).append("  ");

            if (!TextUtils.isEmpty(ip)) {
                builder.append(ip).append("  ");
            }

            try {
                output = future.get();
            } catch (Exception e) {
                output = "Exception: " + e.getMessage();
            }
            builder.append(output).append('\n');

            // A stop during the wait discards the partial report and returns an empty string.
            if (stopped.get()) {
                return "";
            }

            hopIndex += 1;
        }

        return builder.toString();
    }

    public void stop() {
        synchronized (this) {
            stopped.set(true);
            for (Future<String> future : futures) {
                if (!future.isCancelled()) {
                    future.cancel(true);
                }
            }
        }
    }
}
