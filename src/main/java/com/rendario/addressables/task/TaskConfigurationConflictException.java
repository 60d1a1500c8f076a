package com.rendario.addressables.task;

/** A start that clashes with a live task: the other workflow, or the same task configured otherwise. */
public final class TaskConfigurationConflictException extends RuntimeException {
    public TaskConfigurationConflictException(String message) {
        super(message);
    }
}
