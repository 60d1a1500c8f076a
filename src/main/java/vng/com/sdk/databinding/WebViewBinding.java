// The view binding of layout sdk_new_webview (the SDK's web page), built by WebViewFragment.
package vng.com.sdk.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.internal.core.ui.views.CustomWebView;

/**
 * Unlike the inflate-made bindings, this one looks nothing up; its caller finds the views and
 * passes them in.
 */
public final class WebViewBinding implements ViewBinding {
    /**
     * Typed RelativeLayout, so getRoot gives callers the layout type with no cast.
     */
    private final RelativeLayout rootView;
    public final ImageView imgBack;
    /**
     * imgClose is a RelativeLayout, while imgBack and imgNext are ImageViews.
     */
    public final RelativeLayout imgClose;
    public final ImageView imgNext;
    public final ProgressBar progressBar;
    public final RelativeLayout rltBack;
    public final RelativeLayout rltNext;
    public final RelativeLayout rltRefresh;
    /**
     * The page itself, typed as the SDK's CustomWebView.
     */
    public final CustomWebView webview;

    /**
     * Stores each argument as given with no checks, so a null passed in stays null in its field.
     */
    public WebViewBinding(RelativeLayout rootView, ImageView imgBack, RelativeLayout imgClose, ImageView imgNext,
            ProgressBar progressBar, RelativeLayout rltBack, RelativeLayout rltNext, RelativeLayout rltRefresh,
            CustomWebView webview) {
        this.rootView = rootView;
        this.imgBack = imgBack;
        this.imgClose = imgClose;
        this.imgNext = imgNext;
        this.progressBar = progressBar;
        this.rltBack = rltBack;
        this.rltNext = rltNext;
        this.rltRefresh = rltRefresh;
        this.webview = webview;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }
}
