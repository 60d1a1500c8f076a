/*
 * Runs MTR tasks for batches of hosts through a process-wide scheduler with a fixed number of
 * concurrent slots and a bounded waiting area. One lock guards the waiting deque and the running
 * set. submit admits a whole batch or none of it, creates one task handle per host, and
 * dispatchLocked moves tasks from the front of the deque into the executor until maxRunning are
 * running. A finishing task frees its slot and starts the next waiting one before invoking the
 * callback outside the lock. cancelAll cancels every handle, calls the global canceller and
 * reports each dropped waiting task as cancelled before it ran.
 */
package com.rendario.galabasesdk.utils.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-scoped scheduler for native ICMP MTR tasks.
 *
 * Runs at most maxRunning tasks at once and keeps at most maxWaiting tasks
 * queued; a batch that does not fit into the remaining capacity is rejected
 * as a whole.
 */
public final class NativeIcmpScheduler {

    /**
     * Error code returned when a batch is larger than the free running plus waiting capacity.
     */
    public static final String ERROR_QUEUE_CAPACITY_EXCEEDED = "QUEUE_CAPACITY_EXCEEDED";
    private static final int DEFAULT_MAX_RUNNING = 4;
    private static final int DEFAULT_MAX_WAITING = 16;

    public interface Callback {
        void onComplete(TaskResult result);
    }

    public static final class SubmitResult {
        public final boolean accepted;
        public final String batchId;
        public final String errorCode;
        public final Snapshot snapshot;

        private SubmitResult(boolean accepted, String batchId, String errorCode, Snapshot snapshot) {
            this.accepted = accepted;
            this.batchId = batchId;
            this.errorCode = errorCode;
            this.snapshot = snapshot;
        }

        static SubmitResult accepted(String batchId, Snapshot snapshot) {
            return new SubmitResult(true, batchId, null, snapshot);
        }

        static SubmitResult rejected(String batchId, String errorCode, Snapshot snapshot) {
            return new SubmitResult(false, batchId, errorCode, snapshot);
        }
    }

    public static final class TaskResult {
        public final String batchId;
        public final int index;
        public final int total;
        public final String host;
        public final long queueWaitMs;
        public final String resultJson;
        /**
         * Holds the RuntimeException thrown by the task, in which case resultJson is null.
         */
        public final RuntimeException failure;
        /**
         * True only for tasks that were still waiting when cancelAll removed them; running tasks
         * report false even if cancelled.
         */
        public final boolean cancelledBeforeRun;

        TaskResult(String batchId,
                   int index,
                   int total,
                   String host,
                   long queueWaitMs,
                   String resultJson,
                   RuntimeException failure,
                   boolean cancelledBeforeRun) {
            this.batchId = batchId;
            this.index = index;
            this.total = total;
            this.host = host;
            this.queueWaitMs = queueWaitMs;
            this.resultJson = resultJson;
            this.failure = failure;
            this.cancelledBeforeRun = cancelledBeforeRun;
        }
    }

    public static final class Snapshot {
        public final int runningCount;
        public final int waitingCount;
        public final int maxRunning;
        public final int maxWaiting;

        Snapshot(int runningCount, int waitingCount, int maxRunning, int maxWaiting) {
            this.runningCount = runningCount;
            this.waitingCount = waitingCount;
            this.maxRunning = maxRunning;
            this.maxWaiting = maxWaiting;
        }
    }

    public static final class CancelResult {
        public final int runningCount;
        public final int waitingCount;

        CancelResult(int runningCount, int waitingCount) {
            this.runningCount = runningCount;
            this.waitingCount = waitingCount;
        }
    }

    /**
     * Seams used by createForTest so scheduling can run without the native task and canceller.
     */
    interface GlobalCanceller {
        void cancelAll();
    }

    interface TaskHandle {
        String run();
        void cancel();
        String cancelledResult();
    }

    interface TaskFactory {
        TaskHandle create(String host, int maxTtl, int rounds, int roundDurationMs);
    }

