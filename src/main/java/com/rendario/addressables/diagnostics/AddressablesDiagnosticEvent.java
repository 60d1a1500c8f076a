/*
 * Public final fields describe one diagnostic: when it happened, its severity, whether a retry may
 * help, a code and operation, and task, item, URL, file and exception details with extra
 * key-values. toString gives a one-line form for logs.
 */
package com.rendario.addressables.diagnostics;

import java.util.Map;

/** A technical event of the runtime or its adapter, for logs rather than for the player. */
public final class AddressablesDiagnosticEvent {
    public enum Severity {
        WARNING,
        ERROR
    }

    public enum Recoverability {
        RETRYABLE,
        FATAL,
        UNKNOWN
    }

    public final long timeMillis;
    public final Severity severity;
    public final Recoverability recoverability;
    public final String code;
    public final String operation;
    public final String message;
    public final String taskKey;
    public final String subtaskId;
    public final String url;
    public final String filePath;
    public final String exceptionClass;
    /**
     * The map is stored as passed, so later changes made by the caller show through.
     */
    public final Map<String, String> extras;

    public AddressablesDiagnosticEvent(long timeMillis, Severity severity,
            Recoverability recoverability, String code, String operation, String message,
            String taskKey, String subtaskId, String url, String filePath, String exceptionClass,
            Map<String, String> extras) {
        this.timeMillis = timeMillis;
        this.severity = severity;
        this.recoverability = recoverability;
        this.code = code;
        this.operation = operation;
        this.message = message;
        this.taskKey = taskKey;
        this.subtaskId = subtaskId;
        this.url = url;
        this.filePath = filePath;
        this.exceptionClass = exceptionClass;
        this.extras = extras;
    }

    @Override
    public String toString() {
        // taskKey, subtaskId and exceptionClass must be non-null, with "" meaning absent, and
        // empty ones are left out; for example, the fields ERROR, E1, fetch, timeout and GROUP:a
        // give ERROR E1 [fetch] timeout task=GROUP:a.
        return severity + " " + code + " [" + operation + "] " + message
                + (taskKey.isEmpty() ? "" : " task=" + taskKey)
                + (subtaskId.isEmpty() ? "" : " item=" + subtaskId)
                + (exceptionClass.isEmpty() ? "" : " " + exceptionClass);
    }
}
