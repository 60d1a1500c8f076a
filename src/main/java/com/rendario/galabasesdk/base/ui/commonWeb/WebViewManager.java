/*
 * Keeps a single current WebViewHelper behind a process-wide singleton and opens, closes and
 * forwards calls to it. openWebView closes whatever is open, builds a new helper, wires its close
 * request and event listener, starts watching the host activity's lifecycle and then opens it.
 * Closing clears the current helper, removes the lifecycle watch and only then tells the helper to
 * close. Open and close paths are synchronized on the manager, while the forwarding methods read
 * the current helper once without locking and do nothing when it is null.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class WebViewManager {

    public static final String TAG = "通用 WebView";
    /**
     * Volatile so the unlocked first null check in getInstance sees a fully built instance; it is
     * written only under the class lock.
     */
    private static volatile WebViewManager sInstance;
    /**
     * The helper that is open now, or null. Volatile because the forwarding methods read it
     * without holding the manager's lock.
     */
    protected volatile WebViewHelper webViewHelper;

    /**
     * Kept so stopObservingHost unregisters from the same Application the observer was registered
     * on; both fields are null while nothing is observed.
     */
    private Application observedApplication;
    private Application.ActivityLifecycleCallbacks hostLifecycleObserver;

    /**
     * Protected so a subclass can exist and override createWebViewHelper.
     */
    protected WebViewManager() {
    }

    public static WebViewManager getInstance() {
        if (sInstance == null) {
            synchronized (WebViewManager.class) {
                if (sInstance == null) {
                    sInstance = new WebViewManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void openWebView(Activity activity, WebViewOptions webViewOptions) {
        // A null activity is let through; only a live activity that is finishing or already
        // destroyed stops the open.
        if (activity != null && (activity.isFinishing() || activity.isDestroyed())) {
            return;
        }

        // Closing first means a second open replaces the current web view instead of stacking on
        // top of it.
        closeWebView();
        if (webViewHelper != null) {
            return;
        }

        final WebViewHelper helper = createWebViewHelper(activity, webViewOptions);
        webViewHelper = helper;
        // The request carries this exact helper, so if it fires after the helper was replaced,
        // closeWebView(helper) returns false and the newer one stays open.
        helper.setCloseRequest(new Runnable() {
            @Override
            public void run() {
                closeWebView(helper);
            }
        });
        helper.webViewController.setWebViewEventListener(helper.new GalaWebViewEventListener());
        observeHost(activity, helper);
        helper.open();
    }

    /**
     * Factory hook so a subclass can supply its own WebViewHelper.
     */
    protected WebViewHelper createWebViewHelper(Activity activity, WebViewOptions webViewOptions) {
        return new WebViewHelper(activity, webViewOptions);
    }

    public synchronized void closeWebView() {
        final WebViewHelper helper = webViewHelper;
        if (helper != null) {
            closeWebView(helper);
        }
    }

    /**
     * Only the still-current helper is closed. The field is cleared and the observer removed
     * before closeInternal runs, so a close request fired during closing finds a different current
     * helper and returns false.
     */
    synchronized boolean closeWebView(WebViewHelper helper) {
        if (webViewHelper != helper) {
            return false;
        }
        webViewHelper = null;
        stopObservingHost();
        helper.closeInternal();
        return true;
    }

    private void observeHost(Activity activity, final WebViewHelper expectedHelper) {
        if (activity == null) {
            return;
        }
        // Without an Application nothing is registered, and the helper then closes only through
        // explicit calls.
        observedApplication = activity.getApplication();
        if (observedApplication == null) {
            return;
        }
        hostLifecycleObserver = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // These callbacks fire for every activity in the app, so only the destruction of
                // the helper's own activity closes it.
                if (expectedHelper.getActivity() == activity) {
                    closeWebView(expectedHelper);
                }
            }
        };
        observedApplication.registerActivityLifecycleCallbacks(hostLifecycleObserver);
    }

    private void stopObservingHost() {
        // Both fields are reset even when nothing was registered, so a later observeHost starts
        // from a clean state.
        if (observedApplication != null && hostLifecycleObserver != null) {
            observedApplication.unregisterActivityLifecycleCallbacks(hostLifecycleObserver);
        }
        hostLifecycleObserver = null;
        observedApplication = null;
    }

    public void setVisibility(boolean visible) {
        // Read once into a local so a concurrent close between the null check and the call cannot
        // leave a null to dereference; the other forwarding methods do the same.
        WebViewHelper helper = webViewHelper;
        if (helper != null) {
            helper.setVisibility(visible);
        }
    }


    public void unityCallWeb(String methodName, String message) {
        WebViewHelper helper = webViewHelper;
        if (helper != null) {
            helper.unityCallWeb(methodName, message);
        }
    }

    /**
     * Only the back key is handled, and only while a helper exists; otherwise false lets the host
     * handle the key. The down event is consumed so the up event decides: back down returns true,
     * back up returns helper.onBackPressed().
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        WebViewHelper helper = webViewHelper;
        if (helper == null) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        return helper.onBackPressed();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WebViewHelper helper = webViewHelper;
        if (helper != null) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
