package com.rendario.galabasesdk.utils.io;

import java.io.Closeable;

public class IoUtil {
    /** Closes it if it is not null; errors are dropped. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
