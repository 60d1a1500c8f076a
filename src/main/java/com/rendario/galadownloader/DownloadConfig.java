package com.rendario.galadownloader;

import android.content.Context;

/**
 * Settings of the downloader: the context it writes with and how often progress is reported.
 */
public class DownloadConfig {
    final Context context;
    final long progressCallbackInterval;

    private DownloadConfig(Builder builder) {
        context = builder.context;
        progressCallbackInterval = builder.progressCallbackInterval;
    }

    public static class Builder {
        private final Context context;
        private long progressCallbackInterval = 1000;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /** Milliseconds between two progress events of one download. */
        public Builder setProgressCallbackInterval(long intervalMillis) {
            progressCallbackInterval = intervalMillis;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }
    }
}
