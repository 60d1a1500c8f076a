/*
 * Looks up a remote file's size with an HTTP HEAD request on a new background thread and reports
 * the Content-Length header through a callback. A failed request, a non-2xx status, a missing
 * header or a header that does not parse as a number is reported as -1.
 */
package com.rendario.galabasesdk.utils.network;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileSizeFetcher {

    private static final OkHttpClient client = new OkHttpClient();

    public interface SizeCallback {
        void onResult(long size);
    }

    /**
     * Returns at once, and the callback runs later on the worker thread rather than the caller's.
     * For example, a header of "1024" yields 1024.
     */
    public static void getFileSize(String url, SizeCallback callback) {
        new Thread(() -> {
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .head()
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    String contentLength = response.isSuccessful()
                            ? response.header("Content-Length")
                            : null;
                    long size = contentLength != null
                            ? Long.parseLong(contentLength)
                            : -1L;
                    callback.onResult(size);
                }
            } catch (Exception e) {
                callback.onResult(-1L);
            }
        }).start();
    }
}
