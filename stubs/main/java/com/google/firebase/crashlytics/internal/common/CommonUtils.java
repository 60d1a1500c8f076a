// Stand-in for Firebase Crashlytics' CommonUtils (Firebase Crashlytics, crash reporting service): no mapping file id and no native build ids.

package com.google.firebase.crashlytics.internal.common;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class CommonUtils {
    public static String getMappingFileId(Context context) {
        return null;
    }

    public static List<BuildIdInfo> getBuildIdInfo(Context context) {
        return Collections.emptyList();
    }
}
