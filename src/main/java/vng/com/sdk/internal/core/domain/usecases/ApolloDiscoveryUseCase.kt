/*
 * Fetches discovery data for the signed-in user and, when boot info enables in-app messages, opens
 * an ApolloSocket and keeps the execute call suspended while the socket feeds messages into the
 * in-app message store. validateParams runs first. It checks that the requested user matches the
 * container's current user, may replace the request's access token through the update repository,
 * and recreates the coroutine scope that listener callbacks use. execute emits the success result
 * to the collector before it connects, so callers get the data while the call stays suspended
 * until a socket error resumes it or the coroutine is cancelled. subscribe and unsubscribe share
 * the container's currentGameContext with the socket's channel tags, and cancel tears down the
 * socket, the scope and the base state in that order.
 */
package vng.com.sdk.internal.core.domain.usecases

import io.github.centrifugal.centrifuge.ErrorEvent
import io.github.centrifugal.centrifuge.TokenError
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import vng.com.sdk.R
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.unwrap
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.InAppMessageModel
import vng.com.sdk.internal.core.data.models.InAppMessageStore
import vng.com.sdk.internal.core.domain.repositories.DiscoveryRepository
import vng.com.sdk.internal.core.domain.repositories.UpdateUserFromSocialRepository
import vng.com.sdk.internal.core.domain.requests.ApolloDiscoveryRequest
import vng.com.sdk.internal.core.domain.requests.RequestValidationException
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloDiscoveryUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseUseCase2
import vng.com.sdk.internal.core.enums.DetailTypeGroup
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.helper.InAppMessageTracker
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.helper.extensions.getString
import vng.com.sdk.internal.core.interfaces.SdkListener
import vng.com.sdk.internal.core.platform.AuthPlatform
import vng.com.sdk.internal.core.socket.ApolloSocket
import vng.com.sdk.internal.core.di.components.DependencyComponent