    /**
     * The shared instance is wired to the native task factory and to NativeIcmp.cancelAll for
     * global cancellation.
     */
    private static final NativeIcmpScheduler INSTANCE = new NativeIcmpScheduler(
            DEFAULT_MAX_RUNNING,
            DEFAULT_MAX_WAITING,
            new NativeTaskFactory(),
            new GlobalCanceller() {
                @Override
                public void cancelAll() {
                    NativeIcmp.cancelAll();
                }
            }
    );

    private final int maxRunning;
    private final int maxWaiting;
    private final TaskFactory taskFactory;
    private final GlobalCanceller globalCanceller;
    private final ThreadPoolExecutor executor;
    /**
     * Guards waitingTasks and runningTasks; every read or change of them happens inside
     * synchronized (lock).
     */
    private final Object lock = new Object();
    private final ArrayDeque<ScheduledTask> waitingTasks = new ArrayDeque<>();
    private final Set<ScheduledTask> runningTasks = new HashSet<>();

    private NativeIcmpScheduler(int maxRunning,
                                int maxWaiting,
                                TaskFactory taskFactory,
                                GlobalCanceller globalCanceller) {
        this.maxRunning = maxRunning;
        this.maxWaiting = maxWaiting;
        this.taskFactory = taskFactory;
        this.globalCanceller = globalCanceller;
        // The pool has exactly maxRunning threads, matching the running limit enforced by
        // dispatchLocked; with core timeout enabled, idle threads exit after 30 seconds.
        this.executor = new ThreadPoolExecutor(
                maxRunning,
                maxRunning,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new SchedulerThreadFactory()
        );
        this.executor.allowCoreThreadTimeOut(true);
    }

    static NativeIcmpScheduler createForTest(int maxRunning,
                                             int maxWaiting,
                                             TaskFactory taskFactory,
                                             GlobalCanceller globalCanceller) {
        return new NativeIcmpScheduler(maxRunning, maxWaiting, taskFactory, globalCanceller);
    }

    public static NativeIcmpScheduler getInstance() {
        return INSTANCE;
    }

    public SubmitResult submit(List<String> hosts,
                               int maxTtl,
                               int rounds,
                               int roundDurationMs,
                               Callback callback) {
        // An id is generated even for rejected batches, so every SubmitResult carries one.
        String batchId = UUID.randomUUID().toString();
        if (hosts == null || hosts.isEmpty()) {
            return SubmitResult.rejected(batchId, "HOSTS_EMPTY", getSnapshot());
        }

        synchronized (lock) {
            int activeCount = runningTasks.size() + waitingTasks.size();
            int capacity = maxRunning + maxWaiting;
            // Admission is all-or-nothing: with 4 + 16 = 20 capacity and 18 tasks active, a 3-host
            // batch fails because 3 > 2, and nothing is queued.
            if (hosts.size() > capacity - activeCount) {
                return SubmitResult.rejected(batchId, ERROR_QUEUE_CAPACITY_EXCEEDED, snapshotLocked());
            }

            // One timestamp is shared by the whole batch, so queueWaitMs counts from submission,
            // not from when a task reached the queue front.
            long submitNanos = System.nanoTime();
            int total = hosts.size();
            for (int i = 0; i < total; i++) {
                String host = hosts.get(i);
                TaskHandle handle = taskFactory.create(host, maxTtl, rounds, roundDurationMs);
                waitingTasks.addLast(new ScheduledTask(batchId, i, total, host, submitNanos, handle, callback));
            }
            dispatchLocked();
            return SubmitResult.accepted(batchId, snapshotLocked());
        }
    }

