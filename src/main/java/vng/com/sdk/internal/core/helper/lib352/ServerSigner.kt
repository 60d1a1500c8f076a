/*
 * Signs the values of a link to the publisher's web pages (the support page): the MD5 (hex) of the
 * values joined in the given order.
 */
package vng.com.sdk.internal.core.helper.lib352

object ServerSigner {
    @JvmStatic
    fun sign(values: Array<out Any?>): String = AiSigner.sign(values)
}
