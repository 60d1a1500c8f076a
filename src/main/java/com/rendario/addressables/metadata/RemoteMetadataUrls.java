/*
 * Value object naming the four metadata file URLs of a content root. fromRoot derives them from
 * one base, and equality compares all four, so two requests count as the same only when every URL
 * matches.
 */
package com.rendario.addressables.metadata;

/**
 * The four metadata files of a content root: catalog hash (text), catalog package, group
 * collection ({"groups":{name:[bundle keys]}}) and bundle sizes ({bundle key: bytes}).
 */
public final class RemoteMetadataUrls {
    public final String catalogHashUrl;
    public final String catalogPackageUrl;
    public final String collectGroupUrl;
    public final String bundleSizesUrl;

    public RemoteMetadataUrls(
            String catalogHashUrl,
            String catalogPackageUrl,
            String collectGroupUrl,
            String bundleSizesUrl
    ) {
        this.catalogHashUrl = catalogHashUrl;
        this.catalogPackageUrl = catalogPackageUrl;
        this.collectGroupUrl = collectGroupUrl;
        this.bundleSizesUrl = bundleSizesUrl;
    }

    public static RemoteMetadataUrls fromRoot(String root) {
        // A missing trailing slash is added, so roots "content/v1" and "content/v1/" both give
        // "content/v1/catalog.hash".
        String base = root.endsWith("/") ? root : root + "/";
        // The package URL built here ends in .json, so the startup update treats a catalog from
        // these URLs as JSON.
        return new RemoteMetadataUrls(base + "catalog.hash", base + "catalog.json",
                base + "collect_group.json", base + "bundle_sizes.json");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RemoteMetadataUrls)) {
            return false;
        }
        RemoteMetadataUrls urls = (RemoteMetadataUrls) other;
        return catalogHashUrl.equals(urls.catalogHashUrl)
                && catalogPackageUrl.equals(urls.catalogPackageUrl)
                && collectGroupUrl.equals(urls.collectGroupUrl)
                && bundleSizesUrl.equals(urls.bundleSizesUrl);
    }

    @Override
    public int hashCode() {
        // Hashes one field only; this stays consistent with equals, because equal objects share
        // catalogHashUrl.
        return catalogHashUrl.hashCode();
    }
}
