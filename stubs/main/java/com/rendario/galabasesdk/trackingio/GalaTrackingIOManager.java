// Stand-in for the TrackingIO module (Reyun attribution), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success. As the module
// does, it observes the game activity's lifecycle, here doing nothing.
package com.rendario.galabasesdk.trackingio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.rendario.galabasesdk.lifecycle.LifecycleObserver;

import standin.TraceStandIn;

public class GalaTrackingIOManager extends TraceStandIn implements LifecycleObserver {
    public static void onExit() {
    }

    @Override public void attachBaseContext(Context base) { }
    @Override public void onCreate(Activity activity, Bundle savedInstanceState) { }
    @Override public void onStart(Activity activity) { }
    @Override public void onRestart(Activity activity) { }
    @Override public void onResume(Activity activity) { }
    @Override public void onPause(Activity activity) { }
    @Override public void onStop(Activity activity) { }
    @Override public void onDestroy(Activity activity) { }
    @Override public void onNewIntent(Activity activity, Intent intent) { }
    @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
    @Override public void onWindowFocusChanged(Activity activity, boolean hasFocus) { }
    @Override public void onConfigurationChanged(Activity activity, Configuration newConfig) { }
    @Override public void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode) { }
    @Override public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) { }
    @Override public boolean dispatchKeyEvent(Activity activity, KeyEvent event) { return false; }
}
