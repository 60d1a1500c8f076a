// Stand-in for Firebase Crashlytics' BuildIdInfo (Firebase Crashlytics, crash reporting service): a native library's build id.

package com.google.firebase.crashlytics.internal.common;

public class BuildIdInfo {
    private final String libraryName;
    private final String arch;
    private final String buildId;

    public BuildIdInfo(String libraryName, String arch, String buildId) {
        this.libraryName = libraryName;
        this.arch = arch;
        this.buildId = buildId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public String getArch() {
        return arch;
    }

    public String getBuildId() {
        return buildId;
    }
}
