/*
 * The bases of the use cases: each names the members its use case overrides and maps them onto
 * CoreUseCase (inject, log category, request from param, request run).
 */
package vng.com.sdk.internal.core.domain.usecases.interfaces

import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.data.models.ApolloAppInboxCategoryData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageReadData
import vng.com.sdk.internal.core.data.models.ApolloMessageCountData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.EmailForgotPassword
import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.data.models.LogFlow
import vng.com.sdk.internal.core.data.models.MappingGuest
import vng.com.sdk.internal.core.data.models.PopupLogin
import vng.com.sdk.internal.core.data.models.RecoveryGuest
import vng.com.sdk.internal.core.data.models.SecureAccountResponse
import vng.com.sdk.internal.core.data.models.SecureInfo
import vng.com.sdk.internal.core.data.models.TrackingConfig
import vng.com.sdk.internal.core.data.models.VerifyReceiptResult
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.remote.responses.ConfigTimeResponse
import vng.com.sdk.internal.core.domain.repositories.AcceptPolicyTrackingRepository
import vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxCategoryRepository
import vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxMessageReadRepository
import vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxRepository
import vng.com.sdk.internal.core.domain.repositories.BaseBootRepository
import vng.com.sdk.internal.core.domain.repositories.BaseCountryRepository
import vng.com.sdk.internal.core.domain.repositories.BaseUserRepository
import vng.com.sdk.internal.core.domain.repositories.EmailForgotPasswordRepository
import vng.com.sdk.internal.core.domain.repositories.EventButtonRepository
import vng.com.sdk.internal.core.domain.repositories.ExchangeSessionRepository
import vng.com.sdk.internal.core.domain.repositories.ExtInfoRepository
import vng.com.sdk.internal.core.domain.repositories.GuestForgotPasswordRepository
import vng.com.sdk.internal.core.domain.repositories.InitSecureAccountRepository
import vng.com.sdk.internal.core.domain.repositories.InvalidateSecureAccountRepository
import vng.com.sdk.internal.core.domain.repositories.LifecycleRepository
import vng.com.sdk.internal.core.domain.repositories.MappingGuestRepository
import vng.com.sdk.internal.core.domain.repositories.MessageCountRepository
import vng.com.sdk.internal.core.domain.repositories.PassLogRepository
import vng.com.sdk.internal.core.domain.repositories.PopupLoginRepository
import vng.com.sdk.internal.core.domain.repositories.RecoveryGuestRepository
import vng.com.sdk.internal.core.domain.repositories.RewardRegistrationRepository
import vng.com.sdk.internal.core.domain.repositories.SdkRepository
import vng.com.sdk.internal.core.domain.repositories.SecureAccountRepository
import vng.com.sdk.internal.core.domain.repositories.SendLogRepository
import vng.com.sdk.internal.core.domain.repositories.SubmitTrackingRepository
import vng.com.sdk.internal.core.domain.repositories.TranslateRepository
import vng.com.sdk.internal.core.domain.repositories.UpdateUserFromSocialRepository
import vng.com.sdk.internal.core.domain.requests.ALogRequest
import vng.com.sdk.internal.core.domain.requests.AcceptPolicyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageRequest
import vng.com.sdk.internal.core.domain.requests.ApolloMessageCountRequest
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingRequest
import vng.com.sdk.internal.core.domain.requests.ConfigTimeRequest
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.requests.EmailForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.GuestForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.InitSecureAccountRequest
import vng.com.sdk.internal.core.domain.requests.InvalidateSecureAccountRequest
import vng.com.sdk.internal.core.domain.requests.LatencyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.LoginSuccessRequest
import vng.com.sdk.internal.core.domain.requests.MappingGuestRequest
import vng.com.sdk.internal.core.domain.requests.PassLogRequest
import vng.com.sdk.internal.core.domain.requests.PopupLoginRequest
import vng.com.sdk.internal.core.domain.requests.ReceiptInfoRequest
import vng.com.sdk.internal.core.domain.requests.RecoveryGuestRequest
import vng.com.sdk.internal.core.domain.requests.RewardRegistrationRequest
import vng.com.sdk.internal.core.domain.requests.SecureRequest
import vng.com.sdk.internal.core.domain.requests.SubmitTrackingRequest
import vng.com.sdk.internal.core.domain.requests.TranslateRequest
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.requests.VGSDKExchangeSessionRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.UseCase as FlowBaseUseCase
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogCategory

/** The params of a login-flow step, from the flow's run id. */
class LoginFlowParams(private val logFlow: LogFlow) {
    /**
     * trackingParams and buildParams make the same getLoginParams call with the same arguments.
     * They differ only in the declared value type of the map they return: Any? here and Any below.
     */
    fun trackingParams(loginType: LoginType?, choice: AnalyticsEvent.PolicyChoice): Map<String, Any?> =
        logFlow.getLoginParams(loginType, choice)

    fun buildParams(loginType: LoginType?, choice: AnalyticsEvent.PolicyChoice): Map<String, Any> =
        logFlow.getLoginParams(loginType, choice)
}

/** A base whose use case overrides inject(DependencyComponent). */
abstract class InjectedUseCase<P, R, O>(vararg repositories: LifecycleRepository) : CoreUseCase<P, R, O>(*repositories) {
    /**
     * Subclasses inject their dependencies through this method. coreInject is final and only
     * forwards to it, so CoreUseCase reaches the subclass only through inject.
     */
    abstract fun inject(component: DependencyComponent)
    /**
     * The vararg repositories are spread into CoreUseCase unchanged, so each base below passes on
     * exactly the repositories it was given.
     */
    final override fun coreInject(component: DependencyComponent) = inject(component)
}

abstract class AcceptPolicyUseCaseBase(repository: AcceptPolicyTrackingRepository) :
    InjectedUseCase<AcceptPolicyTrackingUseCaseParam, AcceptPolicyTrackingRequest, String>(repository) {
    /**
     * getState is the member that supplies the log category; coreCategory returns whatever it
     * returns.
     */
    abstract fun getState(): LogCategory
    /**
     * retry, shouldShowPolicyDialog and migrateTrackingLogs are abstract but no CoreUseCase member
     * is mapped onto them. Callers have to call them directly.
     */
    abstract fun retry()
    abstract fun shouldShowPolicyDialog(bootInfo: BootInfo, userId: String?): Boolean
    abstract fun migrateTrackingLogs(trackingConfig: AsyncValue<TrackingConfig>)
    abstract suspend fun buildRequest(useCaseParam: AcceptPolicyTrackingUseCaseParam): AcceptPolicyTrackingRequest
    abstract suspend fun execute(request: AcceptPolicyTrackingRequest): Resource<String>
    final override fun coreCategory() = getState()
    /**
     * prepare turns the param into a request and perform runs that request. Both are final, so a
     * subclass cannot replace either step except through buildRequest and execute.
     */
    final override suspend fun prepare(param: AcceptPolicyTrackingUseCaseParam) = buildRequest(param)
    final override suspend fun perform(request: AcceptPolicyTrackingRequest) = execute(request)
}

abstract class ApolloAppInboxCategoryUseCaseBase(repository: ApolloAppInboxCategoryRepository) :
    InjectedUseCase<ApolloAppInboxCategoryUseCaseParam, ApolloAppInboxCategoryRequest, List<ApolloAppInboxCategoryData>>(repository) {
    abstract val logCategory: LogCategory
    abstract suspend fun validateParam(useCaseParam: ApolloAppInboxCategoryUseCaseParam): ApolloAppInboxCategoryRequest
    abstract suspend fun execute(request: ApolloAppInboxCategoryRequest): Resource<List<ApolloAppInboxCategoryData>>
    final override fun coreCategory() = logCategory
    final override suspend fun prepare(param: ApolloAppInboxCategoryUseCaseParam) = validateParam(param)
    final override suspend fun perform(request: ApolloAppInboxCategoryRequest) = execute(request)
}

