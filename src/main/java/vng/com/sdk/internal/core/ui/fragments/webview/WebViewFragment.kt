/*
 * Shows the view model's URL in an in-app web view with back, forward, refresh and close controls,
 * and reports the outcome when the page is closed. The class overrides hooks of
 * BaseBindingFragment. inflateBinding builds the binding by hand, and the click listeners drive
 * the web view's history. Load progress from ProgressWebChromeClient moves the progress bar; at
 * 100 it retints the back and next buttons through the companion helper. Closing by the close
 * button, by an empty URL or by onUpdate broadcasts a "show_page" PageEvent and calls update with
 * is_success set to true.
 */
package vng.com.sdk.internal.core.ui.fragments.webview

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.viewbinding.ViewBindings
import vng.com.sdk.R
import vng.com.sdk.databinding.WebViewBinding
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.di.components.InjectionComponent
import vng.com.sdk.internal.core.helper.extensions.setOnClick
import vng.com.sdk.internal.core.helper.extensions.tint
import vng.com.sdk.internal.core.ui.base.BaseBindingFragment
import vng.com.sdk.internal.core.ui.views.CustomWebView

internal class WebViewFragment: BaseBindingFragment<WebViewBinding, WebViewViewModel>() {

    override fun getViewModelClass(): Class<WebViewViewModel> = WebViewViewModel::class.java

