/*
 * Runs a trace route to each host in a list concurrently on one shared thread pool and reports a
 * single combined text log. start submits a main runnable. Under the class lock, it creates one
 * TraceRouteTask per host, submits it, and records the task and its future in parallel lists. It
 * then waits on the futures in list order and appends each task's output. stop takes the same
 * lock, sets the stopped flag, cancels the main and host futures and stops each task, so it either
 * sees the full lists or runs before registration, in which case the main runnable exits at its
 * stopped check.
 */
package com.rendario.galabasesdk.galalog.netdiagnose;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网络 mtr tracert
 */
public class GalaNetMtrTraceRoute {

    private static final String TAG = "NetMtrTraceRoute";
    /**
     * Default core and maximum size of the shared pool; one of these threads is held by the main
     * runnable for the whole run while it waits on the host futures.
     */
    private static final int THREAD_COUNT = 11;

    /**
     * Set by start and cleared by the main runnable when it finishes or sees stopped; while set,
     * further start calls are dropped.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Reset by start and set by stop; the main runnable polls it before submitting and after each
     * host.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    private static volatile GalaNetMtrTraceRoute sInstance;
    /**
     * Static and assigned in the constructor, which only runs through getInstance, so every run
     * uses this one pool and any resize by getThreadPoolExecutor persists for later runs.
     */
    private static ThreadPoolExecutor sThreadPoolExecutor;

    /**
     * Index i of futures belongs to index i of traceRouteTasks; both are cleared and refilled per
     * run under the class lock, which is how stop reaches the current tasks.
     */
    private final List<Future<?>> futures;
    private final List<TraceRouteTask> traceRouteTasks;
    private volatile Future<?> mainFuture;

    private GalaNetMtrTraceRoute() {
        futures = new ArrayList<>();
        traceRouteTasks = new ArrayList<>();
        // Idle threads, core ones included because of allowCoreThreadTimeOut, exit after 60 ms,
        // and the unbounded queue makes extra tasks wait instead of being rejected.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                THREAD_COUNT, THREAD_COUNT,
                60, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        GalaNetMtrTraceRoute.sThreadPoolExecutor = executor;
    }

    public static GalaNetMtrTraceRoute getInstance() {
        if (sInstance == null) {
            synchronized (GalaNetMtrTraceRoute.class) {
                if (sInstance == null) {
                    sInstance = new GalaNetMtrTraceRoute();
                }
            }
        }
        return sInstance;
    }

    public void start(final List<String> hostList, final Options options, final ExecutionCallback<String> callback) {
        // A call made while a run is in progress is dropped with a log line, and its callback is
        // never invoked.
        if (!running.compareAndSet(false, true)) {
            GalaLogManager.d(TAG, "traceRoute is running, wait...");
            return;
        }
        // Cleared here so that a stop from an earlier run does not end this one.
        stopped.set(false);
        final ExecutorService executorService = getThreadPoolExecutor(options);
        mainFuture = executorService.submit(new Runnable() {
            @Override
            public void run() {

                final long startTime = System.currentTimeMillis();
                final List<TraceRouteTask> traceRouteTasks = GalaNetMtrTraceRoute.this.traceRouteTasks;
                final List<Future<?>> futuresTemp = futures;

                synchronized (GalaNetMtrTraceRoute.class) {
                    // A stop that came before this point ends the run without submitting any host
                    // task or calling the callback.
                    if (stopped.get()) {
                        running.set(false);
                        return;
                    }

                    traceRouteTasks.clear();
                    futuresTemp.clear();

                    for (String host : hostList) {
                        final TraceRouteTask traceRouteTask = new TraceRouteTask(host, executorService, options);
                        traceRouteTasks.add(traceRouteTask);
                        final Future<?> future = executorService.submit(traceRouteTask);
                        futuresTemp.add(future);
                    }
                }

                final StringBuilder log = new StringBuilder();

                for (int i = 0, len = futuresTemp.size(); i < len; i++) {
                    final Future<?> future = futuresTemp.get(i);
                    final TraceRouteTask traceRouteTask = traceRouteTasks.get(i);
                    try {
                        // Blocks on each host in turn, so outputs appear in hostList order
                        // whatever order they finish in; a failed or cancelled host is logged and
                        // left out of the log.
                        future.get();
                        log.append(traceRouteTask.getOutput())
                                .append('\n');
                    } catch (Exception e) {
                        GalaLogManager.e(e);
                    }

                    // Checked after every host, so a stop ends the wait early and the callback is
                    // not called.
                    if (stopped.get()) {
                        running.set(false);
                        return;
                    }
                }

                running.set(false);

                // Whole seconds by integer division, e.g. 2,500 ms gives 2; the line is then put
                // at the head of the log.
                final long runTime = (System.currentTimeMillis() - startTime) / 1000L;
                final String title = "耗时：" + runTime + "s\n";
                log.insert(0, title);

                final String result = log.toString();
                GalaLogManager.d(TAG, "结果：" + result);
                // Also skipped when stop arrived after the last per-host check.
                if (callback != null && !stopped.get()) {
                    callback.onUpdate(result);
                }
            }
        });
    }

    public void stop() {
        GalaLogManager.e(TAG, "stop traceRoute");

        synchronized (GalaNetMtrTraceRoute.class) {
            stopped.set(true);
            final Future<?> future = this.mainFuture;
            if (future != null && !future.isCancelled()) {
                future.cancel(true);
            }

            for (Future<?> future1 : futures) {
                if (!future1.isCancelled())
                    future1.cancel(true);
            }

            for (TraceRouteTask task : traceRouteTasks) {
                task.stop();
            }
        }
    }

    /**
     * Resizes the shared pool in place only when maxThreadCount is positive; zero or negative
     * keeps the current size, and 1 becomes 2. Setter errors are logged and the pool is returned
     * anyway.
     */
    private ThreadPoolExecutor getThreadPoolExecutor(final Options options) {
        final ThreadPoolExecutor executor = sThreadPoolExecutor;
        if (options.maxThreadCount > 0) {
            // The main runnable holds one thread, so at least one more is kept for host tasks.
            final int size = Math.max(options.maxThreadCount, 2);
            try {
                // The maximum may never drop below the core size, so a larger size raises the
                // maximum first and a smaller one lowers the core first.
                if (size > executor.getMaximumPoolSize()) {
                    executor.setMaximumPoolSize(size);
                    executor.setCorePoolSize(size);
                } else {
                    executor.setCorePoolSize(size);
                    executor.setMaximumPoolSize(size);
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }
        return executor;
    }

    /**
     * Passed to getThreadPoolExecutor and to each TraceRouteTask; maxThreadCount is the only field
     * this class reads.
     */
    public static class Options {
        public int maxThreadCount;
        public double timeoutSecondsForPingTask;
        public int pingCount;
    }
}
