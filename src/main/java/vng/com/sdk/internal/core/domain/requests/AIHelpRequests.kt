/*
 * The requests of the customer-support use case: the user to tell AIHelp about, or the page to open.
 */
package vng.com.sdk.internal.core.domain.requests

import vng.com.sdk.core.data.models.AIHelpApiConfig
import vng.com.sdk.core.data.models.AIHelpUserInfo

sealed class AIHelpRequest
class AIHelpUserRequest(private val userInfo: AIHelpUserInfo) : AIHelpRequest() {
    fun userInfo(): AIHelpUserInfo = userInfo
}
class AIHelpApiConfigRequest(private val info: AIHelpApiConfig) : AIHelpRequest() {
    fun info(): AIHelpApiConfig = info
}