    override fun inflateBinding(inflater: LayoutInflater): WebViewBinding {
        // Inflated with no parent and not attached, so the root is returned on its own for the
        // binding to wrap.
        val root = layoutInflater.inflate(R.layout.sdk_new_webview, null, false)
        // Each required child is looked up in turn; the id of the first missing one is reported
        var id = R.id.bar
        // bar, imgRefresh and line are only checked for presence; they are not passed into
        // WebViewBinding.
        if (ViewBindings.findChildViewById<LinearLayout>(root, id) != null) {
            id = R.id.imgBack
            val imgBack = ViewBindings.findChildViewById<ImageView>(root, id)
            if (imgBack != null) {
                id = R.id.imgClose
                val imgClose = ViewBindings.findChildViewById<RelativeLayout>(root, id)
                if (imgClose != null) {
                    id = R.id.imgNext
                    val imgNext = ViewBindings.findChildViewById<ImageView>(root, id)
                    if (imgNext != null) {
                        id = R.id.imgRefresh
                        if (ViewBindings.findChildViewById<ImageView>(root, id) != null) {
                            id = R.id.line
                            if (ViewBindings.findChildViewById<View>(root, id) != null) {
                                id = R.id.progressBar
                                val progressBar = ViewBindings.findChildViewById<ProgressBar>(root, id)
                                if (progressBar != null) {
                                    id = R.id.rltBack
                                    val rltBack = ViewBindings.findChildViewById<RelativeLayout>(root, id)
                                    if (rltBack != null) {
                                        id = R.id.rltNext
                                        val rltNext = ViewBindings.findChildViewById<RelativeLayout>(root, id)
                                        if (rltNext != null) {
                                            id = R.id.rltRefresh
                                            val rltRefresh = ViewBindings.findChildViewById<RelativeLayout>(root, id)
                                            if (rltRefresh != null) {
                                                id = R.id.webview
                                                val webview = ViewBindings.findChildViewById<CustomWebView>(root, id)
                                                if (webview != null) {
                                                    // The root is cast to RelativeLayout, so the
                                                    // layout's top view must be one or this cast throws.
                                                    return WebViewBinding(
                                                        root as RelativeLayout,
                                                        imgBack, imgClose, imgNext, progressBar,
                                                        rltBack, rltNext, rltRefresh, webview
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last id assigned, which is the first child that was not found. For
        // example, if imgNext is absent, the message names imgNext.
        val resourceName = root.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun inject(injectionComponent: InjectionComponent) {
        injectionComponent.inject(this)
    }

    override fun setUpClickListeners() {
        super.setUpClickListeners()
        binding.run {
            // Close takes a function reference; the other three use lambdas that pass the binding
            // received from run along with the clicked view.
            imgClose.setOnClick(::onCloseClicked)
            rltNext.setOnClick { goForwardOnClick(this, it) }
            rltBack.setOnClick { goBackOnClick(this, it) }
            rltRefresh.setOnClick { reloadWebView(this, it) }
        }
    }

    override fun onUpdate(isForce: Boolean, isExecutePending: Boolean) {
        super.onUpdate(isForce, isExecutePending)
        // Each update of this fragment ends in the same broadcast and success result as a close
        // click.
        sendShowPageAndClose()
    }

    override fun loadAndSetupWebView() {
        // Progress is set back to 0 before the base setup runs, so each new load starts from zero.
        viewModel.progress = 0
        super.loadAndSetupWebView()
        binding.run {
            val url = viewModel.url
            // A null, empty or whitespace-only URL such as "  " loads nothing. Instead it
            // simulates a close click, which runs onCloseClicked.
            if (url == null || url.trim().isEmpty()) {
                imgClose.performClick()
                return
            }
            webview.loadUrl(url)
            webview.isVerticalScrollBarEnabled = false
            webview.settings.apply {
                javaScriptEnabled = true
            }
            webview.isHorizontalScrollBarEnabled = false
            webview.settings.apply {
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            // This client feeds load progress into the progress bar and triggers the nav-button
            // refresh.
            webview.webChromeClient = ProgressWebChromeClient()
            webview.settings.apply {
                useWideViewPort = true
                loadWithOverviewMode = true
                domStorageEnabled = true
                allowContentAccess = true
                allowFileAccess = true
            }
            webview.webViewClient = WebViewClientImpl()
            // The web view is sized to fill its RelativeLayout parent, and requestLayout makes the
            // new params take effect.
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT
            )
            webview.layoutParams = layoutParams
            webview.requestLayout()
        }
    }

    private fun sendShowPageAndClose() {
        // The broadcast is sent only while the fragment has a base activity; the update below runs
        // either way.
        baseActivity?.let { it ->
            BroadcastHelper.instance(it).sendEvent(PageEvent(), "show_page")
        }
        update(bundleOf("is_success" to true), true)
    }

    private fun reloadWebView(binding: WebViewBinding, view: View) {
        // Reload uses the web view's current page, so it repeats whatever page navigation has
        // reached.
        binding.webview.reload()
    }

    private fun onCloseClicked(view: View) {
        sendShowPageAndClose()
    }

    private fun goForwardOnClick(binding: WebViewBinding, view: View) {
        // This is a no-op at the forward end of history.
        if (binding.webview.canGoForward()) binding.webview.goForward()
    }

    private fun goBackOnClick(binding: WebViewBinding, view: View) {
        // This is a no-op at the start of history.
        if (binding.webview.canGoBack()) binding.webview.goBack()
    }

    /**
     * Each button gets a fresh drawable tinted black when that direction is possible, or the hint
     * colour otherwise. If getDrawable or tint yields null, that button is left unchanged. It runs
     * only when progress reaches 100, so the tint follows history after each finished load.
     */
    private fun updateNavButtons() {
        binding.run {
            webview.context.let { context ->
                val backDrawable = ContextCompat.getDrawable(context, R.drawable.sdk_back)
                backDrawable?.tint(
                    ContextCompat.getColor(
                        context,
                        if (webview.canGoBack()) R.color.sdk_black else R.color.sdk_webview_button_hint
                    )
                )?.let {
                    imgBack.background = it
                }

                val nextDrawable = ContextCompat.getDrawable(context, R.drawable.sdk_next)
                nextDrawable?.tint(
                    ContextCompat.getColor(
                        context,
                        if (webview.canGoForward()) R.color.sdk_black else R.color.sdk_webview_button_hint
                    )
                )?.let {
                    imgNext.background = it
                }
            }
        }

    }

    /**
     * The class is inner so it can reach the fragment's binding and pass the fragment to
     * updateOnPageFinished.
     */
    inner class ProgressWebChromeClient : BaseWebChromeClient(baseActivity) {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            binding.progressBar.progress = newProgress
            binding.progressBar.run {
                progress = newProgress
                // For example, progress 40 keeps the bar visible, and 100 hides it.
                visibility = if (newProgress != 100) View.VISIBLE else View.GONE
            }
            if (newProgress == 100) {
                updateOnPageFinished(this@WebViewFragment)
            }
        }
    }

    companion object {
        /**
         * This helper takes the fragment explicitly because companion members have no instance of
         * their own.
         */
        private fun updateOnPageFinished(fragment: WebViewFragment) {
            fragment.updateNavButtons()
        }
    }

}
