/*
 * Downloads the three text metadata files of a content root and answers group and size questions
 * from them. fetch reads the catalog hash, the group collection and the bundle sizes one after
 * another over HTTP. The private constructor turns the collection into a map from group name to
 * bundle keys and keeps the sizes as parsed JSON. bundlesOf and sizeOf are the lookups that size
 * sums over one group, and the catalog hash becomes the content version of each result. fetchText
 * and fetchBytes are also used on their own for other files, such as the catalog package.
 */
package com.rendario.addressables.metadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The group collection and bundle sizes of a content root; the catalog hash is its version. */
public final class RemoteMetadata {
    public final String catalogHash;
    public final String groupData;
    /**
     * Filled once by the constructor, in the order the parsed collection's keys iterate; callers
     * read it directly.
     */
    public final Map<String, List<String>> groups = new LinkedHashMap<>();
    /**
     * Kept as parsed JSON, so sizeOf looks keys up on demand and a bundle without a size surfaces
     * only when it is asked for.
     */
    private final JSONObject bundleSizes;

    private RemoteMetadata(String catalogHash, String groupData, String bundleSizes)
            throws JSONException {
        // Trimmed so a trailing newline in the hash file does not become part of the content
        // version, which the Unity cache layout uses as a directory name.
        this.catalogHash = catalogHash.trim();
        this.groupData = groupData;
        // The document must hold a "groups" object whose values are arrays of strings; any other
        // shape throws JSONException, which fetch turns into IOException.
        JSONObject collection = new JSONObject(groupData).getJSONObject("groups");
        for (Iterator<String> names = collection.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray keys = collection.getJSONArray(name);
            List<String> bundles = new ArrayList<>();
            for (int index = 0; index < keys.length(); index++) {
                bundles.add(keys.getString(index));
            }
            groups.put(name, bundles);
        }
        this.bundleSizes = new JSONObject(bundleSizes);
    }

    public static RemoteMetadata fetch(RemoteMetadataUrls urls) throws IOException {
        try {
            // Java evaluates the arguments left to right, so the hash, collection and sizes are
            // fetched in that order, and any HTTP or I/O failure propagates before parsing starts.
            return new RemoteMetadata(fetchText(urls.catalogHashUrl),
                    fetchText(urls.collectGroupUrl), fetchText(urls.bundleSizesUrl));
        } catch (JSONException exception) {
            throw new IOException("metadata is not valid JSON: " + exception.getMessage(), exception);
        }
    }

    /** Bundle keys of a group; an unknown name throws IllegalArgumentException. */
    public List<String> bundlesOf(String groupName) {
        List<String> bundles = groups.get(groupName);
        if (bundles == null) {
            throw new IllegalArgumentException("unknown group: " + groupName);
        }
        return bundles;
    }

    public long sizeOf(String bundleKey) throws IOException {
        // Presence is checked first because optLong gives 0 for a missing key, which would
        // otherwise count the bundle as empty.
        if (!bundleSizes.has(bundleKey)) {
            throw new IOException("no size for bundle " + bundleKey);
        }
        return bundleSizes.optLong(bundleKey);
    }

    /**
     * Sums the size of each bundle key; for example keys of 100 and 250 bytes give totalBytes 350
     * and totalFileCount 2. An unknown group throws IllegalArgumentException, and a key without a
     * size throws IOException.
     */
    public PreparedGroupSize size(String groupName) throws IOException {
        long total = 0;
        List<String> bundles = bundlesOf(groupName);
        for (String bundle : bundles) {
            total += sizeOf(bundle);
        }
        return new PreparedGroupSize(groupName, catalogHash, total, bundles.size());
    }

    public static String fetchText(String url) throws IOException {
        // Decodes the whole body as UTF-8.
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    /**
     * Reads the full body into memory. Any status other than 200, 206 included, raises
     * IOException, and the connect and read timeouts are 15 seconds each.
     */
    public static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs on success and on failure, after the stream has been closed.
            connection.disconnect();
        }
    }
}
