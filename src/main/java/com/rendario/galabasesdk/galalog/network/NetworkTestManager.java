/*
 * Runs a TCP and a UDP echo test against one host in parallel and reports once. start() submits a
 * coordinator task to a private pool. The coordinator builds one shared TracerouteTask and a latch
 * of two, starts both clients on the same pool, waits on the latch, then joins their reports and
 * any traceroute text into one string. The pool is shut down after each run, so every call builds
 * its own pool.
 */
package com.rendario.galabasesdk.galalog.network;

import com.rendario.galabasesdk.galalog.netdiagnose.ExecutionCallback;
import com.rendario.galabasesdk.utils.Interaction.GalaThreadFactory;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * TCP 与 UDP 回显测试同时进行，任一失败时共用一次 traceroute，两份报告合并后回调
 */
public class NetworkTestManager {

    public static class Params {
        public String host;
        public String userId;
        public String devId;
        public int tcpPort;
        public int udpPort;
    }

    /**
     * 在后台线程完成后回调一次合并的报告
     */
    public static void start(final Params params, final ExecutionCallback<String> callback) {
        // Each client blocks on a reader task it submits, so two clients need four threads.
        final ExecutorService executor = Executors.newFixedThreadPool(5, new GalaThreadFactory("GalaNetworkTest"));
        // The coordinator itself occupies one pool thread while it blocks, which is why the pool
        // is one larger than the clients need.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The count of 2 matches the two clients that are handed the latch.
                CountDownLatch latch = new CountDownLatch(2);
                TracerouteTask traceroute = new TracerouteTask(params.host);
                Future<String> tcp = new TcpTestClient(executor, traceroute, latch, params).start();
                Future<String> udp = new UdpTestClient(executor, traceroute, latch, params).start();
                StringBuilder report = new StringBuilder();
                try {
                    latch.await();
                    report.append(tcp.get()).append('\n').append(udp.get());
                    // Read only after the latch opens, so both clients have finished with the
                    // shared traceroute.
                    String trace = traceroute.getOutput();
                    if (!trace.isEmpty()) {
                        report.append('\n').append(trace);
                    }
                } catch (Exception e) {
                    GalaLogManager.e("NetworkTest", "网络测试中断", e);
                    report.append("Exception: ").append(e);
                } finally {
                    // Runs on success or failure; the pool takes no new work, but tasks already
                    // queued still finish.
                    executor.shutdown();
                }
                // The callback runs on a pool thread, not the caller's. It fires even after an
                // exception, with the exception text as the report.
                callback.onUpdate(report.toString());
            }
        });
    }
}
