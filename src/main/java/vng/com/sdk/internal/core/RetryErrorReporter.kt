/*
 * Runs one Apollo discovery attempt for the retry loop and reports failed attempts as tracking
 * events. onAttempt drains the discovery flow through discoveryObserver and keeps its final
 * Resource. For error, cancelled or failure results, it passes the ErrorDetail and the attempt
 * number to reportRetryErrorEvent, which builds a flat error_data map and hands it to
 * sdkCore.trackEvent. The result is returned unchanged, so the caller's retry predicate sees it.
 */
package vng.com.sdk.internal.core

import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import vng.com.sdk.core.data.models.TrackingType
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloDiscoveryUseCaseParam
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.helper.extensions.currentTimestamp

internal class RetryErrorReporter(
    private val sdkCore: SdkCore,
    private val userInfo: UserInfo,
    private val bootInfo: BootInfo,
    private val context: VGSDKGameContext?
) {

    suspend fun onAttempt(attempt: Long): Resource<ApolloDiscoveryData> {
        // Every emission goes through discoveryObserver, but only the last one becomes the result;
        // Flow.last throws if the flow completes without emitting anything.
        val result =
            sdkCore.useCases().discoverApollo(ApolloDiscoveryUseCaseParam(userInfo))
                .onEach(discoveryObserver(sdkCore, bootInfo, context))
                .last()

        when (result) {
            is Resource.ErrorResource -> reportRetryErrorEvent(result.detail, attempt)
            is Resource.CancelledResource -> reportRetryErrorEvent(result.detail, attempt)
            is Resource.FailureResource -> reportRetryErrorEvent(result.detail, attempt)
            else -> Unit
        }
        return result
    }

    private fun reportRetryErrorEvent(info: ErrorDetail, retryCount: Long) {
        // The last ErrorParam wins; with no ErrorParam, or with a value that is not an ErrorType,
        // the type falls back to General.
        val errorInfo = info.params.filterIsInstance<ErrorParam>().lastOrNull()
        val errorDetail = (errorInfo?.value as? ErrorType) ?: ErrorType.General

        var errorMessage = info.message
        val timestamp = currentTimestamp()
        // A code whose string form is IN_APP_MESSAGE_X is reported as X.
        val errorCode = info.code.toString().replace("IN_APP_MESSAGE_", "")
        val errorType = errorDetail.label

        // Keep only the first bracketed tag; repeated tags are stripped and whitespace collapsed
        val bracketPattern = Regex("""\[[^]]*]""")
        val matches = bracketPattern.findAll(errorMessage).map { it.value }
        // For "[A] x [B] y" the matches are [A] and [B], so [B] is removed and the collapsed
        // result is "[A] x y".
        if (matches.count() > 1) {
            val toRemove = matches.drop(1).joinToString("|") { Regex.escape(it) }
            val firstEnd = bracketPattern.find(errorMessage)!!.range.last + 1
            errorMessage = errorMessage.substring(0, firstEnd) +
                errorMessage.substring(firstEnd).replace(Regex(toRemove), "")
            errorMessage = errorMessage
                .replace(Regex("""\s+"""), " ")
                .trim()
        }

        val errorData = hashMapOf<String, Any>(
            "error_timestamp" to timestamp,
            "error_code" to errorCode,
            "error_type" to errorType,
            "retry_count" to retryCount,
            "error_message" to errorMessage
        )
        val events = hashMapOf<String, Any>("error_data" to errorData)
        sdkCore.trackEvent("error_data", events, TrackingType.APOLLO())
    }
}