abstract class ApolloAppInboxMessageReadUseCaseBase(repository: ApolloAppInboxMessageReadRepository) :
    InjectedUseCase<ApolloAppInboxMessageReadUseCaseParam, ApolloAppInboxMessageReadRequest, ApolloAppInboxMessageReadData>(repository) {
    abstract val logCategory: LogCategory
    abstract suspend fun validateParam(useCaseParam: ApolloAppInboxMessageReadUseCaseParam): ApolloAppInboxMessageReadRequest
    abstract suspend fun execute(request: ApolloAppInboxMessageReadRequest): Resource<ApolloAppInboxMessageReadData>
    final override fun coreCategory() = logCategory
    final override suspend fun prepare(param: ApolloAppInboxMessageReadUseCaseParam) = validateParam(param)
    final override suspend fun perform(request: ApolloAppInboxMessageReadRequest) = execute(request)
}

abstract class ApolloAppInboxMessageUseCaseBase(repository: ApolloAppInboxRepository) :
    InjectedUseCase<ApolloAppInboxMessageUseCaseParam, ApolloAppInboxMessageRequest, ApolloAppInboxMessageData>(repository) {
    /**
     * Here the log category goes by the name type, and the request builder by the plural
     * validateParams.
     */
    abstract val type: LogCategory
    abstract suspend fun validateParams(useCaseParam: ApolloAppInboxMessageUseCaseParam): ApolloAppInboxMessageRequest
    abstract suspend fun execute(request: ApolloAppInboxMessageRequest): Resource<ApolloAppInboxMessageData>
    final override fun coreCategory() = type
    final override suspend fun prepare(param: ApolloAppInboxMessageUseCaseParam) = validateParams(param)
    final override suspend fun perform(request: ApolloAppInboxMessageRequest) = execute(request)
}

/** In-app message discovery: also subscribes the socket to the game context. */
abstract class BaseUseCase2<P, O, R>(vararg repositories: LifecycleRepository) : InjectedUseCase<P, R, O>(*repositories) {
    abstract fun getLogType(): LogCategory
    /**
     * disconnect, unsubscribe and subscribe are not mapped onto CoreUseCase. Callers call them
     * directly.
     */
    abstract fun disconnect()
    abstract fun unsubscribe()
    abstract fun subscribe(gameContext: VGSDKGameContext)
    abstract suspend fun validateParams(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    final override fun coreCategory() = getLogType()
    final override suspend fun prepare(param: P) = validateParams(param)
    final override suspend fun perform(request: R) = execute(request)
}

/** Apollo tracking: sends the rows of its queue. */
abstract class UseCase : InjectedUseCase<ApolloTrackingUseCaseParam, ApolloTrackingRequest, String>() {
    abstract val logger: LogCategory
    /**
     * retryFailedLogs is not mapped onto CoreUseCase; callers call it directly.
     */
    abstract fun retryFailedLogs()
    abstract suspend fun validateParams(useCaseParam: ApolloTrackingUseCaseParam): ApolloTrackingRequest
    abstract suspend fun sendLog(request: ApolloTrackingRequest): Resource<String>
    final override fun coreCategory() = logger
    final override suspend fun prepare(param: ApolloTrackingUseCaseParam) = validateParams(param)
    final override suspend fun perform(request: ApolloTrackingRequest) = sendLog(request)
}

abstract class BaseUseCase4<P, R, O>(repository: BaseBootRepository) : InjectedUseCase<P, R, O>(repository) {
    abstract fun getLogType(): LogCategory
    /**
     * By default this returns null, so trackingEvent is null unless a subclass overrides it.
     */
    open fun getTrackingEventName(): AnalyticsEventName? = null
    abstract suspend fun validateParams(useCaseParam: P): R
    abstract suspend fun executeRequest(request: R): Resource<O>
    final override fun coreCategory() = getLogType()
    final override fun trackingEvent() = getTrackingEventName()
    final override suspend fun prepare(param: P) = validateParams(param)
    final override suspend fun perform(request: R) = executeRequest(request)
}

abstract class CountryUseCaseBase(repository: BaseCountryRepository) :
    InjectedUseCase<CountryUseCaseParam, CountryRequest, IPInfo>(repository) {
    abstract fun currentStatus(): LogCategory
    /**
     * apiType and buildTrackingParams both default to null. With no override, this base reports no
     * tracking event and no end-of-run params.
     */
    open fun apiType(): AnalyticsEventName? = null
    abstract suspend fun buildRequest(useCaseParam: CountryUseCaseParam): CountryRequest
    abstract suspend fun execute(request: CountryRequest): Resource<IPInfo>
    open suspend fun buildTrackingParams(result: Resource<IPInfo>): HashMap<String, Any>? = null
    final override fun coreCategory() = currentStatus()
    final override fun trackingEvent() = apiType()
    /**
     * The end-of-run params are built from the finished Resource, so a subclass can tell Success
     * from the Failed states when filling the map.
     */
    final override suspend fun endTrackingParams(result: Resource<IPInfo>) = buildTrackingParams(result)
    final override suspend fun prepare(param: CountryUseCaseParam) = buildRequest(param)
    final override suspend fun perform(request: CountryRequest) = execute(request)
}

/** Creating a user from a social login; tracked as a login-flow step. */
abstract class BaseUseCase<P, O>(repository: BaseUserRepository) : InjectedUseCase<P, ICreateUserRequest, O>(repository) {
    /**
     * trackable and flowType work together: trackingEvent returns flowType only while trackable is
     * true.
     */
    abstract val trackable: Boolean
    abstract val flowType: AnalyticsEventName
    abstract val trackingName: LogCategory
    abstract suspend fun createRequest(param: P): ICreateUserRequest
    abstract suspend fun execute(request: ICreateUserRequest): Resource<O>
    abstract suspend fun buildTrackingParams(result: Resource<O>): HashMap<String, Any?>

