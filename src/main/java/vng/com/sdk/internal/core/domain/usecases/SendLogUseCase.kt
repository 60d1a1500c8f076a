/*
 * Sends a prepared log request through the repository and logs each stage under a tag. validate
 * passes the caller's request through unchanged, and execute calls sendLog, logs the outcome by
 * Resource subtype and returns the Resource<String> as it came. The tag's category lives in a
 * field that validate may change and getLogTag reads.
 */
package vng.com.sdk.internal.core.domain.usecases

import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.SendLogRepository
import vng.com.sdk.internal.core.domain.requests.ALogRequest
import vng.com.sdk.internal.core.domain.requests.LogOpenAppRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.SendLogUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.SendLogUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel

class SendLogUseCase(private val repository: SendLogRepository) : SendLogUseCaseBase(repository) {
    /**
     * getLogTag builds the tag from whatever this field holds at call time, so a change made to it
     * affects every later log line from this instance.
     */
    private var logLevel: LogCategory = LogCategory.useCase()
    override fun getLogTag(): LogCategory {
        return  LogTagFactory.create("SendLog", logLevel)
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override suspend fun validate(useCaseParam: SendLogUseCaseParam): ALogRequest {
        // Open-app logs are tagged under their own category
        if (useCaseParam.request is LogOpenAppRequest) {
            // Set before the first log call below, so the validation logs already carry the
            // open-app tag.
            logLevel = LogCategory.openApp()
        } else {
            logLevel = LogCategory.useCase()
        }

        log(LogLevel.DEBUG, "🧩 Validating SendLog params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // No checks run on the request; it is returned exactly as the parameter held it.
        val request: ALogRequest=  useCaseParam.request


        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")

        return request
    }

    override suspend fun execute(request: ALogRequest): Resource<String> {
        log(LogLevel.DEBUG, "🧩 Executing SendLog...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // Whatever its subtype, the Resource from sendLog is what this method returns; the checks
        // below only log.
        val result = repository.sendLog(request)

        if (result is Resource.ResourceSuccess) {
            val success = ResultUnwrapper.unwrap(result)
            log(LogLevel.INFO, "✅ Send log executed successfully")


        }
        if (result is Resource.ErrorResource) {
            log(LogLevel.ERROR, "❌ Send log execution failed: ${result.value}")

        }
        if (result is Resource.FailureResource) {
            log(LogLevel.ERROR, "❌ Send log execution failed: ${result.value}")


        }

        if (result is Resource.CancelledResource<*>) {
            log(LogLevel.ERROR, "❌ Send log execution failed: ${result.value}")


        }

        log(LogLevel.INFO, "🏁 Finished executing SendLog with result: $result")


        return result
    }



}
