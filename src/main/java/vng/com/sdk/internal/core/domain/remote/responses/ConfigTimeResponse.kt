/*
 * The settings server's answer to a config-time request: the value of the asked key.
 */
package vng.com.sdk.internal.core.domain.remote.responses

data class ConfigTimeResponse(val configKey: String? = null, val value: String? = null)