    /** The login-flow params of a step. */
    val appLogUseCase: LoginFlowParams get() = LoginFlowParams(logFlow)

    /** True while the signed-in session is the one of a profile still being completed. */
    fun isProfileIncomplete(token: String?, sessionId: String?): Boolean =
        !token.isNullOrBlank() && token == sessionId

    final override fun coreCategory() = trackingName
    /**
     * When trackable is false the result is null, even though flowType still has to be
     * implemented.
     */
    final override fun trackingEvent() = if (trackable) flowType else null
    final override suspend fun endTrackingParams(result: Resource<O>) = buildTrackingParams(result)
    final override suspend fun prepare(param: P) = createRequest(param)
    final override suspend fun perform(request: ICreateUserRequest) = execute(request)
}

abstract class MappingGuestUseCaseBase(repository: MappingGuestRepository) :
    InjectedUseCase<MappingGuestUseCaseParam, MappingGuestRequest, MappingGuest>(repository) {
    abstract val useCaseName: LogCategory
    abstract suspend fun validate(useCaseParam: MappingGuestUseCaseParam): MappingGuestRequest
    abstract suspend fun execute(request: MappingGuestRequest): Resource<MappingGuest>
    final override fun coreCategory() = useCaseName
    final override suspend fun prepare(param: MappingGuestUseCaseParam) = validate(param)
    final override suspend fun perform(request: MappingGuestRequest) = execute(request)
}

/** Ads of Meta Audience Network. */
abstract class AdUseCaseBase<P, R> : InjectedUseCase<P, R, UseCaseResult>() {
    abstract fun logCategory(): LogCategory
    abstract suspend fun validate(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<UseCaseResult>
    final override fun coreCategory() = logCategory()
    final override suspend fun prepare(param: P) = validate(param)
    final override suspend fun perform(request: R) = execute(request)
}

abstract class ExtInfoUseCaseBase<P, R, O>(repository: ExtInfoRepository) : InjectedUseCase<P, R, O>(repository) {
    /**
     * The category here is a Logger2.LogTag rather than a Logger2.LogCategory.
     */
    abstract fun getTag(): Logger2.LogTag
    abstract suspend fun buildRequest(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    /**
     * Builds the name by joining with a dot, so "ext" under "core" gives "core.ext". It is a plain
     * helper and is not used by any of the mappings.
     */
    fun tag(name: String, parent: Logger2.LogTag): Logger2.LogTag = Logger2.LogTag(parent.name + "." + name)
    final override fun coreCategory() = getTag()
    final override suspend fun prepare(param: P) = buildRequest(param)
    final override suspend fun perform(request: R) = execute(request)
}

abstract class EmailForgotPasswordUseCaseBase(repository: EmailForgotPasswordRepository) :
    InjectedUseCase<EmailForgotPasswordUseCaseParam, EmailForgotPasswordRequest, EmailForgotPassword>(repository) {
    abstract fun getTag(): LogCategory
    abstract suspend fun validate(useCaseParam: EmailForgotPasswordUseCaseParam): EmailForgotPasswordRequest
    abstract suspend fun execute(request: EmailForgotPasswordRequest): Resource<EmailForgotPassword>
    final override fun coreCategory() = getTag()
    final override suspend fun prepare(param: EmailForgotPasswordUseCaseParam) = validate(param)
    final override suspend fun perform(request: EmailForgotPasswordRequest) = execute(request)
}

/**
 * The type parameters are declared as R, O, P and passed on as P, R, O. So the first argument is
 * the request and the last the param.
 */
abstract class RepositoryUseCase<R, O, P>(repository: EventButtonRepository) : InjectedUseCase<P, R, O>(repository) {
    abstract val logTag: Logger.LogCategory
    abstract suspend fun validate(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    /**
     * Works on Logger.LogCategory, not Logger2. Like the ExtInfo helper, it joins the parent's
     * name and the child's name with a dot.
     */
    fun createLogCategory(name: String, parent: Logger.LogCategory): Logger.LogCategory = Logger.LogCategory(parent.name + "." + name)
    final override fun coreCategory() = logTag
    final override suspend fun prepare(param: P) = validate(param)
    final override suspend fun perform(request: R) = execute(request)
}

/** A use case of the SDK's own settings server; it overrides injectInto. */
abstract class SdkRepositoryUseCase<P, R, O>(repository: SdkRepository) : CoreUseCase<P, R, O>(repository) {
    abstract val tag: LogCategory
    abstract fun injectInto(component: DependencyComponent)
    abstract suspend fun buildRequest(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    final override fun coreInject(component: DependencyComponent) = injectInto(component)
    final override fun coreCategory() = tag
    final override suspend fun prepare(param: P) = buildRequest(param)
    final override suspend fun perform(request: R) = execute(request)
}

/**
 * Fixes the type arguments only. A subclass still supplies tag, injectInto, buildRequest and
 * execute, and gets a ConfigTimeResponse.
 */
abstract class LatencyConfigUseCaseBase(repository: SdkRepository) :
    SdkRepositoryUseCase<LatencyConfigUseCaseParam, ConfigTimeRequest, ConfigTimeResponse>(repository)

/**
 * Like the latency config base, this only fixes the types. Its result is a String.
 */
abstract class TrackingUseCaseBase(repository: SdkRepository) :
    SdkRepositoryUseCase<LatencyTrackingUseCaseParam, LatencyTrackingRequest, String>(repository)

abstract class ExchangeSessionUseCaseBase(repository: ExchangeSessionRepository) :
    InjectedUseCase<VGSDKExchangeSessionUseCaseParam, VGSDKExchangeSessionRequest, UserInfo>(repository) {
    /**
     * The request is built in validate and run in execute; both are mapped through the final
     * overrides below.
     */
    abstract fun getTag(): LogCategory
    abstract suspend fun validate(useCaseParam: VGSDKExchangeSessionUseCaseParam): VGSDKExchangeSessionRequest
    abstract suspend fun execute(request: VGSDKExchangeSessionRequest): Resource<UserInfo>
    final override fun coreCategory() = getTag()
    final override suspend fun prepare(param: VGSDKExchangeSessionUseCaseParam) = validate(param)
    final override suspend fun perform(request: VGSDKExchangeSessionRequest) = execute(request)
}

/** A base whose use case names its category LOG_TAG and overrides validate/execute. */
abstract class TaggedUseCase<P, R, O>(repository: LifecycleRepository) : InjectedUseCase<P, R, O>(repository) {
    /**
     * The category goes by the name LOG_TAG here. The three subclasses below only fix the param,
     * request and output types.
     */
    abstract val LOG_TAG: LogCategory
    abstract suspend fun validate(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    final override fun coreCategory() = LOG_TAG
    final override suspend fun prepare(param: P) = validate(param)
    final override suspend fun perform(request: R) = execute(request)
}

abstract class BaseGuestForgotPasswordUseCase(repository: GuestForgotPasswordRepository) :
    TaggedUseCase<GuestForgotPasswordUseCaseParam, GuestForgotPasswordRequest, EmailForgotPassword>(repository)

abstract class BaseInitSecureAccountUseCase(repository: InitSecureAccountRepository) :
    TaggedUseCase<InitSecureAccountUseCaseParam, InitSecureAccountRequest, SecureInfo>(repository)

abstract class BaseInvalidateSecureAccountUseCase(repository: InvalidateSecureAccountRepository) :
    TaggedUseCase<InvalidateSecureAccountUseCaseParam, InvalidateSecureAccountRequest, String>(repository)

/**
 * Unlike most bases in this file, this one takes no repository.
 */
abstract class UseCase2<P, R, O> : InjectedUseCase<P, R, O>() {
    abstract fun getLogType(): LogCategory
    abstract suspend fun validateParams(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    final override fun coreCategory() = getLogType()
    final override suspend fun prepare(param: P) = validateParams(param)
    final override suspend fun perform(request: R) = execute(request)
}

abstract class LoginSuccessUseCaseBase : InjectedUseCase<LoginSuccessUseCaseParam, LoginSuccessRequest, Boolean>() {
    abstract fun getEventType(): LogCategory
    /**
     * getMainDispatcher and sendLoginLog are not mapped onto CoreUseCase. sendLoginLog returns a
     * Flow, and only isSuccess has to be passed; the other three arguments default to null.
     */
    abstract fun getMainDispatcher(): MainCoroutineDispatcher
    abstract suspend fun resolveLoginSuccessRequest(useCaseParam: LoginSuccessUseCaseParam): LoginSuccessRequest
    abstract suspend fun handleLoginSuccess(request: LoginSuccessRequest): Resource<Boolean>
    abstract suspend fun sendLoginLog(
        isSuccess: Boolean,
        sdkErrorCode: String? = null,
        sdkErrorMessage: String? = null,
        isActiveAction: Boolean? = null,
    ): Flow<Resource<String>>
    final override fun coreCategory() = getEventType()
    final override suspend fun prepare(param: LoginSuccessUseCaseParam) = resolveLoginSuccessRequest(param)
    final override suspend fun perform(request: LoginSuccessRequest) = handleLoginSuccess(request)
}

abstract class SubmitTrackingUseCaseBase(repository: SubmitTrackingRepository) :
    InjectedUseCase<SubmitTrackingUseCaseParam, SubmitTrackingRequest, String>(repository) {
    abstract fun getLogCategory(): LogCategory
    abstract suspend fun buildRequest(useCaseParam: SubmitTrackingUseCaseParam): SubmitTrackingRequest
    abstract suspend fun execute(request: SubmitTrackingRequest): Resource<String>
    final override fun coreCategory() = getLogCategory()
    final override suspend fun prepare(param: SubmitTrackingUseCaseParam) = buildRequest(param)
    final override suspend fun perform(request: SubmitTrackingRequest) = execute(request)
}

abstract class SendLogUseCaseBase(repository: SendLogRepository) :
    InjectedUseCase<SendLogUseCaseParam, ALogRequest, String>(repository) {
    abstract fun getLogTag(): LogCategory
    abstract suspend fun validate(useCaseParam: SendLogUseCaseParam): ALogRequest
    abstract suspend fun execute(request: ALogRequest): Resource<String>
    final override fun coreCategory() = getLogTag()
    final override suspend fun prepare(param: SendLogUseCaseParam) = validate(param)
    final override suspend fun perform(request: ALogRequest) = execute(request)
}

abstract class MessageCountUseCaseBase(repository: MessageCountRepository) :
    InjectedUseCase<ApolloMessageCountUseCaseParam, ApolloMessageCountRequest, ApolloMessageCountData>(repository) {
    abstract fun getLogTag(): LogCategory
    abstract suspend fun validate(useCaseParam: ApolloMessageCountUseCaseParam): ApolloMessageCountRequest
    abstract suspend fun execute(request: ApolloMessageCountRequest): Resource<ApolloMessageCountData>
    final override fun coreCategory() = getLogTag()
    final override suspend fun prepare(param: ApolloMessageCountUseCaseParam) = validate(param)
    final override suspend fun perform(request: ApolloMessageCountRequest) = execute(request)
}

/**
 * migrateTrackingConfig is not mapped onto CoreUseCase; callers call it directly.
 */
abstract class PassLogUseCase(repository: PassLogRepository) : InjectedUseCase<PassLogUseCaseParam, PassLogRequest, String>(repository) {
    abstract val tag: LogCategory
    abstract suspend fun validateParams(useCaseParam: PassLogUseCaseParam): PassLogRequest?
    abstract suspend fun executePassLog(request: PassLogRequest): Resource<String>
    abstract fun migrateTrackingConfig(trackingConfig: AsyncValue<TrackingConfig>)
    final override fun coreCategory() = tag
    final override suspend fun prepare(param: PassLogUseCaseParam) = validateParams(param)
    final override suspend fun perform(request: PassLogRequest) = executePassLog(request)
}

abstract class PopupLoginUseCaseBase(repository: PopupLoginRepository) :
    InjectedUseCase<PopupLoginUseCaseParam, PopupLoginRequest, PopupLogin>(repository) {
    abstract val logCategory: LogCategory
    abstract suspend fun validateParam(useCaseParam: PopupLoginUseCaseParam): PopupLoginRequest
    abstract suspend fun execute(request: PopupLoginRequest): Resource<PopupLogin>
    final override fun coreCategory() = logCategory
    final override suspend fun prepare(param: PopupLoginUseCaseParam) = validateParam(param)
    final override suspend fun perform(request: PopupLoginRequest) = execute(request)
}

/** A base whose use case names its category type and overrides validateParams/execute. */
abstract class TypedUseCase<P, R, O>(repository: LifecycleRepository) : InjectedUseCase<P, R, O>(repository) {
    abstract val type: LogCategory
    abstract suspend fun validateParams(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    final override fun coreCategory() = type
    final override suspend fun prepare(param: P) = validateParams(param)
    final override suspend fun perform(request: R) = execute(request)
}

abstract class RecoveryGuestUseCaseBase(repository: RecoveryGuestRepository) :
    TypedUseCase<RecoveryGuestUseCaseParam, RecoveryGuestRequest, RecoveryGuest>(repository)

abstract class RewardRegistrationUseCaseBase(repository: RewardRegistrationRepository) :
    TypedUseCase<RewardRegistrationUseCaseParam, RewardRegistrationRequest, String>(repository)

abstract class SecureAccountUseCaseBase(repository: SecureAccountRepository) :
    InjectedUseCase<SecureAccountUseCaseParam, SecureRequest, SecureAccountResponse>(repository) {
    abstract fun getLogTag(): LogCategory
    abstract suspend fun validate(useCaseParam: SecureAccountUseCaseParam): SecureRequest
    abstract suspend fun execute(request: SecureRequest): Resource<SecureAccountResponse>
    final override fun coreCategory() = getLogTag()
    final override suspend fun prepare(param: SecureAccountUseCaseParam) = validate(param)
    final override suspend fun perform(request: SecureRequest) = execute(request)
}

abstract class TranslateUseCaseBase(repository: TranslateRepository) :
    InjectedUseCase<TranslateUseCaseParam, TranslateRequest, String>(repository) {
    abstract fun getLogCategory(): LogCategory
    abstract suspend fun buildRequest(useCaseParam: TranslateUseCaseParam): TranslateRequest
    abstract suspend fun execute(request: TranslateRequest): Resource<String>
    final override fun coreCategory() = getLogCategory()
    final override suspend fun prepare(param: TranslateUseCaseParam) = buildRequest(param)
    final override suspend fun perform(request: TranslateRequest) = execute(request)
}

/** Refreshing the user after a social login: the usecases.UseCase flow, tracked as a login-flow step. */
abstract class UpdateUserFromSocialUseCaseBase(repository: UpdateUserFromSocialRepository) :
    FlowBaseUseCase<UserInfo, UserInfo, UpdateUserRequest, UpdateUserFromSocialUseCaseParam>(repository) {
    abstract suspend fun buildResultParams(result: Resource<UserInfo>): HashMap<String, Any>
    /**
     * Returns false by default. isTracking forwards to it, so tracking stays off unless a subclass
     * overrides this.
     */
    open fun isTrackingEnabled(): Boolean = false

    /** The login-flow params of a step. */
    fun tracker(): LoginFlowParams = LoginFlowParams(logFlowRUID)

    /**
     * Unlike the helpers that join names with a dot, this one delegates to parent.child.
     */
    fun createLogCategory(name: String, parent: LogCategory): LogCategory = parent.child(name)

    override fun isTracking(): Boolean = isTrackingEnabled()

    /**
     * A null result is replaced by Resource.Idle() with a null message, so buildResultParams never
     * receives null.
     */
    override suspend fun trackingParams(result: Resource<UserInfo>?): HashMap<String, Any>? =
        buildResultParams(result ?: Resource.Idle())
}

abstract class VerifyReceiptInfoUseCaseBase(repository: RewardRegistrationRepository) :
    InjectedUseCase<VerifyReceiptInfoUseCaseParam, ReceiptInfoRequest, VerifyReceiptResult>(repository) {
    abstract fun getTag(): LogCategory
    abstract fun getRequestType(): AnalyticsEventName
    abstract suspend fun validate(useCaseParam: VerifyReceiptInfoUseCaseParam): ReceiptInfoRequest
    abstract suspend fun buildLogParams(action: AnalyticsEvent.TrackingAction, result: Resource<VerifyReceiptResult>): HashMap<String, Any?>
    abstract suspend fun execute(request: ReceiptInfoRequest): Resource<VerifyReceiptResult>
    final override fun coreCategory() = getTag()
    final override fun trackingEvent() = getRequestType()
    /**
     * The end-of-run params are always built with TrackingAction.END, whatever the result is.
     */
    final override suspend fun endTrackingParams(result: Resource<VerifyReceiptResult>) =
        buildLogParams(AnalyticsEvent.TrackingAction.END, result)
    final override suspend fun prepare(param: VerifyReceiptInfoUseCaseParam) = validate(param)
    final override suspend fun perform(request: ReceiptInfoRequest) = execute(request)
}

/** A login-flow step run in a web page. */
abstract class FlowUseCase<R, O, P> : InjectedUseCase<P, R, O>() {
    abstract val logTag: Logger.LogCategory
    abstract fun getFlowType(): AnalyticsEventName
    /**
     * isWebFlow defaults to false and is not mapped onto CoreUseCase.
     */
    open fun isWebFlow(): Boolean = false
    abstract suspend fun validate(useCaseParam: P): R
    abstract suspend fun execute(request: R): Resource<O>
    abstract suspend fun buildParams(result: Resource<O>): HashMap<String, Any>
    fun createLogCategory(name: String, parent: Logger.LogCategory): Logger.LogCategory = Logger.LogCategory(parent.name + "." + name)
    final override fun coreCategory() = logTag
    /**
     * Unlike the optional trackingEvent of the other bases, this always returns the flow type,
     * which is non-null.
     */
    final override fun trackingEvent() = getFlowType()
    final override suspend fun endTrackingParams(result: Resource<O>) = buildParams(result)
    final override suspend fun prepare(param: P) = validate(param)
    final override suspend fun perform(request: R) = execute(request)
}
