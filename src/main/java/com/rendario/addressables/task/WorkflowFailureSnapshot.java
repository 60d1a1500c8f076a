package com.rendario.addressables.task;

/** A workflow that failed before any task existed (e.g. the metadata of "all groups"). */
public final class WorkflowFailureSnapshot {
    public final String errorCode;
    public final String message;

    public WorkflowFailureSnapshot(String errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
