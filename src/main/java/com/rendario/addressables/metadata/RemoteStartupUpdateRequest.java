/*
 * Input of startStartupUpdate: the bundle base path, the metadata URLs and the destination, plus
 * the groups whose bundles to fetch and the catalog encodings the caller can load. The encoding
 * comes from the package URL's extension, and when it is not in supportedCatalogFormats the task
 * fails with CATALOG_FORMAT_UNSUPPORTED.
 */
package com.rendario.addressables.metadata;

import com.rendario.addressables.publish.StorageTarget;

import java.util.Set;

/** Startup update: the catalog, its group data and the bundles of the selected groups (empty: all). */
public final class RemoteStartupUpdateRequest {
    public final String remoteLoadPath;
    public final RemoteMetadataUrls metadataUrls;
    public final StorageTarget target;
    public final Set<String> selectedGroups;
    public final Set<CatalogContentFormat> supportedCatalogFormats;

    public RemoteStartupUpdateRequest(String remoteLoadPath, RemoteMetadataUrls metadataUrls,
            StorageTarget target, Set<String> selectedGroups,
            Set<CatalogContentFormat> supportedCatalogFormats) {
        this.remoteLoadPath = remoteLoadPath;
        this.metadataUrls = metadataUrls;
        this.target = target;
        this.selectedGroups = selectedGroups;
        this.supportedCatalogFormats = supportedCatalogFormats;
    }
}
