/*
 * Validates and converts a JSON start request into immutable settings for either a group download
 * or the startup update. parse and parseStartup both feed parseInternal, which reads a different
 * root URL per mode and derives the remote load path and four metadata URLs from a root. A nested
 * metadataUrls object may override any of those URLs, and concurrency, storage fields and catalog
 * formats are checked too. Missing or empty required fields raise JSONException, while bad URLs
 * and out-of-range concurrency raise IllegalArgumentException, so callers must handle both.
 */
package com.rendario.galabasesdk.base.addressables;

import com.rendario.addressables.metadata.CatalogContentFormat;
import com.rendario.addressables.metadata.RemoteMetadataUrls;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AddressablesStartRequestPayload {
    final String groupName;
    final String remoteLoadPath;
    final RemoteMetadataUrls metadataUrls;
    final int maxConcurrency;
    final boolean showBackgroundNotification;
    final String storageMode;
    final String storagePath;
    final Set<CatalogContentFormat> supportedCatalogFormats;

    static AddressablesStartRequestPayload parse(JSONObject payload, String groupName)
            throws JSONException {
        return parseInternal(payload, groupName, false);
    }

    static AddressablesStartRequestPayload parseStartup(JSONObject payload)
            throws JSONException {
        // Startup requests carry no group, so the group name is the empty string.
        return parseInternal(payload, "", true);
    }

    private static AddressablesStartRequestPayload parseInternal(
            JSONObject payload,
            String groupName,
            boolean startupUpdate
    ) throws JSONException {
        final String resourceRoot;
        final String remoteLoadPath;
        // Startup mode uses remoteRootUrl as given, without URL normalization, and falls back to
        // it for the metadata root. Group mode normalizes resourceRootUrl and takes its parent as
        // the load path.
        if (startupUpdate) {
            remoteLoadPath = requiredString(payload, "remoteRootUrl");
            resourceRoot = optionalString(payload, "metadataRootUrl", remoteLoadPath);
        } else {
            resourceRoot = normalizeResourceRoot(requiredString(payload, "resourceRootUrl"));
            remoteLoadPath = deriveRemoteLoadPath(resourceRoot);
        }
        int maxConcurrency = requiredInt(payload, "maxConcurrentDownloads");
        // The accepted range is 1 to 16 inclusive; 0 or 17 is rejected.
        if (maxConcurrency < 1 || maxConcurrency > 16) {
            throw new IllegalArgumentException("maxConcurrentDownloads 必须在 1..16");
        }
        final RemoteMetadataUrls derived = RemoteMetadataUrls.fromRoot(resourceRoot);
        final RemoteMetadataUrls urls;
        final JSONObject metadata = payload.optJSONObject("metadataUrls");
        if (metadata == null) {
            urls = derived;
        } else {
            // Each URL is overridden on its own: a missing, null or empty entry keeps the value
            // derived from the root.
            urls = new RemoteMetadataUrls(
                    optionalString(metadata, "catalogHash", derived.catalogHashUrl),
                    optionalString(metadata, "catalog", derived.catalogPackageUrl),
                    optionalString(metadata, "collectGroup", derived.collectGroupUrl),
                    optionalString(metadata, "bundleSizes", derived.bundleSizesUrl)
            );
        }

        // Startup always uses the UNITY_CACHE mode and requires unityCachePath. Group mode
        // requires storageMode and defaults the storage path to empty.
        return new AddressablesStartRequestPayload(
                groupName,
                remoteLoadPath,
                urls,
                maxConcurrency,
                requiredBoolean(payload, "showNotificationInBackground"),
                startupUpdate ? "UNITY_CACHE" : requiredString(payload, "storageMode"),
                startupUpdate ? requiredString(payload, "unityCachePath")
                        : optionalString(payload, "storagePath", ""),
                optionalCatalogFormats(payload)
        );
    }

    private AddressablesStartRequestPayload(
            String groupName,
            String remoteLoadPath,
            RemoteMetadataUrls metadataUrls,
            int maxConcurrency,
            boolean showBackgroundNotification,
            String storageMode,
            String storagePath,
            Set<CatalogContentFormat> supportedCatalogFormats
    ) {
        this.groupName = groupName;
        this.remoteLoadPath = remoteLoadPath;
        this.metadataUrls = metadataUrls;
        this.maxConcurrency = maxConcurrency;
        this.showBackgroundNotification = showBackgroundNotification;
        this.storageMode = storageMode;
        this.storagePath = storagePath;
        this.supportedCatalogFormats = supportedCatalogFormats;
    }

    private static String requiredString(JSONObject payload, String field)
            throws JSONException {
        // Null and absent are both treated as missing; an empty value is rejected with a separate
        // message.
        if (!payload.has(field) || payload.isNull(field)) {
            throw new JSONException("缺少字段：" + field);
        }
        String value = payload.getString(field);
        if (value.isEmpty()) {
            throw new JSONException("字段不能为空：" + field);
        }
        return value;
    }

    private static String optionalString(
            JSONObject payload,
            String field,
            String fallback
    ) throws JSONException {
        if (!payload.has(field) || payload.isNull(field)) {
            return fallback;
        }
        String value = payload.getString(field);
        // An empty string is treated like an absent field and yields the fallback.
        return value.isEmpty() ? fallback : value;
    }

    private static int requiredInt(JSONObject payload, String field)
            throws JSONException {
        if (!payload.has(field) || payload.isNull(field)) {
            throw new JSONException("缺少字段：" + field);
        }
        // There is no range or empty check here; a value that getInt cannot read as an int makes
        // it throw JSONException.
        return payload.getInt(field);
    }

    private static boolean requiredBoolean(JSONObject payload, String field)
            throws JSONException {
        if (!payload.has(field) || payload.isNull(field)) {
            throw new JSONException("缺少字段：" + field);
        }
        return payload.getBoolean(field);
    }

    static String deriveRemoteLoadPath(String resourceRoot) {
        int separator = resourceRoot.lastIndexOf('/');
        if (separator <= "https://".length()
                || !"Android".equals(resourceRoot.substring(separator + 1))) {
            throw new IllegalArgumentException("resourceRootUrl 必须以 /Android 结尾");
        }
        return resourceRoot.substring(0, separator);
    }

    /**
     * Parses with java.net.URL and accepts only http or https with a non-empty host. Every
     * trailing slash is stripped, so a root ending in /Android/ still passes the suffix check in
     * deriveRemoteLoadPath. Parse failures are rethrown as IllegalArgumentException with the cause
     * kept.
     */
    static String normalizeResourceRoot(String value) {
        try {
            URL url = new URL(value);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                throw new IllegalArgumentException("resourceRootUrl 只支持 HTTP/HTTPS");
            }
            if (url.getHost() == null || url.getHost().isEmpty()) {
                throw new IllegalArgumentException("resourceRootUrl 缺少主机名");
            }
            String result = url.toExternalForm();
            while (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }
            return result;
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException("resourceRootUrl 格式非法", exception);
        }
    }

    private static Set<CatalogContentFormat> optionalCatalogFormats(JSONObject payload)
            throws JSONException {
        JSONArray array = payload.optJSONArray("supportedCatalogFormats");
        // An absent field, or one that is not an array, means every catalog format is supported.
        if (array == null) {
            return Collections.unmodifiableSet(EnumSet.allOf(CatalogContentFormat.class));
        }
        EnumSet<CatalogContentFormat> formats =
                EnumSet.noneOf(CatalogContentFormat.class);
        for (int index = 0; index < array.length(); index++) {
            try {
                // Entries are upper-cased with Locale.US, so matching ignores case and the device
                // locale. Duplicates collapse in the EnumSet, and one unknown name fails the whole
                // request.
                formats.add(CatalogContentFormat.valueOf(
                        array.getString(index).toUpperCase(Locale.US)));
            } catch (IllegalArgumentException exception) {
                throw new JSONException("supportedCatalogFormats 包含未知格式");
            }
        }
        // An explicit empty array is rejected rather than meaning all formats.
        if (formats.isEmpty()) {
            throw new JSONException("supportedCatalogFormats 不能为空");
        }
        return Collections.unmodifiableSet(formats);
    }
}
