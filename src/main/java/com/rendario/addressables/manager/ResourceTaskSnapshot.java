/*
 * A snapshot of one download task at one moment: its type, state and key, display name and content
 * version, byte and file progress, error details and current pause reasons.
 */
package com.rendario.addressables.manager;

import java.util.Set;

public final class ResourceTaskSnapshot {
    public final ResourceTaskType taskType;
    public final GroupDownloadState state;
    /** "GROUP:&lt;name&gt;" or "STARTUP_UPDATE". */
    public final String taskKey;
    public final String displayName;
    public final String contentVersion;
    /**
     * downloadedBytes over totalBytes gives the fraction done, so 25 of 100 is 25%; the file
     * counts give the same measure by files.
     */
    public final long downloadedBytes;
    public final long totalBytes;
    public final int completedFileCount;
    public final int totalFileCount;
    public final String errorCode;
    public final String diagnostic;
    /**
     * Stored as passed; under PauseReason's rule, the task stays paused while this set is
     * non-empty.
     */
    public final Set<PauseReason> pauseReasons;

    public ResourceTaskSnapshot(ResourceTaskType taskType, GroupDownloadState state,
            String taskKey, String displayName, String contentVersion, long downloadedBytes,
            long totalBytes, int completedFileCount, int totalFileCount, String errorCode,
            String diagnostic, Set<PauseReason> pauseReasons) {
        this.taskType = taskType;
        this.state = state;
        this.taskKey = taskKey;
        this.displayName = displayName;
        this.contentVersion = contentVersion;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.completedFileCount = completedFileCount;
        this.totalFileCount = totalFileCount;
        this.errorCode = errorCode;
        this.diagnostic = diagnostic;
        this.pauseReasons = pauseReasons;
    }
}
