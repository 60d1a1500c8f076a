// Stand-in for Firebase Crashlytics' FileStore (Firebase Crashlytics, crash reporting service): where crash files would be kept.

package com.google.firebase.crashlytics.internal.persistence;

import android.content.Context;

import java.io.File;

public class FileStore {
    private final File rootDir;

    public FileStore(Context context) {
        rootDir = new File(context.getFilesDir(), ".com.google.firebase.crashlytics.files.v2");
    }

    public File getRootDir() {
        return rootDir;
    }
}
