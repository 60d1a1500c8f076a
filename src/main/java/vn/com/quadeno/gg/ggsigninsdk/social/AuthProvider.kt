/*
 * Base for providers that build a SocialLoginHandler from a Context.
 */
package vn.com.quadeno.gg.ggsigninsdk.social

import android.content.Context

internal abstract class AuthProvider {
    internal abstract fun createHandler(context: Context): SocialLoginHandler
}
