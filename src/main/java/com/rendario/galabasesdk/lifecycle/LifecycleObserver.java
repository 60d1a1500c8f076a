/*
 * Contract for receiving a game activity's lifecycle and input callbacks. Each method mirrors the
 * Activity method of the same name and gets the activity as its first argument. The exception is
 * attachBaseContext, which gets only the base Context because it runs before onCreate.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Receives the game activity's callbacks through LifecycleManager.
 */
public interface LifecycleObserver {
    void attachBaseContext(Context base);

    void onCreate(Activity activity, Bundle savedInstanceState);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode);

    /**
     * grantResults lines up index for index with permissions.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    /** @return true when the event is consumed */
    boolean dispatchKeyEvent(Activity activity, KeyEvent event);
}
