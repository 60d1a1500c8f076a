/*
 * Input of queryGroupSizes: the metadata URLs to read and the group names to size, in order; a
 * name absent from the collection fails the whole query with GROUP_NOT_FOUND.
 */
package com.rendario.addressables.metadata;

import java.util.List;

/** Sizes of the named groups (empty: every group). */
public final class RemoteGroupSizeQueryRequest {
    public final String remoteLoadPath;
    public final RemoteMetadataUrls metadataUrls;
    public final List<String> groupNames;

    public RemoteGroupSizeQueryRequest(String remoteLoadPath, RemoteMetadataUrls metadataUrls,
            List<String> groupNames) {
        this.remoteLoadPath = remoteLoadPath;
        this.metadataUrls = metadataUrls;
        this.groupNames = groupNames;
    }
}
