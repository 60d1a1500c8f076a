/*
 * One event for listeners: what happened, to which task type, group and task key, the state that
 * results, plus an error code and diagnostic text.
 */
package com.rendario.addressables.manager;

public final class ResourceDownloadEvent {
    /** STATE_CHANGED is every internal transition; PROGRESS, PAUSED and RESUMED are the visible ones. */
    public enum Type {
        STATE_CHANGED,
        WORKFLOW_STARTED,
        STARTED,
        PROGRESS,
        PAUSED,
        RESUMED,
        COMPLETED,
        FAILED,
        CANCELED,
        WORKFLOW_FAILED
    }

    public final Type type;
    public final ResourceTaskType taskType;
    public final String groupName;
    public final String taskKey;
    public final GroupDownloadState state;
    public final String errorCode;
    public final String diagnostic;

    /**
     * Stores each argument as given, without checks, so any field may be null if the caller passed
     * null.
     */
    public ResourceDownloadEvent(Type type, ResourceTaskType taskType, String groupName,
            String taskKey, GroupDownloadState state, String errorCode, String diagnostic) {
        this.type = type;
        this.taskType = taskType;
        this.groupName = groupName;
        this.taskKey = taskKey;
        this.state = state;
        this.errorCode = errorCode;
        this.diagnostic = diagnostic;
    }
}
