/*
 * Input of startGroup for one group: its name, which must be a key of the remote group collection,
 * the base path that bundle keys are joined to with a slash, the metadata URLs and the
 * destination.
 */
package com.rendario.addressables.metadata;

import com.rendario.addressables.publish.StorageTarget;

public final class RemoteGroupDownloadRequest {
    public final String groupName;
    public final String remoteLoadPath;
    public final RemoteMetadataUrls metadataUrls;
    public final StorageTarget target;

    public RemoteGroupDownloadRequest(String groupName, String remoteLoadPath,
            RemoteMetadataUrls metadataUrls, StorageTarget target) {
        this.groupName = groupName;
        this.remoteLoadPath = remoteLoadPath;
        this.metadataUrls = metadataUrls;
        this.target = target;
    }
}
