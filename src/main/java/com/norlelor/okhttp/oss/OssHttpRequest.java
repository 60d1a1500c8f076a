/*
 * Picks a MIME type for a file path from its extension. It asks Android's MimeTypeMap first and
 * Java's file name map second, and falls back to application/octet-stream.
 */
package com.norlelor.okhttp.oss;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;

/**
 * MIME types of the files uploaded to OSS.
 */
public class OssHttpRequest {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    public static String getMimeType(String path) {
        // Only the text after the last dot counts, so logs.tar.gz gives gz; a null path or a path
        // without a dot gets the default.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? DEFAULT_MIME_TYPE : getMimeTypeFromExtension(path.substring(dot + 1));
    }

    public static String getMimeTypeFromExtension(String extension) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (type == null) {
            type = URLConnection.getFileNameMap().getContentTypeFor("f." + extension);
        }
        return type == null ? DEFAULT_MIME_TYPE : type;
    }
}
