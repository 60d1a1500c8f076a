/*
 * The remote executors: each calls one of the SDK's servers. Their calls are written in the
 * remote layer; until then each answers that the server is not available (a network error).
 */
package vng.com.sdk.internal.core.domain.remote.executors

import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.ApolloAppInboxCategoryData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageReadData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.domain.requests.AcceptPolicyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.requests.BootRequest
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.requests.FreeTranslateRequest
import vng.com.sdk.internal.core.domain.requests.PassLogRequest
import vng.com.sdk.internal.core.domain.requests.PrivateTranslateRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey

abstract class RemoteExecutor<I, O> : DataExecutor<I, O>() {
    override suspend fun execute(request: I): Resource<O> = Resource.NetworkError(
        ErrorDetail(
            ErrorCode.NETWORK_ERROR_CODE,
            "${javaClass.simpleName}: server not available",
            params = arrayOf(ErrorParam(ErrorParamKey.ErrorParamKeys.NETWORK))
        )
    )
}

open class AcceptPolicyTrackingExecutor : RemoteExecutor<AcceptPolicyTrackingRequest, String>()
open class ApolloAppInboxCategoryExecutor : RemoteExecutor<ApolloAppInboxCategoryRequest, List<ApolloAppInboxCategoryData>>()
open class ApolloAppInboxMessageReadExecutor : RemoteExecutor<ApolloAppInboxMessageReadRequest, ApolloAppInboxMessageReadData>()
open class BootInfoExecutor : RemoteExecutor<BootRequest, BootInfo>()
open class CountryExecutor : RemoteExecutor<CountryRequest, IPInfo>()
open class FreeTranslateExecutor : RemoteExecutor<FreeTranslateRequest, String>()
open class PrivateTranslateExecutor : RemoteExecutor<PrivateTranslateRequest, String>()
open class PassLogExecutor : RemoteExecutor<PassLogRequest, String>()
