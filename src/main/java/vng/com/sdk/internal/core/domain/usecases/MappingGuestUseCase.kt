/*
 * Turns the caller's mapping-guest parameters into a checked MappingGuestRequest, hands it to
 * MappingGuestRepository and logs each stage under the MappingGuest category. validate runs first.
 * It throws RequestValidationException for bad email, password or confirmation text or a missing
 * user, then waits for the injected game config and copies it into the request. execute passes
 * that request to the repository and returns the repository's Resource unchanged, only logging by
 * outcome. The gameConfig field is filled by inject, so inject must run before validate.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject
import vng.com.sdk.R
import vng.com.sdk.internal.core.ResultUnwrapper
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.MappingGuest
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.repositories.MappingGuestRepository
import vng.com.sdk.internal.core.domain.requests.MappingGuestRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.MappingGuestUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.MappingGuestUseCaseParam
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.extensions.FlowExtensions
import vng.com.sdk.internal.core.helper.extensions.StringExtensions

class MappingGuestUseCase(private val repository: MappingGuestRepository) :
    MappingGuestUseCaseBase(repository) {

    /**
     * Built anew on every read by LogTagFactory, with the default category as parent.
     */
    override val useCaseName: LogCategory
        get() = LogTagFactory.create(
            "MappingGuest",
            LogCategory.Default.defaultCategory()
        )

    /**
     * Set only through component.inject in inject. Because it is lateinit, reading it before then
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the request is built only once
     * all text fields and the user are accepted.
     */
    override suspend fun validate(useCaseParam: MappingGuestUseCaseParam): MappingGuestRequest {
        log(LogLevel.DEBUG, "🧩 Validating MappingGuest params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: email=${useCaseParam.email}")

        // ✅ 1. Validate input params
        (StringExtensions.validateEmail(useCaseParam.email)
            ?.takeIf { it.trim().isNotEmpty() }
            ?: StringExtensions.validatePassword(useCaseParam.password)
                ?.takeIf { it.trim().isNotEmpty() }
            ?: StringExtensions.validateConfirmPassword(
                useCaseParam.confirmPassword,
                useCaseParam.password
            ))?.takeIf {
                // The elvis chain yields the first non-blank message: email, then password, then
                // the confirmation compared with the password. A null or whitespace-only message
                // counts as a pass. With a valid email and a rejected password, the password
                // message is thrown and the confirmation is never checked.
                it.trim().isNotEmpty()
            }?.let {
                log(LogLevel.ERROR, "❌ MappingGuest validation failed: $it")
                throw RequestValidationException(it)
            }

        // ✅ 2. Validate user info
        val userInfo = useCaseParam.userInfo
        // This runs after the text fields, so a logged-out user with a bad email gets the email
        // error first. A missing user gets the localized need-login message.
        if (userInfo == null) {
            log(LogLevel.ERROR, "❌ MappingGuest validation failed: user not logged in")
            throw RequestValidationException(StringExtensions.getString(R.string.needLoginToUseFeatureMessage))
        }

        // ✅ 3. Get latest config from async source
        val config = FlowExtensions.awaitValue(gameConfig)

        // ✅ 4. Build and return final request
        val request = MappingGuestRequest(
            email = useCaseParam.email,
            password = useCaseParam.password,
            gameInfo = useCaseParam.gameInfo,
            userInfo = userInfo,
            gameConfig = config
        )

        log(LogLevel.INFO, "✅ Validation completed — using provided request: email=${request.email}")
        return request
    }

    /**
     * Executes the mapping guest process with the provided parameters.
     *
     * @param request The parameters required for mapping guest:
     *   - [MappingGuestRequest.email]: The email address to be associated with the guest.
     *   - [MappingGuestRequest.password]: The password.
     *   - [MappingGuestRequest.userInfo]: Information about the user.
     *   - [MappingGuestRequest.gameInfo]: Information about the game.
     *
     * @return A [Resource] containing a [MappingGuest] if successful, or an error if the operation fails.
     */
    override suspend fun execute(request: MappingGuestRequest): Resource<MappingGuest> {
        log(LogLevel.DEBUG, "🧩 Executing MappingGuest...")
        log(LogLevel.DEBUG, "📦 Param[request]: email=${request.email}")

        // The outcome checks below only log. None of them changes or replaces result.
        val result = repository.execute(request)
        if (result is ResourceSuccess) {
            val data: MappingGuest = ResultUnwrapper.unwrap(result)
            log(LogLevel.INFO, "✅ Mapping guest executed successfully")
        }
        // Error, failure and cancelled outcomes each carry an ErrorDetail and are logged the same
        // way at ERROR level.
        if (result is ErrorResource) {
            val errorDetail: ErrorDetail = result.errorDetail
            log(LogLevel.ERROR, "❌ Mapping guest execution failed: $errorDetail")
        }
        if (result is FailureResource) {
            val errorDetail: ErrorDetail = result.errorDetail
            log(LogLevel.ERROR, "❌ Mapping guest execution failed: $errorDetail")
        }
        if (result is CancelledResource) {
            val errorDetail: ErrorDetail = result.errorDetail
            log(LogLevel.ERROR, "❌ Mapping guest execution failed: $errorDetail")
        }

        log(LogLevel.INFO, "🏁 Finished executing MappingGuest with result: $result")
        // Returned exactly as the repository produced it. Any outcome type other than the four
        // checked above gets only this final log line.
        return result
    }
}
