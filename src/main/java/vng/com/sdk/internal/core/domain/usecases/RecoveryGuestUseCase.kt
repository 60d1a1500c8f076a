/*
 * Builds a guest-recovery request from an email, password and game info, then runs it through
 * RecoveryGuestRepository and logs each stage. validateParams checks the email first and then the
 * password. It throws RequestValidationException on the first non-blank error. Otherwise it builds
 * a RecoveryGuestRequest, taking the game config from the injected AsyncValue. execute passes that
 * request to the repository, logs one line for the outcome, and returns the Resource unchanged.
 * gameConfig is set only inside inject, so inject must run before validateParams.
 */
package vng.com.sdk.internal.core.domain.usecases

import javax.inject.Inject

import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.RecoveryGuest
import vng.com.sdk.internal.core.domain.repositories.RecoveryGuestRepository
import vng.com.sdk.internal.core.domain.requests.RecoveryGuestRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.RecoveryGuestUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.RecoveryGuestUseCaseParam
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2.Level.DEBUG
import vng.com.sdk.internal.core.helper.Logger2.Level.ERROR
import vng.com.sdk.internal.core.helper.Logger2.Level.INFO
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.extensions.awaitFirst
import vng.com.sdk.internal.core.helper.extensions.checkPasswordRequired
import vng.com.sdk.internal.core.helper.extensions.validateEmail
import vng.com.sdk.internal.core.unwrap

class RecoveryGuestUseCase(
    private val repository: RecoveryGuestRepository
) : RecoveryGuestUseCaseBase(repository) {

    override val type get() = LogTagFactory.create("RecoveryGuest", LogCategory.Default.recoveryGuest)

    /**
     * This field is filled only by component.inject(this). Because it is lateinit, reading it
     * before inject runs throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var gameConfig: AsyncValue<GameConfig>

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * The password is checked only when validateEmail yields null or blank text. A non-blank email
     * message is thrown as it stands and the password is never looked at. A clean email paired
     * with a non-blank checkPasswordRequired result throws that result instead.
     */
    override suspend fun validateParams(useCaseParam: RecoveryGuestUseCaseParam): RecoveryGuestRequest {
        log(DEBUG, "🧩 Validating RecoveryGuest params...")
        log(DEBUG, "📦 Param[useCaseParam]: email=${useCaseParam.email}, gameInfo=${useCaseParam.gameInfo}")

        // First non-blank validation error, if any
        val validationError = useCaseParam.email
            .validateEmail()
            .takeIf { !it.isNullOrBlank() }
            ?: useCaseParam.password
                .checkPasswordRequired()

        // A null or blank result from both checks means the params pass.
        if (!validationError.isNullOrBlank()) {
            log(ERROR, "❌ RecoveryGuest validation failed: $validationError")
            throw RequestValidationException(validationError)
        }

        // The caller does not supply gameConfig. It is read here through awaitFirst on the
        // injected AsyncValue.
        val request = RecoveryGuestRequest(
            gameInfo = useCaseParam.gameInfo,
            email = useCaseParam.email,
            password = useCaseParam.password,
            gameConfig = gameConfig.awaitFirst()
        )
        log(INFO, "✅ Validation completed — using provided request: email=${request.email}, gameInfo=${request.gameInfo}")

        return request
    }

    override suspend fun execute(request: RecoveryGuestRequest): Resource<RecoveryGuest> {
        log(DEBUG, "🧩 Executing RecoveryGuest request...")
        log(DEBUG, "📦 Param[request]: email=${request.email}, gameInfo=${request.gameInfo}")

        // The outcome checks below only log. Error, Failure and Cancelled each log their error at
        // ERROR level, and the result itself is never changed.
        val result = repository.execute(request)
        if (result is Resource.Success) {
            val guest = result.unwrap()
            log(INFO, "✅ Recovery guest executed successfully")
        }
        if (result is Resource.Error) {
            val errorDetail = result.error
            log(ERROR, "❌ Recovery guest execution failed: $errorDetail")
        }
        if (result is Resource.Failure) {
            val errorDetail = result.error
            log(ERROR, "❌ Recovery guest execution failed: $errorDetail")
        }
        if (result is Resource.Cancelled) {
            val errorDetail = result.error
            log(ERROR, "❌ Recovery guest execution failed: $errorDetail")
        }

        // This line is logged for every outcome, including variants that none of the checks above
        // matched.
        log(INFO, "🏁 Finished executing RecoveryGuest with result: $result")
        return result
    }
}
