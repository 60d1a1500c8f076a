/*
 * Size result for one group, as RemoteMetadata.size builds it: the catalog hash it was measured
 * against, the summed bytes of its bundles and how many bundle keys it lists.
 */
package com.rendario.addressables.metadata;

public final class PreparedGroupSize {
    public final String groupName;
    public final String contentVersion;
    public final long totalBytes;
    public final int totalFileCount;

    public PreparedGroupSize(String groupName, String contentVersion, long totalBytes,
            int totalFileCount) {
        this.groupName = groupName;
        this.contentVersion = contentVersion;
        this.totalBytes = totalBytes;
        this.totalFileCount = totalFileCount;
    }
}
