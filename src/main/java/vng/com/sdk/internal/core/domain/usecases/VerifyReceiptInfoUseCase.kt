/*
 * Sends a receipt-info request built from a raw parameter map through the reward-registration
 * repository and reports the call for analytics. validate wraps the whole map in a
 * ReceiptInfoRequest without checking it, and as a side effect stores the map's orderNumber entry
 * in a field. buildLogParams later reads that field to put the order number into the analytics
 * payload, so the payload reflects the most recent validate call on this instance. getRequestType
 * labels the analytics event SDK_REQUEST_INFO, and execute returns the repository's Resource after
 * logging its outcome.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.data.models.VerifyReceiptResult
import vng.com.sdk.internal.core.domain.repositories.RewardRegistrationRepository
import vng.com.sdk.internal.core.domain.requests.ReceiptInfoRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.VerifyReceiptInfoUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.VerifyReceiptInfoUseCaseParam
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.unwrap

internal class VerifyReceiptInfoUseCase(
    private val repository: RewardRegistrationRepository,
) :
    VerifyReceiptInfoUseCaseBase(repository) {

    /**
     * Set only by validate; it is null before the first validate and whenever the map lacks a
     * String under orderNumber.
     */
    private var orderNumber: String? = null

    override fun getTag(): Logger2.LogCategory {
        return LogTagFactory.create("VerifyReceiptInfo", Logger2.LogCategory.Receipts)
    }

    override fun getRequestType() = AnalyticsEvent.AnalyticsEventName.SDK_REQUEST_INFO

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(useCaseParam: VerifyReceiptInfoUseCaseParam): ReceiptInfoRequest {

        log(Logger2.LogLevel.DEBUG, "🧩 Validating VerifyReceiptInfo params...")
        log(Logger2.LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // The as? cast means a missing key, a null value or a non-String value such as the number
        // 123 all leave orderNumber null instead of throwing.
        orderNumber = useCaseParam.params["orderNumber"] as? String

        val request = ReceiptInfoRequest(useCaseParam.params)
        log(
            Logger2.LogLevel.INFO,
            "✅ Validation completed — using provided request: ${request.toJsonPretty()}"
        )
        return request
    }

    override suspend fun buildLogParams(
        action: AnalyticsEvent.TrackingAction,
        result: Resource<VerifyReceiptResult>,
    ): HashMap<String, Any?> {

        // The action and result arguments are ignored. The map always holds a fixed name plus an
        // extra_data JSON string, for example {"order_number":"A1"} when orderNumber is A1.
        return hashMapOf(
            "name" to "verify_receipt",
            "extra_data" to GsonUtils.toJson(
                hashMapOf(
                    "order_number" to orderNumber
                )
            )
        )
    }

    override suspend fun execute(request: ReceiptInfoRequest): Resource<VerifyReceiptResult> {
        log(Logger2.LogLevel.DEBUG, "🧩 Executing VerifyReceiptInfo...")
        log(Logger2.LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")
        // Whatever the repository yields is returned as is; the branches below only choose which
        // log lines to write.
        val result = repository.execute(request)
        if (result is ResourceSuccess) {
            // The unwrapped value itself is not used here
            val receiptResult = unwrap(result)
            log(Logger2.LogLevel.INFO, "✅ Verify receipt info succeeded")
        }
        if (result is ErrorResource) {
            log(Logger2.LogLevel.ERROR, "❌ Verify receipt info failed: ${result.error}")
        }
        if (result is FailureResource) {
            log(Logger2.LogLevel.ERROR, "❌ Verify receipt info failed: ${result.error}")
        }
        if (result is CancelledResource) {
            log(Logger2.LogLevel.ERROR, "❌ Verify receipt info failed: ${result.error}")
        }
        // This runs for every outcome and prints the whole Resource through its string form.
        log(Logger2.LogLevel.INFO, "🏁 Finished executing VerifyReceiptInfo with result: $result")
        return result
    }
}
