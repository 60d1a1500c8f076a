/*
 * Builds a PopupLoginRequest from the game config, which is held in an AsyncValue, plus the user
 * and game info taken from the param. It runs that request through the repository and logs the
 * outcome by Resource type. gameConfig is a field-injected lateinit, so inject must run before
 * validateParam, or reading it throws UninitializedPropertyAccessException. execute only logs and
 * returns the repository's Resource unchanged.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.PopupLogin
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.PopupLoginRepository
import vng.com.sdk.internal.core.domain.requests.PopupLoginRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.PopupLoginUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.PopupLoginUseCaseParam
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.extensions.awaitValue
import vng.com.sdk.internal.core.unwrap

internal class PopupLoginUseCase(
    private val repository: PopupLoginRepository
) : PopupLoginUseCaseBase(repository) {

    override val logCategory: LogCategory
        get() = create(
            "PopupLogin",
            LogCategory.popupLogin
        )

    override fun inject(component: DependencyComponent) = component.inject(this@PopupLoginUseCase)

    /**
     * Filled in by component.inject rather than the constructor, unlike the repository.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    override suspend fun validateParam(useCaseParam: PopupLoginUseCaseParam): PopupLoginRequest {
        log(LogLevel.DEBUG, "\ud83e\udde9 Validating PopupLogin params...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // The local shadows the injected field. Since awaitValue is called from this suspend
        // function, validation can wait on the config instead of needing it already present.
        val gameConfig = gameConfig.awaitValue()
        val userInfo = useCaseParam.userInfo()
        val gameInfo = useCaseParam.gameInfo()

        val request = PopupLoginRequest(
            gameConfig = gameConfig,
            userInfo = userInfo,
            gameInfo = gameInfo
        )

        log(LogLevel.INFO, "\u2705 Validation completed \u2014 using provided request: ${request.toJsonPretty()}")

        return request
    }

    override suspend fun execute(
        request: PopupLoginRequest
    ): Resource<PopupLogin> {
        log(LogLevel.DEBUG, "\ud83e\udde9 Executing PopupLogin request...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")

        val result = repository.execute(request)
        // These checks only log: every branch falls through, and the same result object is
        // returned whatever its type.
        if (result is Resource.ResourceSuccess) {
            val popupLogin = result.unwrap()
            log(LogLevel.INFO, "\u2705 Popup login executed successfully")
        }
        // ErrorResource, FailureResource and CancelledResource are all logged at ERROR with the
        // same message, differing only in the error detail.
        if (result is Resource.ErrorResource) {
            val error = result.errorDetail()
            log(LogLevel.ERROR, "\u274c Popup login execution failed: $error")
        }

        if (result is Resource.FailureResource) {
            val error = result.errorDetail()
            log(LogLevel.ERROR, "\u274c Popup login execution failed: $error")
        }

        if (result is Resource.CancelledResource) {
            val error = result.errorDetail()
            log(LogLevel.ERROR, "\u274c Popup login execution failed: $error")
        }

        log(LogLevel.INFO, "\ud83c\udfc1 Finished executing PopupLogin with result: $result")

        return result
    }
}
