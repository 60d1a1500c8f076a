/*
 * Records a successful login by stamping the user with the session time and store, saving it into
 * the cached user config, and notifying the service locator. Both configs are held in AsyncValue
 * wrappers, so handling suspends until each is loaded. Two reporting flows, tracking submission
 * and the login log, are then launched on the main dispatcher without being awaited, so the
 * returned result never depends on them. Each reporting flow retries its child use case until it
 * gets a success and runs upstream on the IO dispatcher.
 */
package vng.com.sdk.internal.core.domain.usecases

import androidx.lifecycle.Lifecycle
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.requests.LogRequest
import vng.com.sdk.internal.core.domain.requests.LoginSuccessRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseUseCase2
import vng.com.sdk.internal.core.domain.usecases.interfaces.LoginSuccessUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.LoginSuccessUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.SendLogUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.SendLogUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.SubmitTrackingUseCaseBase
import vng.com.sdk.internal.core.domain.usecases.interfaces.SubmitTrackingUseCaseParam
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.helper.ActivityProvider
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.extensions.awaitValue
import vng.com.sdk.internal.core.helper.extensions.currentStore
import vng.com.sdk.internal.core.helper.extensions.retryWhile
import vng.com.sdk.internal.core.helper.extensions.updateValue
import vng.com.sdk.internal.core.helper.extensions.windowInfo
import vng.com.sdk.internal.core.helper.logging.LogLevel
import vng.com.sdk.internal.core.helper.logging.Tag
import vng.com.sdk.internal.core.ServiceLocator
import vng.com.sdk.internal.core.unwrap

/**
 * Configs arrive as AsyncValue holders that are awaited on every use, so this class can be built
 * before either config is loaded.
 */
