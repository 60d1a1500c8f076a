/*
 * Input of startAllGroups: the base path that each bundle key is joined to with a slash, the
 * metadata URLs whose group collection decides which groups start, and where finished bundles go.
 */
package com.rendario.addressables.metadata;

import com.rendario.addressables.publish.StorageTarget;

public final class RemoteAllGroupsDownloadRequest {
    public final String remoteLoadPath;
    public final RemoteMetadataUrls metadataUrls;
    public final StorageTarget target;

    public RemoteAllGroupsDownloadRequest(String remoteLoadPath, RemoteMetadataUrls metadataUrls,
            StorageTarget target) {
        this.remoteLoadPath = remoteLoadPath;
        this.metadataUrls = metadataUrls;
        this.target = target;
    }
}
