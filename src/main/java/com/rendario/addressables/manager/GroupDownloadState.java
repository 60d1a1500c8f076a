package com.rendario.addressables.manager;

/** COMPLETED, FAILED and CANCELED are final; the others are live. */
public enum GroupDownloadState {
    NOT_REQUESTED,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELED
}