internal class LoginSuccessUseCase(
    private val gameInfo: GameInfo,
    private val userConfig: AsyncValue<UserConfig>,
    private val submitTrackingUseCase: SubmitTrackingUseCaseBase,
    private val sendLogUseCase: SendLogUseCaseBase,
    private val activityProvider: ActivityProvider,
    private val gameConfig: AsyncValue<GameConfig>
) : LoginSuccessUseCaseBase() {

    override fun getEventType() = subTag("LoginSuccess", Tag.useCase())

    /**
     * Used to build the fresh scopes that collect the two reporting flows.
     */
    override fun getMainDispatcher(): MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Field injection fills apolloDiscoveryUseCase, which must not be read before this runs or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    @Inject
    lateinit var apolloDiscoveryUseCase: BaseUseCase2<*, *, *>

    /**
     * Passes the lifecycle on to the tracking and log use cases so they are bound to the same
     * lifecycle as this one.
     */
    override fun bindLifecycle(lifecycle: Lifecycle) {
        super.bindLifecycle(lifecycle)
        submitTrackingUseCase.setLifecycle(lifecycle)
        sendLogUseCase.setLifecycle(lifecycle)
    }

    /**
     * Returns the request carried by the param as it is; the only work done here is logging.
     */
    override suspend fun resolveLoginSuccessRequest(useCaseParam: LoginSuccessUseCaseParam): LoginSuccessRequest {
        log(LogLevel.DEBUG, "🧩 Validating LoginSuccess params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        val request = useCaseParam.request
        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun handleLoginSuccess(request: LoginSuccessRequest): Resource<Boolean> {
        log(LogLevel.DEBUG, "🧩 Executing LoginSuccess request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")
        val userInfo = request.userInfo
        // Epoch milliseconds of this login, stored on the user before it is saved.
        userInfo.lastUpdateSession = System.currentTimeMillis()
        userInfo.store = currentStore()

        // Suspends until the user config is available; the same instance is changed and then
        // written back.
        val userConfig = userConfig.awaitValue()
        // With no current user, a null id differs from any non-null new id, so a first login also
        // clears the game context.
        val oldUser = userConfig.currentUser
        // A different user logged in: drop the previous game context
        if (oldUser?.userId != userInfo.userId)
            ServiceLocator.getInstance().setGameContext(null)

        // If a user is already stored for this login type, userInfo.copy(oldUserInfo) is called
        // for its effect on userInfo; its return value is discarded.
        userConfig.getUserByLoginType(userInfo.loginType)?.let { oldUserInfo ->
            userInfo.copy(oldUserInfo)
        }
        userConfig.setUserByLoginType(userInfo.loginType, userInfo)
        // Publishes the changed config so other readers, including sendLoginLog's request builder,
        // see the new user.
        this.userConfig.updateValue { userConfig }

        val gameConfig = gameConfig.awaitValue()
        // The ping interval is set only when both bootInfo and pingPlayingTime are non-null.
        gameConfig.bootInfo?.pingPlayingTime?.let {
            ServiceLocator.getInstance().setPingPlayingTime(it)
        }

        // The service locator is told about the login before either report is started.
        ServiceLocator.getInstance().onLoginSuccess(userInfo, true)

        // ✅ Log tracking
        submitTrackingLog(userInfo)
            .onEach { value ->
                when (value) {
                    is Resource.ResourceSuccess -> {
                        // The unwrapped value is discarded; the branch only logs.
                        value.unwrap()
                        log(LogLevel.INFO, "✅ Submit tracking log succeeded")
                    }
                    is Resource.ErrorResource -> log(LogLevel.ERROR, "❌ Submit tracking log failed: ${value.error}")
                    is Resource.FailureResource -> log(LogLevel.ERROR, "❌ Submit tracking log failed: ${value.error}")
                    is Resource.CancelledResource -> log(LogLevel.ERROR, "❌ Submit tracking log failed: ${value.error}")
                }
                log(LogLevel.INFO, "🏁 Finished submitting tracking log with result: ${value}")
            }
            .launchIn(CoroutineScope(getMainDispatcher()))

        // The Boolean payload is true only when registerExtInfoList has at least one entry; null
        // or empty gives false.
        val result = Resource.ResourceSuccess(1, "", userInfo.registerExtInfoList.isNullOrEmpty().not())
        // Each launch gets its own new CoroutineScope, so these reports keep running after this
        // method returns.
        sendLoginLog(true, isActiveAction = false)
            .onEach { value ->
                when (value) {
                    is Resource.ResourceSuccess -> {
                        value.unwrap()
                        log(LogLevel.INFO, "✅ Send login log succeeded")
                    }
                    is Resource.ErrorResource -> log(LogLevel.ERROR, "❌ Send login log failed: ${value.error}")
                    is Resource.FailureResource -> log(LogLevel.ERROR, "❌ Send login log failed: ${value.error}")
                    is Resource.CancelledResource -> log(LogLevel.ERROR, "❌ Send login log failed: ${value.error}")
                }
                log(LogLevel.INFO, "🏁 Finished sending login log with result: ${value}")
            }
            .launchIn(CoroutineScope(getMainDispatcher()))

        // Always true here, because result is built directly as a ResourceSuccess.
        if (result is Resource.ResourceSuccess) {
            result.unwrap()
            log(LogLevel.INFO, "✅ Login success executed")
        }
        log(LogLevel.INFO, "🏁 Finished executing LoginSuccess with result: $result")
        return result
    }

    /**
     * The flow is cold, so no tracking call is made until launchIn collects it.
     */
    private suspend fun submitTrackingLog(userInfo: UserInfo): Flow<Resource<String>> {
        return flow {
            log(LogLevel.DEBUG, "🧩 Submitting tracking log...")
            log(LogLevel.DEBUG, "📦 Param[userInfo]: ${userInfo.toJsonPretty()}")
            // Runs the block again whenever its result is not a ResourceSuccess, and emits the
            // result that ends the loop.
            retryWhile(
                predicate = { it !is Resource.ResourceSuccess }
            ) {
                // last() takes the final emission of the child flow and throws
                // NoSuchElementException if that flow emits nothing.
                submitTrackingUseCase.execute(
                    SubmitTrackingUseCaseParam(userInfo, gameInfo)
                ).last()
            }.let { emit(it) }
        }.flowOn(Dispatchers.IO)
    }

    override suspend fun sendLoginLog(
        isSuccess: Boolean,
        sdkErrorCode: String?,
        sdkErrorMessage: String?,
        isActiveAction: Boolean?
    ): Flow<Resource<String>> {
        return flow {
            log(LogLevel.DEBUG, "🧩 Sending login log...")
            log(LogLevel.DEBUG, "📦 Param[isSuccess]: $isSuccess")
            log(LogLevel.DEBUG, "📦 Param[sdkErrorCode]: $sdkErrorCode")
            log(LogLevel.DEBUG, "📦 Param[sdkErrorMessage]: $sdkErrorMessage")
            log(LogLevel.DEBUG, "📦 Param[isActiveAction]: $isActiveAction")
            retryWhile(
                predicate = { it !is Resource.ResourceSuccess }
            ) {
                // The request is rebuilt on each attempt, so a retry reads the current user,
                // configs and activity at that time; windowInfo is null when there is no current
                // activity.
                val request = LogRequest(
                    userInfo = userConfig.awaitValue().currentUser,
                    gameInfo = gameInfo,
                    sdkErrorCode = sdkErrorCode,
                    sdkErrorMessage = sdkErrorMessage,
                    windowInfo = activityProvider.currentActivity
                        ?.let { windowInfo(it) },
                    isActiveAction = isActiveAction,
                    isSuccess = isSuccess,
                    gameConfig = gameConfig.awaitValue()
                )
                sendLogUseCase.execute(SendLogUseCaseParam(request)).last()
            }.let { emit(it) }
        }.catch {
            // Any exception upstream, including one from a retry, becomes a single
            // NETWORK_ERROR_CODE ErrorResource, so collectors get a value instead of a thrown
            // error.
            log(LogLevel.ERROR, "❌ Failed to send login log: ${it.message}")
            emit(
                Resource.ErrorResource(
                    ErrorDetail(
                        ErrorCode.NETWORK_ERROR_CODE,
                        params = arrayOf(ErrorParam(ErrorParamKey.NetworkError))
                    )
                )
            )
        }.flowOn(Dispatchers.IO)
    }
}
