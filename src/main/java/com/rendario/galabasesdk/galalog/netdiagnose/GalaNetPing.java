/*
 * Pings every host in a list in parallel on a shared five-thread pool and returns the results as
 * one JSON array string. start submits a main runnable. Under the class lock, it submits one
 * PingTask per host and keeps the futures in host order. It then waits on each future in turn and
 * turns the raw output into a JSON object via getPingDetails. stop takes the same lock, sets the
 * stopped flag and cancels the main and per-host futures. When the main runnable notices a stop,
 * it still calls the callback, with the entries gathered so far or with "[]" if no ping was
 * submitted yet.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速并发的 ping
 */
public class GalaNetPing {
    private static final String TAG = "GalaNetPing";
    /**
     * The main runnable holds one of these threads, leaving four for pings at a time; further
     * pings queue.
     */
    private static final int THREAD_COUNT = 5;
    // 定义提取统计信息的正则表达式
    private static final String MATCH_PACKETS_STATS = "(\\d+) packets transmitted, (\\d+) received, (\\d+)% packet loss";
    /**
     * For "rtt min/avg/max/mdev = 1.1/2.2/3.3/0.4 ms", groups 1 to 4 are min, avg, max and mdev.
     */
    private static final String MATCH_RTT_STATS = "rtt min/avg/max/mdev = ([0-9.]+)/([0-9.]+)/([0-9.]+)/([0-9.]+) ms";

    /**
     * Assigned by the constructor and used by every start as is, with no resizing.
     */
    private static ExecutorService sExecutorService;

    private static volatile GalaNetPing sInstance;
    private final Pattern patternPacketsStats = Pattern.compile(MATCH_PACKETS_STATS);
    private final Pattern patternRttStats = Pattern.compile(MATCH_RTT_STATS);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Refilled per run under the class lock in hostList order, so index i is the ping of
     * hostList.get(i); stop cancels whatever it holds.
     */
    private final List<Future<String>> futures;
    private volatile Future<?> mainFuture;

    private GalaNetPing() {
        futures = new ArrayList<>();
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT, 60, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        GalaNetPing.sExecutorService = executor;
    }

    public static GalaNetPing getInstance() {
        if (sInstance == null) {
            synchronized (GalaNetPing.class) {
                if (sInstance == null) {
                    sInstance = new GalaNetPing();
                }
            }
        }
        return sInstance;
    }

    public void start(final List<String> hostList, final ExecutionCallback<String> callback) {
        // A call made while a run is in progress is dropped with a log line, and its callback is
        // never invoked.
        if (!running.compareAndSet(false, true)) {
            GalaLogManager.d(TAG, "ping is running, wait...");
            return;
        }
        stopped.set(false);
        final ExecutorService executorService = sExecutorService;
        mainFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {

                final long startTime = System.currentTimeMillis();
                final List<Future<String>> futuresTemp = futures;

                synchronized (GalaNetPing.class) {
                    if (stopped.get()) {
                        running.set(false);
                        // A stop before any ping was submitted is reported as an empty array.
                        if (callback != null)
                            callback.onUpdate("[]");
                        return;
                    }

                    futuresTemp.clear();

                    for (String host : hostList) {
                        futuresTemp.add(executorService.submit(new PingTask(host)));
                    }
                }

                final JSONArray deviceLogJsonArray = new JSONArray();

                for (int i = 0, len = hostList.size(); i < len; i++) {
                    try {
                        final String host = hostList.get(i);
                        // Blocks on each ping in host order; a failed or cancelled ping is logged
                        // and gets no entry, so the array can be shorter than hostList.
                        final String rawResult = futuresTemp.get(i).get();
                        final JSONObject object = getPingDetails(host, rawResult);
                        deviceLogJsonArray.put(object);
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }

                    // Breaks instead of returning, so the callback below still receives the
                    // partial array.
                    if (stopped.get())
                        break;
                }

                running.set(false);

                // Kept in milliseconds here and only logged, not put in the result.
                final long runTime = System.currentTimeMillis() - startTime;
                GalaLogManager.d(TAG, "耗时：" + runTime + "ms");

                final String result = deviceLogJsonArray.toString();
                GalaLogManager.d(TAG, "结果：" + result);
                if (callback != null) {
                    callback.onUpdate(result);
                }
            }
        });
    }

    public void stop() {

        synchronized (GalaNetPing.class) {
            stopped.set(true);
            Future<?> future = mainFuture;
            if (future != null && !future.isCancelled())
                future.cancel(true);

            for (Future<String> future1 : futures) {
                if (!future1.isCancelled())
                    future1.cancel(true);
            }
        }
    }

    /**
     * Matched values are stored as strings. The fallbacks are "100" (percent) for loss and the integer -1 for
     * the timings, so consumers see mixed types.
     */
    private JSONObject getPingDetails(final String host, final String rawResult) {
        JSONObject detailsObj = new JSONObject();
        // A JSONException on any put is logged and the partly filled object is returned.
        try {
            detailsObj.put("host", host);

            // 提取丢包率信息
            Matcher matcher = patternPacketsStats.matcher(rawResult);
            if (matcher.find()) {
                detailsObj.put("loss", matcher.group(3));
            } else {
                detailsObj.put("loss", "100");
            }
            // 提取最小、平均、最大和平均偏差信息
            matcher = patternRttStats.matcher(rawResult);
            if (matcher.find()) {
                String min = matcher.group(1);
                String avg = matcher.group(2);
                String max = matcher.group(3);
                String mdev = matcher.group(4);
                detailsObj.put("max", max);
                detailsObj.put("min", min);
                detailsObj.put("avg", avg);
                detailsObj.put("mdev", mdev);
            } else {
                detailsObj.put("max", -1);
                detailsObj.put("min", -1);
                detailsObj.put("avg", -1);
                detailsObj.put("mdev", -1);
            }
        } catch (JSONException e) {
            GalaLogManager.e(e);
        }

        return detailsObj;
    }

    /**
     * Produces the raw text of Utils.fastPing for one host, which getPingDetails parses
     * afterwards.
     */
    private static class PingTask implements Callable<String> {

        private final String host;

        public PingTask(final String host) {
            this.host = host;
        }

        @Override
        public String call() {

            return Utils.fastPing(host, 10);
        }
    }
}
