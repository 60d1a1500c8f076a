/*
 * Parses a JSON request and, when "hosts" is missing or empty, cancels all scheduled MTR work;
 * otherwise it submits a new batch of hosts to the shared scheduler. For a submission,
 * formatTaskResult turns each per-host result from the scheduler callback into a HostLog. Each
 * HostLog goes into a MtrBatchLogCollector sized to the host count, whose listener writes one
 * combined platform log at error or info level. Request keys that are not MTR parameters are
 * echoed at the head of the batch log and the rejection log. A rejected submission, an all-blank
 * host list and a parse failure each produce their own platform log, and every normal return is
 * "".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.NativeIcmpLogFormatter;
import com.rendario.galabasesdk.utils.network.NativeIcmpScheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runs batched MTR tests through {@link NativeIcmpScheduler} and logs the results.
 */
public class NetworkMtrTestFunction implements GalaSdkIFunction {
    private static final String LOG_TITLE = "MTR 测试结果";
    private static final int DEFAULT_MAX_HOP = 30;
    private static final int DEFAULT_ROUNDS = 10;
    /**
     * Defaults used when the request omits maxHop, rounds or roundDurationMs; optInt also falls
     * back to them when a value cannot be read as a number.
     */
    private static final int DEFAULT_ROUND_DURATION_MS = 1000;

