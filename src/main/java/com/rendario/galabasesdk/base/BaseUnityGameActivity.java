/*
 * Unity player activity that forwards each lifecycle callback, activity result and permission
 * result to the shared LifecycleManager, after the platform's own handling. In onCreate it
 * registers the subclass-supplied game and SDK observers plus a GalaActivityLifecycleObserver,
 * linking the SDK observer into the game observer. Only then does it dispatch onCreate, so every
 * registered observer receives it. Key events are offered first to WebViewManager, then to the
 * observers, then to the default handling. On API 36 with a target of 36 or higher, back gestures
 * arrive through an OnBackInvokedCallback that calls onBackPressed, which turns them into a
 * synthetic back key event for the same chain.
 */
package com.rendario.galabasesdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.lifecycle.GameActivityLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.ISdkLifecycleObserver;
import com.rendario.galabasesdk.lifecycle.LifecycleManager;
import com.rendario.galabasesdk.lifecycle.LifecycleObserver;
import com.rendario.galabasesdk.utils.appinfo.IconChangeManager;
import com.unity3d.player.UnityPlayerActivity;

import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseUnityGameActivity extends UnityPlayerActivity {
    /**
     * Instance obtained from getInstance; every forwarding call below goes through it.
     */
    private final LifecycleManager lifecycleManager = LifecycleManager.getInstance();
    /**
     * Static, so it marks the first onCreate of any instance in the process.
     */
    private static final AtomicLong initTimeMillis = new AtomicLong(-1);

    /**
     * Holds the registered OnBackInvokedCallback typed as Object; it is null when none was
     * registered, which unregister checks.
     */
    private Object android16BackCallback;

    protected void addLifecycleObserver(LifecycleObserver lifecycleObserver) {
        lifecycleManager.addLifecycleObserver(lifecycleObserver);
    }

    protected void removeLifecycleObserver(LifecycleObserver lifecycleObserver) {
        lifecycleManager.removeLifecycleObserver(lifecycleObserver);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Hands the manager the base context as soon as it is attached, before onCreate.
        lifecycleManager.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerAndroid16BackCallback();

        // compareAndSet from -1 succeeds only once per process; a later onCreate, such as a
        // recreated activity, uploads the first timestamp together with collectNecessaryInfo.
        if (!initTimeMillis.compareAndSet(-1, System.currentTimeMillis())) {
            LogManager.uploadLogDirectly("GameActivity 重复启动，第一次启动时间戳：" + initTimeMillis.get() + '\n'
                            + GalaActivityLifecycleCallbacks.collectNecessaryInfo(this),
                    "平台异常打点");
        }

        LifecycleObserver sdkLifecycleObserver = getSdkLifecycleObserver();
        GameActivityLifecycleObserver gameActivityLifecycleObserver = getGameActivityLifecycleObserver();

        if (gameActivityLifecycleObserver != null) {
            // instanceof is false for null, so a missing SDK observer, or one of another type, is
            // simply not linked.
            if (sdkLifecycleObserver instanceof ISdkLifecycleObserver) {
                gameActivityLifecycleObserver.setSdkLifecycleObserver((ISdkLifecycleObserver) sdkLifecycleObserver);
            }
            // Registration order is the game observer, then GalaActivityLifecycleObserver, then
            // the SDK observer.
            addLifecycleObserver(gameActivityLifecycleObserver);
        }
        addLifecycleObserver(new GalaActivityLifecycleObserver());
        if (sdkLifecycleObserver != null) {
            addLifecycleObserver(sdkLifecycleObserver);
        }

        // Dispatched only after every observer is added, so each one receives onCreate.
        lifecycleManager.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleManager.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycleManager.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleManager.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        lifecycleManager.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // The back callback is removed and the icon change runs before the superclass teardown,
        // and observers get onDestroy last.
        unregisterAndroid16BackCallback();
        IconChangeManager.changeIcon(this);
        super.onDestroy();
        lifecycleManager.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        lifecycleManager.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        lifecycleManager.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        lifecycleManager.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        lifecycleManager.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        lifecycleManager.onMultiWindowModeChanged(this, isInMultiWindowMode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        lifecycleManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    private void registerAndroid16BackCallback() {
        // Both the running platform and the app's target must be API 36 or higher; otherwise back
        // presses reach onBackPressed the usual way.
        if (Build.VERSION.SDK_INT >= 36 && getApplicationInfo().targetSdkVersion >= 36) {
            android16BackCallback = Api36Impl.register(this);
        }
    }

    private void unregisterAndroid16BackCallback() {
        // Beyond the SDK level, only the field is checked, since it is non-null only if register
        // ran.
        if (Build.VERSION.SDK_INT >= 36 && android16BackCallback != null) {
            Api36Impl.unregister(this, android16BackCallback);
            android16BackCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= 36 && getApplicationInfo().targetSdkVersion >= 36) {
            long now = SystemClock.uptimeMillis();
            // Builds a synthetic ACTION_UP for KEYCODE_BACK with zero repeats, stamped with the
            // current uptime, so handlers that watch dispatchKeyEvent also see back presses made
            // through the callback.
            KeyEvent backEvent = new KeyEvent(
                    /* downTime = */ now,
                    /* eventTime = */ now,
                    /* action = */ KeyEvent.ACTION_UP,
                    /* code = */ KeyEvent.KEYCODE_BACK,
                    /* repeat= */ 0);
            // If WebViewManager or any observer consumes the event, the default back handling is
            // skipped.
            if (WebViewManager.getInstance().dispatchKeyEvent(backEvent)
                    || lifecycleManager.dispatchKeyEvent(this, backEvent)) {
                return;
            }
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // WebViewManager gets each key event first, then the observers; the default dispatch runs
        // only if neither consumes it.
        if (WebViewManager.getInstance().dispatchKeyEvent(event)) {
            return true;
        }
        if (lifecycleManager.dispatchKeyEvent(this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The default null means no game observer is registered and the SDK observer is not linked to
     * one.
     */
    protected GameActivityLifecycleObserver getGameActivityLifecycleObserver() {
        return null;
    }

    /**
     * The default null means no SDK observer is registered.
     */
    protected LifecycleObserver getSdkLifecycleObserver() {
        return null;
    }

    /**
     * Android 16 / API 36 起返回键通过 OnBackInvokedCallback 分发，
     * 这里注册回调并转交给 onBackPressed 处理。
     */
    private static final class Api36Impl {
        /**
         * Registers at default priority and returns the callback, so onDestroy can unregister the
         * same instance.
         */
        private static Object register(final BaseUnityGameActivity activity) {
            OnBackInvokedCallback callback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    activity.onBackPressed();
                }
            };
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback);
            return callback;
        }

        private static void unregister(BaseUnityGameActivity activity, Object callback) {
            // Cast back from Object; it only receives what register returned.
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
        }
    }
}