class ApolloDiscoveryUseCase (
    private val repository: DiscoveryRepository,
    private val updateUserFromSocialRepository: UpdateUserFromSocialRepository,
) : BaseUseCase2<ApolloDiscoveryUseCaseParam, ApolloDiscoveryData, ApolloDiscoveryRequest>(repository, updateUserFromSocialRepository) {

    /**
     * Filled by inject(component), so reading it before inject throws
     * UninitializedPropertyAccessException. The listener saves each received message here.
     */
    @Inject
    lateinit var inAppMessageStore: InAppMessageStore

    /**
     * Set by inject(component) and read in validateParams to decide whether the session is
     * refreshed before the request is sent.
     */
    @Inject
    lateinit var platform: AuthPlatform

    /**
     * Assigned in execute right after connect is called, and set back to null by disconnect. While
     * it is null, subscribe, unsubscribe and the listener's reconnect skip their calls through ?.,
     * and the reconnect falls into its failure branch.
     */
    private var socket: ApolloSocket? = null

    /**
     * Logs failures thrown by coroutines launched in scope. The runCatching keeps a failure inside
     * the logging itself from escaping the handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        runCatching {
            log(LogLevel.ERROR, "💥 Uncaught exception in socketScope coroutine: ${throwable.message}", throwable)
        }
    }

    /**
     * A var because validateParams replaces it on every run. cancel() cancels it, and a cancelled
     * scope launches nothing new, so the replacement lets listener coroutines run again after an
     * earlier cancel.
     */
    private var scope = CoroutineScope(Dispatchers.IO + exceptionHandler)

    override fun getLogType(): LogCategory {
        // Builds the category that every log call in this use case uses.
        return LogTagFactory.create(
            "ApolloDiscovery",
            LogCategory.Default
        )
    }

    /**
     * Disconnects from the current ApolloSocket instance.
     *
     * @see cancel
     */
    override fun disconnect() {
        log(LogLevel.DEBUG,"🧩 Executing ApolloDiscovery disconnect...")
        // The socket is disconnected and then dropped, so later subscribe calls send nothing until
        // execute assigns a new socket.
        this.socket?.disconnect()
        this.socket = null
        log(LogLevel.INFO,"🏁 Finished executing disconnect")
    }

    /**
     * Clears the current game context and cancels this use case.
     *
     * This method:
     * - Removes the current [VGSDKGameContext] from the service container
     * - Cancels the use case, see [cancel]
     */
    override fun unsubscribe() {
        // Clearing the context first means a later subscribe is never stopped by the equality
        // check at its start, even if it passes the same context as before.
        SdkCore.serviceLocator.container.currentGameContext = null
        this.cancel()
    }

    /**
     * Subscribes to in-app message updates for the specified game context.
     *
     * If the game context is already active, no changes are made.
     * Otherwise, this function:
     * - Unsubscribes from the previous context (if any)
     * - Stores the new context
     * - Subscribes to the new tag on the [socket]
     *
     * The internal tag follows the pattern:
     * `role:<gameCode>:<userId>:<roleId>:<serverId>`
     *
     * @param gameContext The new game/server context to subscribe to.
     */
    override fun subscribe(gameContext: VGSDKGameContext) {
        val serviceContainer = SdkCore.serviceLocator.container
        // When the new context equals the stored one, the method returns before logging, so no
        // unsubscribe or subscribe is sent twice for the same role and server.
        if (gameContext == serviceContainer.currentGameContext) return
        log(LogLevel.DEBUG,"🧩 Executing ApolloDiscovery subscribe...")
        log(LogLevel.DEBUG, "📦 Param[gameContext]: ${gameContext.toJsonPretty()}")

        // The tag prefix uses the lowercased game code and the current userId. For example,
        // gameCode "ABC" and userId "42" give "role:abc:42". A null part is interpolated as the
        // text "null".
        val gameCode = serviceContainer.gameInfo.get().gameCode?.lowercase()
        val userId = serviceContainer.userInfo?.userId
        var tag: String = "role:$gameCode:$userId"
        // The old tag is rebuilt from the current prefix plus the old role and server, for example
        // "role:abc:42:r1:s1". It is unsubscribed before the new one is subscribed.
        serviceContainer.currentGameContext?.let { oldGameContext ->
            val oldTag: String =
                "$tag:${oldGameContext.roleId}:${oldGameContext.serverId}"
            log(LogLevel.DEBUG, "📤 Unsubscribing old context: roleId=${oldGameContext.roleId}, serverId=${oldGameContext.serverId}")
            this.socket?.unsubscribe(oldTag)
        }
        // The context is stored even when socket is null, so a socket created later in execute is
        // built with this context.
        serviceContainer.currentGameContext = gameContext
        tag = "$tag:${gameContext.roleId}:${gameContext.serverId}"
        log(LogLevel.DEBUG, "📡 Subscribing new context: roleId=${gameContext.roleId}, serverId=${gameContext.serverId}")
        this.socket?.subscribe(tag)
        log(LogLevel.INFO,"🏁 Finished executing subscribe")
    }

    /**
     * Injects this use case with required SDK dependencies.
     *
     * @param component Dependency component providing required services.
     */
    override fun inject(component: DependencyComponent) {
        // Lets the component fill the lateinit inAppMessageStore and platform fields.
        component.inject(this)
    }

    /**
     * Validates the use case parameters and ensures the user is authenticated.
     *
     * This method:
     * - Validates that the current user in [SdkCore] is the requested user
     * - Refreshes the user session if the access token is expired
     * - Updates [request.accessToken] with the latest session token
     *
     * @param useCaseParam [ApolloDiscoveryUseCaseParam] containing the current [UserInfo] and [ApolloDiscoveryRequest].
     * @return A fully-populated and validated [ApolloDiscoveryRequest].
     *
     * @throws RequestValidationException If validation fails, such as when:
     * - The current user differs from the requested user
     * - Session refresh fails
     */
    override suspend fun validateParams(useCaseParam: ApolloDiscoveryUseCaseParam): ApolloDiscoveryRequest {
        log(LogLevel.DEBUG,"🧩 Validating ApolloDiscovery params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        val serviceContainer = SdkCore.serviceLocator.container

        val currentUser = serviceContainer.userInfo
        val request: ApolloDiscoveryRequest = useCaseParam.request
        val requestUser = useCaseParam.userInfo

        log(LogLevel.DEBUG, "🔍 Current userId = ${currentUser?.userId}, Request userId = ${requestUser.userId}")
        // Recreated before the user check, so the scope is replaced even when validation then
        // throws.
        scope = CoroutineScope(Dispatchers.IO + exceptionHandler)
        // If no user is signed in, currentUser?.userId is null. The check then fails for any
        // non-null requested userId, and the exception carries only a message, with no
        // ErrorDetail.
        if (currentUser?.userId != requestUser.userId) {
            log(LogLevel.DEBUG, "❌ User mismatch — throwing SDKRequestException")
            throw RequestValidationException(getString(R.string.needLoginToUseFeatureMessage))
        }
        log(LogLevel.DEBUG, "✅ User match — using provided request: ${request.toJsonPretty()}")

        // When needsSessionRefresh returns true, the session is updated through
        // updateUserFromSocialRepository with isImplicitLogin = true, and the returned sessionId
        // becomes the request's token. Otherwise the request keeps the token it came with.
        if (platform.needsSessionRefresh(requestUser)) {
            log(LogLevel.DEBUG, "🔄 Access token expired — refreshing token...")
            val updateUserRequest = UpdateUserRequest(
                gameInfo = serviceContainer.gameInfo.get(),
                configuration = serviceContainer.gameConfig.await(),
                userInfo = requestUser,
                isImplicitLogin = true
            )
            // Error, Failure and Cancelled results each throw a RequestValidationException. It
            // carries IN_APP_MESSAGE_GET_ENDPOINT_FAILED, the NO_CODE param and the repository's
            // title and message, and handleRequestException returns it as is. Any other Resource
            // type hits else and leaves the token unchanged.
            when (val updateUserResource = this.updateUserFromSocialRepository.update(updateUserRequest)) {
                is Resource.ResourceSuccess -> {
                    val newToken = updateUserResource.unwrap()
                    log(LogLevel.DEBUG, "✅ Token refresh success — new sessionId: ${if (newToken.sessionId.isNullOrEmpty()) "<empty>" else "<redacted>"}")
                    // This changes the same request object held by useCaseParam, which
                    // validateParams then returns.
                    request.accessToken = newToken.sessionId
                }
                is Resource.ErrorResource -> {
                    log(LogLevel.DEBUG, "❌ Token refresh failed — throwing SDKRequestException")
                    throw RequestValidationException(
                        ErrorDetail(
                            code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                            title = updateUserResource.getDetail().title,
                            message = updateUserResource.getDetail().message,
                            params = arrayOf(ErrorParam(DetailTypeGroup.NO_CODE))),
                        message = updateUserResource.getDetail().title
                    )
                }
                is Resource.FailureResource -> {
                    log(LogLevel.DEBUG, "❌ Token refresh failed — throwing SDKRequestException")
                    throw RequestValidationException(
                        ErrorDetail(
                            code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                            title = updateUserResource.getDetail().title,
                            message = updateUserResource.getDetail().message,
                            params = arrayOf(ErrorParam(DetailTypeGroup.NO_CODE))),
                        message = updateUserResource.getDetail().title
                    )
                }
                is Resource.CancelledResource -> {
                    log(LogLevel.DEBUG, "❌ Token refresh failed — throwing SDKRequestException")
                    throw RequestValidationException(
                        ErrorDetail(
                            code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                            title = updateUserResource.getDetail().title,
                            message = updateUserResource.getDetail().message,
                            params = arrayOf(ErrorParam(DetailTypeGroup.NO_CODE))),
                        message = updateUserResource.getDetail().title
                    )
                }
                else -> {}
            }
        } else {
            log(LogLevel.DEBUG, "✅ Access token valid — no refresh needed")
        }

        // Only whether the token is empty is logged, never its value.
        log(LogLevel.DEBUG, "🔑 Final accessToken: ${if (request.accessToken.isNullOrEmpty()) "<empty>" else "<redacted>"}")
        log(LogLevel.INFO,"✅ Validation completed — using provided request: ${request.toJsonPretty()}")
        return request
    }

    /**
     * Executes the Apollo discovery request using the injected repository.
     *
     * This method:
     * - Delegates to [DiscoveryRepository.discover]
     * - On success, when in-app messages are enabled, emits the result, connects the [ApolloSocket]
     *   and suspends until the socket reports a failure or the call is cancelled
     *
     * @param request The [ApolloDiscoveryRequest] to execute.
     * @return A [Resource] wrapping [ApolloDiscoveryData] or an error.
     */
    override suspend fun execute(request: ApolloDiscoveryRequest): Resource<ApolloDiscoveryData> {
        log(LogLevel.DEBUG,"🧩 Executing ApolloDiscovery request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // Every non-success outcome below is turned into an ErrorResource, so callers see a single
        // error shape.
        val result = this.repository.discover(request)
        return when (result) {
            is Resource.FailureResource -> {
                // copy keeps the repository's title and message, replaces the code, and appends
                // the API param to the existing params. For example, params [X] become [X, API].
                // The Error and Cancelled branches below map the same way.
                val errorDetail = result.getDetail().copy(
                    code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                    params = result.getDetail().params + arrayOf(ErrorParam(DetailTypeGroup.API))
                )
                log(LogLevel.ERROR, "❌ ApolloDiscovery failed — ${result.getDetail()}")
                log(LogLevel.INFO,"🏁 Finished executing ApolloDiscovery with result: ${result.getDetail()}")
                return Resource.ErrorResource(errorDetail)
            }

            is Resource.ErrorResource -> {
                val errorDetail = result.getDetail().copy(
                    code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                    params = result.getDetail().params + arrayOf(ErrorParam(DetailTypeGroup.API))
                )
                log(LogLevel.ERROR, "❌ ApolloDiscovery failed — ${result.getDetail()}")
                log(LogLevel.INFO,"🏁 Finished executing ApolloDiscovery with result: ${result.getDetail()}")
                return Resource.ErrorResource(errorDetail)
            }

            is Resource.CancelledResource -> {
                val errorDetail = result.getDetail().copy(
                    code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                    params = result.getDetail().params + arrayOf(ErrorParam(DetailTypeGroup.API))
                )
                log(LogLevel.ERROR, "❌ ApolloDiscovery failed — ${result.getDetail()}")
                log(LogLevel.INFO,"🏁 Finished executing ApolloDiscovery with result: ${result.getDetail()}")
                return Resource.ErrorResource(errorDetail)
            }

            is Resource.ResourceDialog -> return Resource.ErrorResource(ErrorDetail(
                    code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                    params = arrayOf(ErrorParam(DetailTypeGroup.DIALOG))))

            is Resource.ResourceSuccess -> {
                // A success with null data is returned unchanged, and no socket is opened.
                val data = result.data ?: return result
                log(LogLevel.DEBUG, "✅ ApolloDiscovery succeeded — received ${data.servers?.size ?: 0} servers")
                var serviceContainer = SdkCore.serviceLocator.container

                val currentUser = serviceContainer.userInfo
                log(LogLevel.DEBUG, "🔍 Checking user consistency...")
                log(LogLevel.DEBUG, "📦 Param[request.userId]: ${request.userId}")
                log(LogLevel.DEBUG, "📦 Param[currentUser.userId]: ${currentUser?.userId}")
                // The current user is read again after the network call. If it no longer matches
                // request.userId, the socket is not opened and a NO_CODE error is returned instead
                // of the data.
                if (request.userId != currentUser?.userId) {
                    log(LogLevel.WARN, "⚠️ User mismatch — skip ApolloSocket initialization")
                    log(LogLevel.INFO,"🏁 Finished executing ApolloDiscovery with result: ${result}")
                    return Resource.ErrorResource(ErrorDetail(
                        code = ErrorCode.IN_APP_MESSAGE_GET_ENDPOINT_FAILED,
                        params = arrayOf(ErrorParam(DetailTypeGroup.NO_CODE))))
                }

                // If bootInfo is null or showInAppMessage is not true, the plain success is
                // returned and no socket is created.
                val bootInfo = serviceContainer.gameConfig.await().bootInfo
                if (bootInfo?.showInAppMessage == true) {
                    // The data reaches the collector here, before the suspension. execute's own
                    // return value comes only when the socket flow ends.
                    this.collector.emit(result)
                    // Message callbacks never resume this continuation. Only an error path or
                    // cancellation ends the suspension, so the call stays suspended while messages
                    // stream in.
                    val finalResult = suspendCancellableCoroutine<Resource<ApolloDiscoveryData>> { continuation ->
                        log(LogLevel.DEBUG, "✅ User verified — initializing ApolloSocket...")
                        val apolloSocket = ApolloSocket(data, SdkCore.serviceLocator.container.currentGameContext)
                        // This flag is shared by this listener and by every reconnect listener
                        // created from it. The TokenError and Disconnect paths resume only if
                        // compareAndSet(false, true) succeeds, so a second error does not resume
                        // again.
                        val resumed = AtomicBoolean(false)
                        // Setting the flag on cancellation makes later TokenError or Disconnect
                        // callbacks skip resume on the cancelled continuation.
                        continuation.invokeOnCancellation {
                            resumed.set(true)
                            log(LogLevel.WARN, "⚠️ Continuation cancelled — future ApolloSocket callbacks will be ignored")
                        }
                        log(LogLevel.DEBUG, "🔌 Connecting ApolloSocket...")
                        apolloSocket.connect(createListener(continuation, resumed))
                        // Stored so that subscribe, disconnect and the listener's retry can reach
                        // this socket.
                        this.socket = apolloSocket
                    }
                    log(LogLevel.INFO,"🏁 Finished executing with result: ${finalResult}")
                    return finalResult
                } else {
                    log(LogLevel.DEBUG, "⚠️ No Show In App Message")
                    return result
                }
            }

            else -> result
        }
    }

    /**
     * Handles [RequestValidationException] errors and maps them to a [Resource.ErrorResource].
     *
     * If the exception carries a specific [ErrorDetail], that detail will be returned directly.
     * Otherwise, the base implementation is used.
     *
     * @param exception The validation exception encountered during parameter or token validation.
     * @return A [Resource] representing the failure result.
     */
    override suspend fun handleRequestException(exception: RequestValidationException): Resource<ApolloDiscoveryData> {
        // Token-refresh failures from validateParams carry an ErrorDetail and are returned
        // directly. Message-only exceptions, such as the user mismatch, go to the base handling.
        val errorDetail = exception.errorDetail
        if (errorDetail != null) {
            return Resource.ErrorResource(errorDetail)
        }
        return super.handleRequestException(exception)
    }

    /**
     * Fully cancels this use case, including:
     * - Disconnecting the [ApolloSocket]
     * - Cancelling the coroutine scope
     * - Delegating to the base cancellation
     *
     * @see disconnect
     */
    override fun cancel() {
        log(LogLevel.DEBUG,"🧩 Executing ApolloDiscovery cancel...")
        // The socket is dropped first. Then the scope is cancelled, which stops store saves and
        // reconnect delays launched by the listener. The base cancellation runs last.
        this.disconnect()
        this.scope.cancel()
        super.cancel()
        log(LogLevel.INFO,"🏁 Finished executing cancel")
    }

    /**
     * Creates a [SdkListener] to handle socket events:
     * - Tracks received in-app messages via [InAppMessageTracker] and stores them in [inAppMessageStore]
     * - Finishes with an error on token errors and server disconnects
     * - Otherwise retries the connection after 200 ms
     */
    fun createListener(
        cont: CancellableContinuation<Resource<ApolloDiscoveryData>>,
        resumed: AtomicBoolean
    ): SdkListener {
        return object : SdkListener {
            /**
             * Tracking runs on the socket's callback thread. The save is launched in scope so the
             * callback does not wait for the store, and the continuation is not touched.
             */
            override fun onMessageReceived(inAppMessageModel: InAppMessageModel) {
                Logger2.info("iam_data_received", "3 of 5 steps")
                log(LogLevel.DEBUG, "📩 Received in-app message: ${inAppMessageModel.toJsonPretty()}")
                InAppMessageTracker.track()
                scope.launch {
                    inAppMessageStore.save(inAppMessageModel)
                    log(LogLevel.DEBUG, "💾 Message stored in inAppMessageStore")
                }
            }
            override fun onError(event: ErrorEvent) {
                log(LogLevel.ERROR, "💥 ApolloSocket error: ${event.error}")
                // Every error first disconnects the stored socket with false. The error type then
                // decides whether the call finishes or retries.
                socket?.disconnect(false)
                // A TokenError ends the call with IN_APP_MESSAGE_WS_CONNECTION_FAILED and the WS
                // param. httpStatus falls back to 0 when the event has no response code.
                if (event.error is TokenError) {
                    log(LogLevel.WARN, "⚠️ Detected TokenError — finishing with IN_APP_MESSAGE_WS_CONNECTION_FAILED $cont")
                    scope.launch {
                        // Only the first callback may resume the continuation
                        if (resumed.compareAndSet(false, true)) {
                            cont.resume(Resource.ErrorResource(ErrorDetail(
                                code = ErrorCode.IN_APP_MESSAGE_WS_CONNECTION_FAILED,
                                params = arrayOf(ErrorParam(DetailTypeGroup.WS)),
                                httpStatus = event.httpResponseCode ?: 0
                            )))
                        } else {
                            log(LogLevel.WARN, "⚠️ Continuation already resumed — ignoring duplicate WS error callback")
                        }
                    }
                    return
                }

                // Only an error whose message is exactly "Disconnect" ends the call this way, with
                // NOCODE and no params.
                if (event.error != null && event.error?.message == "Disconnect") {
                    log(LogLevel.WARN, "⚠️ Detected Disconnect event — resuming with Result.Error(NOCODE) $cont")
                    scope.launch {
                        if (resumed.compareAndSet(false, true)) {
                            cont.resume(Resource.ErrorResource(ErrorDetail(
                                ErrorCode.NOCODE,
                                httpStatus = event.httpResponseCode ?: 0
                            )))
                        } else {
                            log(LogLevel.WARN, "⚠️ Continuation already resumed — ignoring duplicate WS error callback")
                        }
                    }
                    return
                }

                // Any other error is retried once after 200 ms, with a fresh listener that shares
                // cont and resumed. If connect returns true, the suspension continues. If it
                // returns false, or socket is null so the ?. call yields null, the call finishes
                // with a WS failure.
                log(LogLevel.DEBUG, "🔌 Disconnected current ApolloSocket, waiting 200ms before reconnecting...")
                scope.launch {
                    delay(200)
                    log(LogLevel.DEBUG, "🔁 Retrying ApolloSocket.connect()...")
                    if (socket?.connect(createListener(cont, resumed)) == true) {
                        log(LogLevel.INFO, "✅ ApolloSocket reconnect succeeded")
                    } else {
                        log(LogLevel.ERROR, "❌ ApolloSocket reconnect failed.")
                        // Setting the flag before resuming makes later callbacks from other
                        // listeners skip their own resume.
                        if (resumed.compareAndSet(false, true)) {
                            cont.resume(Resource.ErrorResource(ErrorDetail(
                                code = ErrorCode.IN_APP_MESSAGE_WS_CONNECTION_FAILED,
                                params = arrayOf(ErrorParam(DetailTypeGroup.WS)),
                                httpStatus = event.httpResponseCode ?: 0
                            )))
                        } else {
                            log(LogLevel.WARN, "⚠️ Continuation already resumed — ignoring duplicate WS error callback")
                        }
                    }
                }
            }
        }
    }
}