    @Override
    public Object call(String jsonData, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String hosts = jsonObject.optString("hosts", "");
            NativeIcmpScheduler scheduler = NativeIcmpScheduler.getInstance();

            // An empty hosts field acts as a cancel command: the running and waiting counts
            // reported by cancelAll are logged, and nothing new is submitted.
            if (hosts.isEmpty()) {
                NativeIcmpScheduler.CancelResult cancelResult = scheduler.cancelAll();
                LogManager.platform().info(
                        "cancelAll: true\n"
                                + "runningCount: " + cancelResult.runningCount + '\n'
                                + "waitingCount: " + cancelResult.waitingCount,
                        LOG_TITLE);
                return "";
            }

            List<String> hostList = normalizeHosts(hosts);
            // Example: hosts "{#} {#}" splits into blank parts that are all dropped, which leaves
            // an empty list and produces the HOSTS_EMPTY_AFTER_NORMALIZATION log.
            if (hostList.isEmpty()) {
                LogManager.platform().error(
                        "errorCode: HOSTS_EMPTY_AFTER_NORMALIZATION\n"
                                + "message: hosts contains only whitespace or separators",
                        LOG_TITLE);
                return "";
            }

            int maxHop = jsonObject.optInt("maxHop", DEFAULT_MAX_HOP);
            int rounds = jsonObject.optInt("rounds", DEFAULT_ROUNDS);
            int roundDurationMs = jsonObject.optInt("roundDurationMs", DEFAULT_ROUND_DURATION_MS);
            String requestFields = formatRequestFields(jsonObject);
            // The collector is created before submit so the callback has somewhere to add results.
            // It has one slot per deduplicated host, so the batch log is written only after
            // results for every index from 0 to size-1 have arrived.
            MtrBatchLogCollector logBuffer = new MtrBatchLogCollector(
                    hostList.size(),
                    requestFields,
                    new MtrBatchLogCollector.Listener() {
                        @Override
                        public void onBatchReady(MtrBatchLogCollector.BatchLog batchLog) {
                            if (batchLog.error) {
                                LogManager.platform().error(batchLog.text, LOG_TITLE);
                            } else {
                                LogManager.platform().info(batchLog.text, LOG_TITLE);
                            }
                        }
                    });

            NativeIcmpScheduler.SubmitResult submitResult = scheduler.submit(
                    hostList, maxHop, rounds, roundDurationMs,
                    new NativeIcmpScheduler.Callback() {
                        @Override
                        public void onComplete(NativeIcmpScheduler.TaskResult result) {
                            // Each completed task adds one HostLog; an index outside the
                            // collector's range makes add throw.
                            logBuffer.add(formatTaskResult(result));
                        }
                    });
            // A rejected submission logs the batch id, the error code, and the scheduler's current
            // counts and limits, along with the requested host count.
            if (!submitResult.accepted) {
                NativeIcmpScheduler.Snapshot snapshot = submitResult.snapshot;
                LogManager.platform().warn(
                        appendRequestFields(new StringBuilder(), requestFields)
                                .append("batchId: ").append(submitResult.batchId).append('\n')
                                .append("errorCode: ").append(submitResult.errorCode).append('\n')
                                .append("runningCount: ").append(snapshot.runningCount).append('\n')
                                .append("waitingCount: ").append(snapshot.waitingCount).append('\n')
                                .append("maxRunning: ").append(snapshot.maxRunning).append('\n')
                                .append("maxWaiting: ").append(snapshot.maxWaiting).append('\n')
                                .append("requestedHostCount: ").append(hostList.size()).toString(),
                        LOG_TITLE);
            }
        } catch (Exception e) {
            // Any exception, including malformed JSON, is logged both to the local logger and as a
            // REQUEST_PARSE_FAILED platform entry.
            GalaLogManager.e(e);
            LogManager.platform().error(
                    "errorCode: REQUEST_PARSE_FAILED\n"
                            + "message: " + safeMessage(e),
                    LOG_TITLE);
        }
        return "";
    }

    private static List<String> normalizeHosts(String hosts) {
        // The -1 limit keeps trailing empty parts, which are trimmed and dropped below. The
        // LinkedHashSet removes duplicates while keeping first-seen order, so " a{#}b{#}a " yields
        // [a, b].
        String[] parts = hosts.split("\\{#\\}", -1);
        Set<String> uniqueHosts = new LinkedHashSet<>();
        for (String part : parts) {
            String host = part == null ? "" : part.trim();
            if (!host.isEmpty()) {
                uniqueHosts.add(host);
            }
        }
        return new ArrayList<>(uniqueHosts);
    }

    /**
     * Writes every key that isMtrParameter does not match as "key: value" on its own line, in the
     * order the JSONObject iterator returns the keys.
     */
    private static String formatRequestFields(JSONObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (isMtrParameter(key)) continue;
            builder.append(key).append(": ")
                    .append(jsonObject.optString(key))
                    .append('\n');
        }
        return builder.toString();
    }

    private static MtrBatchLogCollector.HostLog formatTaskResult(
            NativeIcmpScheduler.TaskResult result) {
        StringBuilder builder = new StringBuilder();
        // index is zero-based, so the first of three hosts prints "hostIndex: 1/3".
        builder.append("hostIndex: ").append(result.index + 1)
               .append('/').append(result.total)
               .append('\n')
               .append("host: ").append(result.host).append('\n')
               .append("queueWaitMs: ").append(result.queueWaitMs).append("\n\n");

        // A scheduler failure or an empty native result is an error before any formatting happens.
        // Otherwise the formatted text is appended, and the entry is an error when parsing failed,
        // when the status is "error", or when the status is anything other than "completed" or
        // "cancelled".
        if (result.failure != null) {
            builder.append("errorCode: SCHEDULER_TASK_FAILED\n")
                   .append("message: ").append(safeMessage(result.failure));
            return hostLog(result, builder, true);
        }
        if (TextUtils.isEmpty(result.resultJson)) {
            builder.append("errorCode: NATIVE_EMPTY_RESULT");
            return hostLog(result, builder, true);
        }

        NativeIcmpLogFormatter.FormatResult formatted =
                NativeIcmpLogFormatter.format(result.resultJson);
        builder.append(formatted.text);

        // A task cancelled before it ran still reaches this point with a non-empty result; the
        // note is added, and the status checks below decide the error flag.
        if (result.cancelledBeforeRun) {
            builder.append("note: cancelled before execution\n");
        }
        if (!formatted.valid) return hostLog(result, builder, true);
        if ("error".equals(formatted.status)) return hostLog(result, builder, true);
        if (!("completed".equals(formatted.status)
                || "cancelled".equals(formatted.status))) {
            builder.append("\nresultParseError: unsupported status ")
                    .append(formatted.status);
            return hostLog(result, builder, true);
        }
        return hostLog(result, builder, false);
    }

    private static MtrBatchLogCollector.HostLog hostLog(
            NativeIcmpScheduler.TaskResult result,
            StringBuilder builder,
            boolean error) {
        return new MtrBatchLogCollector.HostLog(
                result.batchId, result.index, builder.toString(), error);
    }

    /**
     * Keys treated as MTR parameters and therefore left out of the echoed request fields.
     */
    private static boolean isMtrParameter(String key) {
        return "hosts".equals(key)
                || "maxThreadCount".equals(key)
                || "pingCount".equals(key)
                || "timeoutSecondsForPingTask".equals(key)
                || "maxHop".equals(key)
                || "rounds".equals(key)
                || "roundDurationMs".equals(key);
    }

    private static StringBuilder appendRequestFields(StringBuilder builder,
            String requestFields) {
        if (!TextUtils.isEmpty(requestFields)) {
            builder.append(requestFields).append('\n');
        }
        return builder;
    }

    /**
     * Falls back to the exception's simple class name when its message is null or empty, and to
     * "unknown" for a null throwable, so the log line always has text.
     */
    private static String safeMessage(Throwable error) {
        String message = error == null ? null : error.getMessage();
        if (!TextUtils.isEmpty(message)) return message;
        return error == null ? "unknown" : error.getClass().getSimpleName();
    }
}
