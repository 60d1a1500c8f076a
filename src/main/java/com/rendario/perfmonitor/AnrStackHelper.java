/*
 * Finds the live thread named "UnityMain", or else the main Looper's thread, and formats its
 * current Java stack as text tagged "[anr-java]". Any thrown failure yields null instead of an
 * exception, and an empty stack yields a one-line note.
 */
package com.rendario.perfmonitor;

import android.os.Looper;

import java.util.Map;

/**
 * Captures the Java stack of the Unity main thread (falling back to the
 * Looper main thread) for ANR diagnostics.
 * No Unity API is used — safe to call from any thread.
 */
public class AnrStackHelper {

    /**
     * Frames beyond this many are dropped, keeping the report bounded.
     */
    private static final int MAX_FRAMES = 64;

    public static String captureMainThreadStack() {
        try {
            Thread mainThread = findUnityMainThread();
            if (mainThread == null) {
                Looper mainLooper = Looper.getMainLooper();
                if (mainLooper != null) {
                    mainThread = mainLooper.getThread();
                }
            }
            if (mainThread == null) {
                return null;
            }
            StackTraceElement[] frames = mainThread.getStackTrace();
            return format(mainThread.getName(), frames);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Thread findUnityMainThread() {
        try {
            // getAllStackTraces snapshots every live thread's stack, though only the thread keys
            // are used.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread t = entry.getKey();
                if (t != null && "UnityMain".equals(t.getName())) {
                    return t;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String format(String threadName, StackTraceElement[] frames) {
        if (frames == null || frames.length == 0) {
            // An empty stack still returns text, so callers can tell "found but no Java frames"
            // from null.
            return "[anr-java] " + threadName + ": no java frames (likely stuck in native/C#)\n";
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("[anr-java] thread=").append(threadName).append('\n');
        int limit = Math.min(frames.length, MAX_FRAMES);
        for (int i = 0; i < limit; i++) {
            // Index is zero-padded to two digits, so 64 frames print "#00" through "#63".
            sb.append(String.format("#%02d %s\n", i, frames[i].toString()));
        }
        return sb.toString();
    }
}
