/*
 * Runs a translation request. buildRequest hands back the caller's request as it is. execute first
 * fills in a missing target language from the awaited game config, then may send a tracking event,
 * then wraps the request in a free or private subtype according to its configured type and sends
 * that to the repository. The language default is written into request.translationInfo in place,
 * so the caller's object keeps the changed value. If the type is null or unrecognised, execute
 * returns an ErrorResource without calling the repository.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.TranslationType
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.TranslateRepository
import vng.com.sdk.internal.core.domain.requests.FreeTranslateRequest
import vng.com.sdk.internal.core.domain.requests.ITranslateRequest
import vng.com.sdk.internal.core.domain.requests.PrivateTranslateRequest
import vng.com.sdk.internal.core.domain.requests.TranslateRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.TranslateUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.TranslateUseCaseParam
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.getValue
import vng.com.sdk.internal.core.helper.extensions.isBlankOrNull
import vng.com.sdk.internal.core.helper.extensions.toLanguageCode
import vng.com.sdk.internal.core.unwrap

/**
 * Use case responsible for executing translation requests.
 * Extends the base [TranslateUseCaseBase] and encapsulates the logic
 * for building and executing translation operations through [TranslateRepository].
 *
 * ### Responsibilities:
 * - Builds the [TranslateRequest] from given [TranslateUseCaseParam].
 * - Adjusts default language if empty.
 * - Sends optional tracking analytics.
 * - Creates subtype requests (Free or Private) depending on translation type.
 * - Executes the translation via [TranslateRepository].
 * - Wraps results into a [Resource] object representing success/error state.
 *
 * @property repository Repository used to perform the actual translation operation.
 */
class TranslateUseCase(private val repository: TranslateRepository) :
    TranslateUseCaseBase(repository) {

    /**
     * The injected [AsyncValue] containing the [GameConfig] instance.
     * This value is awaited when the config is needed at runtime.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    /**
     * Returns the logging category used for this use case.
     */
    override fun getLogCategory(): Logger2.LogCategory {
        // A standalone category, not a child of the default category as in SubmitTrackingUseCase.
        return Logger2.LogCategory("Translate")
    }

    /**
     * Injects required dependencies into this use case.
     * The provided [component] must contain a valid [inject] method for [TranslateUseCase].
     */
    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Builds a [TranslateRequest] from the given [TranslateUseCaseParam].
     *
     * @param useCaseParam The translation request parameters provided by the caller.
     * @return The [TranslateRequest] carried by the parameters.
     */
    override suspend fun buildRequest(useCaseParam: TranslateUseCaseParam): TranslateRequest {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Validating Translate params...")
        log(
            Logger2.LogLevel.DEBUG,
            "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}"
        )
        // No copy is made, so the language default that execute later writes into this object is
        // also visible through useCaseParam.
        val request = useCaseParam.request
        log(
            Logger2.LogLevel.INFO,
            "\u2705 Validation completed \u2014 using provided request: ${request.toJsonPretty()}"
        )
        return request
    }

    /**
     * Executes the given [TranslateRequest] through the repository layer.
     * Depending on the translation type, this may create subtypes (e.g., Free or Private).
     *
     * @param request The translation request to execute.
     * @return A [Resource] containing either the result or an error detail.
     */
    override suspend fun execute(request: TranslateRequest): Resource<String> {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Executing Translate request...")
        log(
            Logger2.LogLevel.DEBUG,
            "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}"
        )
        // takeIf keeps translationInfo only when its language is blank or null. For example, a
        // language of "" is replaced with the config language after toLanguageCode, while "en" is
        // left alone. gameConfig is only read in this branch, so a request that already has a
        // language never waits for the config.
        request.translationInfo.takeIf(predicate = { it.language.isBlankOrNull() })?.also { translationInfo ->
            val defaultLanguage = gameConfig.getValue().language
            translationInfo.language = defaultLanguage.toLanguageCode()
            log(
                Logger2.LogLevel.DEBUG,
                "\ud83d\udd27 Set default language: ${translationInfo.language}"
            )
        }
        // A null type is reported as code 0 and a null language as an empty string; the language
        // is read after the default step above, so tracking reports the effective language.
        val typeTracking = request.translationConfiguration.type?.code ?: 0
        val translateLanguageTracking = request.translationInfo.language ?: ""
        // trackingEnabled is nullable, and comparing with true treats null as disabled.
        if (request.translationConfiguration.trackingEnabled == true) {
            val params = hashMapOf(
                "EventType" to "Translate",
                "TranslateLanguage" to translateLanguageTracking,
                "TranslateType" to typeTracking.toString(),
            )
            log(
                Logger2.LogLevel.DEBUG,
                "\ud83d\udce4 Sending translation tracking log"
            )
            // The event is sent before the type is checked, so a request with an invalid type is
            // still tracked.
            SdkCore.ServiceLocator.getInstance().trackEvent(params = params)
        }
        // Only PRIVATE carries requestId, and FREE drops it; any other type, including null, gives
        // null and so takes the error path below.
        val actualRequest: ITranslateRequest? = when (request.translationConfiguration.type) {
            TranslationType.FREE -> FreeTranslateRequest(
                freeTranslationInfo = request.translationInfo,
                translationConfiguration = request.translationConfiguration
            )
            TranslationType.PRIVATE -> PrivateTranslateRequest(
                privateTranslationInfo = request.translationInfo,
                translationConfiguration = request.translationConfiguration,
                requestId = request.requestId
            )
            else -> null
        }
        log(
            Logger2.LogLevel.DEBUG,
            "\ud83d\udd04 Built translate request for type: ${request.translationConfiguration.type}"
        )
        if (actualRequest == null) {
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Invalid translate type: ${request.translationConfiguration.type}"
            )
            // The error pairs ErrorCode.NOCODE with the request's own text as the message, and no
            // repository call is made.
            val invalidResult: Resource<String> = ErrorResource(
                error = ErrorDetail(code = ErrorCode.NOCODE, message = request.translationInfo.text)
            )
            log(
                Logger2.LogLevel.INFO,
                "\ud83c\udfc1 Finished executing Translate with result: $invalidResult"
            )
            return invalidResult
        }
        // actualRequest is smart-cast to non-null here because the null case returned above.
        val result = repository.translate(request = actualRequest)
        // As in the submit-tracking flow, these checks only log, and a result matching none of
        // them reaches only the summary line.
        if (result is ResourceSuccess) {
            val data = result.unwrap()
            log(
                Logger2.LogLevel.INFO,
                "\u2705 Translation succeeded"
            )
        }
        if (result is ErrorResource<String>) {
            val error = result.error
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Translation failed: $error"
            )
        }
        if (result is FailureResource<String>) {
            val error = result.error
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Translation failed: $error"
            )
        }
        if (result is CancelledResource<String>) {
            val error = result.error
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Translation failed: $error"
            )
        }
        log(
            Logger2.LogLevel.INFO,
            "\ud83c\udfc1 Finished executing Translate with result: $result"
        )
        // The repository's Resource is returned unchanged.
        return result
    }
}
