/*
 * Gathers one log per host into a slot array indexed by host position. When the last empty slot
 * fills, it builds one combined text and hands it to the listener exactly once. add holds the
 * instance lock while it updates the slots and the count, and calls the listener only after
 * releasing the lock. After the batch is emitted, further adds are ignored.
 */
package com.rendario.galabasesdk.base.functions;

/**
 * Collects per-host MTR logs and emits a single batch log once every host has reported.
 */
final class MtrBatchLogCollector {
    interface Listener {
        void onBatchReady(BatchLog batchLog);
    }

    static final class HostLog {
        final String batchId;
        final int index;
        final String text;
        final boolean error;

        HostLog(String batchId, int index, String text, boolean error) {
            this.batchId = batchId;
            this.index = index;
            // Null text becomes "" so that buildBatchLog can call endsWith on every entry.
            this.text = text == null ? "" : text;
            this.error = error;
        }
    }

    static final class BatchLog {
        final String text;
        final boolean error;

        BatchLog(String text, boolean error) {
            this.text = text;
            this.error = error;
        }
    }

    private final String requestFields;
    private final HostLog[] hostLogs;
    private final Listener listener;
    private int completedCount;
    /**
     * Taken from the first accepted host log; batch ids on later logs are not compared.
     */
    private String batchId;
    private boolean emitted;

    MtrBatchLogCollector(int expectedHostCount, String requestFields, Listener listener) {
        // A batch needs at least one host slot, so a zero or negative count throws.
        if (expectedHostCount <= 0) {
            throw new IllegalArgumentException("hostCount must be positive");
        }
        hostLogs = new HostLog[expectedHostCount];
        this.requestFields = requestFields == null ? "" : requestFields;
        this.listener = listener;
    }

    void add(HostLog hostLog) {
        BatchLog batchLog = null;
        synchronized (this) {
            if (emitted || hostLog == null) {
                return;
            }
            if (hostLog.index < 0 || hostLog.index >= hostLogs.length) {
                throw new IllegalArgumentException("host index out of range: " + hostLog.index);
            }
            // Ignore duplicate results for the same host.
            if (hostLogs[hostLog.index] != null) {
                return;
            }
            if (batchId == null) batchId = hostLog.batchId;
            hostLogs[hostLog.index] = hostLog;
            completedCount++;
            if (completedCount == hostLogs.length) {
                // emitted is set while the lock is held, so a concurrent add cannot build a second
                // batch.
                emitted = true;
                batchLog = buildBatchLog();
            }
        }

        if (batchLog != null && listener != null) {
            listener.onBatchReady(batchLog);
        }
    }

    private BatchLog buildBatchLog() {
        StringBuilder builder = new StringBuilder();
        if (!requestFields.isEmpty()) {
            builder.append(requestFields).append('\n');
        }
        builder.append("batchId: ").append(batchId).append('\n')
               .append("hostCount: ").append(hostLogs.length).append('\n');

        boolean hasError = false;
        for (int i = 0; i < hostLogs.length; i++) {
            HostLog hostLog = hostLogs[i];
            // Hosts are numbered from one in each header, so slot 0 of 3 prints "host 1/3".
            builder.append("\n===== host ").append(i + 1)
                   .append('/').append(hostLogs.length)
                   .append(" =====\n")
                   .append(hostLog.text);
            if (!hostLog.text.endsWith("\n")) builder.append('\n');
            // The whole batch is marked as an error if any single host log is.
            hasError = hasError || hostLog.error;
        }
        return new BatchLog(builder.toString(), hasError);
    }
}
