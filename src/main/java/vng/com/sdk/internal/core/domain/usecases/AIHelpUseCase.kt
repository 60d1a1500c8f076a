/*
 * Sends AIHelp requests to the AIHelpSupport SDK. validateParam runs first and checks the injected
 * GameInfo. It throws RequestValidationException when that check returns a message, and otherwise
 * returns the caller's request unchanged. execute then picks a handler by the request's runtime
 * type: a user request pushes a user config built with the game's AIHelp config URL, and an API
 * config request opens the AIHelp UI. An exception raised while handling either request becomes a
 * CancelledResource carrying ErrorCode.NOCODE and the exception message, so callers get a result
 * rather than a throw.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import net.aihelp.init.AIHelpSupport
import vng.com.sdk.core.data.models.AIHelpUserInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.requests.AIHelpApiConfigRequest
import vng.com.sdk.internal.core.domain.requests.AIHelpRequest
import vng.com.sdk.internal.core.domain.requests.AIHelpUserRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.AIHelpUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.AIHelpUseCaseParam
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel

/**
 * GameInfo comes from the constructor and is shared by validateParam, which checks it, and
 * setUserInfo, which reads the config URL from it.
 */
internal class AIHelpUseCase @Inject constructor(
    private val gameInfo: GameInfo,
) : AIHelpUseCaseBase() {

    override val logCategory: LogCategory
        get() = LogCategory.aiHelp

    /**
     * Passes this instance to the dependency component so it can inject members after
     * construction.
     */
    override fun inject(component: DependencyComponent) {
        component.inject(this@AIHelpUseCase)
    }

    override suspend fun validateParam(useCaseParam: AIHelpUseCaseParam<AIHelpRequest>): AIHelpRequest {
        log(LogLevel.DEBUG, "\ud83e\udde9 Validating AIHelpUseCase params...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // Validate base game-related data (AIHelpUserInfo)
        val validationError = AIHelpUserInfo.Builder.validateData(gameInfo)
        // A null or blank result from validateData means the game data passed, so only a non-empty
        // message stops the request.
        if (!validationError.isNullOrBlank()) {
            log(LogLevel.ERROR, "\u274c Validation failed: $validationError")
            throw RequestValidationException(validationError)
        }

        // Return the provided request (user info or UI config)
        val request = useCaseParam.request()
        log(LogLevel.DEBUG, "\u2705 Validation passed \u2014 using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun execute(request: AIHelpRequest): Resource<String> {
        log(LogLevel.INFO, "\ud83d\ude80 Executing AIHelpUseCase request...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Request params: ${request.toJsonPretty()}}")

        // runCatching wraps the dispatch and both SDK calls, so a throw from AIHelpSupport reaches
        // getOrElse below.
        return runCatching {
            val result = when (request) {
                is AIHelpUserRequest -> {
                    log(LogLevel.DEBUG, "\ud83d\udc64 Handling AIHelpUserRequest")
                    setUserInfo(request)
                }
                is AIHelpApiConfigRequest -> {
                    log(LogLevel.DEBUG, "\u2699\ufe0f Handling AIHelpApiConfigRequest")
                    showUi(request)
                }
                else -> {
                    // Request types other than the two handled above are not failures by
                    // exception: they return CancelledResource with NOCODE and no message.
                    log(LogLevel.WARN, "\u26a0\ufe0f Unknown AIHelp request type: ${request::class.simpleName}")
                    Resource.CancelledResource(ErrorDetail(ErrorCode.NOCODE))
                }
            }

            log(LogLevel.INFO, "\ud83c\udfc1 Finished executing with result: $result")
            result
        }.getOrElse { e ->
            log(LogLevel.ERROR, "\ud83d\udd25 Exception during AIHelp execution: ${e.message}", e)
            Resource.CancelledResource(ErrorDetail(ErrorCode.NOCODE, message = e.message))
        }
    }

    private fun setUserInfo(request: AIHelpUserRequest): Resource<String> {
        log(LogLevel.DEBUG, "\ud83d\udce1 Setting AIHelp user info...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")

        val userInfo = request.userInfo()
        // If aiHelp() or its config() is null, an empty string is used, so getUserConfig always
        // receives a non-null URL.
        val aiHelpConfigUrl = gameInfo.aiHelp()?.config().orEmpty()
        AIHelpSupport.updateUserInfo(userInfo.getUserConfig(aiHelpConfigUrl))

        log(LogLevel.INFO, "\u2705 AIHelp user info updated successfully")
        // The success result carries no data from the SDK call, and showUi returns the same fixed
        // values.
        return Resource.ResourceSuccess(1, "", "")
    }

    private fun showUi(request: AIHelpApiConfigRequest): Resource<String> {
        log(LogLevel.DEBUG, "\ud83e\udded Opening AIHelp UI with provided config...")
        log(LogLevel.DEBUG, "\ud83d\udce6 Param[request]: ${request.toJsonPretty()}")

        // Only the apiConfig field of the request's info is passed to the SDK.
        AIHelpSupport.show(request.info().getApiConfig())

        log(LogLevel.INFO, "\u2705 AIHelp UI displayed successfully")
        return Resource.ResourceSuccess(1, "", "")
    }
}
