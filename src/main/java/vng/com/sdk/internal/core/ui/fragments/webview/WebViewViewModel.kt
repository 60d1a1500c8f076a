/*
 * The web page's state: its url (the screen's "url" argument) and the load progress.
 */
package vng.com.sdk.internal.core.ui.fragments.webview

import androidx.lifecycle.SavedStateHandle
import vng.com.sdk.internal.core.ui.base.BaseViewModel

class WebViewViewModel : BaseViewModel() {
    var progress: Int = 0
    var url: String? = null

    override fun restoreState(savedStateHandle: SavedStateHandle) {
        url = savedStateHandle.get<String>(ARG_URL)
    }

    companion object {
        const val ARG_URL = "url"
    }
}
