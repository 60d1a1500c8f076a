/*
 * Shows the login page in a WebView inside GgLoginAdapterActivity and catches the navigation to
 * the SDK's redirect address. newInstance stores the page URL in the arguments, and onCreateView
 * loads it. handleRedirect reads the redirect through ResultHandler and gives the activity the
 * code once isValidState accepts the state, or an error otherwise.
 */
package vn.com.quadeno.gg.ggsigninsdk.login

import android.annotation.SuppressLint
import android.app.Fragment
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import vng.com.sdk.R

/**
 * The last fallback of GgLoginAdapterActivity: the login page in a web view. The redirect to the
 * SDK's address is caught here and its result handed to the activity after the state check.
 */
@Suppress("DEPRECATION")
class WebViewLoginFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_webview_login, container, false)
        val progressBar = root.findViewById<View>(R.id.progressBar)!!
        val webView = root.findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Only the String overload is overridden; the WebResourceRequest overload's default
            // implementation forwards to it.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Other addresses load normally (false). A redirect is handled here, and returning
                // true keeps the web view from loading it.
                if (!NavigationBuilder.isRedirect(url)) return false
                handleRedirect(Uri.parse(url))
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
            }
        }
        // A missing argument loads an empty address.
        webView.loadUrl(arguments?.getString(URL) ?: "")
        return root
    }

    private fun handleRedirect(uri: Uri) {
        // Without a GgLoginAdapterActivity host, for example once detached, the redirect is
        // dropped and no result is given.
        val activity = activity as? GgLoginAdapterActivity ?: return
        ResultHandler.handleResult(uri, { state, code ->
            if (activity.isValidState(state)) {
                // code!! holds because ResultHandler calls onCode only with a non-empty code.
                activity.handleSuccess(code!!)
            } else {
                activity.handleError("invalid_state", "Invalid state")
            }
        }, { _, errorCode, errorMessage ->
            activity.handleError(errorCode, errorMessage)
        })
    }

    companion object {
        private const val URL = "URL"

        fun newInstance(url: String): WebViewLoginFragment =
            WebViewLoginFragment().apply { arguments = Bundle().apply { putString(URL, url) } }
    }
}
