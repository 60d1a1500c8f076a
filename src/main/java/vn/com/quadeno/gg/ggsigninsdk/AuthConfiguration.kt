package vn.com.quadeno.gg.ggsigninsdk

/**
 * What kind of sign-in a request is: its subclass picks the flow in GgSignInSDK.
 */
abstract class AuthConfiguration

/**
 * Sign-in on the GG login pages, opened on the given method (GG when none is set).
 */
class GGAuthConfiguration : AuthConfiguration() {
    private var authMethod: AuthMethod = AuthMethod.GG

    fun setAuthMethod(authMethod: AuthMethod) {
        this.authMethod = authMethod
    }

    fun getAuthMethod(): AuthMethod = authMethod
}

/**
 * Sign-in as the guest account of this device.
 */
class GuestAuthConfiguration : AuthConfiguration()

/**
 * Sign-in through a provider's own login (see AuthProvider).
 */
class ProviderAuthConfiguration : AuthConfiguration()
