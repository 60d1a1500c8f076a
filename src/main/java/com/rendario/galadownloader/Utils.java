package com.rendario.galadownloader;

import java.io.File;

/**
 * File lookups for downloads already on the device.
 */
public class Utils {
    public interface FileCallback {
        /** The file found, or null. */
        void onResult(File file);
    }

    /**
     * Answers the first file under dir (searched depth-first) whose length is size; null when
     * size is unknown (below 1) or no file matches.
     */
    public static void findFileByLength(File dir, long size, FileCallback callback) {
        callback.onResult(size > 0 ? find(dir, size) : null);
    }

    private static File find(File f, long size) {
        if (f == null) {
            return null;
        }
        if (f.isFile()) {
            return f.length() == size ? f : null;
        }
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                File found = find(child, size);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
