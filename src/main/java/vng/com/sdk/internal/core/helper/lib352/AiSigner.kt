/*
 * Signs the values of a support-center user profile: the MD5 (hex) of the values joined in the
 * given order; the first value is the support app's key.
 */
package vng.com.sdk.internal.core.helper.lib352

import java.security.MessageDigest

object AiSigner {
    @JvmStatic
    fun sign(values: Array<out Any?>): String =
        MessageDigest.getInstance("MD5").digest(values.joinToString("") { it?.toString().orEmpty() }.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
