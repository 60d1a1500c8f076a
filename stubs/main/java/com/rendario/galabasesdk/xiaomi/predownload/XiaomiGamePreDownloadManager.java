// Stand-in for the Xiaomi pre-download module (the Xiaomi store's game pre-download service), an optional
// module this build does not carry. It logs each call and never finds a pre-downloaded file.
package com.rendario.galabasesdk.xiaomi.predownload;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.IOException;

import standin.Unavailable;

public class XiaomiGamePreDownloadManager {
    public static void initialize(Application application) {
        Unavailable.log("XiaomiGamePreDownloadManager", "initialize");
    }

    public static boolean isInitialized() {
        return false;
    }

    /** The restored file, or null when the store has none. */
    public static File findAndRestoreDownloadedApk(Context context, String md5) throws IOException {
        Unavailable.log("XiaomiGamePreDownloadManager", "findAndRestoreDownloadedApk");
        return null;
    }
}
