/*
 * Drives retries of Apollo discovery after pausing the use cases. run waits 200 ms, then hands
 * retryWithBackoff a cap of three attempts with delays of 2, 8 and 32 seconds. It passes
 * RetryErrorReporter.onAttempt as the attempt, which reports each failed result, and shouldRetry
 * as the predicate that judges each result.
 */
package vng.com.sdk.internal.core

import java.net.HttpURLConnection
import kotlinx.coroutines.delay
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorType
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.retryWithBackoff

internal class RetryLoop(
    private val sdkCore: SdkCore,
    private val userInfo: UserInfo,
    private val bootInfo: BootInfo,
    private val context: VGSDKGameContext?
) {

    suspend fun run() {
        // Use cases are paused before any attempt, and nothing in this class resumes them.
        sdkCore.useCases().pause()

        delay(200L)

        val reporter = RetryErrorReporter(sdkCore, userInfo, bootInfo, context)
        retryWithBackoff(
            maxAttempts = 3L,
            shouldRetry = { result -> shouldRetry(sdkCore, userInfo, result) },
            delaysMs = listOf(2000L, 8000L, 32000L),
            onAttempt = { reporter.onAttempt(it) }
        )
    }

    // Retries only errors of the same user that are not marked non-retryable and are not 403/503
    private fun shouldRetry(
        sdk: SdkCore,
        userInfo: UserInfo,
        resource: Resource<ApolloDiscoveryData>
    ): Boolean {
        val userId = sdk.currentUser?.userId
        val errorResult = resource as? Resource.ErrorResource
        val errorInfo = errorResult?.detail
        val errorCode = errorInfo?.statusCode
        val param = errorInfo?.params?.filterIsInstance<ErrorParam>()?.lastOrNull()
        val errorDetail = (param?.value as? ErrorType) ?: ErrorType.General

        // Only an ErrorResource can be retried; cancelled, failure and success results leave
        // errorInfo null, so the check gives false. For example, an error with status 500, the
        // current user's id and no ErrorParam falls back to General and gives true, while the same
        // error with status 403 or 503 gives false.
        val shouldRetry = errorInfo != null
                && errorInfo.code != ErrorCode.NOCODE
                && errorDetail != ErrorType.NonRetryable
                && userId == userInfo.userId 
                && (errorCode == null || errorCode != HttpURLConnection.HTTP_FORBIDDEN)
                && (errorCode == null || errorCode != 503)

        Logger2.log(Logger2.Level.debug(), "\ud83e\udde9 Evaluating retry predicate...")
        Logger2.log(Logger2.Level.debug(), "\ud83d\udce6 Param[shouldRetry]: $shouldRetry")
        
        return shouldRetry
    }
}
