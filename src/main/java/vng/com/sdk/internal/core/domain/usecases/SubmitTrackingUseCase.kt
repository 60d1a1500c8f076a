/*
 * Builds a tracking submission from the caller's user and game info plus the awaited game config,
 * sends it through the repository, and logs the outcome. The request that buildRequest returns is
 * the one execute takes. inject has to run before buildRequest, because buildRequest reads the
 * lateinit gameConfig property and Kotlin throws UninitializedPropertyAccessException if it is
 * still unset. execute only adds logging around the repository call and hands back the
 * repository's Resource unchanged.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.SubmitTrackingRepository
import vng.com.sdk.internal.core.domain.requests.SubmitTrackingRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.SubmitTrackingUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.SubmitTrackingUseCaseParam
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.getValue
import vng.com.sdk.internal.core.unwrap

/**
 * Use case for submitting tracking data through [SubmitTrackingRepository].
 * Extends the base [SubmitTrackingUseCaseBase].
 *
 * ### Responsibilities:
 * - Builds a [SubmitTrackingRequest] from the given [SubmitTrackingUseCaseParam].
 * - Executes the submit tracking request via [SubmitTrackingRepository].
 * - Logs detailed information for debugging and tracing.
 *
 * @property submitTrackingRepository Repository used to execute tracking submission requests.
 */
class SubmitTrackingUseCase(private val submitTrackingRepository: SubmitTrackingRepository) :
    SubmitTrackingUseCaseBase(submitTrackingRepository) {

    /**
     * The injected [AsyncValue] containing the [GameConfig].
     * The value is awaited when the request is built.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    /**
     * Returns the logging category used for this use case,
     * derived from the default category with the "SubmitTracking" tag.
     */
    override fun getLogCategory(): Logger2.LogCategory {
        // Unlike TranslateUseCase, which builds a standalone LogCategory, this nests the
        // "SubmitTracking" tag under the default category's name.
        return childCategory("SubmitTracking", Logger2.LogCategory.Default.category)
    }

    /**
     * Injects dependencies required by this use case.
     * The given [component] provides access to the SDK's dependency graph.
     */
    override fun inject(component: DependencyComponent) {
        // This fills gameConfig, so it must happen before buildRequest, or reading the lateinit
        // property throws.
        component.inject(this)
    }

    /**
     * Builds a [SubmitTrackingRequest] from the given [SubmitTrackingUseCaseParam].
     *
     * @param useCaseParam The parameter object containing all required submit tracking data.
     * @return A fully constructed [SubmitTrackingRequest] with user, game, and config data.
     */
    override suspend fun buildRequest(useCaseParam: SubmitTrackingUseCaseParam): SubmitTrackingRequest {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Validating SubmitTracking params...")
        // The whole parameter, including userInfo, is serialized as pretty JSON into the DEBUG
        // log.
        log(
            Logger2.LogLevel.DEBUG,
            "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}"
        )
        // userInfo becomes data and gameInfo becomes app, passed through without any check;
        // getValue awaits the config, so this call suspends until the game config is available.
        val request = SubmitTrackingRequest(
            data = useCaseParam.userInfo,
            app = useCaseParam.gameInfo,
            config = gameConfig.getValue()
        )
        log(
            Logger2.LogLevel.INFO,
            "\u2705 Validation completed \u2014 using provided request: ${request.toJsonPretty()}"
        )
        return request
    }

    /**
     * Executes the tracking submission using the given [SubmitTrackingRequest].
     * The call is delegated to [SubmitTrackingRepository].
     *
     * @param request The [SubmitTrackingRequest] to execute.
     * @return A [Resource] containing either the result or an error detail.
     */
    override suspend fun execute(request: SubmitTrackingRequest): Resource<String> {
        log(Logger2.LogLevel.DEBUG, "\ud83e\udde9 Executing SubmitTracking...")
        log(
            Logger2.LogLevel.DEBUG,
            "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}"
        )
        // The repository's Resource is kept as is, and the checks below only log it without
        // changing or wrapping it.
        val result = submitTrackingRepository.submitTracking(request)
        // These are separate if checks rather than a when, so a result of a type none of them
        // matches is logged only by the summary line at the end.
        if (result is ResourceSuccess) {
            val data = result.unwrap()
            log(
                Logger2.LogLevel.INFO,
                "\u2705 Submit tracking executed successfully"
            )
        }
        // Error, failure and cancellation all log the same ERROR message with their error detail,
        // so telling them apart needs the summary line, which prints the whole result.
        if (result is ErrorResource<String>) {
            val error = result.error
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Submit tracking execution failed: $error"
            )
        }
        if (result is FailureResource<String>) {
            val error = result.error
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Submit tracking execution failed: $error"
            )
        }
        if (result is CancelledResource<String>) {
            val error = result.error
            log(
                Logger2.LogLevel.ERROR,
                "\u274c Submit tracking execution failed: $error"
            )
        }
        log(
            Logger2.LogLevel.INFO,
            "\ud83c\udfc1 Finished executing SubmitTracking with result: $result"
        )
        // The caller gets exactly what the repository returned, including any error detail.
        return result
    }
}
