/*
 * Overlays a WebView panel on top of an Activity's content and manages it until it is closed.
 * open() posts initViews to the UI thread, which inflates the container and lets the listener
 * configure the WebView before the URL loads. It then adds the container over the content and, in
 * a later message-loop turn, sizes it from the options and builds the button side bar. Public
 * methods may be called from any thread and hop to the UI thread through the Activity. close() is
 * one-shot: it tears everything down and ends with onClosed, and the back logic hides a custom
 * view, then walks history, then optionally closes.
 */
package com.rendario.galabasesdk.base.ui.commonWeb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rendario.galabasesdk.R;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.rendario.galabasesdk.utils.ui.CutoutAwareSideBarLayout;
import com.rendario.galabasesdk.utils.ui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebViewController {

    /**
     * Minimum gap in ms between accepted side-bar clicks; the refresh, back and browse buttons
     * share one timestamp, so a refresh at t=5000 also makes a back click at t=5600 be ignored.
     */
    private static final int CLICK_TIME_INTERVAL = 1000;

    /**
     * Weak so the controller does not keep the Activity alive; close() clears it, after which
     * every method that needs the Activity returns early.
     */
    private final WeakReference<Activity> activityWeakReference;
    /**
     * One-way flag set by close() and never reset, so a closed controller cannot be reopened;
     * posted steps check it again because close may run between posting and running.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Reacts only to size changes of the container's parent, not to moves: a parent going from
     * 1920x1080 to 1080x1920 triggers a relayout, while the same size at a new position does not.
     */
    private final View.OnLayoutChangeListener parentLayoutListener = ((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateContainerLayout();
        }
    });
    private WebView webView;
    private ViewGroup webViewContainer;
    private WebViewOptions webViewOptions;
    private WebViewEventListener webViewEventListener;
    private long lastClickTimeMillis;
    /**
     * The custom view and its callback are set together by onShowCustomView and cleared together
     * by releaseCustomView.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private Runnable closeRequestListener;
    /**
     * Kept so close() can unregister the layout listener from the same view it was added to.
     */
    private View containerParent;

    public WebViewController(Activity activity, WebViewOptions options) {
        activityWeakReference = new WeakReference<>(activity);
        // A null options argument is replaced by a default built instance, so webViewOptions is
        // never null afterwards.
        webViewOptions = options == null ? new WebViewOptions.Builder("", "").build() : options;
    }

    public void setWebViewEventListener(WebViewEventListener webViewEventListener) {
        this.webViewEventListener = webViewEventListener;
    }

    /**
     * Lets the owner intercept closes triggered by the close button or by back handling; without
     * it those paths call close() directly.
     */
    void setCloseRequestListener(Runnable closeRequestListener) {
        this.closeRequestListener = closeRequestListener;
    }

    void requestClose() {
        // Read into a local once so the null check and the call use the same value even if close()
        // clears the field meanwhile.
        final Runnable closeRequestListener = this.closeRequestListener;
        if (closeRequestListener != null) {
            closeRequestListener.run();
        } else {
            close();
        }
    }

    public void open() {
        if (closed.get()) {
            return;
        }
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getActivity() differs from the captured activity once close() has cleared
                    // the weak reference, so this also stops a setup posted just before closing.
                    if (closed.get() || getActivity() != activity) {
                        return;
                    }
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    initViews(activity, webViewOptions);
                }
            });
        }
    }

    public void close() {
        // compareAndSet lets only the first caller proceed, even under concurrent calls; the flag
        // is set before the Activity check, so if the Activity is already gone the controller
        // still counts as closed without any teardown.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unregistered first so a late parent resize cannot trigger a relayout during
                // teardown.
                if (containerParent != null) {
                    containerParent.removeOnLayoutChangeListener(parentLayoutListener);
                    containerParent = null;
                }

                // Fields are nulled before cleanup so click handlers and goBack, which read the
                // fields, see null and do nothing; locals keep the references needed below.
                final WebView webView = WebViewController.this.webView;
                WebViewController.this.webView = null;
                final ViewGroup webViewContainer = WebViewController.this.webViewContainer;
                WebViewController.this.webViewContainer = null;
                activityWeakReference.clear();
                closeRequestListener = null;
                final WebViewEventListener webViewEventListener = WebViewController.this.webViewEventListener;
                WebViewController.this.webViewEventListener = null;

                // The nested finally blocks ensure destroy() runs even if an earlier WebView call
                // throws, and that the container is removed and onClosed fires even if WebView
                // cleanup throws.
                try {
                    releaseCustomView();
                    if (webView != null) {
                        ViewUtils.removeView(webView);
                        try {
                            webView.stopLoading();
                            webView.removeJavascriptInterface("GalaJs");
                            webView.removeJavascriptInterface("JsHandler");
                            // Clients are replaced before destroy so callbacks raised while the
                            // page stops no longer reach the previous client objects.
                            webView.setWebChromeClient(null);
                            webView.setWebViewClient(new WebViewClient());
                        } finally {
                            webView.destroy();
                        }
                    }
                } finally {
                    ViewUtils.removeView(webViewContainer);
                    if (webViewEventListener != null) {
                        webViewEventListener.onClosed();
                    }
                }
            }
        });
    }

    /**
     * The container is read on the calling thread; if open() has not built it yet, the call is
     * dropped and not applied later. GONE also takes the panel out of layout.
     */
    public void setVisibility(final boolean visible) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ViewGroup webViewContainer = this.webViewContainer;
        if (webViewContainer == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webViewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void initViews(final Activity activity, final WebViewOptions webViewOptions) {
        ViewGroup container;
        try {
            // An inflation failure is logged and treated like a null container, so the listener
            // gets onInitError instead of an exception escaping the posted runnable.
            container = createContainer(activity);
        } catch (Exception e) {
            GalaLogManager.e(e);
            container = null;
        }

        final WebViewEventListener webViewEventListener = this.webViewEventListener;
        if (container == null) {
            GalaLogManager.e("通用 WebView", "WebView 初始化异常");
            if (webViewEventListener != null) {
                webViewEventListener.onInitError();
            }
            return;
        }
        this.webViewContainer = container;
        // The WebView comes from the inflated layout under the id webView, not created here.
        final WebView newWebView = container.findViewById(R.id.webView);
        webView = newWebView;
        if (webViewEventListener != null) {
            webViewEventListener.onInitWebView(newWebView);
        }
        if (closed.get() || WebViewController.this.webView != newWebView) {
            return;
        }

        newWebView.loadUrl(webViewOptions.getUrl());

        // Elevation 1 draws the panel above sibling content views at the default elevation.
        container.setElevation(1);
        // Starts full size; updateContainerLayout later applies the real size, and its cast to
        // FrameLayout.LayoutParams depends on the params set here.
        activity.addContentView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final ViewGroup postedContainer = container;
        container.post(new Runnable() {
            @Override
            public void run() {
                // The identity check stops this setup if close() or a later open() changed the
                // tracked container since posting.
                if (closed.get() || webViewContainer != postedContainer) {
                    return;
                }
                containerParent = (View) postedContainer.getParent();
                containerParent.addOnLayoutChangeListener(parentLayoutListener);
                updateContainerLayout();
                if (webViewEventListener != null) {
                    webViewEventListener.onOpened();
                }
                // onOpened may call close(), so the state is checked again before building the
                // side bar.
                if (closed.get() || webViewContainer != postedContainer) {
                    return;
                }
                initSideBar(activity, postedContainer, webViewOptions);
                if (webViewEventListener != null) {
                    webViewEventListener.onViewCreated(postedContainer, webViewOptions.getUrl());
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    ViewGroup createContainer(final Activity activity) {
        return (ViewGroup) View.inflate(activity, R.layout.common_web, null);
    }

    private void updateContainerLayout() {
        final ViewGroup webViewContainer = this.webViewContainer;
        if (webViewContainer == null) {
            return;
        }
        final int appWidth = ScreenAdapterManager.getInstance().getAppWidth();
        final int appHeight = ScreenAdapterManager.getInstance().getAppHeight();
        // Skipped entirely while the app size is not yet known as positive, leaving the params
        // unchanged.
        if (appWidth > 0 && appHeight > 0) {
            int newWidth;
            int newHeight;
            // A ratio of exactly 1 means MATCH_PARENT; other ratios scale the app size and
            // truncate, e.g. appWidth 1366 with ratio 0.35 gives 478.1, stored as 478.
            if (webViewOptions.getWidthRatio() == 1) {
                newWidth = FrameLayout.LayoutParams.MATCH_PARENT;
            } else {
                newWidth = (int) (appWidth * webViewOptions.getWidthRatio());
            }
            if (webViewOptions.getHeightRatio() == 1) {
                newHeight = FrameLayout.LayoutParams.MATCH_PARENT;
            } else {
                newHeight = (int) (appHeight * webViewOptions.getHeightRatio());
            }

            // Offsets are used only by the LeftBottom case; with appWidth 1920 and offsetXRatio
            // 0.1 the left margin becomes 192.
            int newXOffset = (int) (appWidth * webViewOptions.getOffsetXRatio());
            int newYOffset = (int) (appHeight * webViewOptions.getOffsetYRatio());

            final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webViewContainer.getLayoutParams();
            boolean hasDifferent = false;
            hasDifferent |= params.width != newWidth;
            hasDifferent |= params.height != newHeight;

            int defaultGravity = params.gravity;
            int x = params.leftMargin;
            int y = params.bottomMargin;

            // Unknown gravity values keep the current gravity and margins
            int gravity = defaultGravity;
            switch (webViewOptions.getGravity()) {
                case "LeftBottom":
                    x = newXOffset;
                    y = newYOffset;
                    gravity = Gravity.BOTTOM | Gravity.LEFT;
                    break;
                // Center changes only the gravity; both margins keep whatever values the params
                // already hold.
                case "Center":
                    gravity = Gravity.CENTER;
                    break;
                default:
                    break;
            }
            hasDifferent |= defaultGravity != gravity;
            hasDifferent |= params.leftMargin != x;
            hasDifferent |= params.bottomMargin != y;
            // Params are written only when something changed, so an unchanged result requests no
            // new layout each time the parent listener fires.
            if (hasDifferent) {
                params.width = newWidth;
                params.height = newHeight;
                params.gravity = gravity;
                params.leftMargin = x;
                params.bottomMargin = y;
                webViewContainer.setLayoutParams(params);
            }
        }
    }

    private void initSideBar(final Activity activity, final ViewGroup webViewContainer, final WebViewOptions webViewOptions) {
        final CutoutAwareSideBarLayout buttonLayout = webViewContainer.findViewById(R.id.buttonLl);
        // Set even when the bar is hidden below, so the flag is always applied to the layout.
        buttonLayout.setFollowCutoutSide(webViewOptions.isFollowCutoutSide());

        if (!webViewOptions.isShowSideBar()) {
            buttonLayout.setVisibility(View.GONE);
            return;
        }
        buttonLayout.setVisibility(View.VISIBLE);

        final ImageView closeButton = buttonLayout.findViewById(R.id.closeIv);
        if (webViewOptions.isShowCloseButton()) {
            closeButton.setVisibility(View.VISIBLE);
            // The close button takes focus so it is the first control reached without touch.
            closeButton.requestFocus();
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestClose();
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }

        final ImageView refreshButton = buttonLayout.findViewById(R.id.refreshIv);
        if (webViewOptions.isShowRefreshButton()) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final WebView webView = WebViewController.this.webView;
                    if (webView == null) {
                        return;
                    }
                    final long now = System.currentTimeMillis();
                    // Only accepted clicks advance the shared timestamp; ignored clicks do not
                    // extend the wait.
                    if (now - lastClickTimeMillis >= CLICK_TIME_INTERVAL) {
                        webView.reload();
                        lastClickTimeMillis = now;
                    }
                }
            });
        } else {
            refreshButton.setVisibility(View.GONE);
        }

        final ImageView backButton = buttonLayout.findViewById(R.id.backIv);
        if (webViewOptions.isShowBackButton()) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final WebView webView = WebViewController.this.webView;
                    if (webView == null) {
                        return;
                    }
                    final long now = System.currentTimeMillis();
                    if (now - lastClickTimeMillis >= CLICK_TIME_INTERVAL) {
                        // An accepted back click uses up the interval even when there is no
                        // history to go back to.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                        lastClickTimeMillis = now;
                    }
                }
            });
        } else {
            backButton.setVisibility(View.GONE);
        }

        final ImageView browseButton = buttonLayout.findViewById(R.id.browseIv);
        if (webViewOptions.isShowOpenInExternalBrowserButton()) {
            browseButton.setVisibility(View.VISIBLE);
            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final long now = System.currentTimeMillis();
                    if (now - lastClickTimeMillis >= CLICK_TIME_INTERVAL) {
                        final WebView webView = WebViewController.this.webView;
                        final String url = webView == null ? null : webView.getUrl();
                        // Returns without updating the timestamp when no page URL is available, so
                        // an immediate retry is still accepted.
                        if (url == null) {
                            return;
                        }
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            // startActivity throws, for example ActivityNotFoundException, when no
                            // app handles the view intent; the error is only logged.
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            GalaLogManager.e(e);
                        }
                        lastClickTimeMillis = now;
                    }
                }
            });
        } else {
            browseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only one custom view is kept at a time; a second request, or one after close, is refused at
     * once through its callback. If the container is missing, the view is stored but not added,
     * and goBack then does not treat it as shown.
     */
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closed.get()) {
                    callback.onCustomViewHidden();
                    return;
                }
                if (customView != null) {
                    // 只允许一个自定义View
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                view.setVisibility(View.VISIBLE);
                mCustomViewCallback = callback;
                final ViewGroup parent = webViewContainer;
                if (parent != null) {
                    parent.addView(view);
                    // Brings the whole container above other content views so the custom view is
                    // visible on top.
                    parent.bringToFront();
                }
            }
        });
    }

    public void onHideCustomView() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = customView;
                final ViewGroup parent = webViewContainer;
                // Does nothing unless a custom view is held and the container still exists;
                // close() uses releaseCustomView directly instead.
                if (view == null || parent == null) {
                    return;
                }
                releaseCustomView();
            }
        });
    }

    /**
     * Clears both fields before invoking the callback, so a re-entrant hide from
     * onCustomViewHidden finds nothing to release; a RuntimeException from the callback is logged
     * so close() can continue.
     */
    private void releaseCustomView() {
        final View view = customView;
        customView = null;
        final WebChromeClient.CustomViewCallback callback = mCustomViewCallback;
        mCustomViewCallback = null;
        if (view != null) {
            view.setVisibility(View.GONE);
            ViewUtils.removeView(view);
        }
        if (callback != null) {
            try {
                callback.onCustomViewHidden();
            } catch (RuntimeException e) {
                GalaLogManager.e(e);
            }
        }
    }

    /**
     * On the main thread goBack runs directly; from another thread the caller blocks until the UI
     * thread has run it. If the wait is interrupted, the flag's current value is returned, which
     * is false unless goBack already finished.
     */
    public boolean onBackPressed() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            return goBack();
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        final AtomicBoolean back = new AtomicBoolean(false);
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                back.set(goBack());
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            GalaLogManager.e(e);
        }
        return back.get();
    }

    /**
     * Returns whether the back press was consumed, checking in order: a custom view attached to
     * the container (hidden by a posted call, so it is still shown when true returns), WebView
     * history, then closing if the options allow it.
     */
    private boolean goBack() {
        final WebView webView = this.webView;
        if (webView != null) {
            final View customView = this.customView;
            if (customView != null && customView.getParent() == webViewContainer) {
                onHideCustomView();
                return true;
            }
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        if (webViewOptions.isAllowCloseWhenBack()) {
            requestClose();
            return true;
        }
        return false;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewOptions getWebViewOptions() {
        return webViewOptions;
    }

    /**
     * Null once close() has cleared the reference or the Activity has been collected.
     */
    protected Activity getActivity() {
        return activityWeakReference.get();
    }

    /**
     * On success the calls come in order onInitWebView, onOpened, onViewCreated; on inflation
     * failure only onInitError is called; onClosed ends close() on the UI thread.
     */
    public interface WebViewEventListener {

        void onInitError();

        void onViewCreated(ViewGroup webViewContainer, String url);

        void onInitWebView(WebView webView);

        void onOpened();

        void onClosed();
    }

    public static class DefaultWebViewEventListener implements WebViewEventListener {

        @Override
        public void onInitWebView(final WebView webView) {
            // Opaque white background, with JavaScript, DOM storage, file access, zoom and
            // wide-viewport layout enabled.
            webView.setBackgroundColor(0xffffffff);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setDomStorageEnabled(true);

            // A plain WebChromeClient does not forward full-screen requests to this controller's
            // onShowCustomView, so custom views are not used with this listener.
            webView.setWebChromeClient(new WebChromeClient());
        }

        @Override
        public void onOpened() {

        }

        @Override
        public void onViewCreated(ViewGroup webViewContainer, String url) {
        }

        @Override
        public void onClosed() {

        }

        @Override
        public void onInitError() {

        }
    }

}
