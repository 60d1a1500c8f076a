/*
 * Result of a startup update's metadata stage; prepareStartup builds it, and getAllStatus exposes
 * it once the metadata is ready. The catalog, hash and group data files are written under the
 * internal startup directory. selectionName is "ALL" or the sorted selected group names joined by
 * commas. bundleListSha256 is the hex SHA-256 of the sorted bundle keys joined by newlines.
 */
package com.rendario.addressables.startup;

import com.rendario.addressables.metadata.CatalogContentFormat;

import java.io.File;

/** What a startup update fetched: the catalog files Unity loads and the selected bundle list. */
public final class StartupUpdateMetadata {
    public final String catalogHash;
    public final String selectionName;
    public final String bundleListSha256;
    public final int bundleCount;
    public final File catalogFile;
    public final CatalogContentFormat catalogFormat;
    public final File groupDataFile;
    public final File catalogHashFile;

    public StartupUpdateMetadata(String catalogHash, String selectionName,
            String bundleListSha256, int bundleCount, File catalogFile,
            CatalogContentFormat catalogFormat, File groupDataFile, File catalogHashFile) {
        this.catalogHash = catalogHash;
        this.selectionName = selectionName;
        this.bundleListSha256 = bundleListSha256;
        this.bundleCount = bundleCount;
        this.catalogFile = catalogFile;
        this.catalogFormat = catalogFormat;
        this.groupDataFile = groupDataFile;
        this.catalogHashFile = catalogHashFile;
    }
}
