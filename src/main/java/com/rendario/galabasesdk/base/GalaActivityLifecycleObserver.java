/*
 * Passes each lifecycle callback it gets from AbstractLifecycleObserver to the static
 * GalaActivityManager method of the same name, one call per callback, with no logic or state of
 * its own. Only attachBaseContext, onCreate, onResume, onPause, onDestroy, onActivityResult and
 * onRequestPermissionsResult pass the activity on. The other callbacks pass only their event
 * values.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.rendario.galabasesdk.lifecycle.AbstractLifecycleObserver;

/**
 * Hands each game activity callback to the GalaActivityManager method of the same name, so picker,
 * permission and screen results reach their owners.
 */
public class GalaActivityLifecycleObserver extends AbstractLifecycleObserver {
    @Override
    public void attachBaseContext(Context base) {
        // Only an Activity is forwarded; any other Context given as the base, such as an
        // application context, is ignored and GalaActivityManager is not called at all.
        if (base instanceof Activity) {
            GalaActivityManager.attachBaseContext((Activity) base);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        GalaActivityManager.onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        GalaActivityManager.onStart();
    }

    @Override
    public void onRestart(Activity activity) {
        GalaActivityManager.onRestart();
    }

    @Override
    public void onResume(Activity activity) {
        GalaActivityManager.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        GalaActivityManager.onPause(activity);
    }

    @Override
    public void onStop(Activity activity) {
        GalaActivityManager.onStop();
    }

    @Override
    public void onDestroy(Activity activity) {
        GalaActivityManager.onDestroy(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        GalaActivityManager.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The request code, result code and data go through unchanged, so GalaActivityManager must
        // match requestCode itself to find the owner of the result.
        GalaActivityManager.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        GalaActivityManager.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        GalaActivityManager.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode) {
        GalaActivityManager.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        GalaActivityManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
