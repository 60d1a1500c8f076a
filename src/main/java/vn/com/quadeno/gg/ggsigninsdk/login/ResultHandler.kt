/*
 * Splits the login page's redirect into a code or an error, and passes the state either way so the
 * caller can check it.
 */
package vn.com.quadeno.gg.ggsigninsdk.login

import android.net.Uri

/**
 * Reads the login page's redirect: ...?code=C&state=S, or ...?error=E&error_description=D&state=S.
 */
internal object ResultHandler {
    fun handleResult(
        uri: Uri,
        onCode: (state: String?, code: String?) -> Unit,
        onError: (state: String?, errorCode: String, errorMessage: String) -> Unit
    ) {
        val state = uri.getQueryParameter("state")
        val code = uri.getQueryParameter("code")
        // An empty code counts as none. For example, ?code=&state=S reports error "login_failed"
        // with an empty message.
        if (!code.isNullOrEmpty()) {
            onCode(state, code)
        } else {
            onError(
                state,
                uri.getQueryParameter("error")?.takeIf { it.isNotEmpty() } ?: "login_failed",
                uri.getQueryParameter("error_description") ?: ""
            )
        }
    }
}
