// Stand-in for the HDiffPatch JNI wrapper (com.github.sisong.HPatch and its native library), which no
// package registry serves. It patches nothing: every call answers a failure code.
package com.github.sisong;

import android.util.Log;

public class HPatch {
    /** The code returned when the native patcher is not in the build. */
    public static final int NOT_AVAILABLE = -1;

    public static int patch(String oldFileName, String diffFileName, String outNewFileName) {
        Log.w("StandIn", "HPatch.patch: native patcher not available in this build");
        return NOT_AVAILABLE;
    }
}
