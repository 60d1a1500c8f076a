package com.rendario.galabasesdk.utils.macro;

import android.content.Context;

/**
 * The SDK's global contexts: the application's, set at start-up, and the game activity's.
 */
public class GalaContext {
    public static Context applicationContext;
    public static Context mainActivityContext;

    public static Context getContext() {
        return mainActivityContext != null ? mainActivityContext : applicationContext;
    }
}
