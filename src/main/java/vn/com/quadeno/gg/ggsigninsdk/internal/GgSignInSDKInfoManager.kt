package vn.com.quadeno.gg.ggsigninsdk.internal

import java.util.UUID
import vn.com.quadeno.gg.ggsigninsdk.AuthMethod
import vn.com.quadeno.gg.ggsigninsdk.api.model.AuthenticationResult

/**
 * What the sign-in SDK holds between calls: the state sent with the open login page (the redirect
 * must bring it back), the language and sign-in methods the pages show, and the tokens of the
 * signed-in account.
 */
internal object GgSignInSDKInfoManager {
    private var state: String? = null

    var language: String = ""
    var supportedSignInMethods: List<AuthMethod> = emptyList()
    var session: AuthenticationResult? = null

    fun getState(): String? = state

    /**
     * A fresh, unguessable state for the next login page.
     */
    fun newState(): String = UUID.randomUUID().toString().also { state = it }
}