    /**
     * The returned counts are the running and waiting sizes just before cancellation.
     */
    public CancelResult cancelAll() {
        int running;
        int waiting;
        List<ScheduledTask> canceledWaiting;
        synchronized (lock) {
            running = runningTasks.size();
            waiting = waitingTasks.size();
            List<ScheduledTask> allTasks = new ArrayList<>(running + waiting);
            allTasks.addAll(runningTasks);
            allTasks.addAll(waitingTasks);

            // Only waiting tasks are removed; running tasks stay in runningTasks until their own
            // run finishes and frees the slot.
            canceledWaiting = new ArrayList<>(waitingTasks);
            waitingTasks.clear();
            for (ScheduledTask task : allTasks) {
                task.handle.cancel();
            }
            globalCanceller.cancelAll();
        }

        // Cancellation callbacks are delivered after the lock is released, on the thread that
        // called cancelAll.
        for (ScheduledTask task : canceledWaiting) {
            task.dispatchCancelledBeforeRun();
        }

        return new CancelResult(running, waiting);
    }

    public Snapshot getSnapshot() {
        synchronized (lock) {
            return snapshotLocked();
        }
    }

    private Snapshot snapshotLocked() {
        return new Snapshot(runningTasks.size(), waitingTasks.size(), maxRunning, maxWaiting);
    }

    private void dispatchLocked() {
        // Tasks start in FIFO order, and runningTasks grows before execute so the running count
        // never exceeds maxRunning.
        while (runningTasks.size() < maxRunning && !waitingTasks.isEmpty()) {
            ScheduledTask task = waitingTasks.removeFirst();
            runningTasks.add(task);
            executor.execute(task);
        }
    }

    private static final class NativeTaskFactory implements TaskFactory {
        @Override
        public TaskHandle create(String host, int maxTtl, int rounds, int roundDurationMs) {
            final NativeIcmp.MtrTask task = NativeIcmp.createMtrTask(host, maxTtl, rounds, roundDurationMs);
            return new TaskHandle() {
                @Override
                public String run() {
                    return task.run();
                }

                @Override
                public void cancel() {
                    task.cancel();
                }

                @Override
                public String cancelledResult() {
                    return task.run();
                }
            };
        }
    }

    private final class ScheduledTask implements Runnable {
        final String batchId;
        final int index;
        final int total;
        final String host;
        final long submittedAtNanos;
        final TaskHandle handle;
        final Callback callback;

        ScheduledTask(String batchId,
                      int index,
                      int total,
                      String host,
                      long submittedAtNanos,
                      TaskHandle handle,
                      Callback callback) {
            this.batchId = batchId;
            this.index = index;
            this.total = total;
            this.host = host;
            this.submittedAtNanos = submittedAtNanos;
            this.handle = handle;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Measured at run start, so it is the time spent waiting, not including execution.
            long queueWaitMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - submittedAtNanos);
            String result = null;
            RuntimeException failure = null;
            try {
                result = handle.run();
            } catch (RuntimeException e) {
                failure = e;
            } finally {
                // The slot is freed and the next waiting task started before the callback runs, so
                // a slow callback does not hold up the queue.
                synchronized (lock) {
                    runningTasks.remove(this);
                    dispatchLocked();
                }
            }
            // The callback runs on the executor thread, outside the lock.
            dispatchResult(new TaskResult(batchId, index, total, host, queueWaitMs, result, failure, false));
        }

        void dispatchCancelledBeforeRun() {
            long queueWaitMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - submittedAtNanos);
            String result = null;
            RuntimeException failure = null;
            try {
                result = handle.cancelledResult();
            } catch (RuntimeException e) {
                failure = e;
            }
            dispatchResult(new TaskResult(batchId, index, total, host, queueWaitMs, result, failure, true));
        }

        /**
         * A null callback drops the result; exceptions thrown by the callback are swallowed so
         * they cannot escape the worker thread or stop the cancelAll loop.
         */
        private void dispatchResult(TaskResult result) {
            if (callback == null) {
                return;
            }
            try {
                callback.onComplete(result);
            } catch (RuntimeException ignored) {
                // Callback failures are ignored.
            }
        }
    }

    private static final class SchedulerThreadFactory implements ThreadFactory {
        /**
         * The counter is static, so thread names stay unique across every scheduler instance,
         * including test ones.
         */
        private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "native-icmp-scheduler-" + NEXT_ID.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
}
